package com.ellefen.mongodbcloud.sql;

import java.util.List;

/** An engine error that carries further errors after its own message, state and code. */
public class SqlEngineExceptionChain extends SqlEngineException
{
    private final List<SqlEngineException> entries;

    public SqlEngineExceptionChain(String message, String sqlState, int vendorCode, List<SqlEngineException> entries)
    {
        super(null, message, sqlState, vendorCode);
        this.entries = entries;
    }

    public int size()
    {
        return entries.size();
    }

    public SqlEngineException get(int index)
    {
        return entries.get(index);
    }
}
