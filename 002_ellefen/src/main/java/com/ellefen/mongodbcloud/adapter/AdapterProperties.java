package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.sql.AdapterSQLException;

import java.util.HashMap;

/**
 * Properties of an adapter connection, parsed from a "key=value;key=value;" string. Keys are not
 * case sensitive; only registered keys are kept. A value may be quoted with " or ' (a ' inside a
 * '-quoted value is doubled), as the JDBC layer writes values holding quotes, '=' or ';'.
 */
public abstract class AdapterProperties implements PropertySet, SessionProperties, OptionSource
{
    /** Whether identifiers are folded to upper case for the engine. */
    public static final String NATIVE_MODE_KEY = "nativemode";

    protected final ErrorFactory errors;
    private final HashMap<String, String> values = new HashMap<String, String>();
    private boolean nativeMode;

    protected AdapterProperties(HashMap<String, String> registered, String uri, ErrorFactory errors) throws AdapterSQLException
    {
        this.errors = errors;
        parse(registered, uri == null ? "" : uri);
    }

    public static void registerBaseProperties(HashMap<String, String> registered)
    {
        registerProperty(registered, NATIVE_MODE_KEY);
    }

    public static void registerProperty(HashMap<String, String> registered, String key)
    {
        registered.put(key.toLowerCase(), key);
    }

    private void parse(HashMap<String, String> registered, String uri) throws AdapterSQLException
    {
        int pos = 0;
        int n = uri.length();
        while (pos < n)
        {
            int eq = uri.indexOf('=', pos);
            int semi = uri.indexOf(';', pos);
            if (eq < 0 || (semi >= 0 && semi < eq))
            {
                // a segment without '=': only blanks are allowed
                int end = semi < 0 ? n : semi;
                String segment = uri.substring(pos, end).trim();
                if (segment.length() > 0)
                    throw errors.invalidPropertyValue(segment, "");
                pos = end + 1;
                continue;
            }
            String key = uri.substring(pos, eq).trim().toLowerCase();
            pos = eq + 1;
            StringBuilder value = new StringBuilder();
            char quote = pos < n ? uri.charAt(pos) : 0;
            if (quote == '"' || quote == '\'')
            {
                pos++;
                while (true)
                {
                    if (pos >= n)
                        throw errors.invalidPropertyValue(key, value.toString());
                    char c = uri.charAt(pos++);
                    if (c == quote)
                    {
                        if (quote == '\'' && pos < n && uri.charAt(pos) == '\'')
                        {
                            value.append(c);
                            pos++;
                            continue;
                        }
                        break;
                    }
                    value.append(c);
                }
                int end = uri.indexOf(';', pos);
                end = end < 0 ? n : end;
                if (uri.substring(pos, end).trim().length() > 0)
                    throw errors.invalidPropertyValue(key, uri.substring(eq + 1, end));
                pos = end + 1;
            }
            else
            {
                int end = semi < 0 ? n : semi;
                value.append(uri.substring(pos, end).trim());
                pos = end + 1;
            }
            if (registered.containsKey(key))
                values.put(key, value.toString());
        }
    }

    /** Reads the settings from the parsed values; subclasses call super first. */
    protected void loadSettings() throws AdapterSQLException
    {
        String mode = getStringProperty(NATIVE_MODE_KEY, "true");
        if (mode.equalsIgnoreCase("true"))
            nativeMode = true;
        else if (mode.equalsIgnoreCase("false"))
            nativeMode = false;
        else
            throw errors.invalidPropertyValue(NATIVE_MODE_KEY, mode);
    }

    /** The value given for the key, or the default when it was not given. */
    public String getStringProperty(String key, String defaultValue)
    {
        String value = values.get(key.toLowerCase());
        return value == null ? defaultValue : value;
    }

    /** The integer value given for the key, or the default when it was not given. */
    public int getIntProperty(String key, int defaultValue) throws AdapterSQLException
    {
        String value = values.get(key.toLowerCase());
        if (value == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw errors.invalidPropertyValue(key, value);
        }
    }

    public boolean isNativeMode()
    {
        return nativeMode;
    }

    /** Appends the base settings as "key=value;". */
    protected void appendProperties(StringBuilder properties)
    {
        properties.append(NATIVE_MODE_KEY);
        properties.append("=");
        properties.append(nativeMode);
        properties.append(";");
    }

    /** The base settings as "key=value;" text. */
    public String getBaseProperties()
    {
        StringBuilder properties = new StringBuilder();
        appendProperties(properties);
        return properties.toString();
    }

    /** All settings as "key=value;" text. */
    @Override
    public String getProperties()
    {
        return getBaseProperties();
    }
}
