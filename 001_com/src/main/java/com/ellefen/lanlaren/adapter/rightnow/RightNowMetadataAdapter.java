/*
 * Adapts a MetaDataRoot to SchemaInfo, handing out its metadata source and reporting no schema
 * name.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.SchemaInfo;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRoot;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;

public class RightNowMetadataAdapter extends SchemaInfo
{
  private static String revision = "$Revision: #1 $";
  
  private MetaDataRoot metadata;

  public RightNowMetadataAdapter(MetaDataRoot metadata)
  {
    this.metadata = metadata;
  }
  
  @Override
  public String getSchemaName()
  {
    // Always null, so callers get no schema name from this adapter.
    return null;
  }

  @Override
  public MetaDataSource getMetadataModel()
  {
    return metadata.getMetaDataSource();
  }
    
}
