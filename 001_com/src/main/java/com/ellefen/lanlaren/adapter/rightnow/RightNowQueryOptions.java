package com.ellefen.lanlaren.adapter.rightnow;

public class RightNowQueryOptions
{
  static String revision = "$Revision: #1 $";

  /**
   * A new instance has no ROQL and both positions at -1.
   */
  public String roql = null;

  public int createdTimeIndex = -1;
  public int updatedTimeIndex = -1;

}
