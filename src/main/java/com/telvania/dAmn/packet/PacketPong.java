package com.telvania.dAmn.packet;

/**
 * Class - PacketPong
 * 
 * This class is used to handle pong packets. It does nothing with them.
 * 
 * @see PacketHandler
 * @see Packet
 */
public final class PacketPong extends PacketHandler
{
    /**
     * Creates an empty PacketPong object.
     */
    public PacketPong()
    {
        // The trailing newline matches how parse leaves a command that has no parameter.
        super("pong\n");
    }

    // Instance Methods

    /**
     * 
     * @see PacketHandler#onPacket(Packet)
     */
    @Override
    public final void onPacket(final Packet pkt)
    {
        // Nothing to do here.
    }
}
