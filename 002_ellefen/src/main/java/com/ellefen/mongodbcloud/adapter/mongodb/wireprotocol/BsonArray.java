/*
 * Serializes a BSON array element by collecting child elements, summing their sizes into a cached
 * total, and writing the length-prefixed body and a terminator byte. getSize must run before
 * writeTo, because computeSize fills the nameBytes that the inherited writeTo emits first.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class BsonArray extends BsonElement {

	/** BSON array header overhead: type byte, name terminator, length prefix and terminator */
	public static final int HEADER_OVERHEAD = 7;
    
	ArrayList<BsonElement> elements;
	
	public BsonArray(String name) {
		super(name);
		this.type = BsonType.TYPE_ARRAY;
	}
		
	public void addElement(BsonElement element) {
		if (null == this.elements)
			this.elements = new ArrayList<BsonElement>();
	    
		this.elements.add(element);
		// Only this array's cache is reset, so add children before an enclosing document or array
		// computes its size, or that outer total stays as cached.
		super.cachedSize = -1;
    }
        
	public BsonElement getElement(String name) {
		if (null != this.elements) {
			Iterator<BsonElement> elementIter = this.elements.iterator();
			while (elementIter.hasNext()) {
				BsonElement element = elementIter.next(); 
				if (element.name.equals(name))
					return element;
			}
		}
	    
		return null;
	}

	@Override
	protected int computeSize() {
		try { this.nameBytes = this.name.getBytes("UTF-8"); } catch (UnsupportedEncodingException uee) {}    
 		super.cachedSize = HEADER_OVERHEAD + this.nameBytes.length;
 
		if (null != this.elements)
			for (int i=0; i<this.elements.size(); ++i)
				super.cachedSize += this.elements.get(i).getSize();
		return super.cachedSize;
	}

	@Override
	public void writeValue(WireOutputBuffer out) {
		if (0 > super.cachedSize)
			computeSize();
		// The body length leaves out the type byte, the name and its terminator: name "a" with no
		// elements caches 7+1=8 and writes 8-1-2=5.
		out.writeInt(super.cachedSize - this.nameBytes.length - 2);

		if (null != this.elements)
			for (int i=0; i<this.elements.size(); ++i)
				this.elements.get(i).writeTo(out);

		// Terminator
		out.writeByte((byte) 0);
	}

}
