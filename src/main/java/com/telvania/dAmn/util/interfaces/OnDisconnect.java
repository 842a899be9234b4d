package com.telvania.dAmn.util.interfaces;

/**
 * Disconnect callback that receives the by string with no other context.
 */
public interface OnDisconnect {
	public void onDisconnect(String by);
}
