/*
 * Serves message bytes from an in-memory stream buffer instead of the socket. fill copies data
 * from a given stream into that buffer, and the inherited read methods then take bytes from it at
 * a running position. fill must run before any read because it creates the stream buffer, and
 * rewind clears the buffer and restarts both the stream position and the base buffer's pointers.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.network;

import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.BsonStringException;
import com.ellefen.mongodbutil.StreamBuffer;

import java.io.InputStream;

public class BufferedInputReader extends WireInputBuffer {
  /** The current revision. The value is automatically updated by the revision control system */
  public static String revision = "$Revision: #2 $";
  public StreamBuffer streamBuffer;
  public long position;
  
  public BufferedInputReader(SocketConnection connection, int size) {
	super(connection, size);
  }
  
  public void fill(InputStream input, int needed) throws DriverSqlException {
    if (streamBuffer == null) {
      streamBuffer = new StreamBuffer(64,24);
    }
    int result = -1;
    try {
      // Data is always written starting at stream offset 0, and the count returned is added to
      // bytesRead.
      result = streamBuffer.readFrom(0L, input, needed);
    } catch (Exception e) {
      if ( e.getMessage().indexOf("recv failed") != -1 ||
           e.getMessage().indexOf("Connection reset") != -1) {
        throw connection.errors.fromUtilException(new BsonStringException(1032,e.getMessage(),true));
      } else {
        throw connection.errors.fromException(e);
      }
    }
    
    bytesRead += result;
  }
  
  @Override
  protected int readInput(byte[] bytes, int offset, int length) throws DriverSqlException {
    int result = -1;
    try {
      result = streamBuffer.read(position, bytes, offset, length);
    } catch (BsonStringException e) {
      throw connection.errors.fromUtilException(e);
    }
    position += result;
    return result;
  }

  @Override
  protected void skipInput(int length) throws DriverSqlException {
    // Skipping only moves the position; the skipped bytes stay in the stream buffer.
    position += length;
  }

  public void rewind() throws DriverSqlException {
    if ( streamBuffer != null ) {
      try {
        streamBuffer.clear(true);
        // force skip to start at beginning
        position = 0;
      } catch (BsonStringException e) {
        throw connection.errors.fromUtilException(e);
      }
    }
    readPos = 0;
    limit = 0;
  }

}
