package com.ellefen.lanlaren.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A reference from a table to one of its columns (or to the table itself when the item is null),
 * with the class mapping a query gives it.
 */
public class MetaDataNode {
    protected final MetaDataClassBase metaDataClass;
    protected final MetaDataItem item;
    private ClassMapping mapping;

    public MetaDataNode(MetaDataClassBase metaDataClass, MetaDataItem item) {
        this.metaDataClass = metaDataClass;
        this.item = item;
    }

    /** Reads the node's attributes from the cache; the base node has none of its own. */
    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
    }

    public String getName() {
        return item != null ? item.getName() : metaDataClass.getName();
    }

    public MetaDataItem getItem() {
        return item;
    }

    /** The table the node belongs to. */
    public MetaDataClassBase getTargetClass() {
        return metaDataClass;
    }

    public ClassMapping getMapping() {
        return mapping;
    }

    public void setMapping(ClassMapping mapping) {
        this.mapping = mapping;
    }
}
