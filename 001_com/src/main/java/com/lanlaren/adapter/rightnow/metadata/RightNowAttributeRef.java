/*
 * Node of a parsed metadata class that refers to one of its items; RightNowMetaDataClass creates
 * one for each item through createAttribute, and reading its XML attributes is left wholly to the
 * base class.
 */
package com.lanlaren.adapter.rightnow.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.adapter.metadata.MetaDataNode;

public class RightNowAttributeRef extends MetaDataNode {

	private static String revision = "$Revision: #1 $";

	protected RightNowAttributeRef(MetaDataClassBase mdc, MetaDataItem item) {
		super(mdc, item);
	}

	@Override
	protected void readAttributes(XMLStreamReader xport) throws XMLStreamException {
		super.readAttributes(xport);
	}
}
