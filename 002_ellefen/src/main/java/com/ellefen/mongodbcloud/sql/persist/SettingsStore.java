package com.ellefen.mongodbcloud.sql.persist;

import java.util.HashMap;
import java.util.Map;

/** Settings of an open engine, by key; get gives null for a key never set. */
public class SettingsStore
{
    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key)
    {
        return values.get(key);
    }

    public void set(String key, boolean value)
    {
        values.put(key, value);
    }

    public void set(String key, String value)
    {
        values.put(key, value);
    }

    public void set(String key, int value)
    {
        values.put(key, value);
    }

    /** Where sorts put their work files: the JVM's temporary directory. */
    public String getTempDirectory()
    {
        return System.getProperty("java.io.tmpdir");
    }
}
