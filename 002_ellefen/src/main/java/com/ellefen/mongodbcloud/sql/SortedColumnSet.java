package com.ellefen.mongodbcloud.sql;

/** A row layout with the sort order of its rows. */
public class SortedColumnSet extends ColumnSet
{
    public final SortOrder sortOrder;

    public SortedColumnSet(ResultColumn[] definitions, int visibleColumnCount, SortOrder sortOrder)
    {
        super(definitions, visibleColumnCount);
        this.sortOrder = sortOrder;
    }
}
