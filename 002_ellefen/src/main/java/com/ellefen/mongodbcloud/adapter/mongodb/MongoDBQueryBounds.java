package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;

/**
 * Holds the bounds for one MongoDB query: a start and end key, each in single and array form,
 * extra keys, and an offset with a limit. The setters store the arrays they are given without
 * copying them, and the getters return those same arrays.
 */
public class MongoDBQueryBounds
  {
  private BsonElement  startKey;
  private BsonElement  startKeys[];
  private BsonElement  endKey;
  private BsonElement  endKeys[];
  private BsonElement  extraKeys[];
  /**
   * Offset and limit stay at -1 until setRange is called.
   */
  private int          offset=-1;
  private int          limit=-1;
  
  public BsonElement getStartKey()
    {
    return this.startKey;
    }
 
  public void setStartKey(BsonElement startKey)
    {
    this.startKey = startKey;
    }
  
  public BsonElement getEndKey()
    {
    return this.endKey;
    }
 
  public void setEndKey(BsonElement endKey)
    {
    this.endKey = endKey;
    }
  public BsonElement[] getStartKeys()
    {
    return startKeys;
    }

  public void setStartKeys(BsonElement[] startKeys)
    {
    this.startKeys = startKeys;
    }
  
  public BsonElement[] getEndKeys()
    {
    return this.endKeys;
    }
 
  public void setEndKeys(BsonElement[] endKeys)
    {
    this.endKeys = endKeys;
    }
  
  public void setExtraKeys(BsonElement[] extraKeys)
	{
	this.extraKeys = extraKeys;
	}
  
  public BsonElement[] getExtraKeys()
	{
	return this.extraKeys;
	}
  

  /**
   * Sets offset and limit together; no range check is made, so -1 can be passed back in.
   */
  public void setRange(int offset, int limit)
    {
    this.offset = offset;
    this.limit = limit;
    }
  
  public int getLimit()
    {
    return(this.limit);
    }
  
  public int getOffset()
    {
    return(this.offset);
    }
  
  } //MongoDBQueryBounds
