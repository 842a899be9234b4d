/*
 * Callback invoked with the speaker, channel and text of a chat message.
 */
package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Channel;

public interface OnChat {
	public void onUserChat(String by, Channel channel, String message);
}
