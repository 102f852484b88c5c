/*
 * Models one field of an inferred document schema as a column that counts the value types seen for
 * it and turns them into a single SQL type and size. Sampling fills a per-type slot array
 * inherited from ColumnInfo, then resolveType and resolveChildTypes pick the type top-down. Schema
 * generation then runs collectColumns, which calls buildColumnDefs and buildColumns. These recurse
 * through buildColumnsNested and addChildColumns to split nested fields into child tables, linked
 * back through a copy of the parent's key column. Children sit in a lazily created map keyed by
 * ByteSlice, and the generated and normalBase flags round-trip through metadata attributes.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.schemainfo;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.NameUtil;
import com.ellefen.mongodbcloud.adapter.metadata.MetadataWriter;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBDataType;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.ByteSlice;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnBase;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnSpec;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;
import com.ellefen.mongodbcloud.sql.AdapterException;
import com.ellefen.mongodbcloud.sql.types.SqlTypes;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * Each slot of the inherited columns array is indexed by a type ordinal and holds one ColumnSpec,
 * created on demand by createColumn.
 */
@SuppressWarnings("rawtypes")
public class SchemaNode extends ColumnInfo
{
	static String revision = "$Revision: #9 $";

	/**
	 * Created lazily by getChildren, so code that reads the field directly must allow for null, as
	 * resolveChildTypes does.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<ByteSlice,SchemaNode> children;

	/**
	 * Null here makes resolveQualifiedName look the parent up by name in the table instead.
	 */
	private SchemaNode parent;
	
	/**
	 * Marks columns synthesized by createGeneratedIdColumn rather than observed in data; written
	 * to metadata only when true.
	 */
	private boolean generated;

	/**
	 * Set by buildColumns on key and proxy id columns; written to metadata only when non-null.
	 */
	private String normalBase;
	
	public static final String TIMESTAMP_TYPE_NAME = "TIMESTAMP";
		
	public SchemaNode(String name, String originalName, boolean upperCase) throws AdapterException
	{
		super(name, originalName, 21, upperCase);
	}
	
	@Override
	public void copyFrom(ColumnBase source, boolean copyChildren)
	{
		super.copyFrom(source, copyChildren);
		
		// The generated flag is copied here after the superclass copy, so source must be a
		// SchemaNode or the cast throws ClassCastException.
		generated = ((SchemaNode) source).generated;
	}

	@Override
	protected int typeOrdinalOf(int typeCode)
	{
		// Masking keeps only the low byte, so a negative code such as -1 becomes 255 and 127 stays
		// 127, keeping the index within 0..255.
		return BsonType.typeOrdinals[typeCode & 0x00FF];
	}
	
	@Override
	protected void clearColumns()
	{
		// Only the first columnCount slots are cleared; the array itself is kept for reuse.
		for (int col=0; col < columnCount; col++)
			columns[col] = null;
	}
	
	@Override
	protected ColumnSpec createColumn(int col)
	{
		// The slot index is an ordinal, so typeCodes[col] maps it back to the code whose name the
		// new spec carries.
		columns[col] = new ColumnSpec();
		columns[col].setTypeName(BsonType.typeNameOf(BsonType.typeCodes[col]));
		return columns[col];
	}
	
	// Widens the precision and scale of the column for the given type code.
	@Override
	protected void applyTypeSize(int code, ColumnSpec column, int size)
	{
		// Sizes derive from the sample size for some codes: code 3 with size 10 gives precision 20
		// and scale 10, and code 2 with size 20 gives precision 16 and scale 20. Unlisted codes
		// leave both at 0 and change nothing.
		int precision = 0;
		int digits = 0;
		switch(code)
		{
		case -1 : precision = 11; digits = 0; break;
		case 1  : precision = 53; digits = 8; break;
		case 2  : precision = size - 4; digits = size; break;
		case 3  : precision = size << 1; digits = size; break;
		case 4  : precision = size << 1; digits = size; break;
		case 5  :
		case 17 : precision = size << 1; digits = size; break;
		case 6  : digits = 0; precision = 0; break;
		case 7  : precision = 24; digits = 12; break;
		case 8  : precision = 5; digits = 1; break;
		case 9  : precision = 23; digits = 8; break;
		case 10 : digits = 0; precision = 0; break;
		case 11 :
		case 12 :
		case 13 :
		case 14 :
		case 15 : digits = 0; precision = 0; break;
		case 16 : precision = 10; digits = 4; break;
		case 18 : precision = 19; digits = 8; break;
		case 127: precision = 11; digits = 0; break;
		default: break;
		}
		// Values only widen, so a smaller size from a later sample never lowers one recorded
		// earlier, and a negative precision from a small size for code 2 is ignored.
		if (column.precision < precision)
			column.precision = precision;
		if (column.scale < digits)
			column.scale = digits;
	}
	
	// Maps an SQL type to the type code stored for the column.
	@Override
	protected int typeCodeOf(int sqlType)
	{
		// Any SQL type not listed falls to 2, the same code that several listed types map to.
		switch(sqlType)
		{
		case -4: 	return 5;
		case -1: 	return 2;
		case 1: 	return 2;
		case 4: 	return 16;
		case 8: 	return 1;
		case 12: 	return 2;
		case 16: 	return 8;
		case 25: 	return 18;
		case 50: 	return 4;
		case 61: 	return 5;
		case 91: 	return 9;
		case 93: 	return 9;
		default:	return 2;
		}
	}
	
	// Sizes a character column from the limits of the session.
	public void applyTypeLength(MongoDBSession context)
	{
		// Example: with maxBytes 4000 and a base size of 5000 the column becomes LONGVARCHAR of
		// MAX_LENGTH_LIMIT; equal sizes stay VARCHAR.
		if (context.getMaxBytes() < getBaseSize())
		{	// Too long for a VARCHAR
			sqlType = Types.LONGVARCHAR;
			typeName = SqlTypes.nameOf(Types.LONGVARCHAR);
			columnSize = columnSizeValue = MongoDBDataType.MAX_LENGTH_LIMIT;
		}
		else
		{	// Treat as a VARCHAR
			// In this branch the int cast truncates, so a multiplier of 1.5 on a base of 99 gives
			// 148 before clamping.
			sqlType = Types.VARCHAR;
			typeName = SqlTypes.nameOf(sqlType);

			// With the flag set, the multiplier scales the base size, so 1.5 × 100 gives 150.
			// Otherwise the multiplier is used as the length itself.
			if (context.isSuffixMultiplier())
				columnSize = columnSizeValue = (int) (context.getDefaultVarcharMultiplier() * getBaseSize());
			else
				columnSize = columnSizeValue = (int) (context.getDefaultVarcharMultiplier());
			
			// Keep the length between the session's lower and upper bounds.
			if (columnSizeValue > context.getMaxVarcharSize())
				columnSize = columnSizeValue = context.getMaxVarcharSize();
			// The lower bound is applied after the upper one, so it wins when the two conflict. A
			// zero or negative result also falls back to the minimum size.
			if (columnSizeValue < context.getMinVarcharSize() || columnSizeValue <= 0)
				columnSize = columnSizeValue = context.getMinVarcharSize();
		}
	}

	/**
	 * Decides whether several populated type slots can share one numeric type. INTEGER widens to
	 * DOUBLE or BIGINT whichever order they arrive in, so INTEGER then DOUBLE and DOUBLE then
	 * INTEGER both give DOUBLE. DOUBLE with BIGINT fails, and any non-numeric type fails as soon
	 * as a second type of any kind appears. Type fields change only on success; on failure the
	 * caller falls back to VARCHAR.
	 */
	public boolean resolveUniformType(ArrayList<Integer> nonEmpty)
	{
		boolean uniform = true;
		boolean haveNonNumericType = false;
		MongoDBDataType chosenType = null;
		
		MongoDBDataType dataType = null;
		// The loop stops at the first conflict, so later slots are not inspected once uniform is
		// false.
		for (int i=0,imax=nonEmpty.size(); uniform && i < imax; ++i)
		{
			int column = nonEmpty.get(i);
			dataType = MongoDBDataType.fromNativeName(
					columns[column].getTypeName()
				);
			switch(dataType)
			{
			case DOUBLE: // Can coalesce DOUBLE with INT32.
				// A repeated DOUBLE leaves chosenType as DOUBLE, since only null or INTEGER is
				// replaced.
				if (haveNonNumericType || chosenType == MongoDBDataType.BIGINT)
					 // Cannot coalesce floating with long integer.
					uniform = false;
				else
				if (chosenType == null || chosenType == MongoDBDataType.INTEGER)
					chosenType = dataType;
				break;
			
			case BIGINT: // Can coalesce BIGINT with INT32.
				if (haveNonNumericType || chosenType == MongoDBDataType.DOUBLE)
					 // Cannot coalesce long integer with floating.
					uniform = false;
				else
				if (chosenType == null || chosenType == MongoDBDataType.INTEGER)
					chosenType = dataType;
				break;
				
			case INTEGER:
				if (haveNonNumericType)
					 // Cannot coalesce INT32 with non-numeric type.
					uniform = false;
				else
				if (chosenType == null)
					chosenType = dataType;
				break;
				
			default:
				haveNonNumericType = true;
				// Cannot coalesce two non-numeric types
				if (chosenType == null)
					chosenType = dataType;
				else
					uniform = false;
				break;
			} // switch(dataType)
		} // for i
		// An empty list leaves chosenType null and so counts as not uniform.
		if (chosenType == null)
			uniform = false;
		if (uniform)
		{
			typeCode = BsonType.typeCodeOf(chosenType.getNativeName());
			sqlType = chosenType.getSqlType();
			typeName = SqlTypes.nameOf(sqlType);
			columnSize = chosenType.getColumnSize();
			columnSizeValue = new Integer(columnSize);
		}
		return uniform;
	}

	@Override
	public void resolveType(AdapterContext adapterContext)
	{
		// The context must be a MongoDBSession; other AdapterContext types make the cast throw.
		MongoDBSession context = (MongoDBSession) adapterContext;
		ArrayList<Integer> nonEmpty  = new ArrayList<Integer>();
		
		MongoDBDataType dataType = null;
		// A slot counts as populated when it exists, has a positive count and its type name is not
		// the same reference as the null type's name.
		for (int i=0; i < columns.length; i++)
		{	
			ColumnSpec column = columns[i];
			if (null != column && column.getCount() > 0 && column.getTypeName() != BsonType.typeNameOf(BsonType.TYPE_NULL))
				nonEmpty.add(new Integer(i));
		}
		// With exactly one populated type its own SQL type is used directly, with VARCHAR sized by
		// the session limits.
		if (nonEmpty.size() == 1)
		{
			int onlyColumn = nonEmpty.get(0).intValue();
			String nativeName = columns[onlyColumn].getTypeName();
			typeCode = BsonType.typeCodeOf(nativeName);
			dataType = MongoDBDataType.fromNativeName(nativeName);
			sqlType = dataType.getSqlType();
			// DATE keeps its data type's SQL type but is reported under the name TIMESTAMP.
			if (MongoDBDataType.DATE == dataType)
			{
				typeName = TIMESTAMP_TYPE_NAME;
				columnSize = columnSizeValue = dataType.getColumnSize();
			}
			else
			if (MongoDBDataType.OBJECT_ID == dataType)
			{
				typeName = SqlTypes.nameOf(sqlType);
				columnSize = columnSizeValue = dataType.getColumnSize();
			}
			else
			if (Types.VARCHAR == sqlType)
				applyTypeLength(context);
			else
			{	typeName = SqlTypes.nameOf(sqlType);
				columnSize = columnSizeValue = dataType.getColumnSize();
			}
			return;
		}
		// No single populated type:
		if (!resolveUniformType(nonEmpty))
		{	// Variations in type must be coerced to VARCHAR
			typeName = "VARCHAR";
			sqlType = Types.VARCHAR;
			// typeCodeOf(Types.VARCHAR) returns 2, so the stored type code is 2.
			typeCode = typeCodeOf(sqlType);
			// applyTypeLength overwrites both size fields in either of its branches, so these
			// values hold only until it returns.
			columnSize = context.getMaxBytes();
			columnSizeValue = new Integer(columnSize);
			applyTypeLength(context);
		}
	}
	
	@Override
	public void setFormattedName(String originalName, AdapterContext adapterContext)
	{		
		setAlias(formatName(originalName, adapterContext));
	}

	private static String formatName(String originalName, AdapterContext adapterContext)
	{
		// Static so that buildColumns and addColumn can format names of other nodes and of table
		// aliases with the same session rules.
		String specialName = NameUtil.applySeparator(originalName,
				((MongoDBSession) adapterContext).getLeadingUnderscoreReplacement());
		
		// Transform special names to upper case when folding to native.
		if (((MongoDBSession) adapterContext).isUseNative())
			specialName = specialName.toUpperCase();
		return specialName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void resolveChildTypes(AdapterContext context)
	{
		// Each child is typed before its own children, recursively, then attached; the loop walks
		// a copy of the map's values rather than the map.
		if (null != children)
			for (SchemaNode child: new ArrayList<SchemaNode>(children.values()))
			{
				child.resolveType(context);
				child.resolveChildTypes(context);
				attachChild(child);
			}
	}

	@Override
	public void setParent(ColumnInfo parent)
	{
		this.parent = (SchemaNode) parent;
	}

	@Override
	public SchemaNode getParent()
	{
		return parent;
	}
	
	public void setNormalBase(String normalBase)
	{
		this.normalBase = normalBase;
	}
	
	public String getNormalBase()
	{
		return this.normalBase;
	}
	
	/**
	 * Never returns null; the first call creates an empty map and stores it.
	 */
	public HashMap<ByteSlice, SchemaNode> getChildren()
	{
		if (null == children)
			children = new HashMap<ByteSlice, SchemaNode>();
		return children;
	}
		
	/**
	 * @return true if a property with label 4 was recorded for this column
	 */
	public boolean hasKeyColumn()
	{
		// keyFound is set only through setProperty with label 4.
		return keyFound;
	}
		
	/**
	 * @return true if this column has a key column and no other observed type than 4
	 */
	public boolean isKeyOnly()
	{
		// The slot for the array type is the only one allowed a count; any other slot with a
		// positive count makes this false.
		if (hasKeyColumn())
		{
			for (int col=0; col < columnCount; col++)
			{
				if (col != typeOrdinalOf(BsonType.TYPE_ARRAY) && null != columns[col] && 0 < columns[col].getCount())
					return false;
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * @return true if this column has an observed type other than 3 or 4
	 */
	public boolean hasDataColumns()
	{
		// Unlike isKeyOnly, both the array and object slots are ignored here.
		for (int col=0; col < columnCount; col++)
		{
			if (col != typeOrdinalOf(BsonType.TYPE_ARRAY) 
			 && col != typeOrdinalOf(BsonType.TYPE_OBJECT)
			 && null != columns[col] 
			 && 0 < columns[col].getCount())
				return true;
		}
		return false;
	}
	
	/**
	 * Label 4 marks this column as having a key column.
	 */
	@Override
	public void setProperty(int label, int data)
	{
		if (4 == label)
			keyFound = true;
		super.setProperty(label, data);
	}
	
	@Override
	public boolean isKeyColumn()
	{
		// Reports the primary flag, which is separate from keyFound and hasKeyColumn.
		return primary;
	}

	public boolean isGenerated()
	{
		return generated;
	}

	public void setGenerated(boolean generated)
	{
		this.generated = generated;
	}
	
	public boolean isGeneratedKey()
	{
		// A generated key must also be a key column.
		return generated && primary;
	}
	
	private final ColumnInfo createGeneratedIdColumn(MongoDBSession context, TableDef node) throws AdapterException
	{
		// For example, original name items gives ITEMS_GENERATED_ID. newColumnInfo returns a new
		// column, so every flag is set here.
		String key = ((getOriginalName().toUpperCase() + "_GENERATED_ID"));
		SchemaNode found = (SchemaNode) context.newColumnInfo(key, key);
		found.setGenerated(true);
		found.setFormattedName(key, context);
		found.setUnique(true);
		found.setSelectable(false);
		found.setPrimary(true);
		found.setVisible(true);
		found.resolveType(context);
		// The new column is both added to the table and returned so the caller can set its normal
		// base.
		node.addColumn(found);
		return found;
	}
	
	@Override
	public ArrayList<TableDef> buildColumnDefs(AdapterContext context, DatabaseInfo database, TableDef parent,
			List<ColumnInfo> ancestry, int nestingDepth, HashSet<String> expandedColumns) throws AdapterException
	{
		ArrayList<TableDef> tables = new ArrayList<TableDef>();
		// Each top-level call starts a fresh table list, an empty ancestor chain and a level depth
		// of 0.
		buildColumns(tables, nestingDepth, 0, (MongoDBSession) context, database, parent, ancestry, new Stack<ColumnInfo>(), expandedColumns);
		return tables;
	}
	
	public void buildColumns(ArrayList<TableDef> tables, int nestingDepth, int levelDepth,
			MongoDBSession context, DatabaseInfo database, TableDef parent, List<ColumnInfo> ancestry,
			Stack<ColumnInfo> chained, HashSet<String> expandedColumns) throws AdapterException
	{
		// Incremented on entry, so the first call works at level 1; nestingDepth -1 means no depth
		// limit in the callers' checks.
		++levelDepth;
		
		// Example: parent alias ORDERS and original name items give ORDERS_items, upper-cased to
		// ORDERS_ITEMS when upperCase is set.
		String prTableName = parent.getAlias() + '_' + formatName(getOriginalName(), context);
		if (upperCase)
			prTableName = prTableName.toUpperCase();
		
		// A copy of the parent table's first key column links the child table to it.
		SchemaNode primaryKeyColumn = null;
		// Only the first key column of the parent table is copied; later key columns are ignored.
		for (ColumnInfo column : parent.getColumns())
		{
			if (column.isKeyColumn())
			{
				primaryKeyColumn = (SchemaNode) context.newColumnInfo(column.getName(), column.getOriginalName());
				primaryKeyColumn.copyFrom(column, true);
				
				// A root parent is referenced by name; otherwise generated keys are referenced by alias.
				if (parent.isRoot())
					primaryKeyColumn.setSourceRef(database.getName()+'.'+parent.getName(), column.getName());
				else 
				if (primaryKeyColumn.isGenerated())
					primaryKeyColumn.setSourceRef(database.getName()+'.'+parent.getAlias(), column.getAlias());
				else
					primaryKeyColumn.setSourceRef(database.getName()+'.'+parent.getAlias(), column.getName());
				break;
			}
		}
		
		// Without a parent key column there is no key to link a child table to, so nothing is
		// built.
		if (null == primaryKeyColumn)
			return;
	
		// Rename by prefixing with the parent table name.
		String idName = formatName("_ID", context);
		// Either way the parent alias and the formatted name are joined by a single underscore.
		if (idName.charAt(0) == '_')
			primaryKeyColumn.setAlias(parent.getAlias() + idName);
		else
			primaryKeyColumn.setAlias(parent.getAlias() + '_' + idName);
		// A generated key is referenced through its new alias, matching how other tables reference
		// generated keys by alias.
		if (primaryKeyColumn.isGenerated())
			primaryKeyColumn.setReference(primaryKeyColumn.getAlias(), false);
		primaryKeyColumn.setSelectable(false);
		primaryKeyColumn.setUnique(true);
	
		// Find the target table node by table alias.
		TableDef tableNode = null;
		boolean newTable = true;
		// The list is shared by every recursive call of one buildColumnDefs run, so tables made by
		// sibling fields can be matched here.
		for (TableDef next : tables)
			if (next.getAlias().equals(prTableName))
			{
				tableNode = next;
				break; 
			}
	
		// The table is reused when it already holds a column with the key column's source.
		if (null != tableNode)
		{
			List<ColumnInfo> objects = tableNode.getColumns();
			String priSrcTable = primaryKeyColumn.getSourceTable();
			String priSrcColumn = primaryKeyColumn.getSourceColumn();
			if (null != priSrcTable && null != priSrcColumn)
				for (ColumnInfo object: objects)
					if (priSrcTable.equals(object.getSourceTable()) && priSrcColumn.equals(object.getSourceColumn()))
					{
						newTable = false;
						break;
					}
		}
		
		SchemaNode foundColumn = null;
		// A reused table keeps its value column; if no alias matches, foundColumn stays null.
		if (!newTable)
		{
			// Now find the corresponding column node in the table node.
			List<ColumnInfo> objects = tableNode.getColumns();
			// When reusing a table, the value column is found by comparing its alias with the
			// original name formatted as that alias was, upper-cased when upperCase is set.
			String useOldName = upperCase ? formatName(getOriginalName(), context).toUpperCase() : formatName(getOriginalName(), context);			
			for (ColumnInfo next : objects)
				if (useOldName.equals(next.getAlias()))
				{
					foundColumn = (SchemaNode) next;
					break;
				}
		}
		else
		{	// Parent of the table still has the parent's name.
			// The table node takes the parent's name while its alias is the prefixed child table
			// name.
			tableNode = new NormalizedItem(parent.getName(), database, null, upperCase);
			tableNode.setAlias(formatName(prTableName, context));
			tableNode.setRequired(false);
			tableNode.setNested(false);
			tableNode.addColumn(primaryKeyColumn);
			tables.add(tableNode);
			
			// The value column is a copy of this node without its children, made unique and not
			// selectable.
			foundColumn = (SchemaNode) context.newColumnInfo(getName(), getOriginalName());
			foundColumn.copyFrom(this, false);
			foundColumn.setFormattedName(getOriginalName(), context);
			foundColumn.setUnique(true);
			foundColumn.setSelectable(false);
	
			// Add a hidden key column for each ancestor on the chain.
			if (!chained.isEmpty())
				for (ColumnInfo ancestor : chained)
				{
					SchemaNode nestedKey = (SchemaNode) context.newColumnInfo(ancestor.getName(), ancestor.getOriginalName());
					nestedKey.copyFrom(ancestor, false);
					nestedKey.setFormattedName(
							tableNode.makeUniqueName(formatName(ancestor.getOriginalName() + "_NEST", context))
							, context);
					nestedKey.setUnique(false);
					nestedKey.setHidden(true); 
					nestedKey.setSelectable(false);
					
					if (BsonType.TYPE_ARRAY == ancestor.getTypeCode())
						nestedKey.setMultiValued(true);
					tableNode.addColumn(nestedKey);
					if (null != expandedColumns)
						expandedColumns.add(nestedKey.getQualifiedName());
				}
		}
		// A key-only node gets a generated proxy id as its primary key, while the copied parent
		// key is hidden and demoted.
		if (isKeyOnly())
		{
			if (newTable)
			{
				((NormalizedItem) tableNode).setNormalBase(getQualifiedName()+".#");
				((NormalizedItem) tableNode).setNormType(NormalizedItem.TYPE_NESTED);

				// Create a proxy id column for the key-only table.
				ColumnInfo proxyId = createGeneratedIdColumn(context, tableNode);
				((SchemaNode)proxyId).setNormalBase(getName());
				
				primaryKeyColumn.setVisible(false);
				primaryKeyColumn.setPrimary(false);
				foundColumn.mergeChildren(this); 
				foundColumn.resolveType(context);
				foundColumn.setMultiValued(true);
				// The value column is hidden when every child is nested, which includes having no
				// children at all.
				boolean keyOnlyChain = true;
				for (ColumnInfo child : getChildColumns())
					if (!child.isNested())
					{
						keyOnlyChain = false;
						break;
					}
				if (keyOnlyChain)
				{	foundColumn.setUnique(false);
					foundColumn.setHidden(true);
				}
				tableNode.addColumn(foundColumn);
				if (null != expandedColumns)
					expandedColumns.add(foundColumn.getQualifiedName());
			}
			// Only nested members of ancestry are expanded here, each through addChildColumns with
			// this node as the parent column.
			for (ColumnInfo child : ancestry)
				if (child.isNested())
				{
					addChildColumns(tables, nestingDepth, levelDepth, context, database, 
							tableNode, (SchemaNode) child, child.getChildColumns(), null, this, chained, expandedColumns);
				}
			// Any column named exactly _id in the table loses primary status and visibility,
			// leaving the generated id as the key.
			for (ColumnInfo column : tableNode.getColumns())
				if (column.getName().equals("_id"))
				{
					column.setPrimary(false);
					column.setVisible(false);
				}
				
			// This node is marked multi-valued whether the table was new or reused.
			setMultiValued(true);
			return;
		}
		else
		{
			((NormalizedItem) tableNode).setNormalBase(getQualifiedName());
			((NormalizedItem) tableNode).setNormType(NormalizedItem.TYPE_SIMPLE);

			// The key column's normal base is the nearest array ancestor of the found column.
			if (null != foundColumn)
			{	ColumnInfo search = foundColumn;
				// Walks up the parent chain and stops at the first array; if none is found the
				// key's normal base is left unset.
				while (null != search)
				{
					if (BsonType.TYPE_ARRAY == search.getTypeCode())
					{
						primaryKeyColumn.setNormalBase(search.getName());
						break;
					}
					search = search.getParent();
				}
			}
			else
				primaryKeyColumn.setNormalBase(getName());

			// A node whose only observed types are array or object keeps its value column hidden
			// and not unique.
			if (!hasDataColumns())
			{	foundColumn.setUnique(false);
				foundColumn.setHidden(true);
			}
	
			buildColumnsNested(tables, context, database, tableNode, this, ancestry, nestingDepth, levelDepth, chained, expandedColumns);
	
			// The value column is added last and only if no column of that name exists yet, with
			// its alias made unique in the table.
			if (null == tableNode.findColumn(foundColumn.getName()))
			{
				foundColumn.setAlias(tableNode.makeUniqueName(foundColumn.getAlias()));
				tableNode.addColumn(foundColumn);
				if (null != expandedColumns)
					expandedColumns.add(foundColumn.getQualifiedName());
			}
		}
	}

	private final void buildColumnsNested(ArrayList<TableDef> tables, MongoDBSession context, DatabaseInfo database,
			TableDef tableNode, SchemaNode source, List<ColumnInfo> ancestry, int nestingDepth, int levelDepth,
			Stack<ColumnInfo> chained, HashSet<String> expandedColumns) throws AdapterException
	{
		// The source's own name becomes the alias prefix for every flattened column below it.
		buildColumnsNested(tables, context, database, tableNode, source, ancestry, source.getName(), nestingDepth, levelDepth, chained, expandedColumns);
	}

	private final void buildColumnsNested(ArrayList<TableDef> tables, MongoDBSession context, DatabaseInfo database,
			TableDef tableNode, SchemaNode source, List<ColumnInfo> ancestry, String alias, int nestingDepth, int levelDepth,
			Stack<ColumnInfo> chained, HashSet<String> expandedColumns) throws AdapterException
	{
		// Nested ancestors within the depth limit become their own tables. This node stays on
		// chained during that call so the deeper table gets a _NEST key for it, and popping
		// afterwards keeps the stack matched to the recursion.
		for (ColumnInfo ancestor : ancestry)
			if (ancestor.isNested() && (-1 == nestingDepth || levelDepth < nestingDepth))
			{	
				chained.push(this);
				((SchemaNode)ancestor).buildColumns(tables, nestingDepth, levelDepth,
						context, database, tableNode, ancestor.getChildColumns(), chained, expandedColumns);
				chained.pop();								
			}
			else 
			{
				// Past the depth limit, or for plain fields, columns are flattened into the
				// current table under the same alias prefix.
				addColumn(context, source, ancestor, tableNode, alias, expandedColumns, true);
	
				if (ancestor.isNested())
				{
					// Flatten the nested columns into the same table.
					buildColumnsNested(tables, context, database, tableNode, (SchemaNode)ancestor, ancestor.getChildColumns(),
							alias, nestingDepth, levelDepth, chained, expandedColumns);
				}
			}
	}
	
	/**
	 * Example: parent name a.b.c with table prefix a gives b_c, so child x is named b_c_x; a
	 * parent name no longer than the prefix uses the child's original name alone. A column whose
	 * alias and original name both match an existing one is not added. expandedColumns is
	 * dereferenced without a check, so callers must pass a set.
	 */
	static void addColumn(MongoDBSession context, SchemaNode parent,
			ColumnInfo childColumn, TableDef objectNode, String tablePrefix, HashSet<String> expandedColumns, boolean registered)
	{
		SchemaNode nestedColumn = (SchemaNode) context.newColumnInfo(childColumn.getName(), childColumn.getOriginalName());
		nestedColumn.copyFrom(childColumn, true);

		nestedColumn.setUnique(registered);
		nestedColumn.setSelectable(false);
		String path = parent.getName();
		String prefix;
		if (path.length() > tablePrefix.length())
		{	// Use the part of the path after the table prefix
			prefix = path.substring(tablePrefix.length() + 1).replace(".", "_");
			prefix = prefix + '_' + childColumn.getOriginalName();
		}
		else
		{
			prefix = childColumn.getOriginalName();
		}
		nestedColumn.setFormattedName(prefix, context);
		
		boolean add = true;
		for (ColumnInfo colDup : objectNode.getColumns())
			if (colDup.getAlias().equals(nestedColumn.getAlias()) && colDup.getOriginalName().equals(nestedColumn.getOriginalName()))
			{
				add = false;
				break;
			}
		if (add)
		{
			objectNode.addColumn(nestedColumn);
			expandedColumns.add(nestedColumn.getQualifiedName());
		}		
	}
	
	/**
	 * Example: parent qualified name a.b and child a.b.c.d give c_d, or p_c_d with prefix p. The
	 * copy is linked to the given column's matching descendants and retyped from them before the
	 * duplicate check.
	 */
	static void addNestedColumn(SchemaNode parent, ColumnInfo child, String prefix,
			MongoDBSession context, SchemaNode column, TableDef objectNode, HashSet<String> expandedColumns, boolean registered)
	{
		// Name relative to the parent's qualified name.
		String qualName = parent.getQualifiedName();
		String relName = child.getQualifiedName().substring(qualName.length() + 1).replace(".", "_");
		if (null != prefix)
			relName = prefix+'_'+relName;

		ColumnInfo nestedColumn = context.newColumnInfo(child.getName(), child.getOriginalName());
		nestedColumn.copyFrom(child, false);
		nestedColumn.setSelectable(false);
		nestedColumn.setFormattedName(relName, context);
		nestedColumn.setUnique(registered);
		nestedColumn.setLinked(true);
		((SchemaNode) nestedColumn).linkChildren(column);

		// Update the type and precision and scale fields.
		nestedColumn.resolveType(context);
		
		boolean add = true;		
		for (ColumnInfo colDup : objectNode.getColumns())
			if (colDup.getAlias().equals(nestedColumn.getAlias()) && colDup.getOriginalName().equals(nestedColumn.getOriginalName()))
			{
				add = false;
				break;
			}
		if (add)
		{
			objectNode.addColumn(nestedColumn);
			expandedColumns.add(nestedColumn.getQualifiedName());
		}		
	}
	
	/**
	 * Within the depth limit nested children recurse into buildColumns with this node on chained.
	 * Other children are added through addNestedColumn, and deeper levels are prefixed with this
	 * node's inherited prefix field rather than the prefix argument.
	 */
	private final void addChildColumns(ArrayList<TableDef> tables, int nestingDepth, int levelDepth,
			MongoDBSession context, DatabaseInfo database, TableDef objectNode, SchemaNode column,
			List<ColumnInfo> childColumns, String prefix, SchemaNode parent, Stack<ColumnInfo> chained, HashSet<String> expandedColumns) throws AdapterException
	{
		for (ColumnInfo child : childColumns)
		{
			if (child.isNested() && (nestingDepth == -1 || nestingDepth > levelDepth))
			{	// Recursion only for arrays and sub objects
				chained.push(this);
				((SchemaNode)child).buildColumns(tables, nestingDepth, levelDepth,
						context, database, objectNode, child.getChildColumns(), chained, expandedColumns);
				chained.pop();															
			}
			else
			{
				addNestedColumn(column, child, prefix, context, parent, objectNode, expandedColumns, true);
			
				if (!child.getChildColumns().isEmpty())
				{
					addChildColumns(tables, nestingDepth, levelDepth, context, database, objectNode, (SchemaNode)child, 
							child.getChildColumns(), ((ColumnBase) this).prefix, parent, chained, expandedColumns);						
				}
			}
		}
	}

	/**
	 * Counts are reset so resolveType later sees only the linked columns. Example: array a and
	 * this column a.x.y give a suffix of y, which each grandchild under a is matched against.
	 */
	@Override
	public void linkChildren(ColumnInfo arrayNode)
	{
		// Unmark all row values of the current column.
		for (int col=0; col < columnCount; col++)
			if (null != getColumnAt(col))
				getColumnAt(col).setCount(0);
		SchemaNode array = (SchemaNode) arrayNode;
		for (ColumnInfo nonArray : array.getChildColumns())
		{
			// from skips the array name and its following dot.
			int from = array.getName().length() + 1;
			String [] hunks = getName().substring(from).split("\\.", 2);
			if (2 == hunks.length)
				for (ColumnInfo directChild : nonArray.getChildColumns())
					((SchemaNode) directChild).linkMatchingColumn(from, hunks[1], this);
		}		
	}
	
	/**
	 * Adds this column to arrayParent when the part of its name after the next dot past fromIndex
	 * equals subpath exactly, for example a.0.y against y; otherwise nested columns pass the same
	 * test to their children.
	 */
	public void linkMatchingColumn(int fromIndex, String subpath, ColumnInfo arrayParent)
	{
		// Locate the start of the path suffix
		int next = getName().indexOf('.', fromIndex);
		// A name with no dot after fromIndex cannot match and is skipped with its children.
		if (0 <= next)
		{
			// Validate sub path
			++next;
			if (getName().length() - next == subpath.length() && getName().endsWith(subpath))
			{	// Record this column as a child
				arrayParent.addChild(this);
				return;
			}
			// Iterate over sub-columns.
			else if (this.isNested())
				for (ColumnInfo child : super.childColumns)
					((SchemaNode)child).linkMatchingColumn(fromIndex, subpath, arrayParent);
		}		
	}
	
	/**
	 * Counts are reset first so the merged children, not this column's earlier samples, decide its
	 * type.
	 */
	@Override
	public void mergeChildren(ColumnInfo arrayColumn) throws AdapterException
	{
		// Unmark all row values of the current column.
		for (int col=0; col < columnCount; col++)
			if (null != getColumnAt(col))
				getColumnAt(col).setCount(0);

		for (ColumnInfo child : arrayColumn.getChildColumns())
			addChild(child);
	}
	
	@Override
	public void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		// A missing generated attribute reads as false, and a missing normalBase leaves null as
		// StAX returns for absent attributes.
		generated = readFlag(reader, null, "generated", false);
		normalBase = reader.getAttributeValue(null, "normalBase");
	}
	
	@Override
	public void writeAttributes(MetadataWriter writer) throws XMLStreamException
	{
		// Only non-default values are written, which readAttributes restores as false and null
		// when absent.
		if (generated)
			writer.writeBoolean("generated", true);
		if (null != normalBase)
			writer.writeString("normalBase", normalBase);
	}

	/**
	 * Example: parent qualified name orders.items with a key-only parent gives orders.items.#,
	 * otherwise orders.items plus this original name. Any lookup failure, or no parent name or
	 * table, leaves just the original name.
	 */
	@Override
	protected void resolveQualifiedName(TableDef table)
	{
		SchemaNode parent = this.parent;
		if (null == parent)
		{	String parentName = getParentName();
			if (null == parentName || null == table)
			{	this.qualifiedName = getOriginalName();
				return;
			}
			try
			{
				parent = (SchemaNode) table.findColumnInTree(parentName, true);
			}
			catch (AdapterException e)
			{	this.qualifiedName = getOriginalName();
				return;
			}
		}
		if (null != parent) 
		{	
			// Children of a key-only parent are named '#' below it.
			if (parent.isKeyOnly())
				this.qualifiedName = parent.getQualifiedName() + '.' + '#';
			else
				this.qualifiedName = parent.getQualifiedName() + '.' + getOriginalName();
		}		
		else
			this.qualifiedName = getOriginalName();
	}

	@Override
	public void collectColumns(AdapterContext context, DatabaseInfo database, TableDef parent, int nestingDepth,
			ArrayList<TableDef> tables, HashSet<String> expandedColumns)
	{
		// The node itself is never selectable once collected; its content moves into the built
		// tables.
		setSelectable(false);
	
		if (null == expandedColumns)
			expandedColumns = new HashSet<String>();
		
		if (!getChildColumns().isEmpty())
		{
			ArrayList<TableDef> objects = buildColumnDefs(context, database, parent, getChildColumns(), nestingDepth, expandedColumns);
			if (null != objects)
			{
				for (TableDef table : objects)
				{
					// Built tables are excluded unless the database uses qualified names and the
					// parent table is qualified.
					if (!database.isQualifiedNames() || !parent.isQualified())
						table.setIncluded(false);
					tables.add(table);
				}
			}
			// Clearing children after building means a later call finds none and only records this
			// node's name.
			setUnique(false);
			clearChildren();			
		}
		if (null != expandedColumns)
			expandedColumns.add(getQualifiedName());
	}

}
