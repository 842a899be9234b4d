/*
 * Single no-argument callback that implementers use to react to onConnect.
 */
package com.telvania.dAmn.util.interfaces;

public interface OnConnect {
	public void onConnect();
}
