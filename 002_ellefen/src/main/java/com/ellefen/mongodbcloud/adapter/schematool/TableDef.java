package com.ellefen.mongodbcloud.adapter.schematool;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.NameUtil;
import com.ellefen.mongodbcloud.sql.AdapterException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A table of the schema tool: a collection of a database, or a child table normalized out of one.
 * Its columns are read from the schema tool on first use.
 */
public abstract class TableDef extends SchemaItem
{
    protected final String name;
    protected final DatabaseInfo database;
    protected final SchemaTool tool;
    /** The fourth constructor argument: whether child tables are made of this table's nodes. */
    protected final boolean createFlag;
    protected String alias;
    protected String displayName;
    /** Path of the array a normalized table comes from. */
    protected String normalBase;
    protected ArrayList<ColumnInfo> columns;
    public boolean enabled = true;
    public boolean exported = true;
    public int position;
    private boolean topLevel = true;
    private boolean required = true;
    private boolean nested;
    private boolean included = true;
    // Set from the schema map (read by the engine's schema tool).
    private boolean qualified;
    private boolean userDefined;
    private boolean remapped;

    public TableDef(String name, DatabaseInfo database, SchemaTool tool, boolean createFlag)
    {
        this.name = name;
        this.database = database;
        this.tool = tool;
        this.createFlag = createFlag;
        this.alias = name;
    }

    /** Resolves the child tables of this item at the given nesting level into the new list. */
    public abstract void resolveChildren(AdapterContext context, DatabaseInfo database, int level, ArrayList<TableDef> newList);

    public String getName()
    {
        return name;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    /** The name the schema map gives the table, or null. */
    public String getDisplayName()
    {
        return displayName;
    }

    public DatabaseInfo getDatabase()
    {
        return database;
    }

    public String getDatabaseName()
    {
        return database.getName();
    }

    public String getNormalBase()
    {
        return normalBase;
    }

    /** The columns; read from the schema tool on first use. */
    public ArrayList<ColumnInfo> getColumns()
    {
        if (columns == null)
            columns = tool != null ? tool.getColumns(this) : new ArrayList<ColumnInfo>();
        return columns;
    }

    public void addColumn(ColumnInfo column)
    {
        getColumns().add(column);
    }

    /** The column of that name, or null. */
    public ColumnInfo findColumn(String columnName)
    {
        for (ColumnInfo column : getColumns())
        {
            if (column.getName().equals(columnName))
                return column;
        }
        return null;
    }

    /** The column of that name anywhere in the column tree; if missing, null or (required) an error. */
    public ColumnInfo findColumnInTree(String columnName, boolean required)
    {
        ColumnInfo found = findIn(getColumns(), columnName);
        if (found == null && required)
            throw new AdapterException(null, "Column " + columnName + " not found in table " + name + ".", "HY000", 0);
        return found;
    }

    private static ColumnInfo findIn(List<ColumnInfo> list, String columnName)
    {
        for (ColumnInfo column : list)
        {
            if (column.getName().equals(columnName))
                return column;
            ColumnInfo found = findIn(column.getChildColumns(), columnName);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The alias made unique among the aliases of the columns (a number is appended). */
    public String makeUniqueName(String columnAlias)
    {
        HashSet<String> used = new HashSet<String>();
        for (ColumnInfo column : getColumns())
            used.add(column.getAlias());
        return NameUtil.uniqueName(columnAlias, used);
    }

    /** The nodes child tables are resolved from: the table's columns. */
    public ArrayList<ColumnInfo> getChildren()
    {
        return getColumns();
    }

    public boolean getChildrenFlag()
    {
        return createFlag;
    }

    /** A root table is a collection itself, not a child table. */
    public boolean isRoot()
    {
        return normalBase == null;
    }

    public boolean isTopLevel()
    {
        return topLevel;
    }

    public void setTopLevel(boolean topLevel)
    {
        this.topLevel = topLevel;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public void setNested(boolean nested)
    {
        this.nested = nested;
    }

    public void setIncluded(boolean included)
    {
        this.included = included;
    }

    /** Whether the schema map names the table's columns by qualified (path) names. */
    public boolean isQualified()
    {
        return qualified;
    }

    /** Marks the definition as one of the schema map (the engine makes the map from discovery). */
    public void setUserDefined(boolean userDefined) { this.userDefined = userDefined; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public boolean isUserDefined()
    {
        return userDefined;
    }

    public boolean isRemapped()
    {
        return remapped;
    }

    @Override
    public void copyFrom(SchemaItem source)
    {
        TableDef table = (TableDef) source;
        alias = table.alias;
        displayName = table.displayName;
        enabled = table.enabled;
        exported = table.exported;
        position = table.position;
        topLevel = table.topLevel;
        required = table.required;
        nested = table.nested;
        included = table.included;
        qualified = table.qualified;
        userDefined = table.userDefined;
        remapped = table.remapped;
    }
}
