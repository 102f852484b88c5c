/*
 * Reads message bytes straight from the socket's input stream and adds each count to bytesRead, so
 * discardRemaining can tell how much of the current message is still unread. Read failures become
 * driver errors chosen by cause: a timeout, a dropped connection, another I/O error, or the end of
 * the stream.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.network;

import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.BsonStringException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads message data directly from the socket.
 */

public class SocketInputReader extends WireInputBuffer {
  /** The current revision. The value is automatically updated by the revision control system */
  public static String revision = "$Revision: #1 $";
  
  public SocketInputReader(SocketConnection connection, int size) {
    super (connection, size);
  }

  @Override
  protected int readInput(byte[] targetBuffer, int offset, int length) throws DriverSqlException {
    int bytesRead = -1;
    try {
      bytesRead = input.read(targetBuffer, offset, length);
    } catch (InterruptedIOException ioe) {
      timedOut = true;
      throw connection.errors.fromUtilException(new BsonStringException(1029));
    } catch (IOException ioe) {
      // Messages naming a receive failure or a reset connection keep their text in error 1032; any
      // other I/O error becomes error 1001, as the end of the stream does below.
      if ( ioe.getMessage().indexOf("recv failed") != -1 ||
           ioe.getMessage().indexOf("Connection reset") != -1) {
        throw connection.errors.fromUtilException(new BsonStringException(1032,ioe.getMessage(),true));
      }
      throw connection.errors.fromUtilException(new BsonStringException(1001,true));
    }
    if (bytesRead == -1) {
      // End of stream reached.
      throw connection.errors.fromUtilException(new BsonStringException(1001,true));
    }
    // The local count shadows the field, hence the explicit this.
    this.bytesRead += bytesRead;
    return bytesRead;
  }

  @Override
  protected void skipInput(int length) throws DriverSqlException {
    try {
      input.skip(length);
      // The requested length is counted, in the same way readInput counts bytes, so
      // discardRemaining's arithmetic includes skipped data.
      bytesRead += length;
    } catch (Exception e) {
      throw connection.errors.fromUtilException(new BsonStringException(1001,e.getMessage(),true));
    }
  }
  
}
