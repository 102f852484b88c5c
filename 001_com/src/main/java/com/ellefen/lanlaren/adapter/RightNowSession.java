package com.ellefen.lanlaren.adapter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ellefen.lanlaren.error.AdapterException;

/**
 * The connection properties of an adapter session, read from the connection string (plus the
 * secret) the engine opens the session with.
 */
public abstract class RightNowSession {
    protected final AdapterImpl exceptions;
    private final LinkedHashMap<String, String> properties;

    protected RightNowSession(String name, AdapterImpl exceptions) throws AdapterException {
        this.exceptions = exceptions;
        try {
            this.properties = AdapterSettings.parse(name);
        } catch (IllegalArgumentException e) {
            throw exceptions.invalidPropertyValue(e.getMessage());
        }
    }

    /** Reads the properties into the session's fields; subclasses call super first. */
    protected void loadSettings() throws AdapterException {
    }

    /** The key under which sessions to the same place and user are shared. */
    public abstract String getConnectionKey();

    /** Whether the value of the key must not be shown. */
    protected boolean isSecretProperty(String key) {
        return false;
    }

    public String getStringProperty(String key, String defaultValue) {
        String value = properties.get(key.toLowerCase());
        return value != null ? value : defaultValue;
    }

    /** The property as an int; a value that is no integer raises invalidPropertyValue(key). */
    public int getIntProperty(String key, int defaultValue) throws AdapterException {
        String value = properties.get(key.toLowerCase());
        if (value == null || value.trim().length() == 0)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw exceptions.invalidPropertyValue(key);
        }
    }

    /** The registered properties given for this session, secret values masked, for the log. */
    public String getSessionOptions() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (!AdapterSettings.isRegisteredProperty(entry.getKey()))
                continue;
            sb.append(entry.getKey()).append('=');
            sb.append(isSecretProperty(entry.getKey()) ? "****" : entry.getValue()).append(';');
        }
        return sb.toString();
    }
}
