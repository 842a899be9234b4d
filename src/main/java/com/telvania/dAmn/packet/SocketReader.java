package com.telvania.dAmn.packet;

import com.telvania.dAmn.util.interfaces.SocketListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Class - SocketReader
 * 
 * This class is used by dAmnClient as a separate thread to read packets send by
 * the dAmn server.
 * 
 * @see Packet
 * @see SocketListener
 */
public final class SocketReader extends Thread
{
    // private Instance Variables
    private StringBuffer curStream;
    /**
     * Each read() returns one byte, and each byte becomes one char, so multi-byte text is not
     * decoded.
     */
    private DataInputStream reader;
    private volatile boolean isRunning;
    private ArrayList<SocketListener> listeners;
    /**
     * Cleared only by stopReading, which also mutes the close notice.
     */
    private volatile boolean notifyListeners;

    // Constructor
    /**
     * Creates a {@code SocketReader} for the given input stream.
     * 
     * @param inputStream
     *            The input stream read by this {@code SocketReader}
     */
    public SocketReader(final DataInputStream inputStream)
    {
        this.reader = inputStream;
        this.isRunning = false;
        this.listeners = new ArrayList<SocketListener>();
        this.notifyListeners = true;
    }// end SocketReader(DataInputStream)

    // Instance Methods

    // void run()
    @Override
    public void run()
    {
        try
        {
            // Each run starts with an empty buffer.
            this.curStream = new StringBuffer("");
            this.isRunning = true;

            do
            {
                try
                {
                    // A -1 at end of stream casts to 0xFFFF and ends the loop. The close notice
                    // below still fires.
                    char tmp = (char) reader.read();

                    if (tmp == 0xFFFF)
                    {
                        // End of stream
                        break;
                    }
                    // '\0' ends a packet. Listeners run on this reader thread in the order they
                    // were added.
                    if (tmp == '\0')
                    {
                        String raw = curStream.toString();
                        // We've gotten the last packet, so clear it before it is handled, so a
                        // packet that fails to parse or to be handled does not spill into the next
                        this.curStream = new StringBuffer("");
                        if (this.notifyListeners)
                        {
                            Packet pkt = Packet.parse(raw, new Packet());

                            for (SocketListener listener : this.listeners)
                            {
                                listener.onSocketGetPacket(pkt);
                            }
                        }
                    } else
                    {
                        this.curStream.append(tmp);
                    }
                } catch (SocketTimeoutException e)
                {
                    // A timeout does not end the loop. Any partial packet stays buffered and
                    // reading resumes.
                    if (this.notifyListeners)
                    {
                        for (SocketListener listener : this.listeners)
                        {
                            listener.onSocketReadTimeout();
                        }
                    }
                } catch (IOException e)
                {
                    // A socket or other I/O error ends the loop after the stack trace is printed.
                    e.printStackTrace();
                    // it has already closed
                    this.isRunning = false;
                } catch (Exception e)
                {
                }
            } while (this.isRunning);
        } catch (Exception e)
        {
            // either one is fine
            // (whether socket error or packet error)
        }

        // Notify ALL that we have closed
        if (this.notifyListeners)
        {
            // onSocketClose fires once, after the loop ends, unless stopReading muted
            // notifications.
            for (SocketListener listener : this.listeners)
            {
                listener.onSocketClose();
            }
        }
    }// void run()

    // final void addListener(SocketListener)
    /**
     * Adds a listener to receive packets sent by the sever via the SocketListener.
     * 
     * @see SocketListener
     * @param listener
     *            The {@linkplain SocketListener SocketListener} to add.
     */
    public final void addListener(final SocketListener listener)
    {
        // Listeners receive every packet parsed after they are added.
        this.listeners.add(listener);
    }

    // final void removeListener(SocketListener)
    /**
     * Removes a listener from receiving packets sent by the sever via the
     * {@linkplain SocketListener SocketListener}.
     * 
     * @param listener
     *            The SocketListener to remove.
     */
    public final void removeListener(final SocketListener listener)
    {
        this.listeners.remove(listener);
    }// end void removeListener(SocketListener)

    // final void stopReading()
    /**
     * Stops the SocketReader from reading packets and from notifying its
     * listeners.
     */
    public final void stopReading()
    {
        // Takes effect only after the blocked read returns on the next byte, a timeout or a close.
        // No close notice is sent.
        this.isRunning = false;
        this.notifyListeners = false;
    }// end void stopReading()
}// End class SocketReader
