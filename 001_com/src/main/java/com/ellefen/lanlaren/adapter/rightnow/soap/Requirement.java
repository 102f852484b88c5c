/*
 * Four requirement levels, parsed by exact, case-sensitive constant name through valueOf.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

public enum Requirement {
	NOT_ALLOWED, ALLOWED, IGNORED, REQUIRED;

	public String getName() {
		return name();
	}

	public static Requirement fromString(String value) {
		return Requirement.valueOf(value);
	}
}
