package com.telvania.dAmn.packet;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

/**
 * Class - PacketKicked
 * 
 * This class is used to handle packets when the user has been kicked from a
 * channel.
 */
public final class PacketKicked extends PacketHandler
{
    /**
     * Creates an empty PacketKicked object.
     */
    public PacketKicked()
    {
        super("kicked");
    }

    /**
     * 
     * @see PacketHandler#onPacket(Packet)
     */
    @Override
    public final void onPacket(final Packet pkt) throws Exception
    {
        Channel chan;
        String reason;

        // Always builds a room from the second colon-separated part, so the parameter must contain
        // a colon.
        chan = new Channel(pkt.getParam().split("[:]+")[1], ChannelType.ROOM);
        // The body holds the kick reason and is "" when none was given.
        reason = pkt.getBody();

        if (!pkt.isHidden())
        {
            String msg = "You were kicked from #"
                    + pkt.getParam().split("[:]+")[1] + " by "
                    + pkt.getArg("by") + ".";

            // The bracketed reason is added only when one exists.
            if (!reason.equals(""))
            {
                msg += " [" + reason + "]";
            }
            this.getClient().print(msg);
            this.getClient().printChat(chan, "Server", msg);
        }

        // The kick event fires even when the packet is hidden.
        this.getClient().onUserKicked(this.getClient().getUserName(), true, chan, reason);
    }
}
