/*
 * Key kinds for each side of a relationship; fromString matches constant names exactly through
 * valueOf.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

public enum KeyType {
	NONE, PRIMARY, PRIMARY_COMPOSITE, FOREIGN_AGGREGATION, FOREIGN_COMPOSITION, FOREIGN_RELATION;

	public String getName() {
		return name();
	}

	public static KeyType fromString(String value) {
		return KeyType.valueOf(value);
	}
}
