package com.telvania.dAmn.packet;

/**
 * Class - PacketDisconnect
 * 
 * This class is used to handle packets when the server requests the client to
 * disconnect.
 */
public final class PacketDisconnect extends PacketHandler
{
    /**
     * Creates an empty PacketDisconnect object.
     */
    public PacketDisconnect()
    {
        super("disconnect");
    }

    /**
     * 
     * @see PacketHandler#onPacket(Packet)
     */
    @Override
    public final void onPacket(final Packet packet)
    {
        // Requires an "e" argument. "ok" means the disconnect was requested, so reconnecting
        // follows canReconnect().
        if ((packet.getArg("e")).equals("ok"))
        {
            this.getClient().forceDisconnect("by user",
                    this.getClient().canReconnect());
        } else
        {
            // Any other reason is reported as given, and a reconnect is always allowed.
            this.getClient().forceDisconnect(packet.getArg("e"), true);
        }
    }
}
