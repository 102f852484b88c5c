package com.ellefen.lanlaren.sql.persist;

import java.util.Properties;

/** Settings the engine is opened with (cloudadapter, cloudconnectionstring, database, ...). */
public class PersistConfig extends Properties {
    private static final long serialVersionUID = 1L;

    /** A null value leaves the setting unset. */
    @Override
    public synchronized Object put(Object key, Object value) {
        return value == null ? remove(key) : super.put(key, value);
    }
}
