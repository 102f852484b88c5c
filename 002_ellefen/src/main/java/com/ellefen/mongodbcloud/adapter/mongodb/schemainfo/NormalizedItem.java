package com.ellefen.mongodbcloud.adapter.mongodb.schemainfo;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.MetadataWriter;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.SchemaItem;
import com.ellefen.mongodbcloud.adapter.schematool.SchemaTool;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A table definition that also carries a normalized base field name and a normalized item type.
 * Both are written to and read back from the schema XML.
 */
public class NormalizedItem
    extends TableDef
{
    //--------------------------------------------------------------------------
    // Object Constants
    //--------------------------------------------------------------------------

    //-- Normalized XML Attributes

    public static final String NORM_TYPE_ATTR = "normType";

    //-- Normalized Item Types

    private static final int TYPE_NONE = 0;
    /**
     * TYPE_NONE is the default when the attribute is absent, and it is never written out. Only
     * TYPE_NESTED changes behavior in this class, through isNested and the branches in
     * resolveFields.
     */
    static final int TYPE_SIMPLE = 1;
    static final int TYPE_NESTED = 2;

    //--------------------------------------------------------------------------
    // Object Variables
    //--------------------------------------------------------------------------

    private int normType;

    //--------------------------------------------------------------------------
    // Object Construction Methods
    //--------------------------------------------------------------------------

    /**
     * This method creates a new NormalizedItem object.
     *
     * @param name Normalized item name.
     * @param dbinfo Database info object.
     * @param source Source schema tool instance.
     * @param createFlag Flag indicating whether or not a new collection has
     * been resolved.
     */

    public NormalizedItem(String name, DatabaseInfo dbinfo, SchemaTool source,
                          boolean createFlag)
    {
        super(name,dbinfo,source,createFlag);

        return;
    }

    //--------------------------------------------------------------------------
    // Object Methods
    //--------------------------------------------------------------------------

    /**
     * This method returns the normalized base field string.
     *
     * @return Normalized base field string.
     */

    @Override
    public String getNormalBase()
    {
        return(normalBase);
    }

    /**
     * This method sets the normalized base field string.
     *
     * @param normalBase Normalized base field string.
     */

    public void setNormalBase(String normalBase)
    {
        this.normalBase = normalBase;

        return;
    }

    /**
     * This method identifies if a normalized item contains a nested item array.
     *
     * @return Nested array indicator.
     */

    public boolean isNested()
    {
        // Only TYPE_NESTED counts, so TYPE_SIMPLE and TYPE_NONE both return false.
        return(normType == NormalizedItem.TYPE_NESTED);
    }

    //--------------------------------------------------------------------------
    // Normalized Item Copy Method
    //--------------------------------------------------------------------------

    /**
     * This method copies a normalized item.
     *
     * @param source This parameter references the source normalized item.
     */

    @Override
    public void copyFrom(SchemaItem source)
    {
        super.copyFrom(source);

        // The source must be a NormalizedItem. Otherwise this cast throws after super.copyFrom has
        // already copied the inherited fields.
        NormalizedItem item = (NormalizedItem)source;

        normalBase = item.normalBase;
        normType = item.normType;

        return;
    }

    //--------------------------------------------------------------------------
    // SchemaItem Abstract Method
    //--------------------------------------------------------------------------

    /**
     * This method writes any additional attributes required for normalized
     * items.
     *
     * @param xtw This parameter identifies the schema XML writer object.
     *
     * @throws XMLStreamException
     */

    @Override
    public void writeAttributes(MetadataWriter xtw)
        throws XMLStreamException
    {
        //-- Normal Base Field

        if(null != normalBase)
        {
            // A null base is omitted rather than written. readAttributes gets null back for the
            // missing attribute, so the null value survives a write and read.
            xtw.writeString("normalBase",normalBase);
        }

        //-- Normal Item Type

        if(NormalizedItem.TYPE_NONE != normType)
        {
            // TYPE_NONE is omitted because readAttributes uses it as the default, which keeps the
            // write and read symmetric.
            xtw.writeInt(NormalizedItem.NORM_TYPE_ATTR,normType);
        }

        return;
    }

    //--------------------------------------------------------------------------
    // SchemaItem Abstract Method
    //--------------------------------------------------------------------------

    /**
     * This method reads any additional attributes from the schema document.
     *
     * @param xtr This parameter identifies the schema XML reader object
     *
     * @throws XMLStreamException
     */

    @Override
    public void readAttributes(XMLStreamReader xtr)
        throws XMLStreamException
    {
        //-- Normal Base Field (Optional)

        normalBase = xtr.getAttributeValue(null,"normalBase");

        //-- Normal Item Type (Optional)

        normType = readIntAttribute(xtr,null,NormalizedItem.NORM_TYPE_ATTR,
                                    NormalizedItem.TYPE_NONE);

        return;
    }

    //--------------------------------------------------------------------------
    // TableDef Override Method
    //--------------------------------------------------------------------------

    /**
     * This method resolves a normalized schema item's child collections.
     *
     * @param context This parameter identifies the calling adapter context.
     * @param dbinfo This parameter identifies the database info object.
     * @param level This parameter identifies the next level in the schema
     * hierarchy used for resolving sub-document columns and child collections.
     * @param newList This parameter identifies the list of new normalized items
     * created during the schema refresh.
     */

    @Override
    public void resolveChildren(final AdapterContext context,
                                final DatabaseInfo dbinfo,
                                final int level,
                                final ArrayList<TableDef> newList)
    {
        //-- The system index collection is never resolved.

        if(getName().equals("system.indexes") == true)
        {
            // This return comes before setTopLevel(false), so this collection keeps its existing
            // top-level flag and its children are left untouched.
            return;
        }

        //-- Turn off top-level indicator for all normalized items.

        setTopLevel(false);

        // Children are walked only when the children flag is set. Each child receives the same
        // level it was passed here, and a null list is tolerated.
        if(getChildrenFlag() == true)
        {
            ArrayList<ColumnInfo> nodes = getChildren();

            if(null != nodes)
            {
                for(ColumnInfo node : nodes)
                {
                    //-- Recursively resolve this node and all of its
                    //-- children.

                    node.collectColumns(context,dbinfo,(TableDef)this,level,
                                       newList,null);
                }
            }
        }

        return;
    }

    //--------------------------------------------------------------------------
    // SchemaItem Override Method
    //--------------------------------------------------------------------------

    /**
     * This method merges the normalized fields in a collection with a list
     * of normalized collections.
     *
     * @param context This parameter references the adapter context instance.
     * @param dbinfo This parameter identifies the database info object.
     * @param newList This parameter identifies the new table list.
     */

    @Override
    public void mergeNormalized(final AdapterContext context,
                                final DatabaseInfo dbinfo,
                                final ArrayList<TableDef> newList)
    {
        HashSet<String> tableFields = new HashSet<String>();
        // Keys follow buildLookup, so lookups below must use the same name forms.
        HashMap<String,TableDef> newItemList = buildLookup(dbinfo,newList);

        //-- Build a list of fields that have already been resolved.

        ArrayList<ColumnInfo> currFields = getColumns();

        for(ColumnInfo field : currFields)
        {
            //-- Deleted fields cannot be resolved.

            if(field.isExcluded() == true)
            {
                // Excluded fields get state 2 and stay out of tableFields. A child with the same
                // name therefore takes the unmatched branch below.
                field.setState(2);
            }
            else
            {
                tableFields.add(field.getColumnName());
            }
        }

        //-- Merge normalized fields for this collection.

        ArrayList<ColumnInfo> currChildren = getChildren();

        // Unlike resolveChildren, this loop has no null check, so getChildren must return a list
        // here.
        for(ColumnInfo currNode : currChildren)
        {
            //-- Search for a matching root field.

            SchemaNode currSchemaNode = (SchemaNode)currNode;

            // The type code is narrowed to a byte for BsonType.isContainerType.
            byte currType = (byte)currSchemaNode.getTypeCode();

            // A matching name means the field is already a column of this item. Only container or
            // required fields need any more work.
            if(tableFields.contains(currSchemaNode.getColumnName()) == true)
            {
                //-- If the field is a container or is required, we may need
                //-- to resolve its child nodes. Otherwise, our job here is
                //-- done.

                if((BsonType.isContainerType(currType) == true) ||
                   (currSchemaNode.isRequired() == true))
                {
                    //-- If the matching normalized item does not exist, we
                    //-- will be creating it. Otherwise, we can just resolve
                    //-- all of the columns for the item that's already been
                    //-- created.

                    String selectName = getName() + "." +
                        currSchemaNode.getColumnName();
                    // This key matches the non-top-level form from buildLookup. For example, item
                    // "orders" with column "items" looks up "orders.items".
                    NormalizedItem table = (NormalizedItem)newItemList.
                        get(selectName);

                    // With no entry under that key, the node is resolved from scratch at level -1.
                    // It may add names to tableFields.
                    if(null == table)
                    {
                        //-- Resolve the child node.

                        currSchemaNode.collectColumns(context,dbinfo,(TableDef)this,
                                                   -1,newList,tableFields);
                    }
                    else
                    {
                        //-- This table item already exists, we just need to
                        //-- resolve all of its fields.

                        table.resolveFields(context,dbinfo,newList,
                                            currSchemaNode,currSchemaNode,
                                            newItemList,tableFields);
                    }
                }
            }
            else
            {
                //-- Either resolve the schema information for a sub-document
                //-- column or just resolve the column.

                if(BsonType.isContainerType(currType) == true)
                {
                    // An unresolved container child is resolved the same way as a missing matched
                    // item, at level -1.
                    currSchemaNode.collectColumns(context,dbinfo,(TableDef)this,
                                               -1,newList,tableFields);
                }
                else
                {
                    // A scalar child is marked key-only when the children flag is set. Adding its
                    // name sends a later child with the same name through the matched branch.
                    currSchemaNode.setKeyOnly(getChildrenFlag());
                    tableFields.add(currSchemaNode.getColumnName());
                }
            }
        }

        return;
    }

    //--------------------------------------------------------------------------
    // SchemaItem Private Method
    //--------------------------------------------------------------------------

    /**
     * This method builds a mapping of all collections that have been resolved
     * for the database.
     *
     * @param dbinfo This parameter identifies the database info object.
     * @param newList This parameter identifies the new table list.
     *
     * @return Instance of the database table lookup list.
     */

    private final HashMap<String,TableDef> buildLookup(final DatabaseInfo dbinfo,
                                                       final ArrayList<TableDef> newList)
    {
        // Every table in dbinfo and newList must be a NormalizedItem, or the casts below throw.
        // Top-level items are keyed by name alone. Others are keyed by name plus "." plus
        // normalBase, so "orders" with base "items" becomes "orders.items".
        HashMap<String,TableDef> tableList = new HashMap<String,TableDef>();

        ArrayList<TableDef> dbTables = dbinfo.getTables();

        for(TableDef refTable : dbTables)
        {
            NormalizedItem nitem = (NormalizedItem)refTable;

            if(nitem.isTopLevel() == true)
            {
                //-- The name for the root normalized item.

                tableList.put(refTable.getName(),refTable);
            }
            else
            {
                //-- An embedded normalized array has linked to an existing
                //-- or new collection.

                tableList.put(refTable.getName() + "." + nitem.getNormalBase(),
                              refTable);
            }
        }

        // newList is added second, so its entries replace database entries with the same key.
        for(TableDef refTable : newList)
        {
            NormalizedItem nitem = (NormalizedItem)refTable;

            if(nitem.isTopLevel() == true)
            {
                //-- The name for the root normalized item.

                tableList.put(refTable.getName(),refTable);
            }
            else
            {
                //-- An embedded normalized array has linked to an existing
                //-- or new collection.

                tableList.put(refTable.getName() + "." + nitem.getNormalBase(),
                              refTable);
            }
        }

        return(tableList);
    }

    //--------------------------------------------------------------------------
    // NormalizedItem Public Method
    //--------------------------------------------------------------------------

    /**
     * This method resolves the fields for root or nested items. If required,
     * we will create new item(s) for fields that aren't defined.
     *
     * @param context This parameter identifies the calling adapter context.
     * @param dbinfo This parameter identifies the database info object.
     * @param newList This parameter identifies the new table list.
     * @param normRoot This parameter identifies the normalized root node.
     * @param currNode This parameter identifies the currently selected
     * schema node.
     * @param newItemList This parameter identifies the lookup list of items
     * that exist for the database.
     * @param itemList This parameter identifies the list of normalized fields.
     */

    public void resolveFields(final AdapterContext context,
                              final DatabaseInfo dbinfo,
                              final ArrayList<TableDef> newList,
                              final SchemaNode normRoot,
                              final SchemaNode currNode,
                              final HashMap<String,TableDef> newItemList,
                              final HashSet<String> itemList)
    {
        // getChildColumns must return a list here, because no null check is made.
        List<ColumnInfo> nodeList = currNode.getChildColumns();

        for(ColumnInfo currSubNode : nodeList)
        {
            SchemaNode currSchemaNode = (SchemaNode)currSubNode;
            byte currType = (byte)currSchemaNode.getTypeCode();

            //-- Check to see if we are looking for a specific normalized
            //-- item.

            if(currSchemaNode.isNested() == true)
            {
                // isNested and the BSON container test can disagree. A node can be nested
                // without a container BSON type, and then it becomes a column of this item's
                // normalized table.
                if(BsonType.isContainerType(currType) == true)
                {
                    //-- A sub-document or array object should be handled at
                    //-- the root level.

                    currSchemaNode.collectColumns(context,
                                               dbinfo,
                                               (TableDef)this,
                                               -1,
                                               newList,
                                               itemList);
                }
                else
                {
                    //-- The position for the normalized collection relative
                    //-- to the containing field.

                    String selectName = getName() + "." + getNormalBase();
                    NormalizedItem table = (NormalizedItem)newItemList.
                        get(selectName);

                    // Nested items add the column through addNestedColumn with currNode as its
                    // parent. Other items use addColumn with currNode's name.
                    if(NormalizedItem.TYPE_NESTED == normType)
                    {
                        SchemaNode.addNestedColumn(currNode,
                                                   currSubNode,
                                                   null,
                                                   (MongoDBSession)context,
                                                   currNode,
                                                   table,
                                                   itemList,
                                                   getChildrenFlag());
                    }
                    else
                    {
                        SchemaNode.addColumn((MongoDBSession)context,
                                             currNode,
                                             currSubNode,
                                             table,
                                             currNode.getName(),
                                             itemList,
                                             getChildrenFlag());
                    }
                }
            }
            else
            {
                if(BsonType.isContainerType(currType) == true)
                {
                    //-- The position for the normalized collection relative
                    //-- to the containing field.

                    String selectName = getName() + "." +
                        currSchemaNode.getColumnName() + 
                        (currSchemaNode.isKeyOnly() == true ? ".#" : "");
                    // A repeated field adds ".#" to its key. For item "orders" with column
                    // "items", a repeated field gives "orders.items.#" and a non-repeated one
                    // gives "orders.items".
                    NormalizedItem table = (NormalizedItem)newItemList.
                        get(selectName);

                    // Nested items require the lookup entry to exist, since table is used here
                    // without a null check. normRoot is passed through unchanged.
                    if(NormalizedItem.TYPE_NESTED == normType)
                    {
                        table.resolveFields(context,
                                            dbinfo,
                                            newList,
                                            normRoot,
                                            currSchemaNode,
                                            newItemList,
                                            itemList);
                    }
                    else
                    {
                        // For non-nested items, a missing entry means the child is resolved from
                        // scratch at level -1.
                        if(null == table)
                        {
                            //-- Resolve the child node.

                            currSchemaNode.collectColumns(context,
                                                       dbinfo,
                                                       (TableDef)this,
                                                       -1,
                                                       newList,
                                                       itemList);
                        }
                        else
                        {
                            //-- This table item already exists, we just need to
                            //-- resolve all of its fields.

                            table.resolveFields(context,
                                                dbinfo,
                                                newList,
                                                currSchemaNode,
                                                currSchemaNode,
                                                newItemList,
                                                itemList);
                        }
                    }
                }
            }
        }

        return;
    }

    //--------------------------------------------------------------------------
    // NormalizedItem Public Methods
    //--------------------------------------------------------------------------

    /**
     * This method sets the normalized item type.
     *
     * @param normType Normalized item type.
     */

    public void setNormType(int normType)
    {
        // Any int is accepted. Any non-zero value is written out, but only TYPE_NESTED changes how
        // fields are resolved.
        this.normType = normType;

        return;
    }
}
