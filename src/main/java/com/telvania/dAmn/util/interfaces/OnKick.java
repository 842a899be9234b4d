package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Channel;

/**
 * Kick callback that receives the user, owner flag, channel and kicking sender.
 */
public interface OnKick {
	public void onUserKicked( String user, boolean isOwner, Channel channel, String from );
}
