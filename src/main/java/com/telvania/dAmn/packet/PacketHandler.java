package com.telvania.dAmn.packet;

import com.telvania.dAmn.dAmnClient;

/**
 * Class - PacketHandler
 * 
 * This class is to be extended by all PacketHandlers, it contains the basic
 * structure and methods to be handled by each packet handler. The PacketHandler
 * should only be used as an implementation of Packet processing. i.e.:
 * "I got a 'ping', I should respond with a 'pong'"
 */
public abstract class PacketHandler
{
    /**
     * Stays null until mount is called, so onPacket must not run before mounting.
     */
    private dAmnClient client;
    private String packetCommand;

    // Constructor
    /**
     * Creates a basic {@code PacketHandler} usually called from extending
     * classes.
     * 
     * @param packetName
     *            The name of the packet handler, same as the command of the
     *            packet to be processed.
     */
    public PacketHandler(final String packetName)
    {
        // This must equal the parsed command exactly, including a trailing newline for commands
        // sent without a parameter, as in "ping\n".
        this.packetCommand = packetName;
    }

    // Instance Methods

    // final void mount(dAmnClient)
    /**
     * Mounts the given client to this handler.
     * 
     * @param client
     *            the {@linkplain dAmnClient dAmnClient} to mount.
     */
    public final void mount(final dAmnClient client)
    {
        // Replaces any earlier client, and later packets act on this one.
        this.client = client;
    }

    // abstract void onPacket(Packet)
    /**
     * Process the given packet, this is to be implemented by classes extending
     * this class {@code PacketHandler}.
     * 
     * @param pkt
     *            The {@linkplain Packet Packet} to process.
     */
    public abstract void onPacket(Packet pkt) throws Exception;

    // final boolean isHandlerFor(Packet)
    /**
     * Determines if this {@code PacketHandler} will be able to process the
     * given {@linkplain Packet}.
     * 
     * @param pkt
     *            The Packet to check.
     * @return Returns TRUE if this {@code PacketHandler} can process the given
     *         packet.
     */
    public final boolean isHandlerFor(final Packet pkt)
    {
        // Exact, case-sensitive comparison. The command defaults to "", never null, but pkt itself
        // must not be null.
        return this.packetCommand.equals(pkt.getCommand());
    }

    // final String getName()
    /**
     * Returns the name of this {@code PacketHandler}, the name is the same as
     * that of the packet being handled.
     * 
     * @return Returns the name of this {@code PacketHandler}.
     */
    public final String getName()
    {
        // The same string used for matching, so it may end in a newline.
        return this.packetCommand;
    }// end String getName()

    /**
     * 
     * @return a {@code dAmnClient}.
     */
    protected final dAmnClient getClient()
    {
        return client;
    }
}
