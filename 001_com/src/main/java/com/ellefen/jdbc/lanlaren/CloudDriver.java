/*
 * Loads the build id at construction and accepts URLs by matching a case-insensitive prefix built
 * from the class name. On connect, it merges caller properties with the host and key=value pairs
 * from the URL, then reflectively creates the matching connection and message classes. It then
 * registers the connection's property descriptors, fixes DATABASENAME, and opens the connection.
 * Version numbers come from splitting the build id, and getPropertyInfo lists descriptors from a
 * fresh, unconnected instance.
 */
package com.ellefen.jdbc.lanlaren;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import com.ellefen.jdbc.rightnowbase.ConnectionProperties;
import com.ellefen.jdbc.rightnowbase.DriverProperties;
import com.ellefen.jdbc.rightnowbase.ExceptionFactory;
import com.ellefen.jdbc.rightnowbase.PropertyDescriptors;
import com.ellefen.rightnowutil.ByteSearchException;
import com.ellefen.rightnowutil.PropertyLoader;

/**
 * Base of the cloud JDBC drivers. A driver class XDriver takes URLs
 * jdbc:ellefen:x://host[;key=value]... (x its simple name less "Driver", lower-cased), makes its
 * connection class XImplConnection and its messages XLocalMessages of the same package by name,
 * and reads its build id from the resource x.properties beside it.
 */
public abstract class CloudDriver implements Driver {
    private final String name = getClass().getSimpleName().replaceFirst("Driver$", "");
    private final String prefix = "jdbc:ellefen:" + name.toLowerCase() + "://";
    /**
     * Starts empty, so the driver still works when the properties resource can't be loaded.
     */
    private Properties build = new Properties();

    protected CloudDriver() {
        try {
            build = new PropertyLoader(getClass(), name.toLowerCase() + ".properties").load();
        } catch (ByteSearchException e) {
            // no build information: getVersionString gives null
        }
    }

    /** Registers the driver with DriverManager. */
    protected static void register(CloudDriver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            // The checked SQLException is rethrown unchecked, so callers of register need no catch
            // block.
            throw new IllegalStateException(e);
        }
    }

    /** Prints the driver's name, version, URL form and connection properties. */
    protected static void showDriverInfo(CloudDriver driver) throws Exception {
        System.out.println(driver.getClass().getName() + " " + driver.getVersionString());
        System.out.println("URL: " + driver.prefix + "<host>[;key=value]...");
        System.out.println("Connection properties:");
        // getPropertyInfo ignores both arguments, so the descriptors listed are those of a new
        // connection instance.
        for (DriverPropertyInfo info : driver.getPropertyInfo(driver.prefix, null))
            System.out.println("  " + info.name + (info.value == null ? "" : " (default " + info.value + ")")
                    + (info.required ? " required" : "") + ": " + info.description);
    }

    /** The catalog name for a connection's properties. */
    protected abstract String getDatabaseName(DriverProperties urlProperties);

    /** The driver's build id. */
    public String getVersionString() {
        return build.getProperty("buildid");
    }

    @Override
    public boolean acceptsURL(String url) {
        // A null URL is rejected; connect then returns null for any URL not accepted here, as
        // Driver requires.
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        // Works on a copy so the caller's info is left unchanged; URL values are set afterward and
        // override entries of the same key.
        Properties props = new Properties();
        if (info != null)
            props.putAll(info);
        // For example ";" splits "host1;user=a;x;=v" into host1, user=a, x and =v. servername
        // becomes host1 and user becomes a, while x (no '=') and =v (empty key) are ignored. Keys
        // are trimmed, values are not, and an empty host keeps any servername from info.
        String[] parts = url.substring(prefix.length()).split(";");
        if (parts[0].length() > 0)
            props.setProperty("servername", parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
                props.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
        }
        CloudImplConnection connection = newConnection();
        PropertyDescriptors descriptors = new PropertyDescriptors();
        // Descriptors are registered before the properties are wrapped, because both
        // DriverProperties and ConnectionProperties are built on them.
        connection.registerProperties(descriptors);
        // the driver's catalog name keeps a given DATABASENAME
        props.setProperty("DATABASENAME", getDatabaseName(new DriverProperties(props, descriptors)));
        // The properties and the exception factory are both in place before connect() runs.
        connection.connectProps = new ConnectionProperties(props, descriptors, connection.exceptions);
        connection.connect();
        return connection;
    }

    private CloudImplConnection newConnection() throws SQLException {
        // For example com.x.FooDriver maps to com.x.FooImplConnection, which must have a public
        // no-argument constructor.
        String className = getClass().getName().replaceFirst("Driver$", "ImplConnection");
        try {
            CloudImplConnection connection = (CloudImplConnection) Class.forName(className).getConstructor()
                    .newInstance();
            // The metadata uses this back-reference to report the driver's name and version.
            connection.driver = this;
            // the driver's own messages, XLocalMessages beside it, fall back on the shared bundle
            CloudMessages messages = (CloudMessages) Class.forName(getClass().getName().replaceFirst("Driver$",
                    "LocalMessages")).getConstructor().newInstance();
            connection.exceptions = new ExceptionFactory(messages);
            return connection;
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing class or constructor, surfaces as an
            // SQLException with SQLState 08001.
            throw new SQLException(e.toString(), "08001", e);
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        PropertyDescriptors descriptors = new PropertyDescriptors();
        newConnection().registerProperties(descriptors);
        return descriptors.getAll();
    }

    @Override
    public int getMajorVersion() {
        return versionPart(0);
    }

    @Override
    public int getMinorVersion() {
        return versionPart(1);
    }

    private int versionPart(int index) {
        // A null build id becomes the string "null", which gives 0 for both parts. For example
        // "3.1-45" gives 3 and 1, while "3.x" gives a minor version of 0.
        String[] parts = String.valueOf(getVersionString()).split("[.-]");
        return parts.length > index && parts[index].matches("\\d+") ? Integer.parseInt(parts[index]) : 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
