package com.telvania.dAmn.packet;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Class - Packet
 * 
 * This class holds the varaibles used and methods used while parsing packets.
 */
public final class Packet
{
    /**
     * parse never resets these fields, so a reused Packet keeps an earlier body or arguments
     * wherever the new text lacks them.
     */
    private String raw = "";
    private String command = "";
    private String parameter = "";
    private String body = "";
    /**
     * Keys with no value are stored as "", and absent keys give null from getArg.
     */
    private HashMap<String, String> args = new HashMap<String, String>();

    /**
     * Receives a packet from a stream and parses it into the given Packet
     * object.
     * 
     * @see Packet
     * @param input
     *            The InputStreamReader to read the packet from.
     * @param packet
     *            The packet object to store parsed packet in.
     * @return true if a packet was received, false if the stream ended.
     * @throws Exception
     *             Exception Passed from InputStreamReader.
     */
    public final static boolean recievePacket(final InputStreamReader input,
            final Packet packet) throws Exception
    {
        // Reads one char at a time until the '\0' terminator that sendPacket appends.
        boolean received = false;
        char tmp;
        StringBuffer response = new StringBuffer();

        do
        {
            tmp = (char) input.read();

            response.append(tmp);

            // end of stream
            if (tmp == '\uFFFF')
            {
                // received is still false here, so any partial text read so far is dropped and the
                // packet is left unchanged.
                return received;
            }
        } while (response.charAt(response.length() - 1) != '\0');

        // Drops the trailing '\0' before parsing, so "ping\n\0" is parsed as "ping\n".
        Packet.parse(response.substring(0, response.length() - 1), packet);
        received = true;

        return received;
    }

    /**
     * Accepts a dAmn packet as {@linkplain String} and parses it into a
     * {@linkplain Packet} object.
     * 
     * @param strPacket
     *            the packet data to parse.
     * @param packet
     *            the {@linkplain Packet} object to store parsed packet in.
     * @return the parsed packet as a {@linkplain Packet} object, or null if
     *         there is nothing to parse.
     */
    public static Packet parse(final String strPacket, final Packet packet)
            throws IllegalArgumentException
    {
        String text;
        // the packet to pars, we will need this so we can make some changes to
        // it.
        int index, firstEqual, firstNewLine;

        // A null input returns null and leaves the packet untouched.
        if (strPacket == null)
        {
            return null;
        }

        // keep a back up of the original packet
        packet.raw = strPacket;
        text = packet.raw;

        // set packet.body if the packet has a body
        index = text.indexOf("\n\n");
        // Everything after the first blank line is the body, which may itself be a packet. For
        // "recv chat:a\n\nmsg main\nfrom=x\n\nhi", the body is "msg main\nfrom=x\n\nhi" and the
        // header is "recv chat:a".
        if (index > -1)
        {
            packet.body = text.substring(index + 2);
            text = text.substring(0, index);
        }

        // get the firstEqual and firstNewLine
        firstEqual = text.indexOf("=");
        firstNewLine = text.indexOf("\n");

        // check if the packet has arguments
        if (firstNewLine != text.length() && firstEqual > -1)
        {
            // we have arguments
            String[] lines = text.split("\n");
            int i = 0;

            // set the arguments in packet.args
            if (lines[i].indexOf("=") == -1)
            {
                // the first line holds the command and parameter
                text = lines[i];
                i++;
            }

            for (; i < lines.length; i++)
            {
                // Everything after the first '=' is the value, so "e=ok" stores ("e", "ok") and
                // "k=a=b" stores ("k", "a=b").
                String[] arg = lines[i].split("=", 2);

                try
                {
                    packet.args.put(arg[0], arg[1]);
                } catch (Exception e)
                {
                    // A line like "k" or "k=" has no arg[1], so the key gets an empty value.
                    packet.args.put(arg[0], "");
                }
            }
        }

        // get the command and parameter
        if (text.equals(""))
        {
            return null;
        }
        // The command is the text before the first space and the parameter is the rest without a
        // trailing newline, so "join chat:Botdom\n" gives "join" and "chat:Botdom".
        index = text.indexOf(" ");
        if (index > -1)
        {
            if (text.charAt(text.length() - 1) == '\n')
            {
                packet.parameter = text
                        .substring(index + 1, text.length() - 1);
            } else
            {
                packet.parameter = text.substring(index + 1);
            }

            packet.command = text.substring(0, index);
        } else
        {
            // With no space the trailing newline stays in the command, which is why the ping and
            // pong handlers register as "ping\n" and "pong\n".
            packet.command = text;
        }

        return packet;
    }

    /**
     * @return the raw
     */
    public String getRaw()
    {
        return this.raw;
    }

    /**
     * @return the command
     */
    public String getCommand()
    {
        return command;
    }

    /**
     * @return the parameter
     */
    public String getParam()
    {
        return parameter;
    }

    /**
     * @return the body
     */
    public String getBody()
    {
        return this.body;
    }

    /**
     * Returns the value for the given key.
     * 
     * @param key
     *            the name of the argument to fetch.
     * @return the argument value.
     */
    public String getArg(final String key)
    {
        return args.get(key);
    }

    public String getArgs()
    {
        return args.toString();
    }

    /**
     * Parses the body of this packet as a packet of its own.
     * 
     * @return the parsed body, or null if there is nothing to parse.
     */
    public Packet getSubpacket()
    {
        // Parses into a fresh Packet, so this packet's fields are not touched.
        return Packet.parse(body, new Packet());
    }

    public final static void sendPacket(final Packet packet,
            final PrintWriter bWriter)
    {
        // The '\0' terminator is what recievePacket and SocketReader split packets on.
        bWriter.print(packet.getRaw() + "\0");
        bWriter.flush();
    }

    /**
     * An "i" argument decides on its own and "s" is consulted only when "i" is absent. The packet
     * is hidden when the deciding value is anything but "1", so i=1 is shown even with s=0.
     */
    public final boolean isHidden()
    {
        boolean hidden = false;

        if (getArg("i") != null)
        {
            if (!this.getArg("i").equals("1"))
            {
                hidden = true;
            }
        } else if (this.getArg("s") != null
                && !this.getArg("s").equals("1"))
        {
            hidden = true;
        }

        return hidden;
    }

    public final void destroy()
    {
        try
        {
            this.finalize();
        } catch (Throwable e)
        {
        }
    }
}
