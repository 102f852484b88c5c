package com.ellefen.lanlaren.adapter;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads settings strings of the form {@code key=value;key2="va;lue";key3='it''s';}. Keys are
 * matched without regard to case. A value holding ';', '=' or a quote is quoted: in double
 * quotes it runs to the next double quote; in single quotes a doubled single quote stands for
 * one. Also keeps the register of the connection properties adapters declare.
 */
public final class AdapterSettings {
    private static final Set<String> PROPERTIES = ConcurrentHashMap.newKeySet();

    private AdapterSettings() {
    }

    /** Declares a connection property key. */
    public static void registerProperty(String key) {
        PROPERTIES.add(key.toLowerCase());
    }

    static boolean isRegisteredProperty(String key) {
        return PROPERTIES.contains(key.toLowerCase());
    }

    /**
     * Parses a settings string into lower-cased keys and their values, in order.
     *
     * @throws IllegalArgumentException with the offending key (or text) as message, when an entry
     *         has no '=' or a quoted value is not closed
     */
    static LinkedHashMap<String, String> parse(String text) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        int i = 0;
        int n = text == null ? 0 : text.length();
        while (i < n) {
            int eq = text.indexOf('=', i);
            int semi = text.indexOf(';', i);
            if (eq == -1 || (semi != -1 && semi < eq)) {
                // an entry without '=': only blanks may stand there
                int end = semi == -1 ? n : semi;
                String entry = text.substring(i, end).trim();
                if (entry.length() > 0)
                    throw new IllegalArgumentException(entry);
                i = end + 1;
                continue;
            }
            String key = text.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            char quote = i < n ? text.charAt(i) : 0;
            if (quote == '"' || quote == '\'') {
                i++;
                boolean closed = false;
                while (i < n) {
                    char c = text.charAt(i++);
                    if (c == quote) {
                        if (quote == '\'' && i < n && text.charAt(i) == '\'') {
                            value.append(c);
                            i++;
                        } else {
                            closed = true;
                            break;
                        }
                    } else {
                        value.append(c);
                    }
                }
                if (!closed)
                    throw new IllegalArgumentException(key);
                // up to the next ';'
                int end = text.indexOf(';', i);
                if (end == -1)
                    end = n;
                if (text.substring(i, end).trim().length() > 0)
                    throw new IllegalArgumentException(key);
                i = end + 1;
            } else {
                int end = text.indexOf(';', i);
                if (end == -1)
                    end = n;
                value.append(text, i, end);
                i = end + 1;
            }
            values.put(key, value.toString());
        }
        return values;
    }
}
