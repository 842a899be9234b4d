package com.telvania.dAmn.util.interfaces;

/**
 * Callback that receives a server error as a plain string.
 */
public interface OnServerError {
	public void onServerError(String error);
}
