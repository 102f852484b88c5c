package com.ellefen.lanlaren.sql.lib;

/**
 * Text buffer for trace and log lines: an entry is a tag followed by name="value" attributes;
 * a section (openTag/beginSection ... closeTag/endSection) nests entries in braces. Starting an
 * entry or a section outside any section begins a new line, so the buffer holds the line last
 * built.
 */
public class LogBuffer {
    private final StringBuilder text = new StringBuilder(256);
    private int depth;

    public void reset() {
        text.setLength(0);
        depth = 0;
    }

    /** Starts a new entry with the tag. */
    public void add(String tag) {
        if (depth == 0)
            text.setLength(0);
        else
            text.append(' ');
        text.append(tag);
    }

    /** Appends name="value" to the current entry. */
    public void add(String name, Object value) {
        text.append(' ').append(name).append("=\"").append(value).append('"');
    }

    public void addTag(String tag) {
        add(tag);
    }

    public void beginEntry(String tag) {
        add(tag);
    }

    public void openTag(String tag) {
        add(tag);
        text.append(" {");
        depth++;
    }

    public void beginSection(String tag) {
        openTag(tag);
    }

    public void closeTag() {
        text.append(" }");
        if (depth > 0)
            depth--;
    }

    public void endSection() {
        closeTag();
    }

    public void addAttribute(String name, Object value) {
        add(name, value);
    }

    public void attribute(String name, Object value) {
        add(name, value);
    }

    /** Appends raw text. */
    public void append(String s) {
        text.append(s);
    }

    public void write(String s) {
        text.append(s);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
