package com.telvania.dAmn.util.interfaces;

/**
 * Single no-argument callback that implementers use to react to onPost.
 */
public interface OnPost {
	public void onPost();
}
