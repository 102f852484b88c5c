package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.ReferenceSource;
import com.ellefen.lanlaren.adapter.RowReader;
import com.ellefen.lanlaren.adapter.metadata.MetaDataNode;
import com.ellefen.lanlaren.adapter.query.NestedQueryNode;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.lib.LogBuffer;

/**
 * Implements the reference interface used to retrieve values.
 */
public class RightNowReference extends RightNowRecord implements ReferenceSource
{

  private MetaDataNode metadata;

  final boolean empty;

  /**
   * Constructor
   *
   * @param reference the query reference to read
   */
  RightNowReference(RightNowConnection soapQuery, NestedQueryNode reference)
  {
    super(soapQuery, reference);

    this.metadata = reference.getQuery().getMetaDataNode();
    // Fixed at construction: true only when the reference has neither columns nor subqueries.
    this.empty = getColumnCount() == 0 && getSubQueryCount() == 0;
  }

  /**
   * References have no children.
   */
  public RowReader getChild(int i) throws AdapterException
  {
    // Always throws, which matches getChildCount returning 0.
    throw new IndexOutOfBoundsException();
  }

  /**
   * @return always 0
   */
  public int getChildCount()
  {
    return 0;
  }

  /**
   * @return the metadata of the referenced node
   */
  public MetaDataNode getMetadata()
  {
    return this.metadata;
  }

  // Writes the reference with its signature to the log buffer
  final void writeReference(LogBuffer lb)
  {
    // Unlike writeResult, both writers open and close their own REFERENCE tag. This one writes the
    // signature; writeReferenceWithData writes the values.
    lb.openTag("REFERENCE");
    lb.addAttribute("name", metadata.getItem().getName());
    writeSignature(lb);
    lb.closeTag();
  }

  // Writes the reference with its values to the log buffer
  final void writeReferenceWithData(LogBuffer lb)
  {
    lb.openTag("REFERENCE");
    lb.addAttribute("name", metadata.getItem().getName());
    writeValues(lb);
    lb.closeTag();
  }

  public RightNowMetaDataAttribute[] getColumns()
  {
    // Returns the inherited array itself, so changes made by a caller affect this record.
    return super.columns;
  }
}
