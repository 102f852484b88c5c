package com.ellefen.lanlaren.adapter;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.ellefen.lanlaren.error.AdapterException;

/**
 * The schema-mapping settings of an adapter connection, read from the settings string the engine
 * opens the connection with. Adapters register their keys; a key not registered is rejected with
 * the adapter's invalidSettingError.
 */
public abstract class BaseSettings {
    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();

    protected final AdapterImpl adapter;
    private final String settings;
    private LinkedHashMap<String, String> values;
    private boolean changed;
    private boolean dirty;
    private boolean cached;

    protected BaseSettings(String settings, AdapterImpl adapter) throws AdapterException {
        this.settings = settings;
        this.adapter = adapter;
        parse();
    }

    /** Declares a settings key. */
    protected static void registerKey(String key) {
        KEYS.add(key.toLowerCase());
    }

    private void parse() throws AdapterException {
        try {
            values = AdapterSettings.parse(settings);
        } catch (IllegalArgumentException e) {
            throw adapter.invalidSettingError(e.getMessage());
        }
        for (String key : values.keySet()) {
            if (!KEYS.contains(key))
                throw adapter.invalidSettingError(key);
        }
    }

    /** Reads the settings into the fields; subclasses call super first. */
    protected void loadSettings() throws AdapterException {
    }

    /**
     * Reads the settings string again, dropping values set since, and marks the settings
     * changed or not.
     */
    public void loadSettings(boolean changed) throws AdapterException {
        parse();
        loadSettings();
        this.changed = changed;
    }

    /** Appends the settings this class itself writes; it writes none. */
    protected void appendSettings(StringBuilder out) {
    }

    /** The settings in canonical form. */
    public abstract String getSettingsString();

    /** The settings in canonical form with the time stamps kept in them. */
    public abstract String getSettingsStringWithTime();

    public String getString(String key, String defaultValue) {
        String value = values.get(key.toLowerCase());
        return value != null ? value : defaultValue;
    }

    /** The setting as an int; a value that is no integer raises invalidSettingError(key). */
    public int getInt(String key, int defaultValue) throws AdapterException {
        String value = values.get(key.toLowerCase());
        if (value == null || value.trim().length() == 0)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw adapter.invalidSettingError(key);
        }
    }

    /** The settings differ from the string they were read from. */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** The metadata cache built for these settings is out of date. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The settings object is reused from the adapter's cache. */
    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
