package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.packet.Packet;

/**
 * Callback that hands each received Packet object to the implementer.
 */
public interface OnPacket {
	public void onPacket(Packet packet);
}
