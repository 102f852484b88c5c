package com.ellefen.jdbc.mongodbbase;

import java.sql.SQLWarning;

/** The warnings of a connection, as one SQLWarning chain. */
public class BaseWarnings
{
    private SQLWarning first;

    public void add(int id, String[] params, String sqlState, int vendorCode)
    {
        SQLWarning warning = new SQLWarning(BaseExceptions.message(id, params), sqlState, vendorCode);
        if (null == first)
            first = warning;
        else
            first.setNextWarning(warning);
    }

    /** The first warning, with the others chained to it; null when there is none. */
    public SQLWarning get()
    {
        return first;
    }

    public void clear()
    {
        first = null;
    }
}
