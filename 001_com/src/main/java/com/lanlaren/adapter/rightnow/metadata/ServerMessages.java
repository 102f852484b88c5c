package com.lanlaren.adapter.rightnow.metadata;

import com.ellefen.lanlaren.error.ErrorFactory;

/**
 * Texts of the message numbers the adapter side raises (the codes of ErrorFactory).
 */
public final class ServerMessages {

	private ServerMessages() {
	}

	public static String getMessage(int msgNum) {
		return ErrorFactory.getMessage(msgNum);
	}
}
