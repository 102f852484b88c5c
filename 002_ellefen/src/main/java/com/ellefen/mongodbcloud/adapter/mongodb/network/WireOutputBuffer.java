package com.ellefen.mongodbcloud.adapter.mongodb.network;

import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.BsonStringException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Assembles an outgoing message in memory and sends it in one write. The write methods index the
 * array directly, so reserve enough room first.
 */
public class WireOutputBuffer {
  /** The current revision. The value is automatically updated by the revision control system */
  private static String revision = "$Revision: #1 $";
  public SocketConnection connection; // Owner of the socket.
  private OutputStream output;
  protected byte[] buffer; // Working area.
  protected int position; // Current write position.

  // Sets up the buffer with the socket and an assembly area.
  public WireOutputBuffer(SocketConnection connection, int size) {
    this.connection = connection;
    // Size is in KB: 64 gives 65536 bytes.
    buffer = new byte[size << 10];
    try {
      output = connection.socket.getOutputStream();
    } catch (Exception ex) {}
  }

  // Emits a single byte.
  public void writeByte(byte data) {
    buffer[position++] = data;
  }

  // Emits an array of bytes.
  public void writeBytes(byte[] data, int length) {
    int index = position;
    for (int i = 0; i < length; i++) {
      buffer[index++] = data[i];
    }
    position += length;
  }

  // Emits a four byte integer value.
  public void writeInt(int data) {
    // Little-endian: 1 is written as 01 00 00 00.
    int index = position;
    buffer[index] = (byte) data;
    buffer[index + 1] = (byte) (data >> 8);
    buffer[index + 2] = (byte) (data >> 16);
    buffer[index + 3] = (byte) (data >> 24);
    position += 4;
  }

  // Emits an eight byte integer value.
  public void writeLong(long data) {
    int index = position;
    buffer[index++] = (byte) data;
    buffer[index++] = (byte) (data >> 8);
    buffer[index++] = (byte) (data >> 16);
    buffer[index++] = (byte) (data >> 24);
    buffer[index++] = (byte) (data >> 32);
    buffer[index++] = (byte) (data >> 40);
    buffer[index++] = (byte) (data >> 48);
    buffer[index++] = (byte) (data >> 56);
    position += 8;
  }

  // Writes an IEEE-754 floating point value to the buffer.
  public void writeDouble(double data) {
    writeLong(Double.doubleToLongBits(data));
  }

  // Writes a string to the buffer. The null term is emitted.
  public void writeString(String string) {
    // Writes UTF-8 bytes plus a zero terminator, so "ab" takes 3 bytes.
    byte[] utf8 = null;
    try {
      utf8 = string.getBytes("UTF-8");
    } catch (UnsupportedEncodingException uee) {}
    writeBytes(utf8, utf8.length);
    writeByte((byte) 0);
  }

  // Pushes data out the socket.
  protected void writeBuffer(int offset, int length) throws DriverSqlException {
    // A zero length sends nothing and leaves position unchanged. After a send, position returns to
    // 0 for the next message. A timeout becomes error 1018 with the text of message 1033.
    if (length == 0) {
      return;
    }
    try {
      output.write(buffer, offset, length);
      output.flush();
    } catch (InterruptedIOException ioe) {
      // Convert the message, rethrow the exception 
      String text = BsonStringException.formatMessage(1033, null);
      throw connection.errors.fromUtilException(new BsonStringException(1018, text));
    } catch (IOException ioe) {
      throw connection.errors.fromUtilException(new BsonStringException(1018, ioe.getMessage()));
    }
    position = 0;
  }

  // Allocates and prepares the buffer for a new message.
  public void reserve(int length) {
    // Grows to the length plus 4096, rounded down to a multiple of 4096: 5000 gives 8192. The old
    // contents are not kept. The length is then written as the message's first int.
    if (buffer.length < length) {
      buffer = new byte[(length + 4096) & 0x7ffff000];
    }
    position = 0;
    writeInt(length);
  }

  // Emits any remaining data to the socket.
  public void flush() throws DriverSqlException {
    writeBuffer(0, position);
  }

}
