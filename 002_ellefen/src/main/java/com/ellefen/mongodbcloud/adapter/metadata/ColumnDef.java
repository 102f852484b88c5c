package com.ellefen.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.types.SqlType;
import com.ellefen.mongodbcloud.sql.types.SqlTypeInfo;
import com.ellefen.mongodbcloud.sql.types.TypeInfo;

/**
 * Column metadata of an adapter table: SQL type, sizes, key ordinal and flags.
 */
public abstract class ColumnDef extends MetaItem implements ColumnMetadata
{
    /** Position given at creation (index in the table, or data type number when read back). */
    protected int position;
    public int length;
    public int precision;
    public int digits;
    public int maxLength;
    /** Key ordinal: 0.. for key columns, -1 otherwise. */
    public int ordinal = -1;
    public boolean nullable = true;
    public boolean searchable;
    public boolean autoIncrement;
    public boolean hasNames;
    public boolean isKeyed;
    public SqlTypeInfo typeInfo;

    protected ColumnDef(MetaContainer container, String name, int position)
    {
        super(container);
        this.name = name;
        this.position = position;
    }

    public abstract String getTypeName();

    /** Whether a function (engine function code) may be pushed down on this column. */
    public abstract boolean isSupportedType(int functionCode);

    /** Hidden columns are keys the adapter fills in itself; they are not fields of the data. */
    public abstract boolean isHidden();

    /** Completes the column once its type is known; subclasses set typeInfo first. */
    public void initialize()
    {
    }

    @Override
    public ColumnDef getColumn()
    {
        return this;
    }

    public int getLength()
    {
        return length;
    }

    public int getByteLength()
    {
        return length;
    }

    public int getCharLength()
    {
        return length;
    }

    public int getPrecision()
    {
        return precision;
    }

    /** Engine type code of the column. */
    public int getTypeCode()
    {
        return typeInfo.sqlType;
    }

    /** The adapter's data type number (see MetaDataBase.getDataTypeNumber). */
    public int getDataTypeNumber()
    {
        return ((TypeInfo) typeInfo).nativeType;
    }

    public SqlType getDataType()
    {
        return (SqlType) typeInfo;
    }

    public DataType getType()
    {
        return typeInfo;
    }

    /** The table the column belongs to. */
    public MetadataNode getNode()
    {
        return (MetadataNode) container;
    }

    public TableMetadata getTable()
    {
        return (TableMetadata) container;
    }

    public boolean isGenerated()
    {
        return autoIncrement;
    }

    /** Generated and hidden key columns have no field of their own in the data. */
    public boolean isVirtual()
    {
        return isGenerated() || isHidden();
    }

    /** A hidden key column: its value is built by the reader, not read from a field. */
    public boolean isNullColumn()
    {
        return isHidden();
    }

    /** The column holding the data's own id (MetaDataBase.getIdColumnName). */
    public boolean isIdField()
    {
        return name != null && name.equals(container.getTable().getMetaData().getIdColumnName());
    }

    public boolean isRowId()
    {
        return isIdField();
    }

    @Override
    protected void copyFrom(MetaObject other)
    {
        super.copyFrom(other);
        ColumnDef c = (ColumnDef) other;
        length = c.length;
        precision = c.precision;
        digits = c.digits;
        maxLength = c.maxLength;
        ordinal = c.ordinal;
        nullable = c.nullable;
        searchable = c.searchable;
        autoIncrement = c.autoIncrement;
        hasNames = c.hasNames;
        isKeyed = c.isKeyed;
    }

    @Override
    protected void readXml(XMLStreamReader reader) throws XMLStreamException
    {
        super.readXml(reader);
        length = readIntAttribute(reader, null, "length", length);
        precision = readIntAttribute(reader, null, "precision", precision);
        digits = readIntAttribute(reader, null, "digits", digits);
        ordinal = readIntAttribute(reader, null, "ordinal", ordinal);
        nullable = readBooleanAttribute(reader, null, "nullable", nullable);
        autoIncrement = readBooleanAttribute(reader, null, "autoIncrement", autoIncrement);
    }

    @Override
    void writeStandardXml(XMLStreamWriter writer) throws XMLStreamException
    {
        super.writeStandardXml(writer);
        writer.writeAttribute("type", Integer.toString(getDataTypeNumber()));
        writer.writeAttribute("length", Integer.toString(length));
        writer.writeAttribute("precision", Integer.toString(precision));
        writer.writeAttribute("digits", Integer.toString(digits));
        writer.writeAttribute("ordinal", Integer.toString(ordinal));
        writer.writeAttribute("nullable", Boolean.toString(nullable));
        if (autoIncrement)
            writer.writeAttribute("autoIncrement", "true");
    }
}
