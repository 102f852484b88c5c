package com.ellefen.mongodbcloud.sql.persist;

import java.util.Properties;

/** The properties the engine is opened with; typed values are kept as their text. */
public class PersistenceProperties extends Properties
{
    public void setValue(String key, boolean value)
    {
        setProperty(key, Boolean.toString(value));
    }

    public void setValue(String key, int value)
    {
        setProperty(key, Integer.toString(value));
    }
}
