/*
 * Describes a chat server endpoint as a kind, a host and a port. The two predefined instances are
 * of different kinds and both use port 3900. The no-argument constructor marks every field as
 * unset: type UNKNOWN, a null host and port -1. The three-argument constructor stores its values
 * without checking them.
 */
package com.telvania.dAmn.util;

public final class ServerInfo {
	//8--------------------------------------------------------------------------8
	//| DEFAULT ENUMERATIONS														 |
	//8--------------------------------------------------------------------------8
	public static enum Type {
		DAMN,
		DAMN_PROXY,
		LLAMA,
		UNKNOWN
	}

	//8--------------------------------------------------------------------------8
	//| STATIC SERVER INFOMATION													 |
	//8--------------------------------------------------------------------------8
	public static final ServerInfo DAMN = new ServerInfo(ServerInfo.Type.DAMN, "chat.deviantart.com", 3900);
	/**
	 * This entry uses the LLAMA kind rather than DAMN, so code that branches on type treats it
	 * differently from the first server.
	 */
	public static final ServerInfo GHMONDI = new ServerInfo(ServerInfo.Type.LLAMA, "llama-chat.example", 3900);

	//8--------------------------------------------------------------------------8
	//| CLASS MEMEBERS															 |
	//8--------------------------------------------------------------------------8
	public ServerInfo.Type type;
	public String host;
	public int port;

	//8--------------------------------------------------------------------------8
	//| CONSTRUCTORS																 |
	//8--------------------------------------------------------------------------8
	public ServerInfo(){
		type = ServerInfo.Type.UNKNOWN;
		host = null;
		port = -1;
	}
	public ServerInfo(final ServerInfo.Type type, final String host, final int port){
		this.type = type;
		this.host = host;
		this.port = port;
	}
}
