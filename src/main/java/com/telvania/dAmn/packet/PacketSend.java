package com.telvania.dAmn.packet;

/**
 * Class - PacketSend
 * 
 * This class is used to handle send packets when the server responds with an
 * error.
 * 
 * @see PacketHandler
 */
public final class PacketSend extends PacketHandler
{
    // Constructor
    /**
     * Creates an empty PacketSend object.
     */
    public PacketSend()
    {
        // Matches only the exact command "send", which the server uses to report an error.
        super("send"); // No \n here, since it may have parameters
    }// end PacketSend()

    /**
     * 
     * @see PacketHandler#onPacket(Packet)
     */
    @Override
    public final void onPacket(final Packet pkt)
    {
        // Hiding suppresses only the raw text. The error is always printed and passed on below.
        if (!pkt.isHidden())
        {
            this.getClient().print(pkt.getRaw());
        }

        // String concatenation shows a missing "e" as "null".
        this.getClient().printException(
                new Exception("Error from server: '" + pkt.getArg("e") + "'"));
        this.getClient().onServerError(pkt.getArg("e"));
    }
}
