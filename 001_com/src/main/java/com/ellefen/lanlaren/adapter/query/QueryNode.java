package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataField;
import com.ellefen.lanlaren.adapter.metadata.MetaDataNode;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;

/**
 * A table of a query: the root table, or a child table joined to its parent along a relation
 * (the metadata node of that relation). Carries the pushed-down filter.
 */
public class QueryNode extends AdapterQuery {
    private final MetaDataNode metaDataNode;
    private final QueryNode[] children;
    private final Clause filter;
    private final boolean nestedNode;
    /** Whether the adapter must also select UpdatedTime. */
    public boolean addUpdatedTime;

    public QueryNode(MetaDataRequest request, MetaDataField[] columns, NestedQueryNode[] nested,
            QueryNode[] children, Clause filter, MetaDataNode metaDataNode, boolean nestedNode) {
        super(request, columns, nested);
        this.children = children;
        this.filter = filter;
        this.metaDataNode = metaDataNode;
        this.nestedNode = nestedNode;
    }

    public int getChildCount() {
        return children.length;
    }

    public QueryNode getChild(int index) {
        return children[index];
    }

    public Clause getFilter() {
        return filter;
    }

    /** The relation this child table is joined by; null for the root. */
    public MetaDataNode getMetaDataNode() {
        return metaDataNode;
    }

    public boolean isRoot() {
        return metaDataNode == null;
    }

    /** Whether the node is read through its parent's reader. */
    public boolean isNested() {
        return nestedNode;
    }

    /** The select-list position of a request column, or -1 when it is not selected. */
    public int indexOfColumn(MetaDataColumn column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getMetaDataItem() == column.getMetaDataItem())
                return i;
        }
        return -1;
    }
}
