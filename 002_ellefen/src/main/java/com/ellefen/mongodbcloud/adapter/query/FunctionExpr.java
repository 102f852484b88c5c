package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.sql.types.SqlType;

/**
 * A function call: codes 71 COUNT(*), 72 SUM, 73 MIN, 74 MAX, 75 AVG. The name is the key the
 * result goes under; the argument is null for COUNT(*).
 */
public class FunctionExpr extends Expression
{
    private final int functionCode;
    private final String name;
    private final SqlType type;
    private final Expression argument;
    private final boolean noop;

    /** A noop function is one the engine evaluates itself (no adapter equivalent). */
    public FunctionExpr(int functionCode, String name, SqlType type, Expression argument, boolean noop)
    {
        super(FUNCTION);
        this.functionCode = functionCode;
        this.name = name;
        this.type = type;
        this.argument = argument;
        this.noop = noop;
    }

    public int getFunctionCode()
    {
        return functionCode;
    }

    public String getName()
    {
        return name;
    }

    public SqlType getType()
    {
        return type;
    }

    public Expression getArgument()
    {
        return argument;
    }

    /** What the function is applied to: its argument, or null for COUNT(*). */
    public Object getSubject()
    {
        return argument;
    }

    public boolean isNoop()
    {
        return noop;
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitFunction(this);
    }
}
