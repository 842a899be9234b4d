package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Channel;

/**
 * Join callback that receives the user, an owner flag and the channel.
 */
public interface OnJoin {
	public void onUserJoin(String user, boolean isOwner, Channel channel);
}
