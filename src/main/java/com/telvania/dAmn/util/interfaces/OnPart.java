package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Channel;

/**
 * Part callback that receives the user, owner flag, channel and reason string.
 */
public interface OnPart {
	public void onUserPart(String user, boolean isOwner, Channel channel, String reason);
}
