package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.sql.types.DataType;

/** One column of a row layout. */
public class ResultColumn
{
    private final DataType dataType;

    public ResultColumn(DataType dataType)
    {
        this.dataType = dataType;
    }

    public DataType getDataType()
    {
        return dataType;
    }
}
