package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.sql.persist.PersistenceProperties;
import com.ellefen.mongodbcloud.sql.persist.SettingsStore;

/** The SQL engine of one connection. */
public class SqlEngine
{
    public final SettingsStore settings;

    public SqlEngine(SettingsStore settings)
    {
        this.settings = settings;
    }

    /**
     * Opens the engine: callLimitBehavior 1 ErrorAlways, 2 ReturnResults; mode 0 direct, 1 server,
     * 2 directserial.
     */
    public static SqlEngine open(PersistenceProperties properties, String encoding, int stmtCallLimit,
            int callLimitBehavior, int mode, String host, int port, boolean readOnly) throws SqlEngineException
    {
        throw new UnsupportedOperationException("SqlEngine.open");
    }

    public void close()
    {
        throw new UnsupportedOperationException("SqlEngine.close");
    }

    public void commit() throws SqlEngineException
    {
        throw new UnsupportedOperationException("SqlEngine.commit");
    }

    public void rollback() throws SqlEngineException
    {
        throw new UnsupportedOperationException("SqlEngine.rollback");
    }

    public void setAutoCommit(boolean autoCommit) throws SqlEngineException
    {
        throw new UnsupportedOperationException("SqlEngine.setAutoCommit");
    }

    public void setReadOnly(boolean readOnly) throws SqlEngineException
    {
        throw new UnsupportedOperationException("SqlEngine.setReadOnly");
    }

    public SqlEngineException[] getWarnings()
    {
        throw new UnsupportedOperationException("SqlEngine.getWarnings");
    }
}
