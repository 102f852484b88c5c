package com.ellefen.mongodbcloud.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

/** Sets up java.util.logging for a connection. */
public final class SqlEngineLogging
{
    private SqlEngineLogging()
    {
    }

    /**
     * Reads the logging configuration from the properties file when it exists; a missing or
     * unreadable file leaves the logging as it is. baseName names the connection's loggers, whose
     * levels the file sets.
     */
    public static void configure(String loggingPropertiesFile, String baseName)
    {
        if (null == loggingPropertiesFile)
            return;
        File file = new File(loggingPropertiesFile);
        if (!file.isFile())
            return;
        try (InputStream in = new FileInputStream(file))
        {
            LogManager.getLogManager().readConfiguration(in);
        }
        catch (IOException e)
        {
            // logging stays as configured before
        }
    }
}
