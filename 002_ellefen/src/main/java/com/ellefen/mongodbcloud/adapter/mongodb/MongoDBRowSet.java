/*
 * Holds command output as an in-memory list of string rows, each column reported as VARCHAR with
 * unknown nullability, read forward with next. addRow rejects rows of the wrong width and tracks
 * each column's longest value as its display size. computeWidths then gives a width of 4 to
 * columns that only ever held nulls or empty strings. rewind returns to before the first row, so
 * next must be called before getObject.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.ErrorFactory;
import com.ellefen.mongodbcloud.adapter.CommandRowSet;
import com.ellefen.mongodbcloud.sql.MongoDBSQLException;

import java.sql.Types;
import java.util.ArrayList;

public class MongoDBRowSet implements CommandRowSet
{
  private final ArrayList<String[]> rows;
  private final String[] columns;
  private final int columnCount;
  /**
   * The length of the longest non-null value per column; it stays 0 until computeWidths runs if no
   * value had length.
   */
  private final int[] columnWidths;

  int rowIndex;
  String[] currentRow;
  
  MongoDBRowSet(String[] columns)
  {
    this.rows = new ArrayList<String[]>();
    this.columns = columns;
    this.columnCount = columns.length;
    this.columnWidths = new int[this.columnCount];
  }

  final void addRow(String[] values) throws MongoDBSQLException
  {
    // Checked before any width changes, so a rejected row leaves the widths untouched.
    if (values.length != this.columnCount) {
      throw ErrorFactory.create(5564);
    }

    for (int idx = 0; idx < this.columnCount; idx++) {
      String value = values[idx];
      if (null != value) {
        int length = value.length();
        // For example, values "ab" then "abcd" leave a width of 4, and a later null does not lower
        // it.
        if (length >= this.columnWidths[idx]) {
          this.columnWidths[idx] = length;
        }
      }
    }

    this.rows.add(values);
  }

  final void computeWidths() throws MongoDBSQLException
  {
    for (int idx = 0; idx < this.columnCount; idx++) {
      if (this.columnWidths[idx] == 0) {
        this.columnWidths[idx] = 4;
      }
    }
  }

  @Override
  public void rewind() throws MongoDBSQLException
  {
    this.rowIndex = 0;
    this.currentRow = null;
  }

  @Override
  public Object getObject(int columnIndex) throws MongoDBSQLException
  {
    // Reads the row last returned by next; the index goes straight into the array, so it is
    // zero-based.
    return this.currentRow[columnIndex];
  }
  
  @Override
  public int getColumnCount()
  {
    return this.columnCount;
  }

  @Override
  public String getColumnName(int columnIndex)
  {
    return this.columns[columnIndex];
  }

  @Override
  public int getPrecision(int columnIndex)
  {
    return 0;
  }

  @Override
  public int getScale(int columnIndex)
  {
    return 0;
  }

  @Override
  public int getDisplaySize(int columnIndex)
  {
    return this.columnWidths[columnIndex];
  }

  @Override
  public int getColumnType(int columnIndex)
  {
    return Types.VARCHAR;
  }
  
  @Override
  public int getNullability(int columnIndex)
  {
    return java.sql.ResultSetMetaData.columnNullableUnknown;
  }

  @Override
  public boolean next() throws MongoDBSQLException
  {
    // Once every stored row has been returned, this keeps returning false until rewind.
    if (this.rowIndex >= this.rows.size()) {
      return false;
    }

    this.currentRow = this.rows.get(this.rowIndex);
    this.rowIndex += 1;
    return true;
  }
}
