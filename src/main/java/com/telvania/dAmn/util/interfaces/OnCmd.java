/*
 * Callback receiving the sender, message as an array, command name and channel.
 */
package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Channel;

public interface OnCmd {
	public void onCommand(String from, String[] message, String command, Channel channel);
}
