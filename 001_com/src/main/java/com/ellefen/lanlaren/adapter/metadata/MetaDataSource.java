package com.ellefen.lanlaren.adapter.metadata;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;
import com.ellefen.lanlaren.sql.SqlStorage;

/**
 * An adapter's metadata: the tables (classes) read back from the metadata cache, the adapter's
 * column types (indexed by the adapter's type code) and what the adapter supports.
 */
public abstract class MetaDataSource {
    protected final ArrayList<MetaDataClassBase> items = new ArrayList<MetaDataClassBase>();

    protected MetaDataSource() {
    }

    /** A new, empty table of this adapter, to be filled from the cache. */
    protected abstract MetaDataClassBase createElement();

    /**
     * Reads the tables of the metadata cache (Object elements with their Field elements and the
     * fields' Parent and Child relations) after the tables already read.
     */
    public void load(InputStream input) throws AdapterException {
        try {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(input);
            MetaDataClassBase table = null;
            MetaDataItem item = null;
            while (reader.hasNext()) {
                if (reader.next() != XMLStreamConstants.START_ELEMENT)
                    continue;
                String element = reader.getLocalName();
                if (element.equals("Object")) {
                    table = createElement();
                    table.readAttributes(reader);
                    items.add(table);
                } else if (element.equals("Field")) {
                    item = table.createItem(table.items.size());
                    item.readAttributes(reader);
                    table.items.add(item);
                } else if (element.equals("Parent") || element.equals("Child")) {
                    boolean parent = element.equals("Parent");
                    item.relations.add(new MetaDataItem.Relation(parent, reader.getAttributeValue(null, "name"),
                            reader.getAttributeValue(null, parent ? "parentObject" : "childObject"),
                            reader.getAttributeValue(null, parent ? "parentField" : "childField")));
                }
            }
            reader.close();
        } catch (XMLStreamException e) {
            throw ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, e);
        }
    }

    /** The adapter's node for a column of a table (a null item stands for the table itself). */
    public MetaDataNode createReference(MetaDataClassBase table, MetaDataItem item) {
        return table.createAttribute(item);
    }

    public int getCount() {
        return items.size();
    }

    public MetaDataClassBase getItem(int index) {
        return items.get(index);
    }

    /** The number of column types (type codes). */
    public abstract int getTypeCount();

    public abstract int getColumnSize(int dataType);

    /** The type name of a type code. */
    public abstract String getTypeName(int dataType);

    /** The java.sql.Types code of a type code. */
    public abstract int getSqlType(int dataType);

    public abstract Integer getScale(int dataType);

    public abstract Integer getMaxPrecision(int dataType);

    public abstract String getRemarks(int dataType);

    public abstract Boolean isSigned(int dataType);

    public abstract Boolean isCaseSensitive(int dataType);

    public abstract Boolean isReadOnly(int dataType);

    public abstract Boolean isWritable(int dataType);

    public abstract String getLabel(int dataType);

    public abstract Integer getMinimumScale(int dataType);

    public abstract Integer getMaxScale(int dataType);

    public abstract Integer getRadix(int dataType);

    public abstract Integer getColumnDisplaySize(int dataType);

    public abstract Integer getColumnLength(MetaDataItem item);

    public abstract Integer getPrecisionFor(MetaDataItem item);

    public abstract int getSupportedLevel();

    public abstract String getKeyColumnName();

    /**
     * Builds the metadata cache entry persistTo in the storage's cache store; true when it was
     * written.
     */
    public abstract boolean cacheMetaData(AdapterConnection connection, String persistTo, SqlStorage storage,
            boolean refresh, HashMap<String, Integer> options) throws AdapterException;

    public abstract String getApiVersion();

    public abstract String getAdapterName();

    public abstract int getRefreshMode();

    public abstract void setRefreshMode(int refreshMode) throws AdapterException;

    public abstract boolean isSelectable(MetaDataRequest request) throws AdapterException;

    public abstract boolean supportsSavepoints();

    public abstract boolean supportsMultipleResults();

    public abstract boolean supportsGeneratedKeys();
}
