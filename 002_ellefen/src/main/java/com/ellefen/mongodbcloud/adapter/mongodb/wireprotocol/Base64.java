/*
 * Converts between bytes and Base64 text using the alphabet A–Z, a–z, 0–9, '+' and '/'. A static
 * initializer fills an encode table and its inverse decode table, where any other character code
 * maps to -1. decodeBase64 needs a length that is a multiple of four, drops trailing '=' and
 * rejects other characters through ErrorFactory. encodeBase64 pads its output to a multiple of
 * four with '='.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.ErrorFactory;
import com.ellefen.mongodbcloud.sql.DriverException;

/**
 * Provides Base64 encoding and decoding.
 *
 */
public class Base64 {
    static String revision = "$Revision: #1 $";

    private static final char[] ENCODE_TABLE = new char[64];
    private static final byte[] DECODE_TABLE = new byte[128]; // covers the 0 to 127 characters

    static {
        int i = 0;
        for(char c = 'A'; c <= 'Z'; c++)
            ENCODE_TABLE[i++] = c;
        for(char c = 'a'; c <= 'z'; c++)
            ENCODE_TABLE[i++] = c;
        for(char c = '0'; c <= '9'; c++)
            ENCODE_TABLE[i++] = c;

        ENCODE_TABLE[i++] = '+';
        ENCODE_TABLE[i++] = '/';

        // Set all values to -1
        for(int j = 0; j < DECODE_TABLE.length; j++)
            DECODE_TABLE[j] = -1;

        // Maps each alphabet character back to its six-bit value, for example 'a' to 26.
        for(int j = 0; j < ENCODE_TABLE.length; j++)
            DECODE_TABLE[ENCODE_TABLE[j]] = (byte)j;
    }

    public static byte[] decodeBase64(char[] data, int length) throws DriverException {
        if ((length %4) != 0) {
            throw ErrorFactory.invalidLength();
        }

        int len = length;

        while ((len > 0) && ('=' == data[len-1])) {
            --len;
        }

        // Each character carries six bits. For "QUI=", len is 3 after padding is dropped, so 3*3/4
        // gives 2 output bytes.
        byte[] ret = new byte[len*3/4]; // the number of bytes to hold the decoded six bit quantities
        int j = 0;
        int tempData;
        char c1, c2, c3, c4;
        byte d1, d2, d3, d4;

        for(int i = 0; i < len;) {
            c1 = data[i++];
            c2 = data[i++];
            // A missing third or fourth character is read as 'A', value 0, so it adds only zero
            // bits; the j < ret.length checks below then skip the bytes those zeros would fill.
            c3 = (i < len) ? data[i++] : 'A';
            c4 = (i < len) ? data[i++] : 'A';

            if ((c1 > 127) || (c2 > 127) || (c3 > 127) || (c4 > 127)) {
                throw ErrorFactory.invalidCharacter();
            }

            d1 = DECODE_TABLE[c1];
            d2 = DECODE_TABLE[c2];
            d3 = DECODE_TABLE[c3];
            d4 = DECODE_TABLE[c4];

            if ((d1 < 0) || (d2 < 0) || (d3 < 0) || (d4 < 0)) {
                throw ErrorFactory.invalidCharacter();
            }

            tempData = (d1 << 2) | ((d2 >>> 4) & 0x03);
            ret[j++] = (byte)tempData;

            if (j < ret.length) {
                tempData = ((d2 & 0x0f) << 4) | ((d3 >>> 2) & 0x0f);
                ret[j++] = (byte)tempData;
            }

            if (j < ret.length) {
                tempData = ((d3 & 0x03) << 6) | (d4 & 0x3f);
                ret[j++] = (byte)tempData;
            }
        }

        return ret;
    }

    public static char[] encodeBase64(byte [] data, int length) {

        int i,j;

        // Counts the characters that carry data, ceil(length*4/3). For one input byte this is
        // (4+2)/3 = 2.
        int outputLength = ((length << 2)+2)/3;
        // Rounds up to whole four-character groups, so one input byte gives 4 output characters.
        int outputLimit = (((length + 2) / 3) << 2);

        char [] ret = new char[outputLimit];
        int t1, t2, t3;
        int o1, o2, o3, o4;

        for(i = 0, j = 0; i < length;) {
            t1 = (int)data[i++] & 0xff;
            // Missing trailing bytes count as zero, so partial groups still produce four indexes.
            t2 = (i < length) ? ((int)data[i++] & 0xff) : 0;
            t3 = (i < length) ? (int)data[i++] & 0xff : 0;

            o1 = t1 >>> 2;
            o2 = ((t1 & 0x03) << 4) | (t2 >>> 4);
            o3 = ((t2 & 0x0f) << 2) | (t3 >>> 6);
            o4 = t3 & 0x3f;

            ret[j++] = ENCODE_TABLE[o1];
            ret[j++] = ENCODE_TABLE[o2];
            // Positions at or past outputLength are padding. For one input byte, positions 2 and 3
            // become '='.
            ret[j] = ((j < outputLength) ? ENCODE_TABLE[o3] : '=');
            j++;
            ret[j] = j < outputLength ? ENCODE_TABLE[o4] : '=';
            j++;
        }

        return ret;
    }

}
