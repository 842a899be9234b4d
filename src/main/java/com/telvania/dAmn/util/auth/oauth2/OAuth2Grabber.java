package com.telvania.dAmn.util.auth.oauth2;

public interface OAuth2Grabber {
	public String grabAuthToken() throws Exception; // OAuth2 Token, not DAMN Token!
}
