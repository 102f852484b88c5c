package com.ellefen.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The adapter's metadata model: its packages (databases) with their tables and columns, the type
 * table it reports to JDBC, and the native metadata file it is written to.
 */
public abstract class MetaDataBase
{
    protected final MetaDataSource source;
    protected ArrayList<TableList> packages = new ArrayList<TableList>();

    protected MetaDataBase(MetaDataSource source)
    {
        this.source = source;
    }

    /** Creates an empty package of this metadata. */
    protected abstract TableList newTableList();

    /** Builds the metadata from the data source through the session. */
    protected abstract void initialize(AdapterContext caller);

    /** The engine's entry: builds the metadata through the open session, then completes every column. */
    public void load(AdapterContext caller)
    {
        initialize(caller);
        for (TableList pkg : packages)
        {
            for (int t = 0; t < pkg.getTableCount(); t++)
            {
                MetaTable table = pkg.getTable(t);
                for (int c = 0; c < table.getColumnCount(); c++)
                    table.getColumn(c).initialize();
            }
        }
    }

    protected abstract void initializeNativeMetaData(AdapterContext caller, boolean testMode);

    /** The engine's entry to applyConfigRules. */
    public void applyRules(ArrayList<DatabaseInfo> schemas) { applyConfigRules(schemas); }

    /** Applies the rules of the schema map (user-defined tables, keys) to the native metadata. */
    protected abstract void applyConfigRules(ArrayList<DatabaseInfo> schemas);

    /** Declares the adapter's XML namespace on the root element of the native file. */
    protected void writeNamespace(XMLStreamWriter out) throws XMLStreamException
    {
    }

    public abstract String getProductName();

    public abstract String getCatalog();

    public abstract String getIdColumnName();

    public abstract int getIdKind();

    // The JDBC type table: data types are numbered getDataTypeNumber(0..getDataTypeCount()-1).

    public abstract int getDataTypeCount();

    public abstract int getDataTypeNumber(int index);

    public abstract String getTypeName(int dataType);

    public abstract String getLocalTypeName(int dataType);

    public abstract int getSqlType(int dataType);

    public abstract Integer getSqlTypeCode(int dataType);

    public abstract Integer getMaxLength(int dataType);

    public abstract Integer getMinScale(int dataType);

    public abstract Integer getMaxScale(int dataType);

    public abstract Integer getScale(int dataType);

    public abstract Integer getRadix(int dataType);

    public abstract String getLiteralPrefix(int dataType);

    public abstract Boolean isCaseSensitive(int dataType);

    public abstract Boolean isSigned(int dataType);

    public abstract Boolean isCurrency(int dataType);

    public abstract Boolean isAutoIncrement(int dataType);

    /** Native type names (column attribute values) the adapter knows. */
    public abstract int getAttributeCount();

    public abstract String getAttributeName(int index);

    /** Column size reported for a column. */
    public abstract Integer getColumnSize(ColumnDef column);

    /** Precision reported for a column, or null. */
    public abstract Integer getColumnPrecision(ColumnDef column);

    public int getPackageCount()
    {
        return packages.size();
    }

    public TableList getPackage(int index)
    {
        return packages.get(index);
    }

    /** The package of that name (exact match), or null. */
    public TableList getTable(String packageName)
    {
        for (TableList pkg : packages)
        {
            if (pkg.getName() != null && pkg.getName().equals(packageName))
                return pkg;
        }
        return null;
    }

    public void setTables(ArrayList<TableList> packages)
    {
        this.packages = packages;
    }

    /** Writes the metadata as XML: metadata / package / table / column elements. */
    public void write(OutputStream out) throws IOException
    {
        try
        {
            writeXml(out);
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e);
        }
    }

    private void writeXml(OutputStream out) throws XMLStreamException
    {
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("metadata");
        writeNamespace(writer);
        if (getCatalog() != null)
            writer.writeAttribute("catalog", getCatalog());
        for (TableList pkg : packages)
        {
            writer.writeStartElement("package");
            pkg.writeStandardXml(writer);
            pkg.writeXml(writer);
            for (int t = 0; t < pkg.getTableCount(); t++)
            {
                MetaTable table = pkg.getTable(t);
                writer.writeStartElement("table");
                table.writeStandardXml(writer);
                table.writeXml(writer);
                for (int c = 0; c < table.getColumnCount(); c++)
                {
                    ColumnDef column = table.getColumn(c);
                    writer.writeEmptyElement("column");
                    column.writeStandardXml(writer);
                    column.writeXml(writer);
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }
}
