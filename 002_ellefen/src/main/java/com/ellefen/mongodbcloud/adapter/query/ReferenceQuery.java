package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.TableMetadata;

/**
 * A referenced table read from the rows of its parent query.
 */
public class ReferenceQuery extends QueryDefinition
{
    public ReferenceQuery(TableMetadata table)
    {
        super(table);
    }
}
