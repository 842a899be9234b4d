package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.packet.Packet;

/**
 * Four socket callbacks: open, read timeout, each received packet, and close.
 */
public interface SocketListener {
	public void onSocketOpen();
	public void onSocketReadTimeout();
	public void onSocketGetPacket(Packet packet);
	public void onSocketClose();
}
