/*
 * Row and column are fixed at construction; code, message and state are set afterwards.
 */
package com.ellefen.lanlaren.adapter;

import com.ellefen.lanlaren.error.AdapterException;

/** The error one row of a WriteBatch met. */
public class BatchError {
    private final int row;
    private final int column;
    private int errorCode;
    private String message;
    private String sqlState;

    public BatchError(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }

    /**
     * Row and column stay out of the exception; unset fields give a null message and state and
     * code 0.
     */
    public AdapterException toException() {
        return new AdapterException(message, sqlState, errorCode);
    }
}
