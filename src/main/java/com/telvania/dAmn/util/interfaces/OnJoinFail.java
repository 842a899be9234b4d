package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Channel;

/**
 * Failed-join callback that receives the channel and an error string.
 */
public interface OnJoinFail {
	public void onUserJoinFail(Channel channel, String error);
}
