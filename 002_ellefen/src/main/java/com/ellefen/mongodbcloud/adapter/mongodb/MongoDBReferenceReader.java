/*
 * Exposes a query's referenced native table as a reader. It builds on the shared query-result
 * base, then renames every column to carry the table name. It has no nested readers. It never
 * reads documents itself: a caller installs a row node with setCurrentRow, and that node and
 * column are passed on to every sub-result.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.NestedReader;
import com.ellefen.mongodbcloud.adapter.ReferenceReader;
import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocumentParser;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.RowNode;
import com.ellefen.mongodbcloud.adapter.query.ReferenceQuery;
import com.ellefen.mongodbcloud.sql.MongoDBSQLException;

public class MongoDBReferenceReader extends AbstractQueryResult implements ReferenceReader
{
  final MetaTable table;

  MongoDBReferenceReader(
           MongoDBSession session,
           ReferenceQuery query,
           BsonDocumentParser parser
           )
  {
    super(session, query, true, parser);
    // The table is captured before the loop because the loop reads its name.
    this.table = query.getTable().getNativeTable();
    // Runs after super(), so columnNames already holds the base names; for table t, a column x
    // becomes t.x.
    for (int idx = 0, count = getColumnCount(); idx < count; idx++) {
      this.columnNames[idx] = this.table.getName() + "." + this.columnNames[idx];
    }
  }

  @Override
  public NestedReader getNested(int index) throws MongoDBSQLException
  {
    // Any index is out of range, which matches the zero returned by getNestedCount.
    throw new IndexOutOfBoundsException();
  }

  @Override
  public int getNestedCount()
  {
    return 0;
  }

  @Override
  public MetaTable getTable()
  {
    return this.table;
  }

  final void appendReferenceDescription(StringBuilder builder)
  {
    builder.append("(REFERENCE:");
    builder.append(this.table.getName());
    appendDescription(builder);
    builder.append(")");
  }

  public void setCurrentRow(RowNode row, MongoColumn column)
  {
    // Takes an already positioned node instead of reading one, and forces sequential mode so rows
    // come from that node.
    this.lookup = row;
    this.sequential = true;
    this.pendingColumn = column;
    
    // Each sub-result receives the same node and column, so they all stay on this row.
    for (int idx = 0; idx < this.subResults.length; idx++) {
      this.subResults[idx].setCurrentRow(row, this.pendingColumn);
    }
  }
}
