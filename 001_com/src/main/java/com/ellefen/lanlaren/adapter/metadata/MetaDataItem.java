package com.ellefen.lanlaren.adapter.metadata;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A column of a table, read back from a Field element of the metadata cache.
 */
public abstract class MetaDataItem {
    protected final MetaDataClassBase metaDataClass;
    protected final int ordinal;
    protected String name;
    protected String typeName;
    protected int jdbcType;
    protected boolean nullable;
    protected int maxLength;
    /** The column's place in its table's key; -1 when it is no key column. */
    protected int keyOrdinal = -1;
    protected final List<Relation> relations = new ArrayList<Relation>();

    /** A relation the cache declares on a column: to a parent's column, or from a child's column. */
    public static final class Relation {
        public final boolean toParent;
        public final String name;
        public final String object;
        public final String field;

        public Relation(boolean toParent, String name, String object, String field) {
            this.toParent = toParent;
            this.name = name;
            this.object = object;
            this.field = field;
        }
    }

    protected MetaDataItem(MetaDataClassBase metaDataClass, int ordinal) {
        this.metaDataClass = metaDataClass;
        this.ordinal = ordinal;
    }

    /**
     * Reads the Field element's attributes: name, nativeType (the adapter's type name), sqlType (a
     * JDBC type name), nullable and length.
     */
    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        typeName = reader.getAttributeValue(null, "nativeType");
        String sqlType = reader.getAttributeValue(null, "sqlType");
        try {
            jdbcType = JDBCType.valueOf(sqlType).getVendorTypeNumber();
        } catch (RuntimeException e) {
            throw new XMLStreamException("Unknown sqlType " + sqlType + " of field " + name);
        }
        nullable = readBooleanAttribute(reader, null, "nullable", true);
        String length = reader.getAttributeValue(null, "length");
        maxLength = length == null ? 0 : Integer.parseInt(length);
        String key = reader.getAttributeValue(null, "primaryKeyOrdinal");
        keyOrdinal = key == null ? -1 : Integer.parseInt(key);
    }

    protected static boolean readBooleanAttribute(XMLStreamReader reader, String namespace, String localName,
            boolean dflt) {
        return MetaDataClassBase.readBooleanAttribute(reader, namespace, localName, dflt);
    }

    /** The column's type as the metadata source indexes its types; the JDBC type unless overridden. */
    public int getSqlType() {
        return jdbcType;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The java.sql.Types code. */
    public int getJdbcType() {
        return jdbcType;
    }

    public MetaDataClassBase getMetaDataClass() {
        return metaDataClass;
    }

    /** The column's position in its table. */
    public int getAttributeIndex() {
        return ordinal;
    }

    public String getName() {
        return name;
    }

    /** The length written in the cache; 0 when none was written. */
    public int getMaxLength() {
        return maxLength;
    }

    /** The digits of the column's type. */
    public int getMaxDigits() {
        return metaDataClass.getDatabaseMetaData().getColumnSize(getSqlType());
    }

    public boolean isNullable() {
        return nullable;
    }

    public int getKeyOrdinal() {
        return keyOrdinal;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public int getPrecision() {
        return getMaxDigits();
    }
}
