/*
 * Serializes an embedded BSON document element with the same size rule and layout as the array
 * element, plus clearElements for reuse. Its own cachedSize field hides the inherited one, so each
 * method here that uses the cache reads and writes this class's copy.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class BsonObject extends BsonElement {

    static String revision = "$Revision: #2 $";

    /**
     * Hides BsonElement.cachedSize, and the base field stays -1 for this class, which is why
     * getSize is overridden here.
     */
    int cachedSize = -1;
    	
    /** BSON object header overhead: type byte, name terminator, length prefix and terminator */	
    public static final int HEADER_OVERHEAD = 7;

    	ArrayList<BsonElement> elements;
    	
    	public BsonObject(String name) {
    		super(name);
    		super.type = BsonType.TYPE_OBJECT;
    	}
        
    	@Override
    	public int getSize() {
    		if (0 <= this.cachedSize)
    			return this.cachedSize;
    	    
    		return computeSize();
        }
        
    	@Override
    	public void writeValue(WireOutputBuffer out) {
    		if (0 > this.cachedSize)
    			computeSize();
    		// Writes the embedded document length: with name "obj" and no elements the cache is
    		// 7+3=10 and the prefix is 10-3-2=5.
    		out.writeInt(this.cachedSize - this.nameBytes.length - 2);

    		if (null != this.elements)
    			for (int i=0; i<this.elements.size(); ++i)
    				this.elements.get(i).writeTo(out);

    		// Terminator
    		out.writeByte((byte) 0);
    	}

    	public void addElement(BsonElement element) {
    		if (null == this.elements)
    			this.elements = new ArrayList<BsonElement>();
    	    
    		this.elements.add(element);
    		this.cachedSize = -1;
        }

    	public void clearElements() {
    		if (null != this.elements)
    			this.elements.clear();
    		// Reset so that the next getSize leaves out the removed children.
    		this.cachedSize = -1;
        }

    	/**
    	 * Returns the first child whose name equals the argument, or null when none matches or no
    	 * child was added.
    	 */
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
     		this.cachedSize = HEADER_OVERHEAD + this.nameBytes.length;
     
    		if (null != this.elements)
    			for (int i=0; i<this.elements.size(); ++i)
    				this.cachedSize += this.elements.get(i).getSize();
    		return this.cachedSize;
		}

}
