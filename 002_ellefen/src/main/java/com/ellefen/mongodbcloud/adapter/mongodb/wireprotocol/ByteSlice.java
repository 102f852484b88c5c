/*
 * Holds a window (array, offset, length) into a byte array and compares windows by their bytes, so
 * slices over different arrays or offsets are equal when their content matches. setBytes only
 * records the reference, while setQualified and setString build a new array that starts at offset
 * zero. equals and hashCode both walk only the window, which keeps them consistent for use as map
 * keys.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class ByteSlice {
	/** The revision string. */
	static String revision = "$Revision: #1 $";	

	private byte[] bytes;
	private int offset;
	private int length;

	public ByteSlice() {}

	public ByteSlice(byte[] bts, int off, int len) {
		setBytes(bts, off, len);
	}

	public void setBytes(byte[] bts, int off, int len) {
		bytes = bts;
		offset = off; 
		length = len;
	}

	/**
	 * Builds bts1, a dot, then bts0 in a new array: with "db" as bts1 and "users" as bts0 the
	 * result is "db.users", length 2+5+1=8.
	 */
	public void setQualified(byte[] bts0, int off0, int len0, byte[] bts1, int off1, int len1) {
		if (null == bts0 || 0 == len0) {
			setBytes(bts1, off1, len1);
			return;
		}
		length = len0 + len1 + 1;
		bytes = new byte[length];
		offset = 0;

		System.arraycopy(bts1, off1, bytes, 0, len1);
		bytes[len1] = (byte)'.';
		System.arraycopy(bts0, off0, bytes, len1+1, len0);
	}

	public void setString(String s) {
		try {
			bytes = s.getBytes("UTF-8");
		} catch(UnsupportedEncodingException uee) {}
		offset = 0;
		length = bytes.length;
	}

	public byte[] getBytes() { return bytes; }

	public int getOffset() { return offset; }

	public int getLength() { return length; }

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ByteSlice)) return false;
		ByteSlice bs2 = (ByteSlice)other;
		return matches(bs2.bytes, bs2.offset, bs2.length);
	}

	/**
	 * @return true if this byte sequence matches the parameter 
	 */
	public boolean matches(byte[] bts1, int off1, int len1) {
		// A length mismatch fails before any byte is read, and two null arrays count as a match.
		if (len1 != length) return false;
		if (null == bytes && null == bts1) return true;
		if (null == bytes || null == bts1) return false;

		int i = offset;
		int end = off1+len1;
		while (off1 < end) {
			if (bytes[i++] != bts1[off1++]) return false;
		}
		return true;
	}

	public int hashCode() {
		if (null == bytes || 0 == length) return 0;

		int hc = 1;

		int i = offset;
		int end = offset+length;
		while (i < end) {
			hc = 31*hc + bytes[i++];
		}

		return hc;
	}

	public String toString() {
		if (null == bytes) return null;
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}
}
