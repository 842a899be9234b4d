package com.telvania.dAmn.util.interfaces;

/**
 * Single no-argument callback that implementers use to react to a refused connection.
 */
public interface OnConnectionRefused {
	public void onConnectionRefused();
}
