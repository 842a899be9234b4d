package com.telvania.dAmn.util.enumeration;

public enum PropertyType {
	/**
	 * Property packet contains all channel properties.
	 */
	ALL,
	/**
	 * Property packet contains the usericon list.
	 */
	USERS,
	/**
	 * Property packet contains the current channel topic.
	 */
	TOPIC,
	/**
	 * Property packet contains the current channel title.
	 */
	TITLE,
}
