package com.ellefen.mongodbcloud.adapter.schematool;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.MetadataWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A column found by sampling the data: a tally per native type seen (one ColumnSpec slot per
 * type), the SQL type resolved from the tally, and the child columns of sub-documents and arrays.
 */
public abstract class ColumnInfo extends ColumnBase
{
    protected final boolean upperCase;
    protected final ColumnSpec[] columns;
    protected final int columnCount;
    protected List<ColumnInfo> childColumns = new ArrayList<ColumnInfo>();
    /** Resolved native type code, SQL type, type name and size. */
    protected int typeCode;
    protected int sqlType;
    protected String typeName;
    protected int columnSize;
    protected Integer columnSizeValue;
    protected String qualifiedName;
    /** True once a type with property label 4 (array) was recorded. */
    protected boolean keyFound;
    /** Marks the table's key column (set by setPrimary). */
    protected boolean primary;
    protected String parentName;
    // Per-document tallies of the sampler.
    private int count;
    private Integer minCount;
    private int depth;

    protected ColumnInfo(String name, String originalName, int slotCount, boolean upperCase)
    {
        super(name, originalName);
        this.columns = new ColumnSpec[slotCount];
        this.columnCount = slotCount;
        this.upperCase = upperCase;
    }

    // Native type tally

    /** The tally slot of a native type code. */
    protected abstract int typeOrdinalOf(int typeCode);

    protected abstract ColumnSpec createColumn(int slot);

    protected abstract void clearColumns();

    /** Widens the precision and scale of the slot for a value of the given size. */
    protected abstract void applyTypeSize(int typeCode, ColumnSpec column, int size);

    /** The native type code stored for an SQL type. */
    protected abstract int typeCodeOf(int sqlType);

    public abstract void resolveType(AdapterContext context);

    public abstract void resolveChildTypes(AdapterContext context);

    /** Records one value of the given native type and size. */
    public void setProperty(int typeCode, int size)
    {
        int slot = typeOrdinalOf(typeCode);
        ColumnSpec column = columns[slot];
        if (column == null)
            column = createColumn(slot);
        column.setCount(column.getCount() + 1);
        applyTypeSize(typeCode, column, size);
    }

    public ColumnSpec getColumnAt(int slot)
    {
        return columns[slot];
    }

    /** The largest precision recorded for any type. */
    public int getBaseSize()
    {
        int size = 0;
        for (ColumnSpec column : columns)
        {
            if (column != null && column.getCount() > 0 && column.precision > size)
                size = column.precision;
        }
        return size;
    }

    public int getTypeCode()
    {
        return typeCode;
    }

    public int getSqlType()
    {
        return sqlType;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public Integer getDataLength()
    {
        return columnSizeValue;
    }

    // Tree

    public abstract ColumnInfo getParent();

    public abstract void setParent(ColumnInfo parent);

    public abstract void linkChildren(ColumnInfo arrayNode);

    public abstract void mergeChildren(ColumnInfo arrayColumn);

    public List<ColumnInfo> getChildColumns()
    {
        return childColumns;
    }

    /** Counts the values sampled for the child (an element or a linked field) as values of this column. */
    public void addChild(ColumnInfo child)
    {
        for (int slot = 0; slot < columnCount && slot < child.columnCount; slot++)
        {
            ColumnSpec from = child.columns[slot];
            if (from == null || from.getCount() == 0)
                continue;
            ColumnSpec to = columns[slot] != null ? columns[slot] : createColumn(slot);
            to.setCount(to.getCount() + from.getCount());
            to.precision = Math.max(to.precision, from.precision);
            to.scale = Math.max(to.scale, from.scale);
        }
    }

    /** Adds a resolved child node to the child columns. */
    public void attachChild(ColumnInfo child)
    {
        if (!childColumns.contains(child))
            childColumns.add(child);
    }

    public void clearChildren()
    {
        childColumns.clear();
    }

    /** A nested column has child columns (a sub-document or an array of them). */
    public boolean isNested()
    {
        return !childColumns.isEmpty();
    }

    /** The parent's name: from the parent link, else as read from the schema map. */
    public String getParentName()
    {
        ColumnInfo parent = getParent();
        return parent != null ? parent.getName() : parentName;
    }

    /** The path of the field with '#' for array elements; resolved on first use. */
    public String getQualifiedName()
    {
        if (qualifiedName == null)
            resolveQualifiedName(null);
        return qualifiedName;
    }

    protected abstract void resolveQualifiedName(TableDef table);

    // Names and keys

    public abstract void setFormattedName(String originalName, AdapterContext context);

    /** Marks the column as its table's key column. */
    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }

    public boolean isKeyColumn()
    {
        return primary;
    }

    // Child tables

    /** Builds the child tables of this column's children into tables. */
    public abstract ArrayList<TableDef> buildColumnDefs(AdapterContext context, DatabaseInfo database, TableDef parent,
            List<ColumnInfo> ancestry, int nestingDepth, HashSet<String> expandedColumns);

    /** Turns this column's arrays and sub-documents into child tables added to tables. */
    public abstract void collectColumns(AdapterContext context, DatabaseInfo database, TableDef parent, int nestingDepth,
            ArrayList<TableDef> tables, HashSet<String> expandedColumns);

    // Sampler tallies

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public Integer getMinCount()
    {
        return minCount;
    }

    public void setMinCount(int minCount)
    {
        this.minCount = minCount;
    }

    public int getDepth()
    {
        return depth;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    @Override
    public void copyFrom(ColumnBase source, boolean copyChildren)
    {
        super.copyFrom(source, copyChildren);
        ColumnInfo c = (ColumnInfo) source;
        for (int i = 0; i < columnCount && i < c.columnCount; i++)
        {
            ColumnSpec spec = c.columns[i];
            if (spec == null)
                continue;
            columns[i] = new ColumnSpec();
            columns[i].setCount(spec.getCount());
            columns[i].setTypeName(spec.getTypeName());
            columns[i].precision = spec.precision;
            columns[i].scale = spec.scale;
        }
        typeCode = c.typeCode;
        sqlType = c.sqlType;
        typeName = c.typeName;
        columnSize = c.columnSize;
        columnSizeValue = c.columnSizeValue;
        keyFound = c.keyFound;
        primary = c.primary;
        parentName = c.getParentName();
        if (copyChildren)
            childColumns = new ArrayList<ColumnInfo>(c.childColumns);
    }

    // Schema-map XML

    public abstract void readAttributes(XMLStreamReader reader) throws XMLStreamException;

    public abstract void writeAttributes(MetadataWriter writer) throws XMLStreamException;

    protected static boolean readFlag(XMLStreamReader reader, String namespace, String localName, boolean defaultValue)
    {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
