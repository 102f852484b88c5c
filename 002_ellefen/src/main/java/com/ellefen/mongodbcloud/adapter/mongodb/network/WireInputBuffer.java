package com.ellefen.mongodbcloud.adapter.mongodb.network;

import com.ellefen.mongodbcloud.adapter.ErrorFactory;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocumentParser;
import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.BsonStringException;
import com.ellefen.mongodbutil.CharsetConverter;

import java.io.InputStream;

/**
 * Provides helper functions for reading data from the host DBMS.
 */

public abstract class WireInputBuffer {
  /** The current revision. The value is automatically updated by the revision control system */
  private static String revision = "$Revision: #1 $";
  boolean timedOut; // Socket saw an IO timeout.
  public InputStream input;
  public SocketConnection connection;
  public byte[] buffer; // The base buffer.
  protected char[] charBuffer; // Assembly point for strings.
  /**
   * The bytes from readPos up to limit are unread. Bytes before readPos have already been
   * consumed.
   */
  public int readPos; // Position read so far.
  public int limit; // End of currently used buffer.
  /**
   * Counts bytes taken from the source. discardRemaining compares it with messageLength.
   */
  public int bytesRead; // Amount of data returned.
  static final int MIN_BUFFER_SIZE = 4096;
  public int messageLength; // Length of the current message.

  // Creates the input buffer for the indicated socket.
  protected WireInputBuffer(SocketConnection connection, int size) {
    // Size is in KB, so 24 gives 24576 bytes. Anything smaller than 4096 bytes is raised to 4096.
    int newLength = size << 10;
    buffer = new byte[MIN_BUFFER_SIZE > newLength ? MIN_BUFFER_SIZE : newLength];
    this.connection = connection;
    // If the stream can't be obtained, the error is ignored and input stays null.
    try {
      input = connection.socket.getInputStream();
    } catch (Exception ex) {}
  }

  // Retrieves the connection's charset converter.
  public CharsetConverter getCharsetConverter() {
    return connection.charsetConverter;
  }

  // Clears the buffer.
  public void reset() {
    limit = 0;
    readPos = 0;
    bytesRead = 0;
  }

  // Pulls the indicate number of bytes from the server.
  protected abstract int readInput(byte[] targetBuffer, int offset, int length) throws DriverSqlException;

  // Ignores data from the server.
  protected abstract void skipInput(int amount) throws DriverSqlException;

  // Pulls at least the amount of data requested from the socket into the buffer.
  public void fill(int amount) throws DriverSqlException {
    // Unread bytes move to the front so the whole tail is free, and they count toward amount. With
    // 2 bytes left and 4 needed, at least 2 more are read. A single read may bring in more, up to
    // the buffer's capacity. amount must fit in the buffer.
    int remaining = limit - readPos;
    if (remaining > 0) {
      if (0 != readPos) {
        System.arraycopy(buffer, readPos, buffer, 0, remaining);
        readPos = 0;
        limit = remaining;
      }
      amount -= remaining;
    } else {
      limit = readPos = 0;
    }
    int got = 0;
    while (got < amount) {
      int read = readInput(buffer, limit, buffer.length - limit);
      limit += read;
      got += read;
    }
  }

  // Skips the indicated amount of data from the socket.
  public void skip(int amount) throws DriverSqlException {
    // Skips inside the buffer when enough is buffered. Otherwise the buffer is dropped and the
    // rest is skipped at the source: with 10 buffered, skipping 25 skips 15 at the source.
    if (amount <= (limit - readPos)) {
      readPos += amount;
    } else {
      int skipCount = amount - (limit - readPos);
      readPos = limit = 0;
      skipInput(skipCount);
    }
  }

  // Reads a single byte from the socket.
  public byte readByte() throws DriverSqlException {
    if ((limit - readPos) < 1) {
      fill(1);
    }
    return buffer[readPos++];
  }

  // Reads an array of bytes from the socket.
  public int readBytes(byte[] target, int offset, int length) throws DriverSqlException {
    int remaining = length;
    while (remaining > 0) {
      int available = limit - readPos;
      if (remaining > available) {
        System.arraycopy(buffer, readPos, target, offset, available);
        offset += available;
        remaining -= available;
        readPos += available;
        // Refills are capped at the buffer length; the loop copies the rest chunk by chunk.
        fill((remaining < buffer.length) ? remaining : buffer.length);
      } else {
        System.arraycopy(buffer, readPos, target, offset, remaining);
        readPos += remaining;
        remaining = 0;
      }
    }
    return length;
  }

  // Reads a two byte integer from the socket.
  public short readShort() throws DriverSqlException {
    int local = readPos;
    int available = limit - local;
    byte[] buffer = this.buffer;
    if (available < 2) {
      fill(2);
      // fill moves data to index 0, so the start index is read again after filling.
      local = readPos;
    }
    readPos += 2;
    // Little-endian. The high byte is left unmasked so the sign is kept: 0x34, 0x12 gives 0x1234.
    return (short) ((buffer[local] & 0xFF) | (buffer[local + 1] << 8));
  }

  // Reads a four byte integer from the socket.
  public int readInt() throws DriverSqlException {
    int local = readPos;
    int available = limit - local;
    byte[] buffer = this.buffer;
    if (available < 4) {
      fill(4);
      local = readPos;
    }
    readPos += 4;
    // Little-endian with the sign taken from the last byte: 01 00 00 00 gives 1.
    return ((buffer[local + 3]) << 24) | ((buffer[local + 2] & 0xFF) << 16) | ((buffer[local + 1] & 0xFF) << 8) | (buffer[local] & 0xFF);
  }

  // Reads an eight byte integer from the socket.
  public long readLong() throws DriverSqlException {
    int local = readPos;
    int available = limit - local;
    byte[] buffer = this.buffer;
    if (available < 8) {
      fill(8);
      local = readPos;
    }
    readPos += 8;
    return (((long) buffer[local + 7]) << 56) | (((long) buffer[local + 6] & 0xFF) << 48) | (((long) buffer[local + 5] & 0xFF) << 40) | (((long) buffer[local + 4] & 0xFF) << 32) | (((long) buffer[local + 3] & 0xFF) << 24)
        | (((long) buffer[local + 2] & 0xFF) << 16) | (((long) buffer[local + 1] & 0xFF) << 8) | (((long) buffer[local] & 0xFF));
  }

  // Reads an IEEE-754 double value from the socket.
  public double readDouble() throws DriverSqlException {
    byte[] buffer = this.buffer;
    int local = readPos;
    if ((limit - local) < 8) {
      fill(8);
      local = readPos;
    }
    readPos += 8;
    return Double.longBitsToDouble((((long) buffer[local + 7]) << 56) | (((long) buffer[local + 6] & 0xFF) << 48) | (((long) buffer[local + 5] & 0xFF) << 40) | (((long) buffer[local + 4] & 0xFF) << 32)
        | (((long) buffer[local + 3] & 0xFF) << 24) | (((long) buffer[local + 2] & 0xFF) << 16) | (((long) buffer[local + 1] & 0xFF) << 8) | (((long) buffer[local] & 0xFF)));
  }

  // Reads a string of the specified length from the socket.
  public String readString(int length) throws DriverSqlException {
    byte[] buffer = this.buffer;
    int available = limit - readPos;
    try {
      String result;
      // Three cases. If all bytes are buffered, they are decoded in place. If the string fits in
      // the buffer, the buffered part is decoded, the rest is filled, and decoding finishes. If it
      // is larger, it is decoded chunk by chunk into the shared charBuffer.
      if (length <= available) {
        result = connection.charsetConverter.decode(buffer, readPos, length);
        readPos += length;
      } else {
        if (length < buffer.length) {
          connection.decoder.reset();
          char[] target = new char[length];
          int bytesUsed = connection.decoder.decode(buffer, readPos, available, target, 0, length, false);
          // The decoder can stop before a split multibyte character. Only the bytes it consumed
          // advance readPos; the rest are read again together with the refill.
          int moved = connection.decoder.getBytesConsumed();
          length -= moved;
          readPos += moved;
          fill(length);
          bytesUsed += connection.decoder.decode(buffer, readPos, length, target, bytesUsed, length, true);
          result = new String(target, 0, bytesUsed);
          readPos += length;
        } else {
          int chars = 0;
          if (null == charBuffer || charBuffer.length < length) {
            // Rounds down to a multiple of 1024 after adding 1024, which always leaves room for
            // length: 5000 gives 5120.
            charBuffer = new char[(length + 1024) & 0x7ffffc00];
          }
          int remainingBytes = length;
          connection.decoder.reset();
          while (remainingBytes > 0) {
            available = limit - readPos;
            if (remainingBytes > available) {
              chars += connection.decoder.decode(buffer, readPos, available, charBuffer, chars, available, false);
              int moved = connection.decoder.getBytesConsumed();
              remainingBytes -= moved;
              readPos += moved;
              fill((remainingBytes < buffer.length) ? remainingBytes : buffer.length);
            } else {
              chars += connection.decoder.decode(buffer, readPos, remainingBytes, charBuffer, chars, remainingBytes, true);
              int moved = connection.decoder.getBytesConsumed();
              length -= moved;
              readPos += moved;
              remainingBytes = 0;
            }
          }
          result = new String(charBuffer, 0, chars);
        }
      }
      return result;
    } catch (BsonStringException e) {
      throw connection.errors.fromUtilException(e);
    }
  }

  // Verifies that the message header we received has correct field values.
  public void checkHeader(int opCode, int responseTo) throws DriverSqlException {
    // The header is four little-endian ints: message length, an ignored id, then fields that must
    // equal responseTo (else 8004) and opCode (else 8003).
    messageLength = readInt();
    readInt(); // Ignore this requestId.
    int replyTo = readInt();
    int operation = readInt();
    if (responseTo != replyTo) {
      fail(8004);
    }
    if (operation != opCode) {
      fail(8003);
    }
  }

  // Passes the buffer to the parser.
  public void accept(BsonDocumentParser visitor) throws DriverSqlException {
    visitor.readFrom(this);
  }

  // Discards any data from a broken message and reports the error.
  final void fail(int reason) throws DriverSqlException {
    discardRemaining();
    throw ErrorFactory.create(reason);
  }

  // Discards data on the socket to prepare for the next message load.
  public void discardRemaining() throws DriverSqlException {
    // Empties the buffer so skip goes to the source for whatever the message still owes. A
    // 1000-byte message with 600 bytes already read skips 400.
    readPos = limit;
    if (messageLength != bytesRead) {
      skip(messageLength - bytesRead);
    }
    readPos = limit;
  }

}
