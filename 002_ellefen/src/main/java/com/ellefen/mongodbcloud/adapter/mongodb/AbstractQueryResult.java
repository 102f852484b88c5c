/*
 * Gives access to one result row's fields, found by column index or by field name, and turns the
 * BSON bytes in the parser's buffer into Java values. The constructors fix the column list and
 * build one child reference reader for each query reference. Every child reader shares this
 * object's parser. Each lookup first turns a name into byte offsets, and then an accessor or the
 * column's type descriptor decodes the value at those offsets. The flags wireMode, keyedByField
 * and sequential choose how offsets are found; this class only reads them. Offsets of the _id
 * subdocument are cached in idPositions until clearIdCache runs.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.ReferenceReader;
import com.ellefen.mongodbcloud.adapter.ResultAccessor;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocumentParser;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.ByteSlice;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.RowNode;
import com.ellefen.mongodbcloud.adapter.query.QueryDefinition;
import com.ellefen.mongodbcloud.adapter.query.ReferenceQuery;
import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbcloud.sql.types.SqlTypeInfo;
import com.ellefen.mongodbutil.CharsetConverter;

import java.math.BigDecimal;
import java.sql.Types;

public abstract class AbstractQueryResult implements ResultAccessor {
  private static String revision = "$Revision: #12 $";
  protected MongoColumn[] columns; // The columns returned by this result set.
  protected MongoDBReferenceReader[] subResults; // Child results.
  protected String[] columnNames;
  protected final MongoDBSession connection; // The open database connection.
  protected MetaTable resultMetadata; // Metadata of the queried table.
  /**
   * Returned as the value of optional and null-flagged columns in sequential mode, and handed to
   * every decoder; both start as the same empty text.
   */
  protected String emptyString = "";
  protected String nullString = "";
  public CharsetConverter charsetConverter;
  BsonDocumentParser protocol; // Reads data from the connection.
  final boolean lazyFetch;
  protected boolean sequential;
  protected boolean keyedByField;
  protected boolean wireMode;
  /**
   * Filled lazily on the first wire-mode lookup and kept until clearIdCache.
   */
  protected int[] idPositions; // The offsets of the _id subfields.
  protected MongoColumn pendingColumn;
  protected RowNode lookup; // Offsets of the fields in the document.
  protected int[] columnFlags;
  static final int STATUS_OK = 0;
  static final int STATUS_END = -1;
  static final int STATUS_CLOSED = -2;
  static final int STATUS_FAILED = -3;
  static final int STATUS_UNSET = -4;

  /**
   * Builds a result over a fixed column array: there are no child readers, lazyFetch is always
   * false, and columnNames is left unset.
   */
  protected AbstractQueryResult(MongoDBSession connection, MongoDBMetaTable table, MongoColumn[] columns) {
    this.connection = connection;
    this.resultMetadata = table;
    this.lazyFetch = false;
    this.columns = columns;
    this.columnFlags = new int[this.columns.length];
    this.subResults = new MongoDBReferenceReader[0];
    protocol = new BsonDocumentParser();
    this.charsetConverter = connection.getCharsetConverter();
  }

  protected AbstractQueryResult(MongoDBSession session, QueryDefinition query, boolean lazyFetch) {
    this(session, query, lazyFetch, null);
  }

  /**
   * Copies each select item's column and name in query order, so index i in getColumnValue matches
   * select item i. A null parser argument gets a fresh parser, and the chosen parser is then
   * passed to every child reference reader so they all share it.
   */
  protected AbstractQueryResult(MongoDBSession connection, QueryDefinition query, boolean lazyFetch, BsonDocumentParser protocol) {
    this.connection = connection;
    resultMetadata = query.getTable().getNativeTable();
    this.lazyFetch = lazyFetch;
    int cols = query.getSelectItemCount();
    columns = new MongoColumn[cols];
    columnFlags = new int[this.columns.length];
    columnNames = new String[cols];
    if (null == protocol) {
      this.protocol = new BsonDocumentParser();
    } else {
      this.protocol = protocol;
    }
    this.charsetConverter = connection.getCharsetConverter();
    for (int i = 0; i < cols; i++) {
      // Select items must carry MongoColumn columns; any other column type fails this cast with
      // ClassCastException.
      MongoColumn column = (MongoColumn) query.getSelectItem(i).getColumn();
      columns[i] = column;
      columnNames[i] = column.getName();
    }
    int subLevel = query.getReferenceCount();
    subResults = new MongoDBReferenceReader[subLevel];
    for (int s = 0; s < subLevel; s++) {
      ReferenceQuery ref = query.getReference(s);
      subResults[s] = new MongoDBReferenceReader(connection, ref, this.protocol);
    }
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public int getSubResultCount() {
    return subResults.length;
  }

  @Override
  public ReferenceReader getSubResult(int position) throws DriverSqlException {
    return subResults[position];
  }

  @Override
  public ColumnDef getColumnInfo(int index) {
    return columns[index];
  }

  @Override
  public MetaTable getMetadata() {
    return resultMetadata;
  }

  /**
   * Resolves a field name to its offsets in the current document, and callers treat a null result
   * as a missing field. In wire mode the name is first looked up as a subfield of _id, and only if
   * that fails as a top-level field; otherwise the lookup node answers.
   */
  protected int[] findPositions(String parsedName) {
    int[] positions = null;
    if (wireMode) {
      // Parse only once.
      if (null == idPositions) {
        idPositions = protocol.parseOffsets(MongoDBResultReader.idKeyBytes);
      }
      if (null != idPositions) {
        positions = protocol.findPath(idPositions, MongoDBResultReader.idKey, "_id", parsedName);
      }
      if (null == positions) {
        // not a group key under _id: an aggregate, at the top level of the document
        ByteSlice fieldSlice = new ByteSlice();
        fieldSlice.setString(parsedName);
        positions = protocol.findOffsets(fieldSlice, null);
      }
    } else {
      positions = lookup.getOffsets(parsedName);
    }
    return positions;
  }

  // Reads the value of a field by name, converted to the requested SQL type.
  @Override
  public Object getValue(String parsedName, SqlTypeInfo type) throws DriverSqlException {
    if (null == protocol) {
      return null;
    }
    int[] positions = findPositions(parsedName);
    if (positions == null) {
      return null;
    }
    Object value = null;
    MongoDBAccessor accessor = null;
    // Picks the decoder by SQL type: BIGINT and NUMERIC share the big-integer converter, and every
    // type not listed, CHAR included, is decoded as text.
    int subType = type.getSqlType();
    switch (subType) {
    case Types.BIGINT:
    case Types.NUMERIC:
      accessor = BigIntConverter.INSTANCE;
      break;
    case Types.VARBINARY:
      accessor = MongoDBBlobAccessor.INSTANCE;
      break;
    case Types.DECIMAL:
      accessor = MongoDBDecimalAccessor.INSTANCE;
      break;
    case Types.INTEGER:
      accessor = IntegerConverter.INSTANCE;
      break;
    case Types.DOUBLE:
      accessor = DoubleConverter.INSTANCE;
      break;
    case Types.BOOLEAN:
      accessor = MongoDBBooleanAccessor.INSTANCE;
      break;
    case Types.TIMESTAMP:
      accessor = DateConverter.INSTANCE;
      break;
    default:
      accessor = TextConverter.INSTANCE;
      break;
    }
    value = accessor.getValue(protocol.getBuffer(), positions, charsetConverter, connection, null, emptyString);
    // DECIMAL results are rounded to the requested scale with half-down rounding, so with scale 2
    // the value 1.235 becomes 1.23 and 1.236 becomes 1.24.
    if (subType == Types.DECIMAL) {
      value = ((BigDecimal) value).setScale(type.scale, BigDecimal.ROUND_HALF_DOWN);
    } else {
      // CHAR values shorter than the declared precision are padded: precision 5 and the text "ab"
      // give a pad of 5 - 2 = 3 characters. Longer text is returned unchanged.
      if (subType == Types.CHAR) {
        int targetWidth = (int) type.precision;
        int textWidth = ((String) value).length();
        if (textWidth < targetWidth) {
          value = TextConverter.pad((String) value, (targetWidth - textWidth));
        }
      }
    }
    return value;
  }

  @Override
  public Object getColumnValue(int index) throws DriverSqlException {
    if (null == protocol) {
      return null;
    }
    MongoColumn column = columns[index];
    int[] positions = null;
    // In keyed mode the column's field name, or its name when no field name is set, is searched
    // only inside _id, so a field outside _id yields null.
    if (keyedByField) {
      String fieldName = column.getFieldName();
      if (fieldName == null) {
        fieldName = column.getName();
      }
      if (wireMode) {
        if (null == idPositions) {
          idPositions = protocol.parseOffsets(MongoDBResultReader.idKeyBytes);
        }
        if (null != idPositions) {
          positions = protocol.findPath(idPositions, MongoDBResultReader.idKey, "_id", fieldName);
        }
      } else {
        // Without wire mode the lookup node is asked for the dotted path, so field "a" is found as
        // "_id.a".
        String adjustedName = "_id." + fieldName;
        positions = lookup.getOffsets(adjustedName);
      }
    } else {
      // In sequential mode, array members come from the lookup node, and optional and null-flagged
      // columns return fixed values without touching the buffer. All other columns are found by
      // name through the parser.
      if (sequential) {
        if (column.isArrayMember()) {
          positions = lookup.getOffsets(column);
        } else if (column.isOptional()) {
          return emptyString;
        } else if (column.isNullColumn()) {
          return nullString;
        } else {
          positions = protocol.findOffsets(column.getNameBuffer(), column);
        }
      } else {
        positions = protocol.findOffsets(column.getNameBuffer(), column);
      }
    }
    if (null == positions) {
      return null;
    }
    // The column's own type descriptor does the decoding, unlike getValue, which picks an accessor
    // from a SQL type.
    return column.getTypeDescriptor().getValue(protocol.getBuffer(), positions, charsetConverter, connection, column, emptyString);
  }

  /**
   * Drops the cached _id offsets so the next wire-mode lookup parses them again from the parser's
   * current content.
   */
  protected void clearIdCache() {
    idPositions = null;
  }

  /**
   * Appends "|i=name(type)" for each column in index order, giving "|0=name(type)|1=name(type)"
   * and so on, then lets each child reader append its own description.
   */
  protected void appendDescription(StringBuilder description) {
    for (int i = 0; i < columns.length; i++) {
      description.append("|");
      description.append(i);
      description.append("=");
      MongoColumn column = columns[i];
      description.append(column.getName());
      description.append("(");
      description.append(column.getTypeName());
      description.append(")");
    }
    for (int i = 0; i < subResults.length; i++) {
      MongoDBReferenceReader subResult = subResults[i];
      subResult.appendReferenceDescription(description);
    }
  }
}
