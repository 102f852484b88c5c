package com.ellefen.mongodbcloud.sql.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The engine's access to its files. */
public class FileStore
{
    private static final FileStore INSTANCE = new FileStore();

    public static FileStore getInstance()
    {
        return INSTANCE;
    }

    /** Opens the file for writing, replacing it. */
    public OutputStream openOutputStream(String name) throws IOException
    {
        return new FileOutputStream(name);
    }
}
