package com.telvania.dAmn.util.interfaces;

import com.telvania.dAmn.util.Whois;

/**
 * Callback that receives a filled Whois object for the implementer.
 */
public interface OnWhois {
	public void onWhois(Whois whois);
}
