/*
 * Four cardinalities for a relationship end; fromString accepts only exact, case-sensitive
 * constant names.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

public enum Cardinality {
	ZERO_OR_ONE, ZERO_OR_MORE, ONE, ONE_OR_MORE;

	public String getName() {
		return name();
	}

	public static Cardinality fromString(String value) {
		return Cardinality.valueOf(value);
	}
}
