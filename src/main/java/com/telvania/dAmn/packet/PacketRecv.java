/*
 * Handles "recv" packets, which carry a channel event in their body. The outer parameter names the
 * channel, which is resolved to the client's stored instance and added first if unknown. The body
 * is parsed as a subpacket whose command selects the event: admin, msg, action, join, kicked, part
 * or privchg. Each branch prints a notice and then fires the matching client callback. A subpacket
 * command outside this set causes nothing beyond the channel lookup.
 */
package com.telvania.dAmn.packet;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.enumeration.ChannelType;

/**
 * Class - PacketRecv
 * 
 * This class is used to handle received (recv) packets.
 * 
 * @see PacketHandler
 * @see Channel
 */
public final class PacketRecv extends PacketHandler
{
    /**
     * Creates an empty PacketRecv object.
     */
    public PacketRecv()
    {
        // isHandlerFor matches this against the command parsed before the first space, so "recv
        // chat:room" is handled here.
        super("recv"); // No \n here, since it may have parameters
    }// end public PacketRecv()

    /**
     * 
     * @see com.telvania.dAmn.packet.PacketHandler#onPacket(com.telvania.dAmn.packet.Packet)
     */
    @Override
    public final void onPacket(final Packet recvPkt)
    {
        // The body is parsed as its own packet: "msg main\nfrom=a\n\nhi" gives command "msg",
        // parameter "main", argument from=a and body "hi".
        Packet pkt = recvPkt.getSubpacket();
        Channel chan;

        // A "pchat" prefix names a private chat through the client. Any other prefix is taken as a
        // room, named by the second colon-separated part.
        if (recvPkt.getParam().split("[:]+")[0].equals("pchat"))
        {
            chan = new Channel(this.getClient().getPChatName(recvPkt),
                    ChannelType.PCHAT);
        } else
        {
            chan = new Channel(recvPkt.getParam().split("[:]+")[1],
                    ChannelType.ROOM);
        }

        // The lookup gives null for an unknown channel, which is then added and looked up again, so
        // chan is always the stored instance afterwards.
        if (this.getClient().getChannel(chan) == null)
        {
            // the channel is not known yet, so add it
            this.getClient().addChannel(chan);
        }
        chan = this.getClient().getChannel(chan);

        // An admin parameter of "show" prints the body inside pre/code tags. Any other admin
        // parameter prints the whole subpacket through print(Packet).
        if (pkt.getCommand().equals("admin"))
        {
            if (pkt.getParam().equals("show"))
            {
                this.getClient().printChat(chan, "Server", "<br/><code><pre>"
                        + pkt.getBody() + "</pre></code>");
            } else
            {
                this.getClient().print(pkt);
            }
        } else if (pkt.getCommand().equals("msg")
                && pkt.getParam().equals("main"))
        {
            // msg and action differ only in how they are printed. Both call onUserChat with the
            // same arguments, so the callback cannot tell them apart.
            String msg = pkt.getBody();

            if (!pkt.isHidden())
            {
                this.getClient().printChat(chan, pkt.getArg("from"), msg);
            }

            // Fires even for hidden messages, which are only left unprinted.
            this.getClient().onUserChat(pkt.getArg("from"), chan, msg);
        } else if (pkt.getCommand().equals("action")
                && pkt.getParam().equals("main"))
        {
            String msg = pkt.getBody();

            if (!pkt.isHidden())
            {
                this.getClient().printChatAction(chan, pkt.getArg("from"),
                        msg);
            }

            this.getClient().onUserChat(pkt.getArg("from"), chan, msg);
        } else if (pkt.getCommand().equals("join"))
        {
            if (!pkt.isHidden())
            {
                this.getClient().printChat(chan, "Server",
                        pkt.getParam() + " has joined " + chan.toString()
                        + ".");
            }

            // A whois for the channel is requested before onUserJoin fires. false marks the joiner
            // as someone other than the client's own user.
            this.getClient().sendWhois(chan);
            this.getClient().onUserJoin(pkt.getParam(), false, chan);
        } else if (pkt.getCommand().equals("kicked"))
        {
            // This branch ignores isHidden. The reason in the body is appended only when
            // showDisconnectReason is set and the body is non-empty.
            if (this.getClient().showDisconnectReason
                    && !pkt.getBody().equals(""))
            {
                this.getClient().printChat(
                        chan,
                        "Server",
                        pkt.getParam() + " was kicked from " + chan.toString()
                        + " by " + pkt.getArg("by") + ". [" + pkt.getBody()
                        + "]");
            } else
            {
                this.getClient().printChat(
                        chan,
                        "Server",
                        pkt.getParam() + " was kicked from " + chan.toString()
                        + " by " + pkt.getArg("by") + ".");
            }

            // The body is passed as the reason even when it is empty.
            this.getClient().onUserKicked(pkt.getParam(), false, chan, pkt.getBody());
        } else if (pkt.getCommand().equals("part"))
        {
            if (!pkt.isHidden())
            {
                String msg = pkt.getParam() + " has left " + chan.toString()
                        + ".";

                // The part reason travels in argument r. It is appended only when present and when
                // showDisconnectReason is set.
                if (pkt.getArg("r") != null
                        && this.getClient().showDisconnectReason)
                {
                    msg += " [" + pkt.getArg("r") + "]";
                }

                this.getClient().printChat(chan, "Server", msg);
            }

            this.getClient().sendWhois(chan);
            // r is passed unchanged, so it may be null when the server sent no reason.
            this.getClient().onUserPart(pkt.getParam(), false, chan, pkt.getArg("r"));
        } else if (pkt.getCommand().equals("privchg"))
        {
            if (!pkt.isHidden())
            {
                // The argument pc names the group the user was moved to, and by names who made the
                // change.
                this.getClient().printChat(
                        chan,
                        "Server",
                        pkt.getParam() + " was made a member of "
                        + pkt.getArg("pc") + " by " + pkt.getArg("by") + ".");
            }

            this.getClient().sendWhois(chan);
            this.getClient().onPrivChange(pkt.getParam(), pkt.getArg("pc"),
                    pkt.getArg("by"), chan);
        }
    }
}
