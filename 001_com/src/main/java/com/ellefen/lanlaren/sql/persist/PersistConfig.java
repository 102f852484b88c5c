package com.ellefen.lanlaren.sql.persist;

import java.util.Properties;

/** Settings the engine is opened with (cloudadapter, cloudconnectionstring, database, ...). */
public class PersistConfig extends Properties {
    private static final long serialVersionUID = 1L;
}
