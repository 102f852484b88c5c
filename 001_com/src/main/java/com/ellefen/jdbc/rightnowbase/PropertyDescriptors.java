package com.ellefen.jdbc.rightnowbase;

import java.sql.DriverPropertyInfo;
import java.util.LinkedHashMap;

/**
 * The connection properties a driver declares: description, default, allowed values (null for
 * any) and whether the property is required. Names match without regard to case.
 */
public class PropertyDescriptors {
    private final LinkedHashMap<String, DriverPropertyInfo> descriptors = new LinkedHashMap<>();

    public void addProperty(String name, String description, String defaultValue, String[] allowed,
            boolean required) {
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = allowed;
        info.required = required;
        descriptors.put(name.toLowerCase(), info);
    }

    public DriverPropertyInfo[] getAll() {
        return descriptors.values().toArray(new DriverPropertyInfo[0]);
    }

    /** The descriptor of a property, or null for a property not declared. */
    public DriverPropertyInfo get(String name) {
        return descriptors.get(name.toLowerCase());
    }
}
