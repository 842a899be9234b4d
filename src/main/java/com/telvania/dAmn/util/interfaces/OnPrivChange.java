package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Channel;

/**
 * Privilege-change callback that receives the sender, target user, new class and channel.
 */
public interface OnPrivChange {
	public void onPrivChange(String from, String user, String newClass, Channel channel);
}
