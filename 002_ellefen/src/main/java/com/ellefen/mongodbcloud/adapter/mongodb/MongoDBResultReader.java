/*
 * Turns documents from a wire reader into rows for a query tree. There is one reader per child
 * query, and the children share the wire reader and the parser. A reader built without a parser
 * argument fetches pages with getMore and loads each document into the parser. Readers built with
 * one never read: they work inside the document already loaded. In sequential mode, next() walks
 * array elements through a RowNode chain that resolveChain builds; otherwise each document is one
 * row, labelled by an identifying field. seekTo must come before next(), because it sets the page
 * target and chooses the array column.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.ErrorFactory;
import com.ellefen.mongodbcloud.adapter.NestedReader;
import com.ellefen.mongodbcloud.adapter.metadata.MetadataNode;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocumentParser;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.ByteSlice;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.RowNode;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.MongoDBReader;
import com.ellefen.mongodbcloud.adapter.query.Query;
import com.ellefen.mongodbcloud.sql.MongoDBSQLException;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MongoDBResultReader extends AbstractQueryResult implements NestedReader
{
  private static String revision = "$Revision: #16 $";

  private Logger logger = null;
  private StringBuilder logBuffer;
  /**
   * One reader per child query, built in the constructor and rewound to target 1 by seekTo.
   */
  private MongoDBResultReader[] nestedReaders;
  private Query query;
  private int pageIndex;
  private boolean exhausted;
  /**
   * Starts at -1 so that the first next() raises it to 0; it is compared with targetRow to detect
   * the end of a page.
   */
  private int rowCount = -1;
  /**
   * The row count at which the next page is needed; getMore's returned count is added to it.
   */
  private int targetRow;
  /**
   * True only when a parser was passed in, which the constructor does for the child readers it
   * creates.
   */
  private boolean hasParentFlag;
  MongoDBReader wireReader;
  /**
   * The path of the identifying field; it is found lazily and seekTo does not clear it.
   */
  private ByteSlice keyPath;
  private MongoColumn keyField;

  static final byte[] idKeyBytes = { 0x5F, 0x69, 0x64 }; // '_id'

  static final ByteSlice idKey;

  private static final byte[] okKeyBytes = { 0x6F, 0x6B }; //'ok'
  public static final ByteSlice okKey;

  private static final byte[] resultBytes = { 0x72, 0x65, 0x73, 0x75, 0x6C, 0x74 }; //'result'
  private static final ByteSlice resultKey;

  private static final byte[] errmsgBytes = { 0x65, 0x72, 0x72, 0x6D, 0x73, 0x67 }; //'errmsg'
  public static final ByteSlice errmsgKey;
  private static final byte[] codeBytes = { 0x63, 0x6F, 0x64, 0x65 }; //'code'
  public static final ByteSlice codeKey;

  static {
    // Each slice spans its whole array, so findOffsets matches exactly that field name in a reply.
    idKey = new ByteSlice(idKeyBytes, 0, idKeyBytes.length);
    resultKey = new ByteSlice(resultBytes, 0, resultBytes.length);
    okKey = new ByteSlice(okKeyBytes, 0, okKeyBytes.length);
    errmsgKey = new ByteSlice(errmsgBytes, 0, errmsgBytes.length);
    codeKey = new ByteSlice(codeBytes, 0, codeBytes.length);
  }

  /**
   * The cached JSON prefix for the current row; null means it is not built yet, and EMPTY means no
   * identifying field was found.
   */
  private String idJson;
  private static final String EMPTY = "";

  private QueryStatistics statistics;

  /**
   * Null for a reader built without a parent; children take the id prefix and the array positions
   * from it.
   */
  public MongoDBResultReader parentReader;

  public MongoDBResultReader(
                             MongoDBSession session,
                             MongoDBReader wireReader,
                             Query query
                             )
  {
    this(session, wireReader, query, null, null);
  }

  public MongoDBResultReader(
                             MongoDBSession session,
                             MongoDBReader wireReader,
                             Query query,
                             BsonDocumentParser protocol,
                             MongoDBResultReader parent
                             )
  {
    super(session, query, false, protocol);
    // The three-argument constructor passes a null parser, so only readers created by the loop
    // below get this flag.
    hasParentFlag = null != protocol;
    this.wireReader = wireReader;
    this.query = query;
    this.statistics = wireReader.getParentCursor();

    if (null != session.getLogger()) {
      this.logger = session.getLogger();
      this.logBuffer = new StringBuilder();
    }

    // Recurses over the whole query tree; each child shares this wire reader and this reader's
    // parser and records this reader as its parent.
    int count = query.getChildCount();
    this.nestedReaders = new MongoDBResultReader[count];
    for (int idx = 0; idx < count; idx++) {
      Query nestedQuery = query.getChild(idx);
      this.nestedReaders[idx] = new MongoDBResultReader(
                                                        session,
                                                        wireReader,
                                                        nestedQuery,
                                                        this.protocol,
                                                        this
                                                        );
    }

    if (null != this.logger) {
      if (this.logger.isLoggable(Level.FINER)) {
        if (!query.isLeaf()) {
          logReaderState();
          this.logger.logp(Level.FINER, this.logger.getName(), "reader", "Reader contains " + count + " nested readers.");
          this.logger.logp(Level.FINER, this.logger.getName(), "reader", "Query contains " + this.query.getReferenceCount() + " nested references");
        }
      }
    }

    this.keyedByField = wireReader.isQueryResult;
    // Wire mode needs keyed replies and a server version number of at least 20600. In it, replies
    // skip the result/ok check and array columns do not force sequential reading.
    this.wireMode = this.keyedByField && session.getReplicaSet().getServerVersionNumber() >= 20600L;
    this.parentReader = parent;
  }

  /**
   * Resets paging so a fetch happens once rowCount reaches row, and picks the column whose array
   * elements drive sequential reading.
   */
  public void seekTo(int row) throws MongoDBSQLException
  {
    this.rowCount = -1;
    this.targetRow = row;

    MongoColumn column = null;
    String label = null;

    this.sequential = false;
    this.pendingColumn = null;

    // The last complete array-member column wins when not in wire mode; an indexed column is
    // swapped for its first optional child. Either way, column ends as the last one examined.
    for (int idx = 0; idx < this.columns.length; idx++) {
      column = this.columns[idx];
      if (column.isArrayMember() && ((MongoDBMetaTable)column.getNode()).isComplete() && !this.wireMode) {  
        this.sequential = true;
        this.pendingColumn = column;
      }
      else if (column.isIndexed()) {
        MetadataNode node = column.getNode();
        int count = node.size();
        for (int childIdx = 0; childIdx < count; childIdx++) {
          MongoColumn child = (MongoColumn)node.getChild(childIdx);
          if (child.isOptional()) {
            column = child;
            break;
          }
        }
      }
    }

    // label is still null here, so it comes from that last column whenever columns is not empty.
    if (null == label && null != column) {
      label = column.getLabel();
    }

    if (null != label) {
      // An array column chosen above keeps priority; otherwise the column found by that label
      // becomes the pending one.
      if (!this.sequential) {
        this.sequential = true;
        this.pendingColumn = (MongoColumn)this.resultMetadata.findColumn(label);
      }
    }

    for (int idx = 0; idx < this.nestedReaders.length; idx++) {
      // Target 1 lets a child's non-sequential path return one row (at rowCount 0) and report it
      // is done when rowCount reaches 1.
      this.nestedReaders[idx].seekTo(1);
    }

    clearIdCache();
    this.exhausted = false;
  }

  private final void logReaderState()
  {
    this.logBuffer.setLength(0);
    appendReaderDescription(this.logBuffer);
    this.logger.logp(Level.FINER, this.logger.getName(), "reader", this.logBuffer.toString());
  }

  final void appendReaderDescription(StringBuilder builder)
  {
    builder.append("RESULT(");
    builder.append(this.resultMetadata.getName());
    builder.append(":");
    appendDescription(builder);
    for (int idx = 0; idx < this.nestedReaders.length; idx++) {
      this.nestedReaders[idx].appendReaderDescription(builder);
    }

    builder.append(")");
  }

  private final void logPageNext()
  {
    this.logBuffer.setLength(0);
    this.logBuffer.append("PAGENEXT(");
    this.logBuffer.append(this.resultMetadata.getName());
    this.logBuffer.append(":");
    this.logBuffer.append(this.pageIndex);
    this.logBuffer.append(")");
    this.logger.logp(Level.FINER, this.logger.getName(), "reader", this.logBuffer.toString());
  }

  public boolean isDone()
  {
    return this.exhausted;
  }

  @Override
  public int getNestedCount()
  {
    return this.nestedReaders.length;
  }

  @Override
  public NestedReader getNested(int index) throws MongoDBSQLException
  {
    return this.nestedReaders[index];
  }

  /**
   * Builds the prefix {id:{type:"T",value:"V"},elements:[ for the current document; the two
   * document builders append a tail and ]} to close it.
   */
  private final void buildIdJson()
  {
    // The first hidden indexed column supplies the key path; this search runs only while keyPath
    // is unset.
    if (null == this.keyPath) {
      for (MongoColumn column : this.columns) {
        if (column.isIndexed()) {
          if (!column.isVisible()) {
            this.keyPath = column.getNameBuffer();
            this.keyField = column;
            break;
          }
        }
      }
    }

    if (null == this.keyPath) {
      // Keyed replies without such a column get an empty prefix; other replies fall back to the
      // top-level id field.
      if (this.keyedByField) {
        this.idJson = EMPTY;
        return;
      }
      this.keyPath = idKey;
    }

    int[] offsets = this.protocol.findOffsets(this.keyPath, this.keyField);
    if (null != offsets) {
      byte[] bytes = this.protocol.getBuffer();
      StringBuilder builder = new StringBuilder("{id:{type:\"");
      // offsets[0] points at the element's BSON type byte, which picks the type name.
      byte tag = (byte)(bytes[offsets[0]] & 0xff);
      builder.append(BsonType.typeNameOf(tag));
      builder.append("\",value:\"");
      String id = ProjectionFormatter.INSTANCE.format(bytes, offsets, this.charsetConverter, this.connection, null, null);
      builder.append(id);
      builder.append("\"},elements:[");
      this.idJson = builder.toString();
    }
    else {
      // If the key field is absent in this document, the prefix is empty rather than partial.
      this.idJson = EMPTY;
    }
  }

  /**
   * Children copy the parent's prefix, so nested rows carry the id of the enclosing document; the
   * value is cached until it is cleared.
   */
  private final String getIdJson()
  {
    if (null == this.idJson) {
      if (null != this.parentReader) {
        this.idJson = this.parentReader.getIdJson();
      }
      else {
        buildIdJson();
      }
    }

    return this.idJson;
  }

  /**
   * Both builders need lookup to be set; emptyString gets the full element tail, nullString the
   * partial one.
   */
  private final void buildFullDocument()
  {
    this.emptyString = getIdJson() + this.lookup.getFullTail() + "]}";
  }
    
  public void buildPartialDocument()
  {
    this.nullString = getIdJson() + this.lookup.getPartialTail() + "]}";
  }

  @Override
  public boolean next() throws MongoDBSQLException
  {
    boolean valid = false;
    clearIdCache();
    
    // Fast path: while the loaded array node, such as an aggregation result array, still has a
    // value, a row is emitted without reading a document.
    if (this.sequential && null != this.lookup && this.lookup.isReady() && this.lookup.hasValue()) {
      buildFullDocument();
      buildPartialDocument();
      if (null != this.statistics) {
        this.statistics.rowsReturnedToHsql++;
      }
      return true;
    }
    else {
      while (!valid) {
        this.rowCount++;
        if (!this.hasParentFlag) {
          // With targetRow 0, the first call fetches a page; if getMore returns 100, targetRow
          // becomes 100 and the next fetch comes on the 101st row.
          if (this.targetRow == this.rowCount) {
            int count = this.wireReader.getMore();
            // An empty page closes the cursor and marks the reader exhausted.
            if (0 == count) {
              this.wireReader.closeCursor();
              this.exhausted = true;
              return false;
            }
            this.targetRow += count;
          }

          // Loads the next document into the shared parser; children read from the same buffer.
          this.wireReader.readRow(this.protocol);
          if (this.keyedByField && !this.wireMode) {
            // An aggregation reply carries both a 'result' and an 'ok' field.
            int[] resultOffsets = this.protocol.findOffsets(resultKey, null);
            int[] okOffsets = this.protocol.findOffsets(okKey, null);
            // A reply with both fields has its result array loaded as the row source. Sequential
            // mode then lets later calls take the fast path while values remain.
            if ((resultOffsets != null) && (okOffsets != null)) {
              this.lookup = new RowNode(this);
              this.lookup.load(this.protocol.getBuffer(), resultOffsets);
              this.sequential = true;
              if (this.lookup.hasValue()) {
                return true;
              }
              else {
                // An empty result set is valid if the query included a HAVING clause
                if (this.wireReader.hasHavingClause) {
                  if (null != this.logger && this.logger.isLoggable(Level.FINE)) {
                    this.logger.logp(Level.FINE, this.logger.getName(), "MongoDBReader.read()", 
                             "The aggregation framework request sent to the server resulted in no rows returned. " +
                             "The query DID include a HAVING clause, so an empty result set is valid.");
                  }
                  return false;
                }
              }
              if (null != this.logger && this.logger.isLoggable(Level.FINE) ) {
                this.logger.logp(Level.FINE, this.logger.getName(), "MongoDBReader.read()",
                         "The aggregation framework request sent to the server resulted in no rows returned. " +
                         "The query did NOT include a HAVING clause, so an empty result set is unexpected. " +
                         "Re-executing the query using a different strategy...");
              }
              // An empty result without HAVING is thrown as error 9548 after logging; the log text
              // says the query is re-run another way.
              throw ErrorFactory.create(9548);
            }
            else {
              // The error message and code are read only when FINE logging is on; they never
              // change the outcome.
              if (null != this.logger && this.logger.isLoggable(Level.FINE) ) {
                int[] errmsgOffsets = this.protocol.findOffsets(errmsgKey, null);
                String errmsg = "";
                if (errmsgOffsets != null) {
                  errmsg = ProjectionFormatter.INSTANCE.format(this.protocol.getBuffer(), errmsgOffsets, this.charsetConverter, this.connection, null, this.idJson);
                }
                int[] codeOffsets = this.protocol.findOffsets(codeKey, null);
                int code = 0;
                if (codeOffsets != null) {
                  code =
                    IntegerConverter.ErrorCodeReader.read(this.protocol.getBuffer(), codeOffsets, this.charsetConverter, this.connection, null, this.idJson);

                }
                this.logger.logp(Level.FINE, this.logger.getName(), "MongoDBReader.read()", 
                         "The aggregation framework request sent to the server resulted in a reply containing the following error: \"" +
                         errmsg + ", code:" + code + "\". " +
                         "Re-executing the query using a different strategy...");
              }
              // Before the same error is thrown, each of the connection's limit, skip and sort
              // counts that the query uses is lowered by one.
              if (this.query.hasLimit) {
                int limit = this.connection.getLimitCount();
                this.connection.setLimitCount(limit - 1);
              }
              if (this.query.hasSkip) {
                int skip = this.connection.getSkipCount();
                this.connection.setSkipCount(skip - 1);
              }
              if (this.query.hasOffset) {
                int sortCount = this.connection.getSortCount();
                this.connection.setSortCount(sortCount - 1);
              }
              throw ErrorFactory.create(9548);
            }
          }

          // Non-sequential rows are labelled by an identifying field, and its formatted value
          // becomes emptyString.
          if (!this.sequential) {
            if (null == this.keyPath) {
              // For keyed replies, the first hidden id-field column gives the path _id.<field
              // name>; for example, field a gives _id.a. Visible id columns are skipped.
              if (this.keyedByField) {
                for (MongoColumn column : this.columns) {
                  if (column.isIdField()) {
                    if (column.isVisible()) {
                      continue;
                    }
                    String idPath = "_id." + column.getFieldName();
                    byte[] idBytes = null;
                    try {
                      idBytes = idPath.getBytes("UTF-8");
                    }
                    catch (UnsupportedEncodingException e) { /* Should never happen. */ }
                    this.keyPath = new ByteSlice(idBytes, 0, idBytes.length);
                    this.keyField = column;
                    break;
                  }
                }
              }
              else {
                // Otherwise the first hidden id-field column's own name buffer is the path.
                for (MongoColumn column : this.columns) {
                  if (column.isIdField()) {
                    if (!column.isVisible()) {
                      this.keyPath = column.getNameBuffer();
                      this.keyField = column;
                      break;
                    }
                  }
                }
              }
            }

            // When no column matched, keyed replies get an empty string; others use the top-level
            // id path.
            if (null == this.keyPath) {
              if (this.keyedByField) {
                this.emptyString = EMPTY;
              }
              else {
                this.keyPath = idKey;
              }
            }

            // Only a found key column produces a value; when just the fallback id path is set,
            // keyField is null and emptyString keeps its previous value.
            if (null != this.keyField) {
              int[] offsets;
              if (this.keyedByField && null != this.keyField) {
                // Keyed replies are searched by field name through findPositions instead of by the
                // byte path.
                offsets = findPositions(this.keyField.getFieldName());
              }
              else {
                offsets = this.protocol.findOffsets(this.keyPath, this.keyField);
              }
              if (null != offsets) {
                this.emptyString = ProjectionFormatter.INSTANCE.format(this.protocol.getBuffer(), offsets, this.charsetConverter, this.connection, null, null);
              }
              else {
                this.emptyString = EMPTY;
              }
            }
          }
          else {
            buildIdJson();
          }
        }
        else {
          // Children never fetch; with target 1 from seekTo, they end on their second pass.
          if (this.targetRow == this.rowCount) {
            this.exhausted = true;
            return false;
          }
          buildIdJson();
        }
        // The loop repeats, reading further documents, until resolveChain yields an array row; a
        // child resolves relative to its parent's current positions.
        if (this.sequential) {
          MongoColumn pending = this.pendingColumn;
          if (pending.isArrayMember()) {
            if (hasParentFlag) {
              this.lookup = resolveChain(pending, 0, this.parentReader.getPositions());
            }
            else {
              this.lookup = resolveChain(pending, 0, null);
            }

            if (null != this.lookup) {
              buildFullDocument();
              buildPartialDocument();
              valid = true;
            }
          
            // Sub-results are updated even when lookup is null, so they never keep the previous
            // row.
            for (int idx = 0; idx < this.subResults.length; idx++) {
              this.subResults[idx].setCurrentRow(this.lookup, this.pendingColumn);
            }
          }
        }
        else {
          // Outside sequential mode each document is exactly one row.
          break;
        }
      }
    }

    if (null != this.statistics) {
      this.statistics.rowsReturnedToHsql++;
    }
    return true;
  }

  /**
   * Builds the RowNode chain for an array column, from the outermost normalized array inward, and
   * returns the outermost node with the inner ones linked. depth counts the levels climbed, and
   * keys holds the parent reader's positions, read from the end so depth 0 uses the last entry.
   */
  private final RowNode resolveChain(MongoColumn column, int depth, int[] keys) throws MongoDBSQLException
  {
    // Climbs to the nearest normalized-array column, starting with the column itself; a column
    // with a parent field but no parent column is an error.
    for (; null != column; column = column.getParent()) {
      if (column.isNormalizedArray()) {
        break;
      }
      if (null != column.parentField) {
        if (null == column.getParent()) {
          throw this.connection.getErrors().createError("Missing parent reference");
        }
      }
    }

    // No normalized array anywhere on the chain means there are no array rows.
    if (null == column) {
      return null;
    }

    RowNode parentNode = null;
    int[] offsets = null;
    if (null != column.getParent()) {
      // Resolves the outer level first so this level can be found inside the parent's current
      // element.
      parentNode = resolveChain(column.getParent(), depth + 1, keys);
    }

    RowNode node = null;
    for (; ; ) {
      offsets = null;
      if (null != parentNode) {
        MongoColumn parentColumn = column.getParent();
        if (null != parentColumn && parentColumn.isNormalizedArray()) {
          // An array directly inside an array uses the parent's element offsets as is.
          offsets = parentNode.getOffsets();
        }
        else {
          RowNode parentRow = parentNode.getParentNode();
          // Otherwise the path relative to the parent is rebuilt. The prefix is the parent row's
          // prefix, a dot, and an index: keys for children, the parent's field key otherwise. For
          // example, prefix p and index 2 give p.2.
          String tail = column.getPath().substring(parentRow.getColumn().getPath().length() + 1);
          String relPath = tail.substring(tail.indexOf(46) + 1);
          String prefix;
          if (this.hasParentFlag) {
            prefix = parentRow.getPathPrefix() + "." + keys[keys.length - (depth + 1)];
          }
          else {
            prefix = parentRow.getPathPrefix() + "." + parentRow.getFieldKey();
          }
          ByteSlice slice = new ByteSlice();
          slice.setString(prefix);
          if (this.parentReader == null) {
            // Retries the search while the parent row still reports a value; once it has none,
            // this level gives no row.
            offsets = this.protocol.findPath(parentRow.getOffsets(), slice, prefix, relPath);
            while (offsets == null) {
              if (parentRow.hasValue()) {
                offsets = this.protocol.findPath(parentRow.getOffsets(), slice, prefix, relPath);
              }
              else {
                if (this.hasParentFlag) {
                  return null;
                }
                if (!parentNode.hasValue()) {
                  return null;
                }
              }
            }
          }
          else {
            // Children search the parent reader's buffer, using the parent's position at this
            // depth.
            int[] parentKeys = this.parentReader.getKeyAt(keys.length - (depth + 1));
            offsets = ((AbstractQueryResult)this.parentReader).protocol.findPath(parentKeys, slice, prefix, relPath);
          }
        }
      }
      else {
        offsets = this.protocol.findOffsets(column.nameBuffer, column);
      }

      // A missing field, or one that is not a BSON array, gives no row.
      if (null == offsets) {
        return null;
      }
      if (this.protocol.getBuffer()[offsets[0]] != BsonType.TYPE_ARRAY) {
        return null;
      }
      
      node = new RowNode(this);
      if (null == parentNode) {
        node.load(this.protocol.getBuffer(), offsets, column);
      }
      else {
        node.load(this.protocol.getBuffer(), offsets, column, parentNode.getParentNode());
      }
      // Children take the first loaded node and give up if it has no values.
      if (this.hasParentFlag) {
        if (!node.hasValue()) {
          return null;
        }

        if (0 != depth) {
          int offset = keys[keys.length - depth];
          for (int idx = 0; idx < offset; idx++) {
            if (!node.hasValue()) {
              return null;
            }
          }
        }

        break;
      }

      // Stops at the first node with values; otherwise it retries while the parent still has
      // values, and gives no row when it has none.
      if (node.hasValue()) {
        break;
      }

      if (parentNode != null) {
        if (parentNode.hasValue()) {
          continue;
        }
      }
      return null;
    }

    // The node is linked under its parent and the parent is returned, so callers get the outermost
    // node.
    if (null != parentNode) {
      parentNode.linkChild(node);
      return parentNode;
    }

    return node;
  }

  private final int[] getKeyAt(int depth)
  {
    if (null == this.lookup) return null;
    return this.lookup.getPositionAt(depth);
  }

  /**
   * Copies the current row's positions into a new array, which children index from the end; the
   * result is null when there is no current row.
   */
  public int[] getPositions()
  {
    if (null == this.lookup) return null;
    int[] positions = new int[this.lookup.getPositionCount()];
    this.lookup.fillPositions(positions, 0);
    return positions;
  }

  /**
   * Moves lookup to its next element and reloads that column's offsets from the current document,
   * returning whether a value remains.
   */
  private final boolean advanceQuery() throws MongoDBSQLException
  {
    this.lookup.advance();
    MongoColumn column = this.lookup.getColumn();
    int[] offsets = this.protocol.findOffsets(column.nameBuffer, column);
    this.lookup.load(this.protocol.getBuffer(), offsets, column);
    return this.lookup.hasValue();
  }

  @Override
  public void reset() throws MongoDBSQLException
  {
    // An exhausted or child reader only rewinds its counter; a reader still mid-stream closes its
    // cursor instead.
    if (this.exhausted || hasParentFlag) {
      this.rowCount = -1;
    }
    else {
      this.wireReader.closeCursor();
    }
  }

  @Override
  public boolean hasPendingRows() throws MongoDBSQLException {
    return false;
  }

  @Override
  public long getAffectedRows() throws MongoDBSQLException {
    return 0;
  }
}
