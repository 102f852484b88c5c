package com.ellefen.mongodbcloud.adapter.schematool;

import java.util.ArrayList;

/**
 * The catalog of a connection as the schema tool shows it: the databases of its schema tool.
 */
public class CatalogInfo
{
    private final SchemaTool tool;
    private ArrayList<DatabaseInfo> databases;

    public CatalogInfo(SchemaTool tool)
    {
        this.tool = tool;
    }

    public CatalogInfo(SchemaTool tool, ArrayList<DatabaseInfo> databases)
    {
        this.tool = tool;
        this.databases = databases;
    }

    /** Reads the databases from the schema tool unless they were given. */
    public void load()
    {
        if (databases == null)
            databases = tool.getDatabases();
    }
}
