package com.telvania.dAmn.util.enumeration;

public enum AuthType {
	/** Server will only be able to read/join channels */
	NONE,
	/** Server uses our Simple Auth Implementation */ 
	SIMPLE,
	/** Server uses OAuth */
	OAUTH2,
	/** Server can't login via a normal means, as such there is an External mechanism to obtain the token. */
	STATIC_TOKEN,
}
