package com.telvania.dAmn.packet;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

/**
 * Class - PacketPart
 * 
 * This class is used to handle packets from the server when a part has been
 * executed.
 * 
 * @see PacketHandler
 */
public final class PacketPart extends PacketHandler
{
    /**
     * Creates an empty PacketPart object.
     */
    public PacketPart()
    {
        super("part");
    }// end public PacketPart()

    /**
     * 
     * @see com.telvania.dAmn.packet.PacketHandler#onPacket(com.telvania.dAmn.packet.Packet)
     */
    @Override
    public final void onPacket(final Packet pkt) throws Exception
    {
        Channel chan;

        // A "chat" prefix means a room. Any other prefix is treated as a private chat named by the
        // client.
        if (pkt.getParam().split("[:]+")[0].equals("chat"))
        {
            chan = new Channel(pkt.getParam().split("[:]+")[1], ChannelType.ROOM);
        } else
        {
            chan = new Channel(this.getClient().getPChatName(pkt), ChannelType.PCHAT);
        }

        // Requires an "e" argument. Only "ok" counts as a successful part.
        if (pkt.getArg("e").equals("ok"))
        {
            if (!pkt.isHidden()
                    && !this.getClient().blackListedChannelLogs
                    .contains(chan.toString().toLowerCase()))
            {
                this.getClient().print("Left channel " + chan.toString() + ".");
            }

            // An own part carries no reason, so null is passed.
            this.getClient().onUserPart(this.getClient().getUserName(), true, chan,
                    null);
        } else
        {
            if (!pkt.isHidden())
            {
                this.getClient().print(
                        "Failed to leave channel " + chan.toString() + ". "
                        + pkt.getArg("e"));
            }
        }

        // Runs whether or not the part succeeded.
        this.getClient().removeChannel(chan.name);
    }
}
