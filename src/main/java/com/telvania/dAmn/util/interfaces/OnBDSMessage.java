/*
 * Callback that receives a BDS message's sender, text and channel.
 */
package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Channel;

public interface OnBDSMessage {
	public void onBDSMessage(String from, String message, Channel channel);
}
