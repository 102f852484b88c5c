package com.ellefen.mongodbcloud.sql.navigator;

import com.ellefen.mongodbcloud.sql.ColumnSet;
import com.ellefen.mongodbcloud.sql.SelectNode;
import com.ellefen.mongodbcloud.sql.SortOrder;
import com.ellefen.mongodbcloud.sql.SortedColumnSet;
import com.ellefen.mongodbcloud.sql.SqlStatement;
import com.ellefen.mongodbcloud.sql.error.ErrorFactory;
import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.typesUtil.BinaryHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.BooleanHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.ColumnHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.DecimalHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.DoubleHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.ExtendedTypeHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.IntegerHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.SmallIntHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.StringHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.TimeHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.TimestampHandler;
import com.ellefen.mongodbcloud.sql.typesUtil.TinyIntHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.Stack;

/**
 * The purpose of this class is to write rows into a sorted order.
 */
public class SortingCursor extends RowSetCursor
  {
  // number of rows in an array block
  private static final int BLOCK_SIZE = 16;
  private static final int BLOCK_LAST_INDEX = 15;

  static final int STATE_INIT = 0;
  static final int STATE_OPEN = STATE_INIT + 1;
  static final int STATE_MERGED = STATE_OPEN + 1;
  static final int STATE_DONE = STATE_MERGED + 1;

  private final int              columnCount;
  private final int              skipCount;
  private final int              rowLimit;
  private final Object       [][] initialBlocks;
  private final Object       [][] spareBlocks;
  private final ColumnHandler[] columnComparators;
  private final File             tempDir;

  // temporary file used for list spilling or final result
  private File                   spillFile;

  // collection of data blocks, can either be the initial or set aside arrays or
  // a list of a arrays
  private Object             [][] currentBlocks;

  // number of rows in the in-memory area
  private int                memRowCount;

  // position within the in-memory view of the cursor
  private int                readPosition;

  // This is the stack of arrays to be merged.
  private Stack<Object[][]>      blockStack;

  private Object             [] currentRow;

  // stream that we use to read the spill file
  private BufferedInputStream    spillInput;

  // next element from the spill file
  private Object             [] pendingRow;

  // no spill file, inited to true, otherwise it will still be true if we are in
  // the loading state
  private boolean                loaded;

  private long                   memoryLimit;

  private long                   memoryUsed;

  private int                    sortRowLimit;

  // number of rows written so far
  private int                    rowCount;

  private int                    readCount;

  private boolean                duplicateFound;

  private boolean[]              descending, nullsFirst;

  private int[]                  keyColumns;

  private int                    keyCount;

  private boolean                distinct;

  private int spilledRows;

  public boolean skipOnOpen;

  /**
   * Initialize a sorting cursor.
   */
  public SortingCursor(SqlStatement stmt, ColumnSet columns, int[] range)
    {
    super(stmt, columns);
    skipOnOpen = true;
    tempDir = new File(stmt.connection.settings.getTempDirectory());
    distinct = columns.distinct || columns.unique;
    skipCount = range[0];
    // Skipped rows are read and counted like any other, so the limit includes them. With range {2,
    // 5}, rowLimit is 7: two rows are skipped and five returned.
    rowLimit = range[1] + skipCount;
    keyCount = ((SortedColumnSet) columns).sortOrder.assignedKeyCount();
    if (0 == keyCount)
      {
      // no keys have been assigned to the columns, look for the keys on the
      // query
      SortOrder keys = ((SortedColumnSet) ((SelectNode) stmt.plan.root).columns).sortOrder;
      if (null != keys && 0 < keys.keyCount)
        {
        int keyIndex = 0;
        int nextKey = keys.keyCount;
        boolean set[] = new boolean[columns.visibleColumnCount];
        // With 3 visible columns and query key [2], keyColumns becomes [2, 0, 1, 0] and keyCount
        // becomes 3. Slots at keyCount and beyond are never read.
        keyColumns = new int[columns.visibleColumnCount + keys.keyCount];
        descending = new boolean[keyColumns.length];
        nullsFirst = new boolean[keyColumns.length];
        for (keyIndex = 0; keyIndex < keys.keyCount; keyIndex++)
          { // mark all the columns that are to the front of the list
          if (keys.keyColumns[keyIndex] < columns.visibleColumnCount)
            {
            set[keys.keyColumns[keyIndex]] = true;
            }
          keyColumns[keyIndex] = keys.keyColumns[keyIndex];
          descending[keyIndex] = keys.descending[keyIndex];
          nullsFirst[keyIndex] = keys.nullsFirst[keyIndex];
          }
        for (keyIndex = 0; keyIndex < columns.visibleColumnCount; keyIndex++)
          { // tack on all keys that haven't already been tacked on
          // Columns not named by the query's sort keys follow as extra keys, in column order, so
          // rows that tie on the query keys still get a full ordering.
          if (!set[keyIndex]) keyColumns[nextKey++] = keyIndex;
          }
        keyCount = nextKey;
        }
      else
        {
        keyCount = columns.visibleColumnCount;
        // One all-false array serves as both flag sets, giving ascending order with nulls
        // comparing greater.
        descending = nullsFirst = new boolean[keyCount];
        keyColumns = new int[keyCount];
        for (int i = 0; i < keyColumns.length; i++)
          keyColumns[i] = i;
        }
      }
    else
      {
      descending = ((SortedColumnSet) columns).sortOrder.descending;
      nullsFirst = ((SortedColumnSet) columns).sortOrder.nullsFirst;
      keyColumns = ((SortedColumnSet) columns).sortOrder.keyColumns;
      }
    initialBlocks = new Object[BLOCK_SIZE][];
    spareBlocks = new Object[BLOCK_SIZE][];
    currentBlocks = initialBlocks;
    columnCount = columns.definitions.length;
    columnComparators = new ColumnHandler[columnCount];
    for (int i = 0; i < columnCount; i++)
      {
      DataType type = columns.definitions[i].getDataType();
      switch (type.sqlType)
        {
        case Types.TINYINT:
          columnComparators[i] = new TinyIntHandler();
          break;

        case Types.LONGVARBINARY:
        case DataType.VARBINARY:
          columnComparators[i] = new BinaryHandler();
          break;

        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
          columnComparators[i] = new StringHandler(type);
          break;

        case Types.DECIMAL:
          columnComparators[i] = new DecimalHandler();
          break;

        case Types.INTEGER:
          columnComparators[i] = new IntegerHandler();
          break;

        case Types.SMALLINT:
          columnComparators[i] = new SmallIntHandler();
          break;

        case Types.REAL:
        case Types.DOUBLE:
          columnComparators[i] = new DoubleHandler();
          break;

        case Types.BOOLEAN:
          columnComparators[i] = new BooleanHandler();
          break;

        case DataType.BIGINT:
          columnComparators[i] = new ExtendedTypeHandler();
          break;

        case Types.DATE:
        case Types.TIMESTAMP:
          columnComparators[i] = new TimestampHandler();
          break;

        case Types.TIME:
          columnComparators[i] = new TimeHandler();
          break;
        }
      }
    memoryLimit = stmt.getSortMemoryLimit();
    // Zero or an unbounded column set means memory never triggers a spill.
    if (0 == memoryLimit || columns.unbounded)
      {
      memoryLimit = Integer.MAX_VALUE;
      }
    sortRowLimit = columns.unbounded ? Integer.MAX_VALUE : stmt.getSortRowLimit();
    loaded = true;
    readPosition = -1;
    }

  /**
   * Used to produce a clone that will read from the file produced by another
   * SortingCursor, this method will share its temporary file and the
   * column handlers with its original.
   */
  private SortingCursor(SqlStatement stmt, SortingCursor original)
    {
    super(stmt, original.columns);
    spillFile = original.spillFile;
    // The clone reads from the spill file when one exists; otherwise it reads only the shared
    // in-memory block.
    loaded = null == spillFile;
    // Its first advance() opens the spill file.
    readPosition = -1;
    tempDir = original.tempDir;
    currentBlocks = original.currentBlocks;
    memRowCount = original.memRowCount;
    columnCount = original.columnCount;
    rowLimit = original.rowLimit;
    skipCount = original.skipCount;
    initialBlocks = spareBlocks = null;
    // Handlers are shared because they both decode the spill file and compare its values. A
    // different handler set could not read the same file.
    columnComparators = original.columnComparators;
    }

  /**
   * Part of the straight path, just add a row to the active block. If the
   * order is not distinct, then this is appended to the end of the block. If
   * the order is distinct, then a check is made to see if the row already
   * exists in the list, if the row exists, the insert is ignored. If the row
   * does not, then it is inserted into the correct sorted location.
   */
  @Override
  public void insertSorted(Object[] row)
    {
    int index;
    int leftValue;
    int rightValue;
    int result;
    duplicateFound = false;

    // the position can never be less than the current row count and never
    // greater than the current count +1 but is an unbound value

    if (BLOCK_SIZE == memRowCount)
      {
      // time to move from the initial block to the merge block
      growBlocks();
      }

    if (null != super.rowMap)
      {
      // register the row in the base cursor's row map
      super.rowMap.put(row, row);
      }

    // quick check for no rows, not we shouldn't have to check row count here
    if (0 != memRowCount)
      {
      // there are already rows in this block
      // scan the rows to find the row that this one needs to be positioned
      // before
      leftValue = 0;
      rightValue = memRowCount - 1;
      for (index = 0; rightValue >= leftValue;)
        {
        index = (leftValue + rightValue) / 2;
        // On an equal key in a non-distinct sort, the new row is inserted at the matched position.
        result = compareKeys(row, currentBlocks[index], 0);
        if (0 > result)
          { // value should be less than the current value, so try the top half
          rightValue = index - 1;
          }
        else if (0 < result)
          { // the current keys is greater than the existing key
            // add one to the index here because we need to insert after this
            // location, and try the bottom half
          leftValue = ++index;
          }
        else if (distinct)
          {
          duplicateFound = true;
          return;
          }
        else
          {
          // this is not distinct, so just break here and the index is the
          // location we need to insert into
          break;
          }
        }
      if (0 < memRowCount - index)
        { // need to make room to insert the row
        // Shifts entries index..14 up by one. Slot 15 is always empty here because memRowCount is
        // below BLOCK_SIZE.
        System.arraycopy(currentBlocks, index, currentBlocks, index + 1,
            BLOCK_LAST_INDEX - index);
        }
      currentBlocks[index] = row;
      memRowCount++;
      // The block is sorted, so trimming to the limit drops the largest row. This only happens
      // when rowLimit is below the block size.
      if (rowLimit < memRowCount)
        {
        // addRow counts the row just inserted, so rowCount is left one below the rows now held
        memRowCount = rowLimit;
        rowCount = rowLimit - 1;
        currentBlocks[memRowCount] = null;
        }
      }
    else
      { // first row of the block, just add it
      currentBlocks[memRowCount++] = row;
      }
    }

  /**
   * Add a row to the sort, spilling to disk when the row or memory limits are
   * exceeded. Duplicates rejected by a distinct sort are ignored.
   */
  @Override
  public void addRow(Object[] row)
    {
    insertSorted(row);

    if (!duplicateFound)
      {
      // update our current size for accounting
      currentRow = row;
      int rowSize = currentRowSize();
      memoryUsed += rowSize;
      rowCount++;

      // if the sort has exceeded the limits, then spill to disk
      if (rowCount >= sortRowLimit || memoryUsed > memoryLimit)
        {
        // Spilling also empties the in-memory blocks and resets rowCount and memoryUsed.
        spillToDisk();
        }
      }
    rowsAvailable = rowCount + spilledRows - skipCount;
    // While the skip count exceeds the rows held, the number available stays 0.
    if (rowsAvailable < 0) rowsAvailable = 0;
    }

  @Override
  public boolean isSorted(){
    return true;
  }

  @Override
  public int currentRowSize(){
    return sizeOf(currentRow);
  }

  /**
   * Remove from this sorted set the rows found in the right source, having
   * both sets in a sorted order makes this natural.
   */
  @Override
  public void mergeWith(SqlStatement stmt, RowSetCursor right)
    {
    Object[] leftRow;

    if (null == spillFile)
      {
      // the sort is in a fully loaded state
      flushBlocks();
      }
    else
      {
      // the sort has spilled, just spill the current data
      spillToDisk();
      }

    // create the set of blocks that we are to read from, this cursor will
    // act to fill the current blocks.
    SortingCursor left = new SortingCursor(stmt, this);
    // The spill file is now the clone's to read; this cursor starts without one.
    spillFile = null;

    // After the clone takes over the loaded rows, this cursor is reset to empty and refilled
    // through addRow with only the rows that survive the merge.
    loaded = true;
    spillInput = null;
    currentBlocks = initialBlocks;
    memRowCount = 0;

    memoryUsed = 0;
    rowCount = 0;

    // prime our reads for both selects
    leftRow = null;
    Object[] rightRow = null;
    boolean leftActive = left.advance();
    if (right.advance())
      {
      // scan the rows, trying to advance the two sides until one side is empty
      while (leftActive)
        {
        leftRow = left.getRow();
        int result = compareKeys(leftRow, right.getRow(), 0);
        // Each right row cancels at most one left row, because both sides advance on a match.
        if (0 == result)
          {
          // a match, so the left row is dropped
          leftActive = left.advance();
          if (!right.advance())
            {
            // with all the right spent, the rest of the left is drained below
            break;
            }
          }
        else if (0 > result)
          { // the row needs to exist in the set
          addRow(leftRow);
          leftActive = left.advance();
          }
        else
          { // current right row is not needed, so read the next
          if (!right.advance())
            {
            // when the right side is empty, just drain the left side
            break;
            }
          }
        }
      }

    // unconditionally flush out the remaining left segments
    while (leftActive)
      {
      addRow(left.getRow());
      leftActive = left.advance();
      }
    // the clone's spill file is no longer needed
    left.close();
    }

  @Override
  public void mergeAllWith(SqlStatement stmt, RowSetCursor right)
    {
    mergeWith(stmt, right);
    }

  @Override
  public Object[] getRow()
    {
    return currentRow;
    }

  @Override
  public boolean hasMoreRows()
    {
    // Before the first advance(), readPosition is -1 and is treated as 0.
    return null != pendingRow || !loaded || (-1 == readPosition ? 0 : readPosition) < memRowCount;
    }

  @Override
  public void intersectWith(SqlStatement stmt, RowSetCursor right)
    {
    if (null == spillFile)
      {
      // the sort is in a fully loaded state
      flushBlocks();
      }
    else
      {
      // the sort has spilled, just spill the current data
      spillToDisk();
      }

    // create the set of blocks that we are to read from, this cursor will
    // act to fill the current blocks.
    SortingCursor left = new SortingCursor(stmt, this);
    // The spill file is now the clone's to read; this cursor starts without one.
    spillFile = null;

    loaded = true;
    spillInput = null;
    currentBlocks = initialBlocks;
    memRowCount = 0;

    memoryUsed = 0;
    rowCount = 0;

    // prime our reads for both selects
    Object[] leftRow = null;
    Object[] rightRow = null;
    // The non-short-circuit & always advances both sides, even when the left side has just run
    // out.
    boolean cont = left.advance() & right.advance();
    while (cont)
      {
      leftRow = left.getRow();
      int result = compareKeys(leftRow, right.getRow(), 0);
      if (0 == result)
        {
        // this is the one matching case
        addRow(leftRow);
        cont = left.advance() & right.advance();
        }
      else if (0 > result)
        { // the row needs to exist in the set
        // A left row that is smaller than the current right row has no match and is dropped.
        cont = left.advance();
        }
      else
        { // current right row is not needed, so read the next
        cont = right.advance();
        }
      }
    // the clone's spill file is no longer needed
    left.close();
    }

  @Override
  public void intersectAllWith(SqlStatement stmt, RowSetCursor right)
    {
    intersectWith(stmt, right);
    }

  @Override
  public boolean advance()
    {
    // readCount counts skipped rows too, which is why rowLimit is the limit plus the skip count.
    if (readCount == rowLimit)
      {
      return false;
      }
    if (-1 == readPosition)
      {
      // first read advance()
      readPosition = 0;
      // one of a collection of blocks need to be merged to be read, unless
      // we have streamed out the work using block 0
      flushBlocks();
      if (null != spillFile)
        {
        // need to flush out the memory cache as well
        if (distinct)
          {
          // The merge in advance() returns both copies of equal rows. Spilling first lets the
          // spill merge drop the memory copy of any duplicate.
          spillToDisk();
          }
        try
          {
          spillInput = new BufferedInputStream(new FileInputStream(spillFile));
          }
        catch (IOException e)
          {
          throw ErrorFactory.create(466, e);
          }
        }

      // The nested advance() calls skip this branch because readPosition is already 0. Each
      // skipped row still raises readCount toward rowLimit.
      if(skipOnOpen) {
        // skip
        for (int i = 0; i < skipCount; ++i) {
          if(!advance()) return false;
        }
      }
      }
    currentRow = null;
    // try to retrieve data from the file
    if (null == pendingRow && !loaded)
      pendingRow = readRow(spillInput);

    // depending on the status of each buffer, read from memory, spill or both
    Object[] memRow = readPosition >= memRowCount ? null : currentBlocks[readPosition];

    if (null != memRow && null != pendingRow)
      { // both the currentBlocks list and spill have data, figure out which has
        // less
      if (0 < compareKeys(memRow, pendingRow, 0))
        { // file row has less, so it's next
        currentRow = pendingRow;
        pendingRow = readRow(spillInput);
        }
      else
        { // equals or memory is less, just consume it
        // On a tie the memory row goes first, and the spill row waits for the next call.
        currentRow = memRow;
        readPosition++;
        }
      }
    else if (null != memRow)
      {
      currentRow = memRow;
      readPosition++;
      }
    else if (null != pendingRow)
      {
      currentRow = pendingRow;
      pendingRow = readRow(spillInput);
      }
    // else there is no more data
    readCount++;
    currentIndex++;
    // readCount and currentIndex advance even when no row is left.
    return null != currentRow;
    }

  @Override
  public void close()
    {
    // release the in-memory blocks and close the spill stream
    currentBlocks = EMPTY_BLOCKS;
    memRowCount = 0;
    if (null != blockStack)
      blockStack.clear();
    if (null != spillInput)
      {
      try
        {
        spillInput.close();
        }
      catch (Exception e)
        {
        // do nothing
        }
      }
    if (null != spillFile)
      {
      // the spill file is read no more, so it is removed now and not at exit
      spillFile.delete();
      spillFile = null;
      }
    resetCursor();
    }

  @Override
  public void resetCursor()
    {
    super.resetCursor();
    readCount = 0;
    // Returning readPosition to -1 makes the next advance() merge the blocks again and reopen the
    // spill file from its start.
    readPosition = -1;
    currentIndex = -1;
    currentRow = null;
    if (null != spillFile)
      {
      // the open spill stream and the row read ahead from it are dropped, the next advance()
      // reopens the file from its start
      try
        {
        if (null != spillInput) spillInput.close();
        }
      catch (IOException e)
        {
        // nothing to do here
        }
      spillInput = null;
      pendingRow = null;
      // With a spill file, a reread must come from the file, so the cursor is marked as not
      // loaded.
      loaded = false;
      }
    }

  /**
   * Compare two rows on the key range of the base cursor.
   */
  @Override
  public int compare(Object row1, Object row2)
    {
    int rc = 0;
    Object[] left = (Object[]) row1;
    Object[] right = (Object[]) row2;

    // scan the keys for the differences
    for (int i = super.keyStart; i < super.keyStart + super.keyLength && rc == 0; i++)
      {
      Object leftColumn = left[i];
      Object rightColumn = right[i];

      if (null == leftColumn)
        {
        if (null != rightColumn)
          {
          // This comparison puts nulls after non-null values. Only columns from keyStart to
          // keyStart + keyLength are compared.
          return 1;
          }
        // else is null, both are null
        rc = 0;
        }
      else if (null == rightColumn)
        {
        rc = -1;
        }
      else
        {
        rc = columnComparators[i].compare(leftColumn, rightColumn);
        }
      }

    return rc;
    }

  @Override
  public void startLoad(SqlStatement stmt)
    {
    }

  @Override
  public void endLoad(SqlStatement stmt)
    {
    if (null == spillFile)
      {
      // the sort is in a fully loaded state
      flushBlocks();
      }
    else
      {
      // the sort has spilled, just spill the current data
      spillToDisk();
      }
    }

  @Override
  public void setSortOrder(SqlStatement stmt, SortOrder order)
    {
    }

  @Override
  public void setKeyRange(int keyStart, int keyLength)
    {
    // do nothing
    }

  @Override
  public void addAll(SqlStatement stmt, RowSetCursor input)
    {
    while (input.advance())
      {
      addRow(input.getRow());
      }
    }

  @Override
  public void appendAll(SqlStatement stmt, RowSetCursor data)
    {
    addAll(stmt,data);
    }

  /**
   * Called when the active block is full. The first time, the initial block is
   * pushed on the stack and the spare block becomes active. Afterwards the
   * spare block is merged with the blocks on the stack and the initial block
   * becomes active again.
   */
  private final void growBlocks()
    {
    int rightCount;
    int count;
    Object[][] result, rightArray;
    if (currentBlocks == initialBlocks)
      {
      // this should be the first block being processed
      if (null == blockStack)
        {
        blockStack = new Stack<Object[][]>();
        }
      // place the initial block on the base of the stack
      blockStack.push(initialBlocks);

      rightArray = spareBlocks;
      currentBlocks = rightArray;
      rightCount = BLOCK_SIZE;
      memRowCount = 0;
      return; // nothing to merge
      }

    // this is a repeat processing case
    rightArray = spareBlocks;
    rightCount = BLOCK_SIZE;

    do
      {
      // Keep block sizes on the stack growing. A block is only pushed if the top is more than 1.5
      // times its size; otherwise the two are merged and the check repeats. For example, a stack
      // of [32, 16] with a new 16-row block merges to 32, then to 64, leaving [64].
      if (rightArray.length * 1.5 < blockStack.peek().length)
        {
        blockStack.push(rightArray);
        break;
        }

      Object[][] leftArray = blockStack.pop();
      count = leftArray.length;

      // A distinct merge drops duplicates, which leaves null slots at the end of its result array.
      // Those slots must not be merged as rows.
      if (distinct)
        {
        // to get a consistent count the list may need to be trimmed, because
        // the current count is also the end of the array
        while (leftArray[count - 1] == null) count--;
        }

      int maxMerge = count + rightCount;
      // Rows beyond the limit are never needed. Because the merge emits the smallest rows first,
      // capping the result keeps exactly the rows that rank within the limit.
      if (rowLimit < maxMerge) maxMerge = rowLimit;

      result = new Object[maxMerge][];
      rightCount = mergeBlocks(result, leftArray, count, rightArray, rightCount);
      rightArray = result;

      if (blockStack.isEmpty())
        {
        blockStack.push(rightArray);
        break;
        }
      }
    while (true);
    // The merged result is always a new array, so the rows that were in initialBlocks now live
    // elsewhere and the block can be refilled.
    currentBlocks = initialBlocks;
    memRowCount = 0;
    }

  public int sizeOf(Object[] row)
    {
    int size = 0;
    if (null != row)
      {
      size = super.columns.rowSize(row);
      if(size > super.maxRowSize) super.maxRowSize = size;
      }
    return size;
    }

  /**
   * Scan the compare value at the specified location to determine the sort
   * order of the two rows.
   */
  private final int compareKeys(Object[] left, Object[] right, int level)
    {
    int rc = 0;

    int col = keyColumns[level];

    Object leftColumn = left[col];
    Object rightColumn = right[col];

    if (null == leftColumn)
      {
      if (null == rightColumn)
        {
        rc = 0;
        }
      else
        {
        // A true nullsFirst flag makes a null compare smaller than a non-null value; false makes
        // it compare greater. The descending flag does not affect where nulls fall, because only
        // non-null results are negated below.
        rc = (nullsFirst[level] ? -1 : 1);
        }
      }
    else if (null == rightColumn)
      {
      rc = (nullsFirst[level] ? 1 : -1);
      }
    else
      {
      rc = columnComparators[col].compare(leftColumn, rightColumn);
      // Only non-null comparisons are reversed for descending keys.
      if (descending[level])
        {
        rc = 0 - rc;
        }
      }

    if (0 == rc)
      {
      level++;
      // Equal on every key level means the rows are equal.
      if (level == keyCount)
        {
        return 0;
        }
      return compareKeys(left, right, level);
      }

    return rc;
    }

  /**
   * Merge two collections of blocks together
   */
  private final int mergeBlocks(Object[][] result, Object[][] leftArray,
                                int leftCount, Object[][] rightArray, int rightCount)
    {
    // current cursor within the selectively built list
    int resultPos = 0;
    // the current location of the left scan, both interval scans
    int leftPos = 0;
    int rightPos = 0;
    int spaceLeft;
    int intervalCount;
    int compareResult;

    // remove both inputs from the row count, each row placed in the result is
    // counted again below
    rowCount -= (leftCount + rightCount);

    // perform the merge operation
    while (result.length > resultPos)
      {
      if (leftPos >= leftCount)
        { // this is the check for the end of the left list
        intervalCount = rightCount - rightPos;
        spaceLeft = result.length - resultPos;
        if (intervalCount > spaceLeft)
          {
          intervalCount = spaceLeft;
          }

        // shortcut out here, the left stream is fully spent, just dup the
        // remaining items from the right stream
        System.arraycopy(rightArray, rightPos, result, resultPos, intervalCount);
        resultPos += intervalCount;
        rowCount += intervalCount;
        break;
        }
      else if (rightPos >= rightCount)
        { // this is the check for the end of the right list
        intervalCount = leftCount - leftPos;
        spaceLeft = result.length - resultPos;
        if (intervalCount > spaceLeft)
          {
          intervalCount = spaceLeft;
          }

        // shortcut out here, the right stream is fully spent, just dup the
        // remaining items from the left stream
        System.arraycopy(leftArray, leftPos, result, resultPos, intervalCount);
        resultPos += intervalCount;
        rowCount += intervalCount;
        break;
        }

      // compare the heads of both lists and take the smaller one
      compareResult = compareKeys(leftArray[leftPos], rightArray[rightPos], 0);
      // rowCount was reduced by both inputs on entry. Each comparison adds one back, so a distinct
      // match that drops the right row leaves the count one lower. With 16 + 16 rows and 3
      // matching pairs, rowCount falls by 3 and the result holds 29 rows followed by 3 nulls.
      rowCount++;
      if (0 > compareResult)
        { // this row should come from the left
        result[resultPos++] = leftArray[leftPos++];
        }
      else if (0 < compareResult)
        { // this row should come from the right list
        result[resultPos++] = rightArray[rightPos++];
        }
      else
        { // the two rows match, take from the left list
        if (distinct)
          {
          // The dropped duplicate is also removed from the memory accounting.
          memoryUsed -= sizeOf(rightArray[rightPos++]);
          }
        result[resultPos++] = leftArray[leftPos++];
        }
      }
    return resultPos;
    }

  /**
   * Write the in-memory rows to a new spill file, merging them with the
   * existing spill file if there is one, and clear the in-memory state.
   */
  public void spillToDisk()
    {
    // spilledRows counts the rows held in the newest spill file only.
    spilledRows = 0;
    BufferedOutputStream newFile = null;
    Object[] fileRow = null;
    Object[] memRow = null;
    int index;
    try
      {
      flushBlocks();

      if (0 == rowCount)
        {
        // nothing has been added since the last spill
        return;
        }

      // snapshot the number of rows in memory so our writes to the file are
      // the correct offset against the number of loaded rows
      int rowsInMemory = memRowCount;

      File creating = File.createTempFile("sort", ".tmp", tempDir);
      // deleteOnExit removes a spill file that is never explicitly deleted when the JVM ends.
      creating.deleteOnExit();
      newFile = new BufferedOutputStream(new FileOutputStream(creating));

      if (null != spillFile)
        { // this is the case when the stream has spilled once, the current
          // spill file will be merged with the new memory blocks, and the old
          // file will be closed and destroyed
        File oldSpillFile = spillFile;
        BufferedInputStream spillInput = new BufferedInputStream(new FileInputStream(oldSpillFile));
        // reference the new file as the spill so we start writing there
        spillFile = creating;
        index = 0;
        int result;
        try
          {
          // need to prime the read streams from the completed spill file and
          // the new in memory block
          fileRow = readRow(spillInput);
          memRow = memRowCount == index ? null : currentBlocks[index];
          // Writing stops once rowLimit rows are in the new file. Rows still unread from the old
          // file are discarded when it is deleted.
          do
            {
            if (null != memRow && null != fileRow)
              { // both the file and memory have rows, write the smaller one
                // first
                result = compareKeys(memRow, fileRow, 0);
                if (0 < result)
                  {
                  writeRow(newFile, fileRow);
                  fileRow = readRow(spillInput);
                  }
                else if (0 > result)
                  {
                  writeRow(newFile, memRow);
                  memRow = memRowCount == ++index ? null : currentBlocks[index];
                  }
                else
                  { // the memory row matches the file row, with the distinct
                    // flag the memory row is skipped
                  if (distinct)
                    {
                    memRow = memRowCount == ++index ? null : currentBlocks[index];
                    }
                  // On a tie the file row is written first. A non-distinct memory row stays
                  // pending for the next pass.
                  writeRow(newFile, fileRow);
                  fileRow = readRow(spillInput);
                  }
                }
              else if (null != memRow)
                {
                // the file is fully read, write the remainder from memory
                while (null != memRow)
                  {
                  writeRow(newFile, memRow);
                  memRow = memRowCount == ++index ? null : currentBlocks[index];
                  }
                // A zero byte ends the file. readRow stops on it.
                newFile.write(0);
                if (spilledRows == rowLimit)
                  {
                  newFile.write(0);
                  }
                return;
                }
              else
                { // this is the final case when memory is spent, so write the
                  // rest of the file
                while (null != fileRow)
                  {
                  writeRow(newFile, fileRow);
                  fileRow = readRow(spillInput);
                  }
                newFile.write(0);
                return;
                }
              }
          while (spilledRows != rowLimit);
          newFile.write(0);
          }
        finally
          {
          spillInput.close();
          // The old spill file has been merged into the new one, so it is deleted.
          oldSpillFile.delete();
          }
        }
      else
        { // the first case here, there are rows in the memory, and this is the
          // first spill
        spillFile = creating;
        for (index = 0; index < rowsInMemory; index++)
          {
          // Each row starts with a 0xff marker byte, followed by each column written by its
          // handler.
          newFile.write(0xff);
          for (int col = 0; col < columnCount; col++)
            {
            columnComparators[col].write(newFile, currentBlocks[index][col]);
            }
          }
        newFile.write(0);
        newFile.flush();
        newFile.close();
        spilledRows = rowsInMemory;
        }
      }
    catch (Exception e)
      {
      throw ErrorFactory.create(466, e);
      }
    finally
      {
      try
        {
        if (null != newFile)
          {
          newFile.flush();
          newFile.close();
          }
        }
      catch (Exception e)
        {
        // nothing to do here
        }
      // clear the cursor state
      currentBlocks = initialBlocks;
      memRowCount = 0;
      // After any spill, even one with nothing to write, reads come from the file rather than from
      // memory.
      loaded = false;
      memoryUsed = 0;
      rowCount = 0;
      }
    }

  /**
   * Write a row to the file, this is used in the merge case.
   */
  private final void writeRow(BufferedOutputStream spillOutput, Object[] row) throws Exception
    {
    // Feeds the rowLimit check in the spill merge.
    spilledRows++;
    spillOutput.write(0xff);
    for (int col = 0; col < columnCount; col++)
      {
      columnComparators[col].write(spillOutput, row[col]);
      }
    }

  /**
   * Read a row from the sort element stream file.
   */
  private final Object[] readRow(BufferedInputStream spillInput)
    {
    try
      {
      // Any nonzero byte begins a row. Reaching the terminator marks the cursor as loaded and
      // closes the stream.
      if (0 == spillInput.read())
        {
        // a zero marker ends the data
        loaded = true;
        spillInput.close();
        return null;
        }

      Object[] row = new Object[columnCount];
      for (int i = 0; i < columnCount; i++)
        {
        row[i] = columnComparators[i].read(spillInput);
        }
      return row;
      }
    catch (IOException e)
      {
      throw ErrorFactory.create(466, e);
      }
    }

  /**
   * Merge all in-memory blocks into a single sorted block.
   */
  private final void flushBlocks()
    {
    int rightCount;
    int count;
    Object[][] result, rightArray;
    rightArray = currentBlocks;
    rightCount = memRowCount;
    if (null == blockStack)
      {
      // this is only the initial block, so just copy out the initial block
      currentBlocks = new Object[memRowCount][];
      // The copy is sized to the row count, which detaches the readable data from initialBlocks.
      System.arraycopy(rightArray, 0, currentBlocks, 0, memRowCount);
      }
    else
      {
      // this the case where there are items on the stack that have to be merged
      // together, the current pending items are merged at the top of the stack

      while (!blockStack.isEmpty())
        { // merge each block on the stack with the pending rows
        // The most recent, smallest blocks are on top. They are merged into the accumulated rows
        // first, so the result grows toward the largest block.
        Object[][] leftArray = blockStack.pop();
        count = leftArray.length;

        if (distinct)
          {
          // to get a consistent count the list may need to be trimmed, because
          // the current count is also the end of the array
          while (leftArray[count - 1] == null) count--;
          }

        int maxMerge = count + rightCount;
        if (rowLimit < maxMerge) maxMerge = rowLimit;

        result = new Object[maxMerge][];
        rightCount = mergeBlocks(result, leftArray, count, rightArray, rightCount);
        rightArray = result;
        }
      currentBlocks = rightArray;
      // mergeBlocks keeps rowCount equal to the number of rows it has placed, so after the last
      // merge rowCount is the length of the merged data.
      memRowCount = rowCount;
      }
    }
  }
