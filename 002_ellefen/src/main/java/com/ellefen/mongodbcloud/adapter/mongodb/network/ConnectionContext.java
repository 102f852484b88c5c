/*
 * Declares what a socket connection needs from its owner: settings, an error handler, a logger, a
 * timeout, the adapter, and reusable buffers requested by minimum size.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.network;

import com.ellefen.mongodbcloud.adapter.Adapter;
import com.ellefen.mongodbcloud.adapter.mongodb.ConnectionSettings;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDbErrors;

import java.util.logging.Logger;

/**
 * Access to the connection context.
 */

public interface ConnectionContext {
  public StringBuilder getStringBuilder ();
  public char[] getCharBuffer(int minSize);
  public Logger getLogger();
  public int getTimeout();
  public ConnectionSettings getSettings ();
  public Adapter getAdapter();
  public byte[] getByteBuffer(int minSize);
  public MongoDbErrors getErrorHandler();
}
