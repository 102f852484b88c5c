/*
 * Holds rows of strings in memory and serves them one at a time as a command result. Rows are
 * appended with addRow, which checks each row's length against the column names and widens the
 * tracked width of each column to its longest non-null value. applyMinimumWidths then gives width
 * 4 to any column still at 0. Reads go through next, which sets currentRow, followed by getObject
 * on that row. Every column reports VARCHAR with precision and scale 0.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.CommandResult;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.sql.Types;
import java.util.ArrayList;

/**
 * RightNowRowBuffer is an in-memory buffer of string rows.
 */
public class RightNowRowBuffer implements CommandResult
{
  private static String revision = "$Revision: #1 $";

  private int columnCount;
  private String[] columnNames;
  private int[] columnWidths;

  /**
   * rowIndex is the position of the row the next call to next will return; currentRow is the row
   * last returned.
   */
  private int rowIndex;
  private ArrayList<String[]> rows = new ArrayList<>();
  private String[] currentRow;

  private RightNowError errors;

  /**
   * Creates a new row buffer.
   *
   * @param columnNames array of column names
   */
  RightNowRowBuffer(String[] columnNames, RightNowError errors)
  {
    this.columnNames = columnNames;
    this.errors = errors;
    this.columnCount = columnNames.length;
    this.columnWidths = new int[columnCount];
  }

  /**
   * Return the number of columns in this RowSet.
   *
   * @return the number of columns
   */
  public int getColumnCount()
  {
    return this.columnCount;
  }

  /**
   * @return always VARCHAR
   */
  public int getColumnType(int column)
  {
    return Types.VARCHAR;
  }

  /**
   * @return always 0
   */
  public int getPrecision(int column)
  {
    return 0;
  }

  /**
   * @return always 0
   */
  public int getScale(int column)
  {
    return 0;
  }

  /**
   * @return the longest value length seen in the column
   */
  public int getColumnDisplaySize(int i)
  {
    return columnWidths[i];
  }

  public String getColumnName(int i)
  {
    return this.columnNames[i];
  }

  public boolean next() throws AdapterException
  {
    // Returns false once every buffered row has been read, and right away if no rows were added.
    if (rowIndex >= rows.size())
      return false;

    currentRow = rows.get(rowIndex);
    rowIndex++;

    return true;
  }

  public Object getObject(int columnIndex) throws AdapterException
  {
    return this.currentRow[columnIndex];
  }

  public void close() throws AdapterException
  {
    // Moving rowIndex to the end makes later next calls return false.
    rowIndex = rows.size();
    currentRow = null;
  }

  final void addRow(String[] row) throws AdapterException
  {
    if (row.length != columnCount)
      throw ErrorFactory.invalidColumnCount(ErrorFactory.INVALID_COLUMN_COUNT);

    for (int i = 0; i < columnCount; i++)
    {
      String s = row[i];
      if (s != null)
      {
        int length = s.length();
        // Widths of "ab" then "abcd" give 4; nulls leave the width unchanged.
        if (length >= columnWidths[i])
          columnWidths[i] = length;
      }
    }

    rows.add(row);
  }

  final void applyMinimumWidths() throws AdapterException
  {
    // Columns holding only nulls or empty strings report display size 4 instead of 0.
    for (int i = 0; i < columnCount; i++)
      if (columnWidths[i] == 0)
        columnWidths[i] = 4;
  }
}
