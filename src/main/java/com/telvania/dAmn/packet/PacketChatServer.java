package com.telvania.dAmn.packet;

import com.telvania.dAmn.dAmnClient;
import com.telvania.dAmn.util.enumeration.ClientStatus;

/**
 * Class - PacketChatServer
 * 
 * This class is used to handle server packets from the chat server.
 */
public final class PacketChatServer extends PacketHandler
{

    // Constructor
    /**
     * Creates an empty PacketChatServer object.
     */
    public PacketChatServer()
    {
        // Matches only packets whose parsed command is exactly "chatserver".
        super("chatserver");
    }

    // Instance Methods

    /**
     * 
     * @see PacketHandler#onPacket(Packet)
     * @param pkt
     *            the {@linkplain Packet} to parse.
     */
    @Override
    public final void onPacket(final Packet pkt) throws Exception
    {
        // check to see if the client supports the protocal version
        if (pkt.getParam().equals(dAmnClient.PROTOCOL_VERSION))
        {
            // print human-readable data
            if (!pkt.isHidden())
            {
                // A hidden packet skips this message, but the handshake still completes.
                this.getClient().print(
                        "Handshake successful. " + pkt.getCommand() + " v"
                        + pkt.getParam());
            }
            // Finish handshake process
            getClient().setStatus(ClientStatus.LOGGED_OFF);
            // Sets the status first and then sends the login with the stored user name and token.
            // On any version but "0.3", no login is sent and the status is unchanged.
            getClient().sendLogin(getClient().getUserName(),
                    getClient().getUserDamnToken());
        } else
        {
            this.getClient().print(
                    "Handshake failed. Bad protocal version. "
                    + pkt.getParam());
        }
    }
}
