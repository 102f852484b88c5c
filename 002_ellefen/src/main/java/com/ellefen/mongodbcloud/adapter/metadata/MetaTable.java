package com.ellefen.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import java.util.ArrayList;

/**
 * Metadata of one adapter table: its columns, its package (database) and its keys.
 */
public abstract class MetaTable extends MetaContainer implements MetadataNode, TableMetadata
{
    /** The package (database) the table belongs to. */
    protected TableList database;
    public boolean enabled = true;
    public boolean exported;
    public boolean flagged;
    public int position;
    protected ArrayList<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
    protected ArrayList<UniqueKey> uniqueKeys = new ArrayList<UniqueKey>();

    protected MetaTable(TableList database)
    {
        this.database = database;
    }

    @Override
    public TableList getTable()
    {
        return database;
    }

    public TableList getDatabase()
    {
        return database;
    }

    @Override
    public MetaTable getNativeTable()
    {
        return this;
    }

    @Override
    public ColumnMetadata getColumn(String columnName)
    {
        return findColumn(columnName);
    }

    @Override
    public int size()
    {
        return getColumnCount();
    }

    @Override
    public Object getChild(int index)
    {
        return getColumn(index);
    }

    /** Number of child tables: the tables this table's unique keys refer to. */
    public int getChildCount()
    {
        return uniqueKeys.size();
    }

    /** The child table the index-th unique key refers to (in this table's package), or null. */
    public MetaTable getChildTable(int index)
    {
        return database.findTable(uniqueKeys.get(index).referencedTable);
    }

    public ArrayList<ForeignKey> getForeignKeys() { return foreignKeys; }

    public ForeignKey findForeignKey(String keyName)
    {
        for (ForeignKey key : foreignKeys)
        {
            if (key.name.equals(keyName))
                return key;
        }
        return null;
    }

    public UniqueKey findUniqueKey(String keyName)
    {
        for (UniqueKey key : uniqueKeys)
        {
            if (key.name.equals(keyName))
                return key;
        }
        return null;
    }

    /** Takes over the name, package and flags of another table (not its columns or keys). */
    public void initializeFrom(MetaTable other)
    {
        copyFrom(other);
        database = other.database;
        enabled = other.enabled;
        exported = other.exported;
        flagged = other.flagged;
        position = other.position;
    }

    @Override
    protected void readXml(XMLStreamReader reader) throws XMLStreamException
    {
        super.readXml(reader);
        enabled = readBooleanAttribute(reader, null, "enabled", enabled);
        exported = readBooleanAttribute(reader, null, "exported", exported);
        position = readIntAttribute(reader, null, "position", position);
    }

    @Override
    void writeStandardXml(XMLStreamWriter writer) throws XMLStreamException
    {
        super.writeStandardXml(writer);
        writer.writeAttribute("enabled", Boolean.toString(enabled));
        writer.writeAttribute("exported", Boolean.toString(exported));
        writer.writeAttribute("position", Integer.toString(position));
    }
}
