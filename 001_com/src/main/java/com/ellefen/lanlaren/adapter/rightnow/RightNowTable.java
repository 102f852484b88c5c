package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.metadata.MetaDataContainer;

/**
 * Metadata table built from a given set of columns
 */
class RightNowTable extends MetaDataContainer
{
  // Creates a meta data table
  RightNowTable(String name, RightNowColumn[] columns)
  {
    // Sets the inherited name field directly, then installs the columns.
    super.name = name;
    setFields(columns);
  }
}
