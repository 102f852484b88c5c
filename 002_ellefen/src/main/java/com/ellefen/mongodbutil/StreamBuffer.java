package com.ellefen.mongodbutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes kept in memory and read back by absolute position. Holds the rest of a message that had
 * to be taken off a shared socket.
 */
public class StreamBuffer {
    private final int growBytes;
    private byte[] data;
    private long size; // Bytes stored from position 0.

    /** Sizes are in KB: the initial capacity and the step it grows by. */
    public StreamBuffer(int initialKb, int growKb) {
        data = new byte[initialKb << 10];
        growBytes = Math.max(1, growKb) << 10;
    }

    /** Reads exactly count bytes from input and stores them at position. Returns count. */
    public int readFrom(long position, InputStream input, int count) throws BsonStringException {
        int start = (int) position;
        ensure(start + count);
        int done = 0;
        try {
            while (done < count) {
                int read = input.read(data, start + done, count - done);
                if (read < 0) {
                    throw new BsonStringException(1001, true);
                }
                done += read;
            }
        } catch (IOException e) {
            throw new BsonStringException(1001, e.getMessage(), true);
        }
        size = Math.max(size, start + count);
        return count;
    }

    /** Copies up to length stored bytes from position; there must be at least one. */
    public int read(long position, byte[] target, int offset, int length) throws BsonStringException {
        long available = size - position;
        if (available <= 0) {
            throw new BsonStringException(1001, true);
        }
        int count = (int) Math.min(length, available);
        System.arraycopy(data, (int) position, target, offset, count);
        return count;
    }

    /** Forgets the stored bytes; release also drops storage grown past the initial capacity. */
    public void clear(boolean release) throws BsonStringException {
        size = 0;
        if (release && data.length > growBytes) {
            data = new byte[growBytes];
        }
    }

    private void ensure(int capacity) {
        if (data.length < capacity) {
            byte[] larger = new byte[(capacity / growBytes + 1) * growBytes];
            System.arraycopy(data, 0, larger, 0, (int) size);
            data = larger;
        }
    }
}
