package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.util.ArrayList;
import java.util.Iterator;

public class BsonDocument {

	static String revision = "$Revision: #1 $";
	
	/**
	 * -1 means not computed; any non-negative value is reused by getSize and writeTo.
	 */
	int cachedSize = -1;
	
	public static final int EMPTY_SIZE = 5;          // Size of an empty BSON document: length prefix plus terminator

	ArrayList<BsonElement> elements;
	
	public BsonDocument() {
	}
	
	/**
	 * Returns serialized size of the Document in bytes.
	 * Used to pre-compute the serialized Document size in bytes. 
	 * @return Int byte count.
	 */
	public int getSize() {
		if (0 <= cachedSize)
			return cachedSize;
	    
		return computeSize();
	}
    
	/**
	 * Recursive method to find the total serialized size.
	 * @return Int byte count.
	 */
	final int computeSize() {
		// Example: one boolean named "a" adds 2 + 1 + 1, giving 9 bytes.
		cachedSize = EMPTY_SIZE;

		if (null != elements)
			for (int i=0; i<elements.size(); ++i)
				cachedSize += elements.get(i).getSize();

		return cachedSize; 
	}
	
	/**
	 * Recursive method to serialize the Document object into a WireOutputBuffer.
	 * @param out Output stream.
	 */
	public void writeTo(WireOutputBuffer out) {
		// Computing sizes also fills each element's nameBytes, which writeTo needs.
		if (0 > cachedSize)
			computeSize();
		out.writeInt(cachedSize);

		if (null != elements)
			for (int i=0; i<elements.size(); ++i)
				elements.get(i).writeTo(out);

		// Terminator
		out.writeByte((byte) 0);
	}

	/**
	 * Adds a column / value to the Document.
	 * @param element Name / value object.
	 */
	public void addElement(BsonElement element) {
		if (null == elements)
			elements = new ArrayList<BsonElement>();
	    
		elements.add(element);
		// Only this method clears the cache. A change made inside a child element after its size
		// was taken is not reflected.
		cachedSize = -1;
	}

	/**
	 * Fetches a column / value from the Field list by name.
	 * @param name Column name.
	 * @return Object from Field list.
	 */
	public BsonElement getElement(String name) {
		if (null != elements) {
			Iterator<BsonElement> elementIter = elements.iterator();
			while (elementIter.hasNext()) {
				BsonElement element = elementIter.next(); 
				// Returns the first match. An element with a null name throws here.
				if (element.name.equals(name))
					return element;
			}
		}
	    
		return null;
	}
}
