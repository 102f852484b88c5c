package com.ellefen.mongodbcloud.adapter.schematool;

/**
 * Names and flags of a schema-tool column.
 */
public abstract class ColumnBase
{
    protected final String name;
    protected final String originalName;
    protected String alias;
    public String prefix;
    protected boolean unique;
    protected boolean selectable = true;
    protected boolean visible = true;
    protected boolean hidden;
    protected boolean multiValued;
    protected boolean linked;
    protected boolean keyOnly;
    protected boolean arrayMember;
    // Set from the schema map (read by the engine's schema tool).
    protected boolean excluded;
    protected boolean required;
    protected int state;
    protected String sourceTable;
    protected String sourceColumn;
    protected String reference;
    protected boolean referenceFlag;

    protected ColumnBase(String name, String originalName)
    {
        this.name = name;
        this.originalName = originalName;
        this.alias = originalName;
    }

    /** Copies the names given after creation and the flags of the source. */
    public void copyFrom(ColumnBase source, boolean copyChildren)
    {
        alias = source.alias;
        prefix = source.prefix;
        unique = source.unique;
        selectable = source.selectable;
        visible = source.visible;
        hidden = source.hidden;
        multiValued = source.multiValued;
        linked = source.linked;
        keyOnly = source.keyOnly;
        arrayMember = source.arrayMember;
        excluded = source.excluded;
        required = source.required;
        state = source.state;
        sourceTable = source.sourceTable;
        sourceColumn = source.sourceColumn;
        reference = source.reference;
        referenceFlag = source.referenceFlag;
    }

    /** The dotted path of the field in the document ("a.b"). */
    public String getName()
    {
        return name;
    }

    /** The field's own name (last path segment). */
    public String getOriginalName()
    {
        return originalName;
    }

    /** The column's SQL name. */
    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    /** The column's name within its table (for a source-referenced column, the source's column name). */
    public String getColumnName()
    {
        return name;
    }

    /** The table (db.table) this column refers to, or null. */
    public String getTableName()
    {
        return sourceTable;
    }

    public String getSourceTable()
    {
        return sourceTable;
    }

    public String getSourceColumn()
    {
        return sourceColumn;
    }

    /** Records the column (of table db.table) this key column refers to. */
    public void setSourceRef(String table, String column)
    {
        sourceTable = table;
        sourceColumn = column;
    }

    public void setReference(String reference, boolean flag)
    {
        this.reference = reference;
        this.referenceFlag = flag;
    }

    public boolean isVisible()
    {
        return visible && !hidden;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    /** Unique columns key the rows of their table. */
    public boolean isKeyed()
    {
        return unique;
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    /** A multi-valued column is an array normalized into a child table. */
    public boolean isNormalizedArray()
    {
        return multiValued;
    }

    public void setMultiValued(boolean multiValued)
    {
        this.multiValued = multiValued;
    }

    public void setLinked(boolean linked)
    {
        this.linked = linked;
    }

    public void setKeyOnly(boolean keyOnly)
    {
        this.keyOnly = keyOnly;
    }

    /**
     * An array member is an element of an array, or a column of a normalized array's table that
     * the same field of every element is linked into (read from the current element).
     */
    public boolean isArrayMember()
    {
        return arrayMember || linked;
    }

    public void setArrayMember(boolean arrayMember)
    {
        this.arrayMember = arrayMember;
    }

    public boolean isExcluded()
    {
        return excluded;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public boolean isIdColumn()
    {
        return "_id".equals(name);
    }
}
