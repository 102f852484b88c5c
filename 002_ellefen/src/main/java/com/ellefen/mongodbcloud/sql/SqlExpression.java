package com.ellefen.mongodbcloud.sql;

/** An expression of a statement; getType() tells its kind. */
public abstract class SqlExpression
{
    public static final int COLUMN_REFERENCE = 2;

    private final int type;

    protected SqlExpression(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
