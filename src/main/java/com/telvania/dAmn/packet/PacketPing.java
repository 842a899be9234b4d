package com.telvania.dAmn.packet;

/**
 * Class - PacketPing
 * 
 * This class is used to handle ping packets.
 */
public final class PacketPing extends PacketHandler
{
    /*
     * name is the same as the packet to handle
     */
    /**
     * Creates an empty PacketPing object.
     */
    public PacketPing()
    {
        // A ping has no parameter, so the parsed command keeps its trailing newline.
        super("ping\n");
    }

    /**
     * 
     * @see PacketHandler#onPacket(Packet)
     */
    @Override
    public final void onPacket(final Packet pkt)
    {
        // Every ping is answered with a pong.
        this.getClient().sendRaw("pong\n");
    }
}
