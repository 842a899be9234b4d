package com.telvania.dAmn.packet;

import com.telvania.dAmn.util.Channel;
import com.telvania.dAmn.util.TabLumps;
import com.telvania.dAmn.util.User;
import com.telvania.dAmn.util.Whois;
import com.telvania.dAmn.util.WhoisConnection;
import com.telvania.dAmn.util.enumeration.ChannelType;
import com.telvania.dAmn.util.enumeration.PropertyType;

import java.util.ArrayList;

/**
 * Class - PacketProperty
 * 
 * This class is used to handle packets from the server when properties are
 * sent.
 * 
 * @see PacketHandler
 * @see Whois
 */
public final class PacketProperty extends PacketHandler
{
    /**
     * Creates an empty PacketProperty object.
     */
    public PacketProperty()
    {
        super("property");
    }// end public PacketProperty()

    /**
     * 
     * @see com.telvania.dAmn.packet.PacketHandler#onPacket(com.telvania.dAmn.packet.Packet)
     */
    @Override
    public final void onPacket(final Packet pkt)
    {
        Channel chan = null;

        // Get the channel that we need to update
        if (pkt.getParam().split("[:]+")[0].equals("pchat"))
        {
            // May give null for an unknown private chat, which then falls through to the user-info
            // branch.
            chan = this.getClient().getChannel(
                    this.getClient().getPChatName(pkt),
                    ChannelType.PCHAT);
        } else if (pkt.getParam().split("[:]+")[0].equals("chat"))
        {
            // A room is built fresh here and swapped for the stored instance below.
            chan = new Channel(pkt.getParam().split("[:]+")[1],
                    ChannelType.ROOM);
        }

        // Update the channel properties
        if (chan != null)
        {
            Channel knownChan = this.getClient().getChannel(chan);

            if (knownChan == null)
            {
                this.getClient().addChannel(chan);
                knownChan = this.getClient().getChannel(chan);
            }
            // Updates go to the stored instance, adding it first if unknown, so every holder of
            // that channel sees the change.
            chan = knownChan;

            // Applied before the events below, so listeners see the new values.
            chan.updateProperties(pkt);

            // Send event to onUpdateProperties()
            if (pkt.getArg("p").equals("title"))
            {
                this.getClient().onUpdateProperties(PropertyType.TITLE, chan);
            } else if (pkt.getArg("p").equals("topic"))
            {
                this.getClient().onUpdateProperties(PropertyType.TOPIC, chan);
            } else if (pkt.getArg("p").equals("members"))
            {
                this.getClient().onUpdateProperties(PropertyType.USERS, chan);

                // Add/Update users in userCache when we recieve them.
                ArrayList<User> usersCache = this.getClient().userCache;

                // Upserts by name: a matching cache entry is replaced with the channel's User,
                // otherwise the User is appended. A cache [a, b] with members [b, c] becomes [a,
                // b', c].
                for (int userIndex = 0; userIndex < chan.users.size(); userIndex++)
                {
                    User chanUser = chan.users.get(userIndex);
                    boolean found = false;

                    // Find if it exists in the cache already
                    for (int i = 0; i < usersCache.size(); i++)
                    {
                        User cacheUser = usersCache.get(i);

                        if (chanUser.name.equals(cacheUser.name))
                        {
                            usersCache.set(i, chanUser);
                            found = true;
                            break;
                        }
                    }

                    // Fall back and add it
                    if (!found)
                    {
                        usersCache.add(chanUser);
                    }

                }
            } else if (pkt.getArg("p").equals("privclasses"))
            {
                // privclasses is reported as a USERS change.
                this.getClient().onUpdateProperties(PropertyType.USERS, chan);
            } else
            {
                this.getClient().onUpdateProperties(PropertyType.ALL, chan);
            }
        }

        // Parse user-info data and call the onWhois() method.
        // Determine if this is a property-response of the info packet
        else
        {
            if (pkt.getArg("p").equals("info"))
            {
                Whois userInfo = new Whois();

                // For "login:name" the second part is the user name.
                userInfo.userName = pkt.getParam().split("[:]+")[1];

                // we must parse the body of the packet
                Packet bodyPkt = pkt.getSubpacket();
                userInfo.symbol = bodyPkt.getArg("symbol");
                try
                {
                    // A missing or non-numeric usericon throws, and the icon is left null.
                    int av = Integer.parseInt(bodyPkt.getArg("usericon"));
                    userInfo.userIcon = TabLumps.getAvatar(userInfo.userName, av);
                } catch (Exception e)
                {
                    userInfo.userIcon = null;
                }
                userInfo.realName = bodyPkt.getArg("realname");
                userInfo.typeName = bodyPkt.getArg("typename");
                userInfo.gpc = bodyPkt.getArg("gpc");

                // parse each connection with its online and idle times
                bodyPkt = bodyPkt.getSubpacket();
                while (bodyPkt != null)
                {
                    WhoisConnection connection = new WhoisConnection();

                    // No catch around these, so a connection block without "online" or "idle"
                    // throws out of onPacket.
                    connection.timeOnline = Long.parseLong(bodyPkt
                            .getArg("online"));
                    connection.timeIdle = Long.parseLong(bodyPkt.getArg("idle"));

                    // we need to get the channel names it is logged into
                    bodyPkt = bodyPkt.getSubpacket();
                    // Stops at the first packet that is not "ns", and the outer loop reads that
                    // packet as the next connection.
                    while (bodyPkt != null
                            && bodyPkt.getCommand().equals("ns"))
                    {
                        connection.channels.add(bodyPkt.getParam());

                        bodyPkt = bodyPkt.getSubpacket();
                    }

                    // add it we are ready to move on
                    userInfo.connections.add(connection);
                }

                // Called once, after every connection has been read.
                this.getClient().onWhois(userInfo);
            }
        }
    }
}
