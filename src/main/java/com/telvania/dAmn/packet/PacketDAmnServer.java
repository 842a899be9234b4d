package com.telvania.dAmn.packet;

import com.telvania.dAmn.dAmnClient;
import com.telvania.dAmn.util.enumeration.ClientStatus;

/**
 * Class - PacketDAmnServer
 * 
 * This class is used to handle server packets from a chat server.
 */
public final class PacketDAmnServer extends PacketHandler
{
    /**
     * Creates an empty PacketDAmnServer object.
     */
    public PacketDAmnServer()
    {
        // The match is case-sensitive, so only the command "dAmnServer" reaches this handler.
        super("dAmnServer");
    }

    /**
     * 
     * @see PacketHandler#onPacket(Packet)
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
                // The message is skipped when hidden, but the status change and login below always
                // run for version "0.3".
                this.getClient().print(
                        "Handshake successful. " + pkt.getCommand() + " v"
                        + pkt.getParam());
            }
            // Finish handshake process
            this.getClient().setStatus(ClientStatus.LOGGED_OFF);
            // Logs in with the stored name and token right after the version is accepted. A
            // rejected version sends nothing.
            this.getClient().sendLogin(this.getClient().getUserName(),
                    this.getClient().getUserDamnToken());
        } else
        {
            this.getClient().print(
                    "Handshake failed. Bad protocal version. "
                    + pkt.getParam());
        }
    }
}
