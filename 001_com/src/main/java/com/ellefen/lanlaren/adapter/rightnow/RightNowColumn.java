package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.metadata.MetaDataFieldBase;

/**
 * Implementation for a RightNow cloud column
 */
class RightNowColumn extends MetaDataFieldBase
{

  /**
   * Only name and type are set. Remarks are always null and precision is always 0.
   */
  RightNowColumn(String columnName, int sqlType)
  {
    super.name = columnName;
    super.sqlType = sqlType;
  }

  @Override
  public String getRemarks(int encoding)
  {
    return null;
  }

  @Override
  public int getPrecision()
  {
    return 0;
  }

}
