/*
 * Describes one collection as a table whose columns are MongoColumns, built in a few ways.
 * applySchemaDef flattens a schema node tree into a column list. ensureColumnsExist appends
 * columns that only the definition names. initializeUserDefinedTable builds a user table by
 * copying columns, and the ancestors they need, from a native table. remapColumns reorders
 * existing columns. The owning package calls these in a set order and then links tables with
 * foreign and unique keys, which addForeignKey and addUniqueKey name by joining their parts with
 * dollar signs. A three-value state lets only the first reference column in a user table become
 * indexed.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.ForeignKey;
import com.ellefen.mongodbcloud.adapter.metadata.MetaItem;
import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;
import com.ellefen.mongodbcloud.adapter.metadata.UniqueKey;
import com.ellefen.mongodbcloud.adapter.mongodb.schemainfo.SchemaNode;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// ============================================================================
//                           M O N G O D B M E T A T A B L E 
// ----------------------------------------------------------------------------
/**
 * <p>This class represents the metadata describing a table.  This loosely corresponds
 * to a collection in MongoDB and fields correspond to the Bson Elements in the collection.</p>*/


public class MongoDBMetaTable extends MetaTable
	{
	// ========================================================================
	// INSTANCE DATA MEMBERS
	// ------------------------------------------------------------------------
	/**
	 * <p>The version information for the class. This is formatted in the Source Code Control style where 
	 *  a dollar sign ($) is used to delimit the revision information.</p>*/

	private static String revision = "$Revision: #3 $";

    // --------------------------------------------------------------------------
	private String userTableName;
	/**
	 * The definition last given by initializeUserDefinedTable or remapColumns; getDisplayName and
	 * hasFlaggedField read it.
	 */
	private TableDef schemaDef;
	private boolean userDefined;

	// --------------------------------------------------------------------------

	  private int state;

	  /**
	   * state starts at 0 through Java's field default, so a new table is unset.
	   */
	  private static final int STATE_UNSET = 0;
	  private static final int STATE_PENDING = 1;
	  private static final int STATE_COMPLETE = 2;

	// ========================================================================
	// CONSTRUCTORS
	// ------------------------------------------------------------------------
	  
	/**
	 * <p>Constructor.</p>*/

	public MongoDBMetaTable(MongoDBMetaPackage metaDataBase)
		{
		super(metaDataBase);
		}

	@Override
	protected ColumnDef createField(String name, int dataType)
		{
		// The name argument is looked up as a native type name, so any name not in MongoDBDataType
		// gives a STRING column.
		return new MongoColumn(this, MongoDBDataType.fromNativeName(name), dataType);
		}

	@Override
	protected void readXml(XMLStreamReader xReader) throws XMLStreamException
		{
		super.readXml(xReader);
		}

	@Override
	protected void writeXml(XMLStreamWriter xWriter) throws XMLStreamException
		{
		}
	
	/**
	 * Called by the package after ensureColumnsExist so that every column, old or newly added,
	 * links to its parent column.
	 */
	final void finishFields()
		{
        int count = this.getColumnCount();
        
        for(int ii = 0; ii < count; ++ii)
        	{
            ((MongoColumn)this.getColumn(ii)).resolveParent();
        	}
		}
	
	final void applySchemaDef(TableDef table)
		{
		this.name = table.getName();
		this.enabled = table.enabled;
		this.exported = table.exported;
		this.flagged = table.exported;
		this.position = table.position;

		ArrayList<ColumnInfo> columns = table.getColumns();
		ArrayList<ColumnDef> fields;
		
		// A definition with no column list yields an empty table.
		if(null != columns)
			{
			int columnCount = columns.size();
			fields = new ArrayList<ColumnDef>(columnCount);
			// seq is threaded through top-level siblings only; addFieldTree restarts numbering for
			// each set of children.
			int seq = 0;

			for(int jj = 0; jj < columnCount; ++jj)
				{
				SchemaNode column = (SchemaNode)columns.get(jj);
				seq = this.addFieldTree(fields, column, seq);
				}
			}
		else
			fields = new ArrayList<ColumnDef>();

		this.setColumns(fields);
		}

	/**
	 * Adds the node and then its subtree depth first, so a parent always precedes its children. A
	 * column's position is its index in the flat list; a node at index 4 with two children puts
	 * the children at 5 and 6. The returned seq is the one applySchemaNode produced for this node, so
	 * the next sibling continues from it while the children's numbering does not affect it.
	 */
	private final int addFieldTree(ArrayList<ColumnDef> fields, SchemaNode column, int seq)
		{
		// The type code is masked to its low byte and cast to byte, turned into a BSON type name
		// and then into an enum entry; a name not in the enum gives STRING.
		MongoDBDataType type = MongoDBDataType.fromNativeName(BsonType.typeNameOf((byte)(column.getTypeCode() & 0xFF)));
		// The position is the list size before the add, which is the column's index in the flat
		// list.
		MongoColumn field = new MongoColumn(this, type, fields.size());
		seq = field.applySchemaNode(column, seq);
		fields.add(field);

		if(!column.getChildColumns().isEmpty())
			{
			// Child nodes keep their own sequence, starting over at zero.
			int childSeq = 0;
			List<ColumnInfo> children = column.getChildColumns();
			
			for(int ii = 0; ii < children.size(); ++ii)
				childSeq = this.addFieldTree(fields, (SchemaNode)children.get(ii), childSeq);	
			}

		return(seq);
		}

	/**
	 * Appends definition columns that are neither generated nor already present, numbering them
	 * after the current columns; with 5 columns and 2 new ones, the new columns get positions 5
	 * and 6.
	 */
	final void ensureColumnsExist(TableDef table, Logger tracer)
		{
		boolean tracing = tracer.isLoggable(Level.FINEST);
		ArrayList<ColumnInfo> columns = table.getColumns();

		if(null != columns)
			{
			ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
			int count = this.getColumnCount();

			for(ColumnInfo column : columns)
				{
				SchemaNode scn = (SchemaNode)column;

				if(scn.isGenerated() || null != ((MongoColumn)this.findColumn(column.getName())))
					continue;

				// A SQL type with no entry falls back to STRING through fromSqlType.
				MongoDBDataType type = MongoDBDataType.fromSqlType(scn.getSqlType());
				MongoColumn field = new MongoColumn(this, type, count++);
				field.copyFrom((SchemaNode)column);
				fields.add(field);
				}

			if(0 < fields.size())
				{
				// Existing columns keep their order and the new ones follow.
				ArrayList<ColumnDef> newFields = new ArrayList<ColumnDef>(this.getColumnCount() + fields.size());

				for(int ii = 0; ii < this.getColumnCount(); ++ii)
					newFields.add(this.getColumn(ii));

				for(int ii = 0; ii < fields.size(); ++ii)
					newFields.add(fields.get(ii));
				
				this.setColumns(newFields);

				for(ColumnDef tmpField : fields)
					{
					MongoColumn field = (MongoColumn)tmpField;
					// Parents are looked up only after setColumns, so a parent added in this same
					// batch can be found; columns that name no parent or already have one are
					// skipped.
					if(null == field.parentField || null != field.getParent())
						continue;

					MongoColumn parent = (MongoColumn)this.findColumn(field.parentField);

					if(null != parent)
						field.setParent(parent);
					else
						{
						if(tracing)
							tracer.logp(Level.FINEST, tracer.getName(), "MongoDBMetaField.ensureColumnsExist", "SCHEMADEF:      Cannot resolve parent reference for " + field.getName());
						}
					}
				}
			}
		}

	/**
	 * Builds this user table from the native table's columns in definition order. Each copied
	 * column brings hidden copies of its native ancestors, and a copy of the native _id is added
	 * if the definition lists no id column.
	 */
	final void initializeUserDefinedTable(MongoDBMetaTable nativeTable, TableDef table, Logger tracer)
		{
		boolean tracing = tracer.isLoggable(Level.FINEST);
		StringBuilder scratch = new StringBuilder();
		// Copies the native table's base state first. After this, name holds the display name and
		// userTableName holds the definition name, which getTableName and getQualifiedName prefer.
		this.initializeFrom(nativeTable);
		this.userDefined = true;
		this.schemaDef = table;
		this.name = table.getDisplayName();
		this.userTableName = table.getName();

		if(tracing)
			{
			tracer.logp(Level.FINEST, tracer.getName(), "MongoDBMetaObject.initializeUserDefinedTable", "SCHEMADEF: creating child table " + this.getDisplayName());
			scratch.setLength(0);
			}

		ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
		boolean foundIDColumn = false;
		ArrayList<ColumnInfo> userFields = table.getColumns();

		if(null != userFields)
			{
			if(tracing)
				scratch.append("SCHEMADEF:    " + this.getDisplayName() + " Metadata:");

			// One position counter serves generated columns, copied columns and hidden ancestor
			// copies alike.
			int jj = 0;
			MongoColumn field;
			// Maps each column path to the copy already made for it, so ancestors shared by
			// several columns are copied once.
			HashMap<String, MongoColumn> preProcessedFields = new HashMap<String, MongoColumn>();
			MongoColumn parentField;
			MongoColumn scratchField;

			for(ColumnInfo c : userFields)
				{
				SchemaNode userColumn = (SchemaNode)c;
				field = null;

				// Generated columns have no native counterpart and are built from the definition
				// alone.
				if(userColumn.isGenerated())
					{
					MongoDBDataType type = MongoDBDataType.fromSqlType(userColumn.getSqlType());
					// The scratch column is built against the native table so copyFrom can
					// resolve it there; only the copy belongs to this table.
					scratchField = new MongoColumn(nativeTable, type, jj);
					scratchField.copyFrom(userColumn);
					field = new MongoColumn(this, type, jj++);
					field.copyFrom((MetaItem)scratchField);
					field.computePath(nativeTable);
					field.isOptional = true;
					field.setLabel(userColumn.getNormalBase());
					}
				else
					{
					// A non-generated column must exist in the native table. If an earlier column
					// already made a hidden copy of it as an ancestor, that copy is reused and
					// made visible instead of being duplicated.
					MongoColumn unprocessedField = (MongoColumn)nativeTable.findColumn(c.getName());
					field = preProcessedFields.remove(unprocessedField.getPath());

					if(null == field)
						{
						field = new MongoColumn(this, unprocessedField.definition, jj++);
						field.copyFrom((MetaItem)unprocessedField);
						field.computePath(nativeTable);
						parentField = unprocessedField.getParent();
						scratchField = field;

						// Walks up the native parent chain, linking each copy to an existing copy
						// of its parent or to a new hidden copy. For a column whose native parent
						// P has parent Q, with neither copied yet, it creates hidden P at position
						// jj and then hidden Q at jj+1.
						while(null != parentField)
							{
							MongoColumn parent = preProcessedFields.get(parentField.getPath());
							
							if(null != parent)
								scratchField.setParent(parent);
							else
								{
								MongoColumn f = new MongoColumn(this, parentField.definition, jj++);
								f.copyFrom((MetaItem)parentField);
								f.computePath(nativeTable);
								f.setVisible(false);
								scratchField.setParent(f);
								preProcessedFields.put(f.getPath(), f);
								}

							scratchField = scratchField.getParent();
							parentField = parentField.getParent();
							}
						}
					else
						field.setVisible(true);
					}

				// The type from the definition overrides whatever was copied from the native
				// column.
				field.loadTypeFromSchema(userColumn);

				if(userColumn.isIdColumn())
					foundIDColumn = true;

				String foreignTable = userColumn.getTableName();
				String foreignColumn = userColumn.getColumnName();

				if(null != foreignTable && null != foreignColumn)
					{
					field.setNames(foreignTable, foreignColumn);
					// Only the first reference column, while the state is unset, marks the table
					// pending and becomes indexed; later references just get their names.
					if(!this.isStateSet())
						{
						this.markPending();
						field.setIndexed(true);
						}
					}

				// Setting complete also keeps any later reference column from being indexed.
				if(userColumn.isNormalizedArray())
					{
					field.setNormalizedArray(true);
					this.markComplete();
					}

				if(userColumn.isArrayMember())
					field.setArrayMember(true);

				if(tracing)
					scratch.append("\nSCHEMADEF:    Column: " + (field.describe()));

				// Registered by path so that later columns whose ancestors include this one reuse
				// it.
				preProcessedFields.put(field.getPath(), field);
				fields.add(field);
				}

			// Without an _id column, link this table to the native table through the native _id.
			if(!foundIDColumn)
				{
				// The link runs both ways: this table gets a foreign key to the native _id, and
				// the native table gets a unique key naming this table.
				MongoColumn idColumn = (MongoColumn)nativeTable.findColumn("_id");
				field = new MongoColumn(this, idColumn.definition, jj++);
				field.copyFrom((MetaItem)idColumn);
				field.computePath(nativeTable);
				preProcessedFields.put(field.getPath(), field);
				fields.add(field);
				this.addForeignKey(field, nativeTable.getName(), "_id");
				nativeTable.addUniqueKey(idColumn, this.getName(), field.getName());
				}

			this.setColumns(fields);
			}
		else
			{
			if(tracing)
				scratch.append("SCHEMADEF:    Column list is empty; skipping table.");
			}

		if(tracing)
			tracer.logp(Level.FINEST, tracer.getName(), "MongoDBMetaObject.initializeUserDefinedTable", scratch.toString());
		}

	/**
	 * Stores the definition in every case but reorders only for user-defined definitions. Listed
	 * columns found here move to positions 0, 1 and so on in definition order, and names not found
	 * do not use up a slot.
	 */
	final void remapColumns(TableDef table)
		{
		this.schemaDef = table;

		if(!table.isUserDefined())
			return;

		ArrayList<ColumnInfo> userFields = table.getColumns();

		if(null != userFields)
			{
			int seq = 0;

			for(ColumnInfo c : userFields)
				{
				SchemaNode userColumn = (SchemaNode)c;
				MongoColumn field = (MongoColumn)this.findColumn(c.getName());

				if(null != field)
					{
					field.loadTypeFromSchema(userColumn);
					this.reorderColumn(field, seq++);
					}
				}
			}
		}

	public void setUserDefined(boolean val)
		{
		this.userDefined = val;
		}
	
	public void markComplete()
		{
		state = STATE_COMPLETE;
	    }

	public boolean isComplete()
		{
	    return(state == STATE_COMPLETE);
    	}

  	public void markPending()
  		{
	    state = STATE_PENDING;
    	}

  	public boolean isPending()
  		{
	    return(state == STATE_PENDING);
	   	}

  	/**
  	 * True once the table is pending or complete.
  	 */
  	public boolean isStateSet()
  		{
	    return(state != STATE_UNSET);
	   	}

	public String getTableName()
		{
		// User tables report their definition name; others report their plain name.
		return(null == this.userTableName ? this.name : this.userTableName);
		}

	public String getQualifiedName()
		{
		if(null != this.userTableName)
			return(this.database.getName() + "." + this.userTableName);
		else
			return(this.database.getName() + "." + this.name);
		}

	public String getDisplayName()
		{
		if(null != this.schemaDef)
			{
			String displayName = this.schemaDef.getDisplayName();

			if(null != displayName)
				return(displayName);
			}

		return(this.name);
		}

	/**
	 * False for disabled tables and for tables whose definition is not user-defined; otherwise
	 * true as soon as one column is queryable.
	 */
	final boolean hasFlaggedField()
		{
		if(!this.enabled)
			return(false);

		if(null != this.schemaDef && !this.schemaDef.isUserDefined())
			return(false);

		int count = this.getColumnCount();

		for(int ii = 0; ii < count; ++ii)
			{
			MongoColumn field = (MongoColumn)this.getColumn(ii);

			if(field.isQueryable())
				return(true);
			}

		return(false);
		  }

	// ------------------------------------------------------------------------

	public void addForeignKey(MongoColumn columnField, String referencedTable, String referencedColumn)
		{
		StringBuilder scratch = new StringBuilder();
		scratch.append(this.name);
		scratch.append("$");
		scratch.append(columnField.getName());
		scratch.append("$");
		scratch.append(referencedTable);
		scratch.append("$");
		scratch.append(referencedColumn);
		scratch.append("$");
		String keyName = scratch.toString(); 

		if(null != this.findForeignKey(keyName))
			return;

		ForeignKey key = new ForeignKey(this, 1);
		key.setColumn(0, columnField);
		key.setName(keyName);
		key.setReferencedTable(referencedTable);
		key.setReferencedColumn(0, referencedColumn);
		key.setEnabled(true);
		this.foreignKeys.add(key);
		}

	/**
	 * Names the key the same way as addForeignKey and records the child table as the referenced
	 * table; a repeat with the same parts is ignored.
	 */
	public void addUniqueKey(MongoColumn parentField, String childTable, String referencedColumn)
		{
		StringBuilder scratch = new StringBuilder();
		scratch.append(this.name);
		scratch.append("$");
		scratch.append(parentField.getName());
		scratch.append("$");
		scratch.append(childTable);
		scratch.append("$");
		scratch.append(referencedColumn);
		scratch.append("$");
		String keyName = scratch.toString(); 

		if(null != this.findUniqueKey(keyName))
			return;

		UniqueKey key = new UniqueKey(this, 1);
		key.setColumn(0, parentField);
		key.setName(keyName);
		key.setReferencedTable(childTable);
		key.setReferencedColumn(0, referencedColumn);
		key.setEnabled(true);
		key.setUnique(true);
		this.uniqueKeys.add(key);
		}
	}
