package com.ellefen.mongodbcloud.adapter.metadata;

import java.util.HashSet;

/**
 * Name helpers for the metadata.
 */
public final class NameUtil
{
    private NameUtil()
    {
    }

    /** The name, or the name followed by the lowest number from 1 that is not in used yet. */
    public static String uniqueName(String name, HashSet<String> used)
    {
        if (!used.contains(name))
            return name;
        int n = 1;
        while (used.contains(name + n))
            n++;
        return name + n;
    }

    /** Replaces a leading underscore of the name by the replacement. */
    public static String applySeparator(String name, String replacement)
    {
        if (name.startsWith("_") && replacement != null)
            return replacement + name.substring(1);
        return name;
    }
}
