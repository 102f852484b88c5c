package com.ellefen.rightnowutil;

/**
 * Finds a byte pattern in a byte array.
 */
public class ByteSearcher {

    public ByteSearcher() {
    }

    /**
     * Index of the first occurrence of pattern in data at or after from, or -1 if there is none.
     * An empty pattern or a start outside the data is an error.
     */
    public int indexOf(byte[] data, byte[] pattern, int from) throws ByteSearchException {
        if (pattern.length == 0 || from < 0 || from > data.length)
            throw new ByteSearchException("Invalid search: pattern length " + pattern.length + ", start " + from
                    + ", data length " + data.length);
        int last = data.length - pattern.length;
        outer:
        for (int i = from; i <= last; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
