/*
 * Orders values by seconds first, then by nanoseconds, and keeps both parts exactly as given.
 */
package com.ellefen.mongodbcloud.sql.types;

/** A TIMESTAMP/DATE value of the engine: seconds since 1970-01-01 UTC and nanoseconds. */
public final class TimestampValue implements Comparable<TimestampValue>
{
    private final long seconds;
    private final int nanos;

    public TimestampValue(long seconds, int nanos)
    {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    public long getSeconds()
    {
        return seconds;
    }

    public int getNanos()
    {
        return nanos;
    }

    @Override
    public int compareTo(TimestampValue other)
    {
        int rc = Long.compare(seconds, other.seconds);
        // Nanoseconds only break ties: (5, 900) sorts before (6, 0), and (5, 1) before (5, 2).
        return rc != 0 ? rc : Integer.compare(nanos, other.nanos);
    }
}
