package com.ellefen.jdbc.mongodbbase;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;

/** The connection properties a driver takes, in registration order. */
public class BaseDriverProperties extends ArrayList<DriverPropertyInfo>
{
    /** choices is null for a free value. */
    public void add(String name, String description, String defaultValue, String[] choices, boolean required)
    {
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        add(info);
    }
}
