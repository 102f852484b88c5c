package com.ellefen.jdbc.lanlaren;

import java.sql.SQLException;

import com.ellefen.jdbc.rightnowbase.BaseImplConnection;
import com.ellefen.lanlaren.sql.persist.PersistConfig;

/** Connection of a cloud driver: opens the SQL engine over the driver's adapter. */
public abstract class CloudImplConnection extends BaseImplConnection {
    /** The driver that made this connection. */
    public CloudDriver driver;
    protected int initialSetting;

    /** Opens the engine with the given settings and the secret (credentials) string. */
    protected void openConnection(PersistConfig config, String secret) throws SQLException {
        throw new UnsupportedOperationException("openConnection");
    }

    /** Makes the engine read and write date-time values in the given client time zone. */
    protected void applyClientTimezone(String timezone) throws SQLException {
        throw new UnsupportedOperationException("applyClientTimezone");
    }
}
