package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.sql.types.DataType;

/** One column of a row layout; a result's columns also carry their names and sizes. */
public class ResultColumn
{
    private final DataType dataType;
    public String label;
    public String name;
    public String table = "";
    public String schema = "";
    public int precision;
    public int scale;

    public ResultColumn(DataType dataType, String label)
    {
        this.dataType = dataType;
        this.label = this.name = label;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    /** The java.sql.Types code of the column. */
    public int getJdbcType()
    {
        return DataType.jdbcTypeOf(dataType.sqlType);
    }
}
