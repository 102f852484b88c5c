package com.ellefen.mongodbcloud.adapter.schematool;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.sql.error.ErrorFactory;

import java.util.ArrayList;

/**
 * A database of the schema tool; its tables are read from the schema tool on first use. Sorted by
 * name.
 */
public class DatabaseInfo implements Comparable<DatabaseInfo>
{
    private final String name;
    private final SchemaTool tool;
    private final boolean upperCase;
    private ArrayList<TableDef> tables;
    // Set from the schema map (read by the engine's schema tool).
    private String displayName;
    private boolean userDefined;
    private boolean qualifiedNames;
    private boolean visible = true;
    private boolean locked;
    private int state;

    public DatabaseInfo(String name, SchemaTool tool, boolean upperCase)
    {
        this.name = name;
        this.tool = tool;
        this.upperCase = upperCase;
    }

    public String getName()
    {
        return name;
    }

    public String getDatabaseName()
    {
        return name;
    }

    /** The name the schema map gives the database, or null. */
    public String getDisplayName()
    {
        return displayName;
    }

    /** Marks the definition as one of the schema map (the engine makes the map from discovery). */
    public void setUserDefined(boolean userDefined) { this.userDefined = userDefined; }

    public boolean isUserDefined()
    {
        return userDefined;
    }

    public boolean isQualifiedNames()
    {
        return qualifiedNames;
    }

    /** The tables; read from the schema tool on first use (none without a tool). */
    public ArrayList<TableDef> getTables()
    {
        if (tables == null)
            tables = tool != null ? tool.getTables(this) : new ArrayList<TableDef>();
        return tables;
    }

    /** Whether the schema map's database has no tables of its own (engine's schema tool; refused here). */
    public boolean isLeaf()
    {
        throw ErrorFactory.error(8005, "DatabaseInfo.isLeaf");
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * Normalizes the tables: the arrays and sub-documents of each table's columns become child
     * tables (down to nestingDepth levels, -1 for all), added to the database's tables.
     */
    public void applyStrategy(AdapterContext context, int nestingDepth)
    {
        ArrayList<TableDef> newTables = new ArrayList<TableDef>();
        for (TableDef table : getTables())
        {
            for (ColumnInfo column : new ArrayList<ColumnInfo>(table.getColumns()))
            {
                // a copy is expanded (marked multi-valued, its children dropped): the table's own
                // column stays a plain column of its collection
                ColumnInfo node = context.newColumnInfo(column.getName(), column.getOriginalName());
                node.copyFrom(column, true);
                node.collectColumns(context, this, table, nestingDepth, newTables, null);
            }
        }
        tables.addAll(newTables);
    }

    /** Merges the normalized tables of a schema map into this database (engine's schema tool; refused here). */
    public void applyStrategy(AdapterContext context)
    {
        throw ErrorFactory.error(8005, "DatabaseInfo.applyStrategy");
    }

    /** Completes a database that is not normalized (engine's schema tool; refused here). */
    public void finish()
    {
        throw ErrorFactory.error(8005, "DatabaseInfo.finish");
    }

    @Override
    public int compareTo(DatabaseInfo other)
    {
        return name.compareTo(other.name);
    }
}
