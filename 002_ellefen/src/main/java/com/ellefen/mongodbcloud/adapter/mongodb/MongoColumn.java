/*
 * Describes one field of a MongoDB collection as an SQL column: its BSON type, SQL type info,
 * length, visibility, parent field and array membership. Settings come from a schema node
 * (applySchemaNode, copyFrom, loadTypeFromSchema), from another column, or from XML. initialize
 * then settles type info and length, builds the UTF-8 name buffer and resolves the parent column
 * by name. computePath and getQualifiedName walk up the parent chain to build the document path
 * and the dotted field name. Both results are cached after the first call.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.MetaContainer;
import com.ellefen.mongodbcloud.adapter.metadata.MetaObject;
import com.ellefen.mongodbcloud.adapter.mongodb.schemainfo.SchemaNode;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.ByteSlice;
import com.ellefen.mongodbcloud.sql.types.BinaryTypeInfo;
import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.types.TypeInfo;
import com.ellefen.mongodbcloud.sql.types.VariableTypeInfo;

import java.io.UnsupportedEncodingException;

public class MongoColumn extends ColumnDef {
	
	private static String revision = "$Revision: #6 $";
	
	private String mappedName;
	private SchemaNode schemaInfo;
	private String fieldName;
	private boolean visible;
	final MongoDBDataType definition;

	private MongoDbType bsonType;
	
	byte [] nameBytes = null;
	ByteSlice nameBuffer = null;
	String parentField;
	private MongoColumn parent;
	private String qualifiedName;
	private String label;
	private boolean isNormalizedArray;
	private boolean isArrayMember;
	boolean isOptional;
	boolean isIndexed;
	
	String tableName;
	String columnName;
	
	String cachedPath;
	
	/**
	 * Length, precision and digits start from the data type definition, and initialize may later
	 * replace them from the BSON type. maxLength is always 1023 here.
	 */
	protected MongoColumn(MetaContainer parent, MongoDBDataType def, int idx) {
		super(parent, def.nativeName, idx);
		definition = def;
		length = definition.varLength;
		precision = definition.maxLength;
		digits = definition.decimalDigits;
		maxLength = 1023;
		searchable = true;
		visible = true;
	}
	
	public void setIndexed(boolean idx) {
		isIndexed = idx;
	}
	
	public boolean isIndexed() {
		return isIndexed;
	}
	
	public boolean isOptional() {
		return isOptional;
	}
	
	/**
	 * The two setters keep one rule: a normalized array is always an array member. Setting
	 * normalized true also sets member true, and clearing member also clears normalized. Neither
	 * call loops back, because the call back only happens for the opposite value.
	 */
	public void setNormalizedArray(boolean normalizedArray) {
		this.isNormalizedArray = normalizedArray;
		if (normalizedArray)
			setArrayMember(normalizedArray);
	}
	
	public boolean isNormalizedArray() {
		return isNormalizedArray;
	}
	
	public void setArrayMember(boolean arrayMember) {
		this.isArrayMember = arrayMember;
		if (!arrayMember) {
			setNormalizedArray(arrayMember);
		}
	}
	
	public boolean isArrayMember() {
		return isArrayMember;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}

	/** An aliased column is read through the column its label names. */
	public boolean isAliased() {
		return label != null;
	}

	/** An embedded column is a field of the elements of an array. */
	public boolean isEmbedded() {
		return isArrayMember;
	}
	
	/**
	 * The name is encoded once as UTF-8, and the slice spans the whole byte array.
	 */
	public void setNameBytes(String name) {
		try {
			nameBytes = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException eu) {
			/* should never happen. */
		}
		nameBuffer = new ByteSlice(nameBytes, 0, nameBytes.length);
	}
	
	public ByteSlice getNameBuffer() {
		return nameBuffer;
	}

	@Override
	public int getLength() {
		// Reports the length computed by initialize.
		return length;
	}

	/**
	 * Example: with a schema alias "cust", a stored mappedName "customer" and the name "c", the
	 * result is "cust". Without the alias it is "customer", and without both it is "c".
	 */
	public String getMappedName() {
		// prefer the schema's mapped name, then the stored one, then the column name
		String name = null;
		if (schemaInfo != null)
			name = schemaInfo.getAlias();
		if (name == null)
			name = mappedName;
		if (name == null)
			name = super.name;
		return name;
	}
	
	/**
	 * A column is queryable only when its own visible flag is set and, if it has a schema node,
	 * that node is visible too.
	 */
	final boolean isQueryable() {
		if (!visible)
			return false;
		return schemaInfo != null ? schemaInfo.isVisible() : true;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * A generated key is made optional, auto-increment and non-nullable, and gets ordinal 0.
	 */
	public void copyFrom(SchemaNode schema) {
		schemaInfo = schema;
		
		// only a few settings are taken from the schema here; types are loaded separately.
		visible = schema.isVisible();
		parentField = schema.getParentName();
		isArrayMember = schema.isArrayMember();
		name = schema.getName();
		
		if (null != name)
			setNameBytes(name);
		
		fieldName = schema.getOriginalName();
		hasNames = (null != schema.getTableName() && null != schema.getColumnName());

		if (schema.isGeneratedKey()) {
			isOptional = true;
			autoIncrement = true;
			ordinal = 0;
			super.nullable = false;
		}
	}

	/**
	 * The name buffer and type info are assigned by reference, so this column shares those objects
	 * with the source.
	 */
	@Override
	protected void copyFrom(MetaObject other) {
		super.copyFrom(other);
		MongoColumn c = (MongoColumn) other;
		visible = c.visible;
		parentField = c.parentField;
		isArrayMember = c.isArrayMember;
		bsonType = c.bsonType;
		typeInfo = c.typeInfo;
		nameBuffer = c.nameBuffer;
		fieldName = c.getFieldName();
		isOptional = c.isOptional;
	}
	
	/**
	 * If computePath has not run, the path falls back to the plain column name.
	 */
	final String getPath() {
		if (null == cachedPath)
			cachedPath = getName();
		return cachedPath;
	}
	
	final void computePath(MongoDBMetaTable parentTable) {
		resolvePath(parentTable, 0);
	}
	
	/**
	 * parentDepth is 0 for the column that computePath was called on and grows by one for each
	 * ancestor. Each ancestor resolves its own path first, and a missing parent column leaves the
	 * plain name as the path.
	 */
	final void resolvePath(MongoDBMetaTable parentTable, int parentDepth) {
		if (null == parentField) {
			cachedPath = getName();
			return;
		}
		MongoColumn parentCol = parent;
		if (null == parentCol) {
			parentCol = (MongoColumn) parentTable.findColumn(parentField);
			if (null == parentCol) {
				cachedPath = getName();
				return;
			}
		}
		parentCol.resolvePath(parentTable, parentDepth + 1);
		// Under an array parent, only the starting column (depth 0) that is not a normalized array
		// keeps its name suffix. Example: a parent "tags" with path "tags" and a child "tags.x"
		// give "tags.x", while a deeper or normalized child gives "tags.#".
		if (parentCol.getDefinition().equals(MongoDBDataType.ARRAY)) {
			if (0 == parentDepth && !isNormalizedArray) {
				cachedPath = parentCol.getPath() + getName().substring(parentCol.getName().length());
			} else {
				cachedPath = parentCol.getPath() + "." + "#";
			}
		} else {
			// The suffix is taken by cutting the parent's name length off this name. Example: a
			// parent "addr" and a child "addr.city" give the parent path plus ".city".
			cachedPath = parentCol.getPath() + getName().substring(parentCol.getName().length());
		}
	}

	/*
	 * Takes name, key state, length and parent from a schema node; key columns
	 * get consecutive ordinals starting at keyOrdinal. Returns the next free ordinal.
	 */
	final int applySchemaNode(SchemaNode node, int keyOrdinal) {
		// "_id" is always a key column. Example: keyOrdinal 1 on a key column sets ordinal 1 and
		// returns 2, while a non-key column returns 1 unchanged.
		boolean isKey = node.getName().equals("_id") || node.isKeyColumn();
		name = node.getName();
		mappedName = node.getAlias();
		setNameBytes(name);
		if (isKey) {
			ordinal = keyOrdinal++;
			super.nullable = false;
		}
		if (definition.isVariable) {
			Integer dataLength = node.getDataLength();
			if (dataLength != null)
				length = dataLength.intValue();
		}
		SchemaNode parentNode = node.getParent();
		if (parentNode != null)
			parentField = parentNode.getName();
		isArrayMember = node.isArrayMember();
		return keyOrdinal;
	}
	
	@Override
	public void initialize() {
		/*
		 * check that everything resolved
		 */
		if (bsonType == null) {
			// With no type loaded from the schema, the default BSON type of the data type
			// definition is used.
			bsonType = definition.typeMapping;
		}
		
		typeInfo = bsonType.typeInfo; 
		
		// For rank 3 types, length, precision and digits all come from the BSON type, replacing
		// any value set earlier.
		if (bsonType.rank == 3) {
			length = bsonType.length;
			precision = bsonType.precision;
			digits = bsonType.digits;
		} else {
			precision = 0;
			digits = 0;
			// A length that differs from the type's default gets its own type info. Non-binary
			// types keep the shared SQL type.
			if (length == 0)
				length = (int) ((TypeInfo)typeInfo).defaultLength;
			else if (length != ((TypeInfo) typeInfo).defaultLength) {
				// A length of 0 takes the type's default. Example: with a default of 255 and a
				// length of 100, a new type info of length 100 is built, VARBINARY for binary
				// data, or otherwise the shared SQL type with the group's settings.
				if (bsonType == MongoDbType.BINARY_DATA)
					typeInfo = new BinaryTypeInfo(DataType.VARBINARY, length, bsonType.code);
				else {
					int sqlType = ((TypeInfo) typeInfo).sqlType;
					typeInfo = new VariableTypeInfo(bsonType.group, sqlType, length, bsonType.code);
				}
				
			}
		}
		
		// Columns built without applySchemaNode, copyFrom or readXml get their name buffer here.
		if (nameBuffer == null) {
			setNameBytes(name);
		}
		// The parent is found by name in the same container, so that column must already exist
		// there when this runs.
		if (parent == null) {
			resolveParent();
		}
		super.initialize();
	}

	final void resolveParent() {
		if (null != parentField)
			parent = (MongoColumn) getContainer().findColumn(parentField);
	}

	public MongoDBDataType getDefinition() {
		return definition;
	}
	
	public MongoDbType getBsonType() {
		return bsonType;
	}

	@Override
	public String getTypeName() {
		return bsonType.getTypeName();
	}

	/*
	 * only function codes 72 to 75 are supported
	 */
	@Override
	public boolean isSupportedType(int functionCode) {
		// Only function codes 72 to 75 return true, and every other code, including 71, returns
		// false.
		switch (functionCode) {
          case 71:
        	  return false;
	      case 72:
		  case 73:
		  case 74:
          case 75:
			return true;
		  default:
			return false;
		}
	}

	public MongoColumn getParent() {
		return parent;
	}

	/**
	 * Setting the parent also sets parentField to its name, so resolvePath and resolveParent find
	 * the same column.
	 */
	public void setParent(MongoColumn pcol) {
		parent = pcol;
		parentField = pcol.getName();
	}

	public boolean hasArrayMember() {
		return isArrayMember;
	}


	public MongoDBAccessor getTypeDescriptor() {
		return bsonType.converter;
	}

	final boolean isVisible() {
		return visible;
	}

	@Override
	public boolean isHidden() {
		return !visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void loadTypeFromSchema(SchemaNode schema) {
		schemaInfo = schema;
		fieldName = schema.getOriginalName();
		String tname = schema.getTypeName();
		int typ = schema.getSqlType();
		if (tname != null)
			bsonType = MongoDbType.fromNameAndSqlType(tname, typ);
		else
			bsonType = MongoDbType.fromSqlType(typ);
		Integer typeLength = schema.getDataLength();
		if (typeLength != null)
			length = typeLength.intValue();
		isKeyed = schema.isKeyed();
		// Non-key columns get ordinal 0 when keyed and -1 otherwise. Key columns keep the ordinal
		// they already have.
		if (!schema.isKeyColumn())
			ordinal = (isKeyed) ? 0 : -1;
	}
	
	// trim from front
	public void setNames(String schemaName, String columnName)  {
		// Only the part before the first dot is trimmed. Example: "db.orders" gives the table name
		// "orders", and "a.b.c" gives "b.c".
		int i = (null == schemaName) ? -1 : schemaName.indexOf('.');
		if (i < 0) {
			this.tableName = schemaName;
		} else {
			this.tableName = schemaName.substring(i + 1);
		}
		this.columnName = columnName;
		hasNames = (null != schemaName && null != columnName);
	}
	public String getTableName() {
		return tableName;
	}
	public String getColumnName() {
		return columnName;
	}

	/**
	 * Describes the column for print/debug purposes.
	 */
	public String describe() {
		StringBuilder buf = new StringBuilder(256);
		buf.append(getMappedName());
		buf.append("  ");
		
		if (visible) {
			buf.append("visible:true ");
		} else {
			buf.append("visible:false ");
		}
		
		if (isRowId()) buf.append("rowid ");
		if (isGenerated()) buf.append("gen ");
		if (isNormalizedArray()) buf.append("normarr ");
		if (isArrayMember()) buf.append("normarrmem ");
		if (null != parentField) buf.append("parent:" + parentField + ":" + (null == parent ? "[ ]" : "[*]"));

		return buf.toString();
	}
	
	/**
	 * The field name of each column in the chain is added unless that column's own parent is a
	 * normalized array. Example: a field "b" whose parent "a" has no parent gives "a.b". The
	 * result is cached, so later parent changes do not show.
	 */
	public String getQualifiedName() {
		StringBuilder buf = new StringBuilder();
		if (qualifiedName == null) {
			if (isArrayMember()) {
				MongoColumn col = this;
				while (col != null) {
					MongoColumn parent = col.getParent();
					if (parent == null || !parent.isNormalizedArray()) {
						String name = col.getFieldName();
						if (name != null) {
							if (buf.length() != 0)
								buf.insert(0, '.');
							buf.insert(0, name);
						}
					}
					col = parent;
				}
				qualifiedName = buf.toString();
			} else  {
				qualifiedName = name;
			}
		}
		return qualifiedName;
	}

	@Override
	protected void readXml(XMLStreamReader reader) throws XMLStreamException {
		// A missing canQuery attribute counts as true and a missing isArrayMember as false, the
		// same defaults writeXml relies on when it leaves them out.
		mappedName = reader.getAttributeValue(MongoDbMetaData.namespaceUri, "mappedName");
		visible = readBooleanAttribute(reader, MongoDbMetaData.namespaceUri, "canQuery", true);
		parentField = reader.getAttributeValue(MongoDbMetaData.namespaceUri, "parentField");
		isArrayMember = readBooleanAttribute(reader, MongoDbMetaData.namespaceUri, "isArrayMember", false);
		super.readXml(reader);
		
		// Rebuilt after the base attributes are read, so the name buffer matches the name read
		// from XML.
		setNameBytes(name);
	}
	
	@Override
	protected void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		// Only values that differ from the readXml defaults are written, so reading the output
		// back restores the same settings.
		if (mappedName != null)
			writer.writeAttribute("m", MongoDbMetaData.namespaceUri, "mappedName", mappedName);
		if (!visible) 
			writer.writeAttribute("m", MongoDbMetaData.namespaceUri, "canQuery", "false");
		if (parentField != null)
			writer.writeAttribute("m", MongoDbMetaData.namespaceUri, "parentField", parentField);
		if (isArrayMember)
			writer.writeAttribute("m", MongoDbMetaData.namespaceUri, "isArrayMember", "true");
	}
}
