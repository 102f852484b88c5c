package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.RowReader;
import com.ellefen.lanlaren.adapter.query.QueryNode;
import com.ellefen.lanlaren.adapter.rightnow.soap.QueryResult;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.lib.LogBuffer;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the result set interface used to retrieve results via get methods
 * after a read call.
 */
public class RightNowResultSet extends RightNowRecord implements RowReader
{
  private static String revision = "$Revision: #2 $";

  private final RightNowError errors;

  private Logger logger = null;

  private LogBuffer logBuffer;

  private RightNowResultSet[] childRows;

  private boolean closed;

  // Number of rows read so far
  private int rowCount;

  private boolean endOfData;

  // Number of objects handed over by setRows
  private int rowTotal;

  /**
   * Create a result set
   *
   * @param soapQuery The query returning the results.
   */
  public RightNowResultSet(RightNowConnection soapQuery, QueryNode queryNode, RightNowQueryOptions options)
  {
    super(soapQuery, queryNode);
    errors = soapQuery.getErrorFactory();
    // logger and logBuffer are created only if FINER is enabled at construction. Later logging
    // checks rely on logger staying null otherwise.
    if (soapQuery.getLogger().isLoggable(Level.FINER))
    {
      logger = soapQuery.getLogger();
      logBuffer = new LogBuffer();
    }

    // One child result set per query-node child, built recursively with null options.
    int childCount = queryNode.getChildCount();
    childRows = new RightNowResultSet[childCount];
    for (int i = 0; i < childCount; i++)
    {
      QueryNode child = queryNode.getChild(i);
      childRows[i] = new RightNowResultSet(soapQuery, child, null);
    }

    // The header is logged only for non-root nodes.
    if (logger != null)
      if (logger.isLoggable(Level.FINER) && !queryNode.isRoot())
        logHeader();
  }

  public void setRows(List<QueryResult> queryResponse)
  {
    for (QueryResult result : queryResponse)
      rowTotal += result.getResults().size();
  }

  private final void logHeader()
  {
    writeResult(logBuffer);
    logger.logp(Level.FINER, logger.getName(), "logHeader", logBuffer.toString());
  }

  final void writeResult(LogBuffer lb)
  {
    lb.addTag("RESULT");
    lb.addAttribute("name", tableInfo.getName());
    writeSignature(lb);
    for (int i = 0; i < childRows.length; i++)
      childRows[i].writeResult(lb);
  }

  private final void logRow()
  {
    logBuffer.addTag("READ");
    logBuffer.addAttribute("name", tableInfo.getName());
    String counter = Integer.toString(rowCount);
    logBuffer.addAttribute("totalRows", counter);
    writeValues(logBuffer);
    logger.logp(Level.FINEST, logger.getName(), "logRow", logBuffer.toString());
  }

  /**
   * Is the result set closed.
   *
   * @return boolean
   */
  public boolean isClosed()
  {
    return closed;
  }

  /**
   * @return the number of child result sets
   */
  public int getNestedCount()
  {
    return this.childRows.length;
  }

  /**
   * @return the child result set at the given index
   */
  public RowReader getNestedReader(int i) throws AdapterException
  {
    return this.childRows[i];
  }

  /**
   * Moves to the next row.
   *
   * @return false once the end of data is reached
   */
  public boolean next() throws AdapterException
  {
    // if we're the end, just return that we're the end.
    if (endOfData)
      return false;

    // make sure all child result sets are closed before moving to the next row
    for (int i = 0; i < childRows.length; i++)
    {
      if (!childRows[i].isClosed())
        throw errors.childResultOpenError();
    }

    // the end of data is reached once every object handed over by setRows was read
    if (rowCount == rowTotal)
    {
      endOfData = true;
      return false;
    }

    // Incremented before logging, so the first row logs as row 1.
    rowCount++;

    //Log the Row
    if (logger != null)
      if (logger.isLoggable(Level.FINEST))
        logRow();

    return true;
  }

  /**
   * Closes this result set and all of its children.
   */
  public void close() throws AdapterException
  {
    // Closes the whole tree recursively, marking this set before its children.
    this.closed = true;
    if (childRows != null)
      for (int i = 0; i < childRows.length; i++)
        this.childRows[i].close();
  }

  /**
   * @return always false
   * @throws AdapterException
   */
  public boolean wasNull() throws AdapterException
  {
    return false;
  }

  /**
   * Get the number of rows updated by the latest execution
   *
   * @return always 0
   */
  public long getUpdateCount() throws AdapterException
  {
    return 0;
  }

}
