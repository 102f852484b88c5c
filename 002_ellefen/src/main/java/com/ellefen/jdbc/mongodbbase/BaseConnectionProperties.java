package com.ellefen.jdbc.mongodbbase;

import java.util.TreeMap;

/** The connection's property values by name; names are case-insensitive. */
public class BaseConnectionProperties extends TreeMap<String, String>
{
    public BaseConnectionProperties()
    {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /** True only for the value "true" (any case). */
    public boolean getBoolean(String name)
    {
        return Boolean.parseBoolean(get(name));
    }
}
