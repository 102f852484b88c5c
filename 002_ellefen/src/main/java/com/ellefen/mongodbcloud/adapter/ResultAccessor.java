package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;
import com.ellefen.mongodbcloud.sql.types.SqlTypeInfo;

/**
 * Access to the values of the current row of an adapter result.
 */
public interface ResultAccessor
{
    int getColumnCount();

    ColumnDef getColumnInfo(int index);

    Object getColumnValue(int index);

    MetaTable getMetadata();

    ReferenceReader getSubResult(int position);

    int getSubResultCount();

    Object getValue(String name, SqlTypeInfo type);
}
