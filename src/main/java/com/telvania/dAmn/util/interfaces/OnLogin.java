package com.telvania.dAmn.util.interfaces;

/**
 * Single no-argument callback that implementers use to react to onLogin.
 */
public interface OnLogin {
	public void onLogin();
}
