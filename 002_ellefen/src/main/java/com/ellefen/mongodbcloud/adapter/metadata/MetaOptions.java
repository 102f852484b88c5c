package com.ellefen.mongodbcloud.adapter.metadata;

import java.util.ArrayList;

import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;

/**
 * Metadata options of a connection: the databases the schema map defines.
 */
public class MetaOptions
{
    private final ArrayList<DatabaseInfo> schemas;

    public MetaOptions(ArrayList<DatabaseInfo> schemas)
    {
        this.schemas = schemas;
    }

    public ArrayList<DatabaseInfo> getSchemas()
    {
        return schemas;
    }
}
