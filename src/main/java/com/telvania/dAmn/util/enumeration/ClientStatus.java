package com.telvania.dAmn.util.enumeration;

public enum ClientStatus {
	/**
	 * Indicates that the client is offline.
	 */
	OFFLINE,
	/**
	 * Indicates that client is in handshake state (received "dAmnServer").
	 */
	HANDSHAKING,
	/**
	 * Indicates that client is in logged off state ("disconnect" packet).
	 */
	LOGGED_OFF,
	/**
	 * Indicates that client is in logged on state ("login" packet - server responded "ok").
	 */
	LOGGED_ON,
}
