package com.ellefen.lanlaren.error;

/**
 * Checked error of the adapter layer: a message, a five-character SQLSTATE and a vendor code.
 */
public class AdapterException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String sqlState;
    private final int errorCode;

    public AdapterException(String message, String sqlState, int errorCode) {
        super(message);
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    /** An error with a cause; the SQLSTATE is the one ErrorFactory keeps for the code. */
    public AdapterException(Throwable cause, String message, int errorCode) {
        super(message, cause);
        this.sqlState = ErrorFactory.getSqlState(errorCode);
        this.errorCode = errorCode;
    }

    public String getSqlState() {
        return sqlState;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
