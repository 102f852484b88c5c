/*
 * Direction of a relationship; fromString throws for any name not matching a constant exactly.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

public enum Navigability {
	INCOMING, OUTGOING, BIDIRECTIONAL;
	public String getName() {
		return name();
	}

	public static Navigability fromString(String value) {
		return Navigability.valueOf(value);
	}
}
