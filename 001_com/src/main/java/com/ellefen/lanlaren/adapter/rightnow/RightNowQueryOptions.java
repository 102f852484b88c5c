package com.ellefen.lanlaren.adapter.rightnow;

public class RightNowQueryOptions
{
  static String revision = "$Revision: #1 $";

  /**
   * A new instance has a null name and both limits at -1.
   */
  public String name = null;

  public int maxRows = -1;
  public int maxCols = -1;

}
