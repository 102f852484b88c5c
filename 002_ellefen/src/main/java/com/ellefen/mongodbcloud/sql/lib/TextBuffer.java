/*
 * Holds one StringBuilder of a given starting capacity; clear empties it for reuse.
 */
package com.ellefen.mongodbcloud.sql.lib;

/** A reusable character buffer. */
public class TextBuffer
{
    private final StringBuilder text;

    public TextBuffer(int capacity)
    {
        text = new StringBuilder(capacity);
    }

    public void clear()
    {
        text.setLength(0);
    }
}
