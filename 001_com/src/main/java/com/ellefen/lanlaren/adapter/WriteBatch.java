package com.ellefen.lanlaren.adapter;

import java.util.ArrayList;
import java.util.List;

import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;

/**
 * Rows of one INSERT, UPDATE or DELETE for an adapter. Writers put generated keys back into
 * rows and record per-row errors.
 */
public class WriteBatch {
    /** 1 insert, 2 delete, 3 update. */
    public int operation;
    public MetaDataRequest request;
    public MetaDataColumn[] columns;
    /** Positions in a row of the table's key columns. */
    public int[] keyIndexes;
    public Object[][] rows;
    /** The row the writer is working on. */
    public int currentRow;
    private final List<BatchError> errors = new ArrayList<>();

    public int getCurrentRow() {
        return currentRow;
    }

    public void addError(BatchError error) {
        errors.add(error);
    }

    public List<BatchError> getErrors() {
        return errors;
    }
}
