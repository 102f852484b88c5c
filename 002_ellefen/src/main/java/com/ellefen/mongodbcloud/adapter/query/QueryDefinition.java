package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * What a query reads from one table: the selected columns and the referenced (joined) tables read
 * along with it.
 */
public class QueryDefinition
{
    protected final TableMetadata table;
    /** The selected columns, in select-list order. */
    public final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    public final List<ReferenceQuery> references = new ArrayList<ReferenceQuery>();

    public QueryDefinition(TableMetadata table)
    {
        this.table = table;
    }

    public TableMetadata getTable()
    {
        return table;
    }

    public int getSelectItemCount()
    {
        return columns.size();
    }

    public ColumnMetadata getSelectItem(int index)
    {
        return columns.get(index);
    }

    public int getReferenceCount()
    {
        return references.size();
    }

    public ReferenceQuery getReference(int index)
    {
        return references.get(index);
    }
}
