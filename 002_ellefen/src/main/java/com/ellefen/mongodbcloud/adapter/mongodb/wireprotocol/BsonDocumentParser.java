package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireInputBuffer;
import com.ellefen.mongodbcloud.sql.DriverSQLException;
import com.ellefen.mongodbcloud.sql.types.ByteArrays;

import java.util.HashMap;

/**
 * Reads a BSON document lazily. Elements are scanned only as far as a lookup needs, and every
 * element passed is cached by name with its offsets.
 */
public class BsonDocumentParser {

	public static String revision = "$Revision: #2 $";
	
	/** Raw byte data for BSON document. */
	byte buffer[] = ByteArrays.EMPTY_BYTES;
	
	/** Length of body portion of the BSON document. Doesn't include size prefix. */
	private int bodyLength = 0;   

	/** Position of the next element in the BSON document. */
	private int position = 0;
	
	/** Index one byte past the last element. */
	private int limit = 0;

	/** Cached map of column offsets. */
	HashMap<ByteSlice, int[]> offsetCache;
	
	/** Spare buffer. */
	byte spareBuffer[] = null;

	/** Scratch offset information for reuse. */
	int scratchOffsets[] = new int[3];

	/**
	 * Cached for names known to be absent, so repeated misses skip rescanning. findOffsets checks
	 * for it by identity.
	 */
	private static final int NO_OFFSETS[] = { -1, -1, -1 };
	
	/**
	 * Resets this parser with the given byte array.
	 * @param buffer a byte buffer. 
	 */
	public void reset(byte[] buffer) {
		this.buffer = buffer;
		this.bodyLength = 0;
		this.position = 0;
		this.limit = 0;
		// offsetCache is created only by readFrom, setBuffer or resetCache, so calling reset
		// before any of them throws NullPointerException.
		this.offsetCache.clear();
	}

	/**
	 * Returns a reference to the internal buffer.
	 * @return Byte array.
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Reads a document from the given input buffer.
	 * @param in Input buffer from connection.
	 * @throws DriverSQLException
	 */
	public void readFrom(WireInputBuffer in) throws DriverSQLException  {
        // The length prefix counts itself, so 4 is the smallest value accepted and the body is the
        // rest.
        int documentLength = in.readInt();
        if (documentLength < 4)
        	throw new DriverSQLException(null, "Invalid BSON document length: " + documentLength, "HY000", -1);
        bodyLength = documentLength - 4;
        // The array is reused when it is large enough, so it may be longer than the document.
        // limit, not buffer.length, marks the end.
        if (buffer.length < bodyLength)
        	buffer = new byte[bodyLength];
		in.readBytes(buffer, 0, bodyLength);
		position = 0;
		// The body ends with the document's terminator byte, which hasNext leaves unread by
		// requiring position+1 < limit.
		limit = bodyLength;
		if (null == offsetCache)
			offsetCache = new HashMap<ByteSlice, int[]>();
		else
			offsetCache.clear();
	}

	/**
	 * Resets the document to point to a given segment of another BSON document.
	 * @param buffer Raw byte buffer containing the original document.
	 * @param offsets Integer set containing position, length, type information. 
	 */
	public void setBuffer(byte[] buffer, int[] offsets) {
		this.buffer = buffer;
		// offsets[1] is the value start of an embedded document or array, and offsets[2] is its
		// length including the prefix. For example, 10 and 20 give position 14, bodyLength 16 and
		// limit 30. The buffer is shared, not copied.
		this.position = offsets[1] + 4;
		this.bodyLength = offsets[2] - 4;
		this.limit = this.position + this.bodyLength;
		if (null == offsetCache)
			offsetCache = new HashMap<ByteSlice, int[]>();
		else
			offsetCache.clear();
	}

	/**
	 * Returns true if there are more elements to parse in the current document.
	 * @return True if any elements remain.
	 */
	public boolean hasNext() { return position+1 < limit; }
	
	/**
	 * Returns the next element of a column from the BSON data.
	 * Fills and returns a 3 element array containing
	 *   array[0] - type code offset
	 *   array[1] - offset of value
	 *   array[2] - length of data
     * @param offsets Integer array to receive offsets. 
	 * @return True if an element was found.
	 * @throws DriverSQLException
	 */
	public boolean nextElement(int offsets[]) throws DriverSQLException {

		// Return false if no more
		if (false == hasNext())
			return false;

		// Record offsets
		offsets[0] = position;
		
		// Type code
        byte dataType = buffer[position++];
        
		// Column name plus null terminator
		while (position < limit && 0 != buffer[position])
			position++;
		// An unterminated name must fail here; otherwise the value would be read past limit.
		if (position >= limit)
			throw new DriverSQLException(null, "Truncated BSON element name at offset " + offsets[0], "HY000", -1);
		position++;
		// offsets[0] is the type byte and offsets[1] the value start, so the key length is
		// offsets[1]-offsets[0]-2. For example, key "ab" at 0 gives value start 4 and length 2.
		offsets[1] = position;

		// Member data
		int elementLength = valueLength(dataType, buffer, offsets, position);
		// Comparing against limit - position keeps a huge length from overflowing the sum. The
		// negative check also catches a prefix plus overhead that wrapped past Integer.MAX_VALUE.
		if (elementLength < 0 || elementLength > limit - position)
			throw new DriverSQLException(null, "Invalid BSON element length: " + elementLength, "HY000", -1);
        position += elementLength;

		return true;
	}

	private static int readLength(byte data[], int offset) throws DriverSQLException {
		// Written as data.length - 4 so that offset + 4 cannot overflow. This bound is the whole
		// array; nextElement checks against limit.
		if (offset < 0 || offset > data.length - 4)
			throw new DriverSQLException(null, "Truncated BSON element at offset " + offset, "HY000", -1);
		int length = readInt32(data, offset);
		if (length < 0)
			throw new DriverSQLException(null, "Invalid BSON element length: " + length, "HY000", -1);
		return length;
	}

	/**
	 * Returns the number of bytes to skip past the value and stores the value's data length in
	 * offsets[2]. Unknown codes, including TYPE_UNKNOWN, throw.
	 */
	public static final int valueLength(byte dataType, byte data[], int offsets[], int offset) throws DriverSQLException {
		int elementLength;

		switch (dataType) {
			case BsonType.TYPE_STRING:
			case BsonType.TYPE_JAVASCRIPT:
			case BsonType.TYPE_SYMBOL:
				// The prefix counts the string bytes plus the terminator but not itself. For
				// example, "hi" has prefix 3 and spans 7 bytes.
				elementLength = readLength(data, offset);
				offsets[2] = 4 + elementLength;
				elementLength += 4;
				break;

			case BsonType.TYPE_ARRAY:
			case BsonType.TYPE_OBJECT:
			case BsonType.TYPE_JAVASCRIPT_WITH_SCOPE:
				// Embedded documents, and code with its scope, count their own prefix, so no 4 is
				// added.
				elementLength = readLength(data, offset);
				offsets[2] = elementLength;
				break;

			case BsonType.TYPE_BINDATA:
				// The prefix counts only the payload, so 4 for the prefix and 1 for the subtype
				// are added.
				elementLength = readLength(data, offset);
				offsets[2] = 1 + 4 + elementLength;
				elementLength += (1 + 4);
				break;

			case BsonType.TYPE_BOOLEAN:
				elementLength = offsets[2] = 1;
				break;

			case BsonType.TYPE_OBJECTID:
				elementLength = offsets[2] = 12;
				break;
			case BsonType.TYPE_DATE:
			case BsonType.TYPE_DOUBLE:
			case BsonType.TYPE_TIMESTAMP:
			case BsonType.TYPE_BIGINT:
				elementLength = offsets[2] = 8;
				break;
			case BsonType.TYPE_INTEGER:
				elementLength = offsets[2] = 4;
				break;

			case BsonType.TYPE_REGEX:
				// The value is two C strings, pattern then options, and the length runs through
				// the second NUL. offsets[2] is left unchanged for this type.
				int nullCount = 2;
				for (elementLength=0; nullCount>0; ) {
					if (offset + elementLength >= data.length)
						throw new DriverSQLException(null, "Truncated BSON element at offset " + offset, "HY000", -1);
					if (0 == data[offset + elementLength++])
						nullCount--;
				}
				break;
			case BsonType.TYPE_DBPOINTER:
				// The value is a string followed by a 12-byte id.
				elementLength = readLength(data, offset);
				offsets[2] = 4 + elementLength + 12;
				elementLength +=  4 + 12;
				break;
			
			case BsonType.TYPE_MAXKEY:
			// This case matches the signed byte -1 that 0xFF reads as.
			case BsonType.TYPE_MINKEY:
			case BsonType.TYPE_NULL:
			case BsonType.TYPE_UNDEFINED:
				// Value-less types occupy no bytes after the name.
				elementLength = offsets[2] = 0;
				break;
				
			default:
				throw new DriverSQLException(null, "Unhandled BSON type: " + dataType, "HY000", -1);
		}
		return elementLength;
	}
	
	/**
	 * Cache offset result under a fully qualified name.
	 * For handling caching for object elements handled externally.
	 * @param name full qualified name of an object.
	 * @param offsets Offsets of the object element.
	 */
	public void putOffsets(ByteSlice name, int offsets[]) {
		// Stores the caller's array, so later changes to it show through the cache.
		offsetCache.put(name, offsets);
	}
	
	/**
	 * Finds the offsets of the element whose name matches the given bytes.
	 * @param info Name bytes of the element.
	 * @return Int array with type, position, and length.
	 * @throws DriverSQLException
	 */
	public int[] parseOffsets(byte info[]) throws DriverSQLException {
		return findOffsets(new ByteSlice(info, 0, info.length), null);
	}

	/**
	 * Returns the BSON type code at the position indicated.
	 * @param offsets Offset info in the BSON document.
	 * @return The BSON type code.
	 */
	private final int typeAt(int offsets[]) {
		return (int) buffer[offsets[0]] & 0xff;
	}

	/**
	 * Find the offsets of a column's data within a BSON document.
	 * @param column The column name to find as a ByteSlice.
	 * @param mongoColumn Column used to resolve nested columns through its parent; may be null.
	 * @return Offsets and type information about the column indicated.
	 * @throws DriverSQLException
	 */
	public int[] findOffsets(ByteSlice column, MongoColumn mongoColumn) throws DriverSQLException {
		// A hit may be NO_OFFSETS, which ends the lookup without rescanning.
		int offsets[] = offsetCache.get(column);
		if (null == offsets) {
			if (null != mongoColumn) {
				MongoColumn parent = mongoColumn.getParent();
				// Nested columns resolve their parent first, recursively, and then search only
				// inside it.
				if (null != parent) {
					// Find the parent's offsets first
					offsets = findOffsets(parent.getNameBuffer(), parent);
					if (null == offsets) {
						offsetCache.put(column, NO_OFFSETS);
						return null;
					}
					// Scalars have no children, so the miss is cached.
					if (false == BsonType.isContainerType((byte) typeAt(offsets))) {
						offsetCache.put(column, NO_OFFSETS);
						return null;
					}
					// The subparser shares the buffer, and its matches land in this parser's cache
					// under parent-qualified names. A miss here is not cached, so repeating it
					// rescans the parent.
					BsonDocumentParser subdocumentParser = new BsonDocumentParser();
					subdocumentParser.setBuffer(buffer, offsets);
					offsets = scanFor(parent.getNameBuffer(), column, subdocumentParser);
					
					// Just return
					return offsets;
				}
			}
			// Top-level scanning resumes at the saved position, so each element is visited once
			// across all calls.
			while (null == offsets) {
				if (false == nextElement(scratchOffsets)) {
					offsetCache.put(column, NO_OFFSETS);
					return null;
				}
				
				// Length of column name
				int keyLength = scratchOffsets[1] - scratchOffsets[0] - 2;
				
				// Found 
				if (column.matches(buffer, scratchOffsets[0]+1, keyLength)) {
					offsets = scratchOffsets;
					offsetCache.put(column, offsets);
					// A fresh scratch array is needed because the cache now holds the previous
					// one.
					scratchOffsets = new int[3];
					break;
				} else {
					// Cache name element for later use
					ByteSlice columnName = new ByteSlice(buffer, scratchOffsets[0]+1, keyLength);
					offsetCache.put(columnName, scratchOffsets);
					scratchOffsets = new int[3];
				}
			}
		}

		if (NO_OFFSETS == offsets)
		    return null;

		return offsets;
	}

	/**
	 * Scans all elements at this level of the document for a specific column or array index.
	 * Caches results as they are found.
	 * @param parentName Fully qualified name of the parent of the subdocument being searched.
	 * @param column ByteSlice of the column or array index being retrieved.
	 * @param subdocumentParser BsonDocument parser.
	 * @return Offset information for the column or array index.  Null if not found.
	 * @throws DriverSQLException
	 */
	public int[] scanFor(ByteSlice parentName, ByteSlice column, BsonDocumentParser subdocumentParser) throws DriverSQLException {
		int[] offsets = new int[3];
		int[] columnOffsets = null;
		// Scans to the end even after a match, so every sibling gets cached. With duplicate keys,
		// the last match wins.
		while (subdocumentParser.nextElement(offsets)) {
			// Key qualified with the parent name
			ByteSlice subColumn = new ByteSlice();
			subColumn.setQualified(buffer,
					               offsets[0]+1, offsets[1]-offsets[0]-2,
					               parentName.getBytes(), parentName.getOffset(), parentName.getLength());
			
			// Cache the offsets for later use
			offsetCache.put(subColumn, offsets);
			
			// Found 
			if (column.matches(subColumn.getBytes(), subColumn.getOffset(), subColumn.getLength())) {
				columnOffsets = offsets;
			}
			
			// Allocate after as it's now in cache
			offsets = new int[3];	
		}
		return columnOffsets;
	}

	/**
	 * Builds offset info for a path using the BSON-specified type information.
	 * @param currentOffsets Offset and length information for the part of the column name under consideration.
	 * @param parentName The fully qualified name of the parent of the part under consideration.
	 * @param prefaceOfColumn Preface of column found so far.
	 * @param columnName The dotted remainder of the column name.
	 * @return Offsets and type information.
	 * @throws DriverSQLException
	 */
	public int[] findPath(int currentOffsets[], ByteSlice parentName, String prefaceOfColumn, String columnName) throws DriverSQLException {

		// Check for in cache
		ByteSlice columnSlice = new ByteSlice();
		columnSlice.setString(prefaceOfColumn + "." + columnName);
		int offsets[] = offsetCache.get(columnSlice);
		if (null != offsets)
			return offsets;
		
		// Splits on literal dots; a name with no dots gives one part.
		String partsOfColumn[] = columnName.split("\\.");
		return findPathParts(currentOffsets, parentName, prefaceOfColumn, partsOfColumn, 0);
	}

	/**
	 * Builds offset info for a path using the BSON-specified type information.
	 * @param currentOffsets Offset and length information for the part of the column name under consideration.
	 * @param parentName The fully qualified name of the parent of the part under consideration.
	 * @param prefaceOfColumn Preface of column found so far.
	 * @param partsOfColumn The column name split into parts.
	 * @param indexOfPart The part of the column name under consideration.  Not the same as the array index in BSON.
	 * @return Offsets and type information.
	 * @throws DriverSQLException
	 */
	public int[] findPathParts(int currentOffsets[], ByteSlice parentName, String prefaceOfColumn,
							   String partsOfColumn[], int indexOfPart) throws DriverSQLException {

		// Only objects and arrays can hold the next part; anything else ends the path with null.
		if (false == BsonType.isContainerType((byte) typeAt(currentOffsets)))
			return null;

		int[] nextOffsets = null;
		ByteSlice nextKey = new ByteSlice();
		
		nextKey.setString(prefaceOfColumn);
		
		String nextColumn = prefaceOfColumn;
		prefaceOfColumn += ".";
		// A key may itself contain dots, so ever longer dotted prefixes are tried. For parts a, b,
		// c under x, it tries x.a, then x.a.b, then x.a.b.c.
		while (indexOfPart < partsOfColumn.length) {
			nextColumn =  prefaceOfColumn + partsOfColumn[indexOfPart++];
			nextKey.setString(nextColumn);
			nextOffsets = offsetCache.get(nextKey);
			if (null != nextOffsets)
				break;
			
			// Need to scan
			BsonDocumentParser subdocumentParser = new BsonDocumentParser();
			subdocumentParser.setBuffer(buffer, currentOffsets);
			nextOffsets = scanFor(parentName, nextKey, subdocumentParser); 
			if (null != nextOffsets)
				break;
				
			prefaceOfColumn = nextColumn + ".";
		}

		// If a match leaves parts over, the search descends into that element, and the matched key
		// becomes the parent name.
		if (null != nextOffsets && indexOfPart < partsOfColumn.length)
			nextOffsets = findPathParts(nextOffsets, nextKey, nextColumn, partsOfColumn, indexOfPart);

		return nextOffsets;
	}

	/**
	 * Resets the offset cache for this parser.
	 * @throws DriverSQLException
	 */
	protected void resetCache()  throws DriverSQLException {
		if (null == offsetCache)
			offsetCache = new HashMap<ByteSlice, int[]>();
		else
			offsetCache.clear();
	}

	/**
	 * Converts 4 bytes to an int32.
	 * @param data Source byte array.
	 * @param offset Start position.
	 * @return Int32 result.
	 */
	static final int readInt32(byte data[], int offset) {
		// Little-endian. The top byte needs no mask because shifting by 24 drops its sign
		// extension. For example, bytes 0x10 0 0 0 give 16.
		return data[offset+3] << 24 |
			       (((int) data[offset+2] & 0xff) << 16) |
			       (((int) data[offset+1] & 0xff) <<  8) |
			       (((int) data[offset]   & 0xff));
	}

	/**
	 * Converts 8 bytes to an Int64.
	 * @param data Source byte array.
	 * @param offset Start position.
	 * @return Int64 result.
	 */
	protected final static long readInt64(byte data[], int offset) {
		// Little-endian. The top byte is sign-extended, but shifting by 56 leaves only its own 8
		// bits.
		return (long) data[offset+7]   << 56 |
		   	   (long) (data[offset+6] & 0xff) << 48 |
		   	   (long) (data[offset+5] & 0xff) << 40 |
		   	   (long) (data[offset+4] & 0xff) << 32 |
		       (long) (data[offset+3] & 0xff) << 24 |
		       (long) (data[offset+2] & 0xff) << 16 |
		       (long) (data[offset+1] & 0xff) <<  8 |
		       (long) (data[offset]   & 0xff);
	}

	/**
	 * Converts 8 bytes to a double.
	 * @param data Source byte array.
	 * @param offset Start position.
	 * @return Double result.
	 */
	static final double readDouble(byte data[], int offset) {
		// Builds the little-endian 64-bit pattern from two 32-bit halves. The low half is masked
		// with 0xFFFFFFFFL so its sign does not spill into the high half.
		return Double.longBitsToDouble(
				((long)((data[offset+7]<<24) +
				 ((data[offset+6]&0xff)<<16) +
				 ((data[offset+5]&0xff)<<8)  +
				 (data[offset+4]&0xff)) << 32) +
				  ((data[offset+3]<<24) +
				 ((data[offset+2]&0xff)<<16) +
				 ((data[offset+1]&0xff)<<8)  +
				 (data[offset]&0xff))&0xFFFFFFFFL);
	}

}
