package com.ellefen.lanlaren.sql;

import com.ellefen.lanlaren.sql.lib.CacheStore;

/** The engine's storage, as seen by an adapter. */
public interface SqlStorage {
    CacheStore getCacheStore();
}
