/*
 * Accepts jdbc:ellefen URLs and opens connections for CloudDriver and any subclass. The URL scheme
 * and the connection class are both derived from the runtime class's simple name. connect merges
 * the caller's properties with ;key=value pairs taken from the URL and splits host from port. It
 * then creates the connection by reflection and opens it.
 */
package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseConnectionImpl;
import com.ellefen.jdbc.mongodbbase.BaseDriverProperties;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the drivers built on the SQL engine; cloud.properties lies beside it. A driver XDriver
 * takes the URLs jdbc:ellefen:x://host[:port][;key=value]... and opens an XConnectionImpl of its
 * own package; user and password may also come from the Properties.
 */
public class CloudDriver implements Driver
{
    private String baseName()
    {
        String name = getClass().getSimpleName();
        return name.substring(0, name.length() - "Driver".length());
    }

    private String urlPrefix()
    {
        return "jdbc:ellefen:" + baseName().toLowerCase() + "://";
    }

    @Override
    public boolean acceptsURL(String url)
    {
        // The prefix match ignores case, and a null URL is refused.
        return null != url && url.regionMatches(true, 0, urlPrefix(), 0, urlPrefix().length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        // Returning null for another driver's URL lets DriverManager go on to the next driver.
        if (!acceptsURL(url))
            return null;
        String[] parts = url.substring(urlPrefix().length()).split(";");
        Properties properties = new Properties();
        if (null != info)
            properties.putAll(info);
        // Starts at 1 because part 0 is host and port. URL pairs are set after info, so they
        // override it; parts with no key before '=' are dropped.
        for (int i = 1; i < parts.length; i++)
        {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
                properties.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
        }
        String host = parts[0];
        String port = null;
        // The last colon splits off the port, which is kept as text: "db:27017;user=a" gives host
        // db and port 27017, and with no colon the port stays null.
        int colon = host.lastIndexOf(':');
        if (colon >= 0)
        {
            port = host.substring(colon + 1);
            host = host.substring(0, colon);
        }
        BaseConnectionImpl connection = newConnection();
        connection.open(host, port, properties);
        return connection;
    }

    private BaseConnectionImpl newConnection() throws SQLException
    {
        try
        {
            return (BaseConnectionImpl) Class.forName(getClass().getPackageName() + "." + baseName() + "ConnectionImpl")
                    .getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            // Any reflection failure becomes an SQLException with SQLState 08001, the code for a
            // connection that could not be established.
            throw new SQLException(e.toString(), "08001", 0, e);
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        // A fresh connection that is never opened supplies the property list, and values found in
        // info replace its defaults by name.
        BaseDriverProperties properties = newConnection().getDriverProperties();
        for (DriverPropertyInfo property : properties)
            if (null != info && null != info.getProperty(property.name))
                property.value = info.getProperty(property.name);
        return properties.toArray(new DriverPropertyInfo[0]);
    }

    /** The version of the project's build (pom version 1.0). */
    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
