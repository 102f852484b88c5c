package com.ellefen.lanlaren.sql.types;

import java.util.Arrays;

/** A binary column value, e.g. the bytes of a file attachment. */
public class BinaryData {
    private final byte[] bytes;

    /** With copy set the bytes are copied, otherwise the array is kept as given. */
    public BinaryData(byte[] bytes, boolean copy) {
        this.bytes = copy && bytes != null ? Arrays.copyOf(bytes, bytes.length) : bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
