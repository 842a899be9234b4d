/*
 * Handles the server's reply to the client's own join request. On e=ok it announces the join,
 * copies permissions from a matching predefined channel, fires onUserJoin, stores the channel and
 * requests a whois. Otherwise it reports the error and fires onUserJoinFail. getClient() returns
 * what mount() stored, so mount must run before onPacket.
 */
package com.telvania.dAmn.packet;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

/**
 * Class - PacketJoin
 * 
 * This class is used to handle joins.
 */
public final class PacketJoin extends PacketHandler
{
    /**
     * Creates an empty PacketJoin object.
     */
    public PacketJoin()
    {
        // isHandlerFor compares this with the parsed command, and parse cuts the command at the
        // first space, so "join chat:room" matches.
        super("join");
    }

    // Instance Methods

    /**
     * 
     * @see PacketHandler#onPacket(Packet)
     * @param pkt
     */
    @Override
    public final void onPacket(final Packet pkt)
    {
        Channel chan;

        // The parameter is split on runs of colons: a first part "chat" makes a room named by the
        // second part ("chat:room" gives "room"), and any other prefix a private chat.
        if (pkt.getParam().split("[:]+")[0].equals("chat"))
        {
            chan = new Channel(pkt.getParam().split("[:]+")[1],
                    ChannelType.ROOM);
        } else
        {
            chan = new Channel(this.getClient().getPChatName(pkt),ChannelType.PCHAT);
        }

        if ((pkt.getArg("e")).equals("ok"))
        {
            // Hidden packets, and channels whose lowercased name is blacklisted, get no printed
            // notice.
            if (!pkt.isHidden()
                    && !this.getClient().blackListedChannelLogs
                    .contains(chan.toString().toLowerCase()))
            {
                this.getClient().printChat(chan,
                        "Server",
                        this.getClient().getUserName() + " has joined "
                        + chan.toString() + ".");
                this.getClient().print("Joined " + chan.toString() + ".");
            }

            // copy the permissions of a matching predefined channel
            for (Channel predefined : Channel.PREDEFINED_CHANNELS)
            {
                // The first predefined channel that equals this one supplies both permission
                // flags, and break stops the search.
                if (chan.equals(predefined))
                {
                    chan.canUserSend = predefined.canUserSend;
                    chan.canUserView = predefined.canUserView;
                    break;
                }
            }

            // Passes true for the client's own user, as PacketPart does, while PacketRecv passes
            // false for other users.
            this.getClient().onUserJoin(this.getClient().getUserName(), true, chan);

            this.getClient().addChannel(chan);
            this.getClient().sendWhois(chan);
        } else
        {
            // the user has failed to join the channel
            if (!pkt.isHidden())
            {
                if (!pkt.isHidden()
                        && !this.getClient().blackListedChannelLogs
                        .contains(chan.toString().toLowerCase()))
                {
                    this.getClient().print(
                            "Failed to join " + chan.toString() + ". ["
                            + pkt.getArg("e") + "]");
                }
            }

            // Fires even when the failure notice was not printed.
            this.getClient().onUserJoinFail(chan, pkt.getArg("e"));
        }
    }
}
