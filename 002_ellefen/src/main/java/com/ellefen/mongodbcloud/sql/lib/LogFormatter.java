package com.ellefen.mongodbcloud.sql.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log line of name=value pairs, e.g. "success=true; elapsedMs=3; count=10", and logs it
 * at FINE.
 */
public class LogFormatter
{
    public final Logger logger;
    private final StringBuilder text = new StringBuilder();

    public LogFormatter(Logger logger)
    {
        this.logger = logger;
    }

    public boolean isEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }

    public void clear()
    {
        text.setLength(0);
    }

    public LogFormatter add(String name, Object value)
    {
        if (text.length() > 0)
            text.append("; ");
        text.append(name).append('=').append(value);
        return this;
    }

    /** Starts a line with the outcome of a request and the milliseconds since start. */
    public LogFormatter record(boolean success, long start)
    {
        clear();
        return add("success", success).add("elapsedMs", System.currentTimeMillis() - start);
    }

    /** Starts a line with a message. */
    public void logMessage(String message)
    {
        clear();
        text.append(message);
    }

    /** Logs the line at FINE as coming from method. */
    public void log(String method)
    {
        logger.logp(Level.FINE, logger.getName(), method, text.toString());
    }

    @Override
    public String toString()
    {
        return text.toString();
    }
}
