package com.ellefen.jdbc.lanlaren;

import com.ellefen.jdbc.rightnowbase.DriverProperties;

/** Base of the cloud JDBC drivers. */
public abstract class CloudDriver {

    /** Registers the driver with DriverManager. */
    protected static void register(CloudDriver driver) {
        throw new UnsupportedOperationException("register");
    }

    /** Prints the driver's name and version. */
    protected static void showDriverInfo(CloudDriver driver) throws Exception {
        throw new UnsupportedOperationException("showDriverInfo");
    }

    /** The catalog name for a connection's properties. */
    protected abstract String getDatabaseName(DriverProperties urlProperties);

    public String getVersionString() {
        throw new UnsupportedOperationException("getVersionString");
    }
}
