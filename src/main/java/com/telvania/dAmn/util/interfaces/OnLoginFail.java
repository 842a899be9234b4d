package com.telvania.dAmn.util.interfaces;

/**
 * Single no-argument callback that implementers use to react to a failed login.
 */
public interface OnLoginFail {
	public void onLoginFail();
}
