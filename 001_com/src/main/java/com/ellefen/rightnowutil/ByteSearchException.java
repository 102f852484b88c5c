package com.ellefen.rightnowutil;

/**
 * A failed byte search or resource read.
 */
public class ByteSearchException extends Exception {
    private static final long serialVersionUID = 1L;

    public ByteSearchException(String message) {
        super(message);
    }

    public ByteSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
