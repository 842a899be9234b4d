/*
 * Five channel kinds: system, three room variants, and private chat.
 */
package com.telvania.dAmn.util.enumeration;

public enum ChannelType {
	SYSTEM,
	ROOM,
	ROOM_DEV,
	ROOM_SILENT,
	PCHAT,
}
