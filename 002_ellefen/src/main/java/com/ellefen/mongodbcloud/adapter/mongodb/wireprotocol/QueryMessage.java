/*
 * Builds legacy OP_QUERY wire messages for MongoDB: plain finds from an adapter Query, aggregate
 * commands, and database or admin commands such as listDatabases, isMaster, count, getnonce and
 * authenticate. A constructor or one of the set methods fills collectionName, queryType,
 * queryDocument and, for finds, fieldSelector. computeSize then encodes the namespace into
 * nameBytes and sums the sizes, and writeTo streams opCode, flags, namespace, skip and return
 * counts and the two documents. Because writeTo reads nameBytes, computeSize must run first. The
 * session supplies fetch size, read preference, server version and settings, and holds a reused
 * "query" object and the sort, skip and limit counters that this class updates.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.adapter.metadata.TableMetadata;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBMetaTable;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBQueryBounds;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDbExpressionGenerator;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;
import com.ellefen.mongodbcloud.adapter.query.Expression;
import com.ellefen.mongodbcloud.adapter.query.Query;
import com.ellefen.mongodbcloud.adapter.query.QueryNode;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.sql.AdapterException;
import org.apache.commons.codec.binary.Hex;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/** Represents the query wire protocol message.
 */
public class QueryMessage extends WireMessage
{
  static String revision = "$Revision: #19 $";

  /**
   * Controls the numberToReturn field: -1 sends the session fetch size, 0 sends 0, and any other
   * value v is sent as -v, so the commands' value 1 goes out as -1.
   */
  private int queryType = -1; // -1 means default
  private int numberToSkip;
  /**
   * Query or command document written after the return count; when null it is neither counted by
   * computeSize nor written.
   */
  BsonDocument queryDocument;
  /**
   * Projection of {field: 1} entries written after queryDocument; only applyQuery and
   * setNotInQuery set it.
   */
  BsonDocument fieldSelector;
  MongoDBSession connection;

  /**
   * Fixed byte count that computeSize adds to the namespace bytes, their zero terminator and the
   * two document sizes.
   */
  private static int  HEADER_SIZE = 12;
  
  private static final String ADMIN_COMMAND_NAMESPACE = "admin.$cmd";
  
  private static final String LIST_DATABASES_NAME = "listDatabases";
  /**
   * The command elements are static and shared by every message, so code here only adds them to
   * documents and never changes them.
   */
  private static final BsonDouble LIST_DATABASES_COMMAND = new BsonDouble(LIST_DATABASES_NAME, 1);

  private static final String BUILD_INFO_NAME = "buildInfo";
  private static final BsonDouble BUILD_INFO_COMMAND = new BsonDouble(BUILD_INFO_NAME, 1);

  private static final String IS_MASTER_NAME = "isMaster";
  private static final BsonDouble IS_MASTER_COMMAND = new BsonDouble(IS_MASTER_NAME, 1);

  private static final BsonDouble GET_LAST_ERROR_COMMAND = new BsonDouble("getlasterror", 1);
  private static final BsonDouble W_ELEMENT = new BsonDouble("w", 1);
  
  /**
   * Empty shared objects; setCountCommand sends them as an empty query and an empty field set.
   */
  private static final BsonObject QUERY_ELEMENT = new BsonObject("query");
  private static final BsonObject FIELDS_ELEMENT = new BsonObject("fields");

  private static final String LIST_COLLECTIONS_NAME = "listCollections";
  private static final BsonDouble LIST_COLLECTIONS_COMMAND = new BsonDouble(LIST_COLLECTIONS_NAME, 1);

  private static final Int32Field GET_NONCE_COMMAND = new Int32Field("getnonce", 1);
  private static final Int32Field AUTHENTICATE_COMMAND = new Int32Field("authenticate", 1);
  private static final NullField ID_FIELD = new NullField("_id");
  /**
   * Constant group id used instead of a null _id on servers older than 2.4 (see
   * setAggregateQuery).
   */
  private static final StringField GROUP_ID_FIELD = new StringField("_id", "$ELLEFEN_GROUPFIELD");
  private static final BsonBoolean ALLOW_DISK_USE = new BsonBoolean("allowDiskUse", (byte)1);
  private static final BsonDouble BATCH_SIZE = new BsonDouble("batchSize", 0);
  private static final BsonObject CURSOR_ELEMENT = new BsonObject("cursor");
  /**
   * Gives the shared cursor option {batchSize: 0}, so an aggregate sent with it opens a cursor and
   * returns an empty first batch.
   */
  static
  {
    CURSOR_ELEMENT.addElement(BATCH_SIZE);
  }

  /**
   * Only these six bits are accepted by setFlags; bit 0 and bits above 7 are rejected.
   */
  public static final int FLAG_TAILABLE_CURSOR = 1 << 1;                   // create a tailable cursor
  public static final int FLAG_SLAVE_OK = 1 << 2;                          // allow query of replica slave
  public static final int FLAG_NO_CURSOR_TIMEOUT = 1 << 4;                 // on the server to not timeout idle cursors
  public static final int FLAG_AWAIT_DATA = 1 << 5;                        // after returning all data, block for a while trying to get more
  public static final int FLAG_EXHAUST = 1 << 6;                           // send the remaining results without waiting for more requests
  public static final int FLAG_PARTIAL_RESULTS = 1 << 7;                   // when querying a sharded collection return available results, ignore that some shards are down

  /**
   * Starts every message with the query opcode and flags 0x14; the other constructors and the set
   * methods then fill in the namespace and documents.
   */
  public QueryMessage(MongoDBSession connection)
  {
    super();
    this.connection = connection;
    setOpCodeQuery();
    flags = 0x14; // set FLAG_NO_CURSOR_TIMEOUT(0x10) (on the server to not timeout idle cursors) + FLAG_SLAVE_OK(0x04)  
  }

  public void setOpCodeQuery()
  {
    // 2004 is the OP_QUERY opcode of the MongoDB wire protocol.
    opCode = 2004;
  }
  
  /**
   * Builds either an aggregate command (setAggregateQuery) or a find with filter, order and
   * projection (applyQuery) from the same Query.
   */
  public QueryMessage(MongoDBSession connection, Query query, boolean aggregate)
    throws AdapterException
  {
    this(connection);

    if(aggregate)
    {
      setAggregateQuery(query);
    }
    else
    {
      applyQuery(query);
    }
  }

  /**
   * Plain find on "database.table" with an empty query document and no projection, so every
   * document matches.
   */
  public QueryMessage(MongoDBSession connection, String database, String table)
  {
    this(connection);
    
    collectionName = database + "." + table;
    queryDocument = new BsonDocument();
  }
  
  public BsonDocument getQueryDocument()
  {
    return queryDocument;
  }

  /**
   * Rejects any bit outside the six flag constants. Example: value 0x1 has bit 0 set, so it throws
   * and reports valid bits 0xf6; value 0x14 passes.
   */
  public void setFlags(int value)
    throws AdapterException
  {
    int mask = ~(FLAG_TAILABLE_CURSOR|FLAG_SLAVE_OK|FLAG_NO_CURSOR_TIMEOUT|FLAG_AWAIT_DATA|FLAG_EXHAUST|FLAG_PARTIAL_RESULTS);

    if((value & mask) != 0)
    {
      throw new AdapterException(null, "setFlags error: value=0x" + Integer.toHexString(value) + ", valid bit values=0x" + Integer.toHexString(mask ^ 0xFFFFFFFF), "HY000", 0);
    }
    this.flags = value;
  }

  public void setQueryType(int qt)
  {
     queryType = qt;
  }
  
  /**
   * Adds a "query" object and an "orderby" object holding {$natural: order} to the query document,
   * creating it when absent.
   */
  public void sortNatural(int order)
  {
    if(null == queryDocument)
    {
      queryDocument = new BsonDocument();
    }

    if(null == queryDocument.getElement("$query"))
    {
      queryDocument.addElement(new BsonObject("query"));
    }

    BsonObject orderByObj = new BsonObject("orderby");
    queryDocument.addElement(orderByObj);
    orderByObj.addElement(new BsonDouble("$natural", order));
    // Marks the cached size as stale, since the document has grown.
    cachedSize = -1; // it has changed
  }

  /**
   * Puts the filter inside a "query" object and appends the session read preference after it; when
   * both are null the document gets nothing.
   */
  private final void addFilterDocument(final BsonElement filter)
  {
    if(connection.readPreferenceCommand != null || filter != null)
    {
      // If we already have a BsonObject named "query", reuse it
      if(null == connection.sessionCommand)
      {
        connection.sessionCommand = new BsonObject("query");
      }
      else
      {
        connection.sessionCommand.clearElements();
      }
      queryDocument.addElement(connection.sessionCommand);

      if(filter != null)
      {
        connection.sessionCommand.addElement(filter);
      }

      if(connection.readPreferenceCommand != null)
      {
        queryDocument.addElement(connection.readPreferenceCommand);
      }
    }
  }

  /**
   * Fills a find: namespace from the native table, filter from the bounds start key or generated
   * from the WHERE expression, orderby from the extra keys, then the projection.
   */
  private final void applyQuery(Query query)
    throws AdapterException
  {
    collectionName = ((MongoDBMetaTable)query.getTable().getNativeTable()).getQualifiedName();
    if(null == queryDocument)
    {
      queryDocument = new BsonDocument();
    }

    BsonElement filter = null;
    if(query.getAdapterData() != null)
    {
      // A start key from the bounds takes precedence; the WHERE expression is only translated when
      // there is none.
      filter = ((MongoDBQueryBounds)query.getAdapterData()).getStartKey();
    }

    if(null == filter)
    {
      // Mode 0 sends no generated filter, so every row comes back for filtering elsewhere.
      int mode = connection.getSettings().getWhereClauseHandlingMode();
      if(mode != 0)
      {
        Expression expression = query.getFilter();
        if(null != expression)
        {
          MongoDbExpressionGenerator generator = new MongoDbExpressionGenerator(connection);
          generator.setMode(mode);
          generator.generate(expression, 4);
          filter = generator.getExpression();

          // A filter at or above the replica set's maximum document size could not be sent, so the
          // query goes out unfiltered.
          if(filter != null && filter.getSize() >= connection.getReplicaSet().getMaxDocumentSize())
          {
            // The filter is not smaller than the maximum document size, send none
            filter = null;
          }
        }
      }
    }
    addFilterDocument(filter);

    // Extra keys of the bounds are the sort keys, in order.
    Object bounds = query.getAdapterData();
    if(bounds != null)
    {
      final BsonElement [] extraKeys = ((MongoDBQueryBounds)bounds).getExtraKeys();

      if(extraKeys != null)
      {
        final BsonObject orderByObj = new BsonObject("orderby");
        for(BsonElement key : extraKeys)
        {
          orderByObj.addElement(key);
        }
        // The "orderby" element comes after the "query" element, added here only when
        // addFilterDocument added none.
        if(null == filter && null == connection.readPreferenceCommand)
          queryDocument.addElement(new BsonObject("query"));
        queryDocument.addElement(orderByObj);
      }
    }

    // A fresh projection is built on each call and filled from this query, its child nodes and its
    // subqueries.
    fieldSelector = new BsonDocument();
    addProjectionFields(query, null, true);
  }

  /**
   * @param query a query object
   * @param columnNames a HashMap to cache column names
   * @param recurse whether to also process the subqueries
   */
  private final void addProjectionFields(QueryNode query, HashMap<String, MongoColumn> columnNames, boolean recurse)
  {
    // For each selected column, projects the outermost enclosing field that holds an array member,
    // unless a selected parent already covers it; aliased columns are first swapped for the column
    // their label names.
    int nColumns = query.columns.size();

    String aliasParent = null;
    for(int i = 0; i < nColumns; i++)
    {
      MongoColumn column = (MongoColumn)query.columns.get(i).getColumn();

      if(column.isAliased())
      {
        // Only the first aliased column is resolved; once aliasParent is set, later aliased
        // columns are skipped.
        if(null != aliasParent)
        {
          continue;
        }
        else if(!column.isEmbedded())
        {
          // Replace "column" with the column its label names, once the table has a normalized array column.
          TableMetadata table = column.getTable();
          // A non-embedded aliased column is replaced only when the table has at least one
          // normalized array column; otherwise it stays aliased and is not projected.
          int n = table.getColumnCount();
          for(int j = 0; j < n; j++)
          {
            MongoColumn candidate = (MongoColumn)table.getColumn(j);
            if(candidate.isNormalizedArray())
            {
              aliasParent = column.getLabel();
              column = (MongoColumn)table.getColumn(aliasParent);
              break;
            }
          }
        }
        else
        {
          aliasParent = column.getLabel();
          if(null == aliasParent)
          {
            continue;
          }
          column = (MongoColumn)column.getTable().getColumn(aliasParent);
        }
      }

      // Walks all the way up, so ancestor ends at the outermost parent whose hasArrayMember is
      // true, or at the column itself when none is.
      MongoColumn parent = column.getParent();
      MongoColumn ancestor = column;

      for(; null != parent; parent = parent.getParent())
      {
        if(parent.hasArrayMember())
        {
          ancestor = parent;
        }
      }

      // Stops at the first parent of ancestor that is itself a selected column; then parent is
      // non-null and the field is left out, since projecting that parent returns it.
      for(parent = ancestor.getParent(); null != parent; parent = parent.getParent())
      {
        // The name map is built lazily from this node's columns and then passed on to the child
        // nodes and subqueries.
        if(null == columnNames)
        {
          // build
          columnNames = new HashMap<String, MongoColumn>();
          for(int j = 0; j < nColumns; j++)
          {
            MongoColumn colTemp = (MongoColumn)query.columns.get(j).getColumn();
            columnNames.put(colTemp.getName(), colTemp);
          }
        }

        if(columnNames.containsKey(parent.getName()))
        {
          break;
        }
      }

      // Example: with columns c and a, where c sits under b inside a, a covers c, so only a gets
      // {a: 1}; a single-column query always projects its column. Names already present are not
      // added twice.
      if((1 == nColumns || null == parent) && !ancestor.isAliased() && null == fieldSelector.getElement(ancestor.getName()))
      {
        fieldSelector.addElement(new BsonDouble(ancestor.getName(), 1));
      }
    }

    // Child nodes receive recurse false, so their subqueries are not visited.
    for(int i = 0; i < query.getChildCount(); i++)
    {
      // Child nodes do not process their subqueries
      addProjectionFields(query.getChild(i), columnNames, false);
    }

    // Casts to Query, so recurse must be true only when query is a Query.
    if(recurse)
    {
      // Subqueries
      for(int i = 0; i < ((Query)query).getSubqueryCount(); i++)
      {
        addProjectionFields(((Query)query).getSubquery(i), columnNames, true);
      }
    }
  }

  @Override
  final int computeSize()
  {
    // Encodes the namespace into nameBytes, which writeTo later writes, and stores the total in
    // cachedSize.
    try
    {
      nameBytes = collectionName.getBytes("UTF-8");
    }
    catch(UnsupportedEncodingException e)
    {
      // All platforms must support UTF-8.
    }

    // The 1 counts the zero terminator of the namespace. Example: "db.t" is 4 bytes, giving 12 + 4
    // + 1 = 17 before the documents are added.
    cachedSize = HEADER_SIZE + nameBytes.length + 1;

    if(null != queryDocument)
    {
      cachedSize += queryDocument.getSize();
    }

    if(null != fieldSelector)
    {
      cachedSize += fieldSelector.getSize();
    }
    return cachedSize;
  }

  final int getNumberToReturn()
  {
    // A fetch size of 1 would let the server return one document and close the cursor, so 2 is
    // asked for instead; any other size, e.g. 100, is sent unchanged.
    int ntr = connection.getNativeFetchSize();
    return ntr == 1 ? 2 : ntr; // A value of 1 is sent as 2
  }

  @Override
  public void writeTo(WireOutputBuffer buffer)
  {
    // Field order follows OP_QUERY: flags, zero-terminated namespace, skip, return count, query
    // document, then the optional projection.
    buffer.writeInt(opCode);
    buffer.writeInt(flags);
    final byte [] b = nameBytes;
    buffer.writeBytes(b, b.length);
    buffer.writeByte((byte)0);
    buffer.writeInt(numberToSkip);
    
    // Command setters set queryType 1, so they send -1 and get a single reply document with no
    // cursor left open.
    if(queryType != -1)
    {
      buffer.writeInt( queryType == 0 ? 0 : -queryType);
    }
    else
    {
      int numberToReturn = getNumberToReturn();
      buffer.writeInt(numberToReturn);
    }

    if(null != queryDocument)
    {
      queryDocument.writeTo(buffer);
    }

    if(null != fieldSelector)
    {
      fieldSelector.writeTo(buffer);
    }
  }

  /**
   * Admin commands run against "admin.$cmd" with a single {name: 1} document; the isMaster and
   * buildInfo setters below follow the same pattern.
   */
  public void setListDatabasesCommand()
  {
    collectionName = ADMIN_COMMAND_NAMESPACE;
    queryType = 1;
    queryDocument = new BsonDocument();
    queryDocument.addElement(LIST_DATABASES_COMMAND);
  }

  public void setBuildInfoCommand()
  {
    collectionName = ADMIN_COMMAND_NAMESPACE;
    queryType = 1;
    queryDocument = new BsonDocument();
    queryDocument.addElement(BUILD_INFO_COMMAND);
  }

  public void setIsMasterCommand()
  {
    collectionName = ADMIN_COMMAND_NAMESPACE;
    queryType = 1;
    queryDocument = new BsonDocument();
    queryDocument.addElement(IS_MASTER_COMMAND);
  }

  public void setGetLastErrorCommand(String databaseName)
  {
    // Asks the database for the outcome of the last operation with w: 1.
    collectionName = databaseName + ".$cmd";
    queryType = 1;
    queryDocument = new BsonDocument();
    queryDocument.addElement(GET_LAST_ERROR_COMMAND);
    queryDocument.addElement(W_ELEMENT);
  }

  /**
   * The parameter collectionName shadows the field: this.collectionName gets the "$cmd" namespace,
   * while the count element carries the collection to count.
   */
  public void setCountCommand(String databaseName, String collectionName)
  {
    this.collectionName = databaseName + ".$cmd";
    queryType = 1;
    queryDocument = new BsonDocument();
    queryDocument.addElement(new StringField("count", collectionName));
    queryDocument.addElement(QUERY_ELEMENT);
    queryDocument.addElement(FIELDS_ELEMENT);
  }

  /**
   * Build a query for a nested array, filtering the parent field with $nin.
   * 
   * @param table A table descriptor for a nested array.
   * @return true if the query was set
   * @throws AdapterException
   */
  final boolean setNotInQuery(MongoDBMetaTable table)
    throws AdapterException
  {
    // Scans for the first non-embedded column with a parent, filters on {parentName: {$nin: []}}
    // and projects that parent's outermost array-holding ancestor. Returns false when no such
    // column exists, with the namespace already set and the document possibly created.
    MongoColumn matchField = null;
    String name = null;
    collectionName = table.getQualifiedName();
    if(null == queryDocument)
    {
      queryDocument = new BsonDocument();
    }

    // Use the parent of the first non-embedded column that has one
    for(int i = 0, n = table.getColumnCount(); i < n; i++)
    {
      MongoColumn column = (MongoColumn)table.getColumn(i);

      if(!column.isEmbedded())
      {
        matchField = column.getParent();
        if(null != matchField)
        {
          name = matchField.getName();
          break;
        }
      }
    }

    if(null != name)
    {
      BsonObject dotNotation = new BsonObject(name);
      dotNotation.addElement(new BsonArray("$nin"));
      // With a null filter, this only adds a "query" object when the session has a read
      // preference.
      addFilterDocument(null);
      fieldSelector = new BsonDocument();

      MongoColumn parent = matchField.getParent();
      MongoColumn ancestor = matchField;

      for(; null != parent; parent = parent.getParent())
      {
        if(parent.hasArrayMember())
        {
          ancestor = parent;
        }
      }

      ancestor.getParent();

      if(null == fieldSelector.getElement(ancestor.getName()))
      {
        fieldSelector.addElement(new BsonDouble(ancestor.getName(), 1));
      }
      // The $nin object goes to the top level of the query document, after any "query" and read
      // preference elements.
      queryDocument.addElement(dotNotation);
      return true;
    }
    return false;
  }

  public void setSystemNamespacesOf(DatabaseInfo database)
  {
    collectionName = database.getDatabaseName() + ".system.namespaces";
    // queryType 0 sends 0 as numberToReturn, leaving the batch size to the server.
    queryType = 0;
    queryDocument = new BsonDocument();
  }

  public void setListCollectionsCommand(DatabaseInfo database)
  {
    collectionName = database.getDatabaseName() + ".$cmd";
    queryType = 1;
    queryDocument = new BsonDocument();
    queryDocument.addElement(LIST_COLLECTIONS_COMMAND);
  }

  /**
   * The caller picks numberToReturn here through queryType, with the same sign rule as writeTo.
   */
  public void setSystemNamespacesQuery(String databaseName, int queryType)
  {
    collectionName = databaseName + ".system.namespaces";
    this.queryType = queryType;
    queryDocument = new BsonDocument();
  }

  public void setGetNonceCommand(String databaseName)
  {
    collectionName = databaseName + ".$cmd";
    queryType = 1;
    queryDocument = new BsonDocument();
    queryDocument.addElement(GET_NONCE_COMMAND);
  }

  /**
   * Builds the MONGODB-CR authenticate command; the nonce comes from a reply to getnonce (see
   * setGetNonceCommand), so that command must run first.
   */
  public void setAuthenticateCommand(String databaseName, String nonce)
    throws AdapterException
  {
    collectionName = databaseName + ".$cmd";
    queryType = 1;
    queryDocument = new BsonDocument();
    queryDocument.addElement(AUTHENTICATE_COMMAND);
    queryDocument.addElement(new StringField("nonce", nonce));
    String user =  this.connection.getSettings().getUserId();
    queryDocument.addElement(new StringField("user", user));
    String key = "";
    try
    {
      // Key is hex MD5 of nonce + user + hex MD5 of "user:mongo:password", each string hashed as
      // UTF-8; missing MD5 or UTF-8 support is reported as an AdapterException.
      final String rawKey = user + ":mongo:" + this.connection.getSettings().getPassword();
      MessageDigest mdb = MessageDigest.getInstance("MD5");
      mdb.update(rawKey.getBytes("UTF-8"));
      byte[] hashBytes = mdb.digest();
      String hashedKey = Hex.encodeHexString(hashBytes);
      String concatedKey = nonce + user + hashedKey.toString();
      MessageDigest mda = MessageDigest.getInstance("MD5");
      mda.update(concatedKey.getBytes("UTF-8"));
      hashBytes = mda.digest();
      key = Hex.encodeHexString(hashBytes);
    }
    catch(NoSuchAlgorithmException e)
    {
      throw new AdapterException(null, "createAuthQuery: NoSuchAlgorithm", "HY000", -1);
    }
    catch(UnsupportedEncodingException e)
    {
      throw new AdapterException(null, "createAuthQuery: Unsupported encoding UTF-8.", "HY000", -1);
    }

    queryDocument.addElement(new StringField("key", key));
  }

  /**
   * Builds {aggregate: table, pipeline: [...]} on "db.$cmd". The stages run in this order:
   * $unwind, $match, $group or a projecting stage, $match after the group, $sort, $skip, $limit.
   * Each stage object is named by the running index "0", "1", …, the keys BSON uses for array
   * positions.
   */
  public void setAggregateQuery(Query query)
    throws AdapterException
  {
    MongoDBMetaTable table = (MongoDBMetaTable)query.getTable().getNativeTable();
    String tableName = table.getTableName();
    String databaseName = table.getDatabase().getName();

    collectionName = databaseName + ".$cmd";
    queryType = 1;
    int index = 0;
    queryDocument = new BsonDocument();
    StringField aggregateField = new StringField("aggregate", tableName);
    queryDocument.addElement(aggregateField);
    BsonArray pipelineArray = new BsonArray("pipeline");
    MongoDBQueryBounds bounds = (MongoDBQueryBounds)query.getAdapterData();
    BsonObject unWindStage;
    ArrayList<String> arrayList = null;
    int nColumns = table.getColumnCount();

    // Create an $unwind stage for each array field on the path of the labelled column,
    // outermost first, each one with the full dotted path of that array.
    MongoColumn arrayColumn = null;
    // The body runs at most once, and only when table.isStateSet() is true; the break at its end
    // leaves the loop.
    for(String aliasParent = null; table.isStateSet();)
    {
      for(int i = 0; i < nColumns; i++)
      {
        MongoColumn column = (MongoColumn)table.getColumn(i);

        // Only the first labelled column (the generated id, labelled with its array's column) picks
        // arrayColumn; later ones leave it unchanged.
        if(column.isAliased() && null == aliasParent)
        {
          aliasParent = column.getLabel();
          if(null == aliasParent)
          {
            continue;
          }
          arrayColumn = (MongoColumn)column.getTable().getColumn(aliasParent);
        }
      }
      // Walks from arrayColumn up its parents, skipping columns whose parent is a normalized
      // array; each other named column is prepended to arrayName, and normalized-array columns are
      // appended to arrayList, innermost first.
      StringBuilder arrayName = new StringBuilder();
      MongoColumn parent;
      for(MongoColumn column = arrayColumn; column != null; column = parent)
      {
        parent = column.getParent();
        if(parent == null || !parent.isNormalizedArray())
        {
          String fieldName = column.getFieldName();
          if(fieldName != null)
          {
            if(arrayName.length() != 0)
            {
              arrayName.insert(0, '.');
            }
            arrayName.insert(0, fieldName);
            if(column.isNormalizedArray())
            {
              if(arrayList == null)
              {
                arrayList = new ArrayList<String>();
              }
              arrayList.add(fieldName);
            }
          }
        }
      }
      if(arrayList != null)
      {
        String arrayField = null;
        // Reads arrayList backwards to unwind outermost first with growing paths. Example: ["c",
        // "a"], with c nested in a, gives stage "0" {$unwind: "$a"} and stage "1" {$unwind:
        // "$a.c"}.
        for(int i = arrayList.size(); i > 0; i--)
        {
          String column = arrayList.get(i - 1);
          if(arrayField == null)
          {
            arrayField = column;
          }
          else
          {
            arrayField = arrayField + "." + column;
          }
          unWindStage = new BsonObject(Integer.toString(index++));
          unWindStage.addElement(new StringField("$unwind", "$" + arrayField));
          pipelineArray.addElement(unWindStage);
        }
      }
      break;
    }

    // bounds is used without a null check, so aggregate queries need MongoDBQueryBounds as adapter
    // data; its start key becomes a $match placed before grouping.
    BsonElement matchElement = bounds.getStartKey();
    if(matchElement != null)
    {
      BsonObject matchStage = new BsonObject(Integer.toString(index++));
      BsonObject matchObject = new BsonObject("$match");
      matchObject.addElement(matchElement);
      matchStage.addElement(matchObject);
      pipelineArray.addElement(matchStage);
    }
    BsonObject groupStage = new BsonObject(Integer.toString(index++));
    BsonObject groupObject = new BsonObject("$group");
    BsonElement [] groupKeys = bounds.getEndKeys();
    BsonElement [] selectKeys = bounds.getStartKeys();
    int nSelectKeys = null == selectKeys ? 0 : selectKeys.length;
    boolean grouped = true;
    BsonObject projectStage;
    // End keys form a compound _id; with no end keys, select keys alone still group all documents
    // under one _id; with neither, no $group is built.
    if(groupKeys == null)
    {
      // No group by keys.
      if(0 < nSelectKeys)
      {
        // For mongo database version 2.4 or later, group on a null "_id"
        if(this.connection.getReplicaSet().getServerVersionNumber() >= 20400)
        {
          groupObject.addElement(ID_FIELD);
        }
        else // For the mongo database version lower than 2.4, set the group id with a value hard to collide.
        {
          groupObject.addElement(GROUP_ID_FIELD);
        }
      }
      else
      {
        grouped = false;
      }
    }
    else
    {
      // Example: end keys x and y give $group: {_id: {x…, y…}, followed by the select keys}.
      int nGroupKeys = groupKeys.length;
      BsonObject idObject = new BsonObject("_id");
      for(int i = 0; i < nGroupKeys; i++)
      {
        idObject.addElement(groupKeys[i]);
      }
      groupObject.addElement(idObject);
    }
    if(grouped)
    {
      for(int i = 0; i < nSelectKeys; i++)
      {
        groupObject.addElement(selectKeys[i]);

      }
      groupStage.addElement(groupObject);
      pipelineArray.addElement(groupStage);
      // check if there is $match after $group
      BsonElement afterGroup = bounds.getEndKey();
      if(afterGroup != null)
      {
        BsonObject afterGroupStage = new BsonObject(Integer.toString(index++));
        BsonObject afterGroupObject = new BsonObject("$match");
        afterGroupObject.addElement(afterGroup);
        afterGroupStage.addElement(afterGroupObject);
        pipelineArray.addElement(afterGroupStage);
      }
    }
    else
    {
      // Without grouping, the stage is {$project: {_id: {name: "$path", …}}} with one entry per
      // query column, named by field name or, failing that, column name.
      projectStage = new BsonObject("$project");
      BsonObject idObject = new BsonObject("_id");
      int nColumns2 = query.columns.size();
      for(int i = 0; i < nColumns2; i++)
      {
        ColumnMetadata colMeta = query.columns.get(i);
        MongoColumn wcolumn = (MongoColumn)colMeta.getColumn();
        String qualifiedName = wcolumn.getQualifiedName();
        String fullPath;
        if(qualifiedName == null)
        {
          fullPath = colMeta.getName();
        }
        else
        {
          // Numeric segments between dots are dropped, e.g. "a.0.b" becomes "a.b".
          fullPath = qualifiedName.replaceAll("\\.[0-9]*\\.", ".");
        }
        String name = wcolumn.getFieldName();
        if(wcolumn.getFieldName() == null)
        {
          name = wcolumn.getName();
        }
        StringField strField = new StringField(name, "$" + fullPath);
        idObject.addElement(strField);
      }
      projectStage.addElement(idObject);
      groupStage.addElement(projectStage);
      pipelineArray.addElement(groupStage);
    }
    // Each optional stage added here bumps its counter on the session: sort, skip or limit.
    BsonElement [] orders = bounds.getExtraKeys();
    if(orders != null)
    {
      // create a sort stage
      BsonObject sortStage = new BsonObject(Integer.toString(index++));
      BsonObject sortObject = new BsonObject("$sort");

      for(int j = 0; j < orders.length; j++)
      {
        sortObject.addElement(orders[j]);
      }
      sortStage.addElement(sortObject);
      pipelineArray.addElement(sortStage);
      connection.setSortCount(connection.getSortCount() + 1);
    }
    // An offset or a limit of -1 means none, so that stage is left out.
    int nSkip = bounds.getOffset();
    if(nSkip != -1)
    {
      BsonObject skipStage = new BsonObject(Integer.toString(index++));
      skipStage.addElement(new BsonDouble("$skip", nSkip));
      pipelineArray.addElement(skipStage);
      connection.setSkipCount(connection.getSkipCount() + 1);
    }
    int nLimit = bounds.getLimit();
    if(nLimit != -1)
    {
      BsonObject limitStage = new BsonObject(Integer.toString(index++));
      limitStage.addElement(new BsonDouble("$limit", nLimit));
      pipelineArray.addElement(limitStage);
      connection.setLimitCount(connection.getLimitCount() + 1);
    }
    queryDocument.addElement(pipelineArray);
    // Servers at 20600 or later (2.6 in the same encoding as 20400) get allowDiskUse: true and the
    // cursor option; older servers get the command without them.
    if(this.connection.getReplicaSet().getServerVersionNumber() >= 20600)
    {
      queryDocument.addElement(ALLOW_DISK_USE);
      queryDocument.addElement(CURSOR_ELEMENT);
    }
  }

  public void setCollectionQuery(String databaseName)
  {
    // Find with an empty document on "database.collection"; queryType 0 leaves the batch size to
    // the server.
    collectionName = databaseName + ".collection";
    queryType = 0;
    queryDocument = new BsonDocument();
  }
}
