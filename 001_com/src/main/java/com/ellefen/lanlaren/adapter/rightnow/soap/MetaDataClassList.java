/*
 * Gathers every MetaDataClass child of the current element into classes, in document order,
 * handing each to a new MetaDataClass parser.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

/**
 * Unlimited list of MetaDataClass elements.
 */
public class MetaDataClassList extends SoapElementParser {
	ArrayList<MetaDataClass> classes = new ArrayList<MetaDataClass>(); 
	
	@Override
	final void parseContent(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
		// Each nested parse consumes its own end tag, so this loop stops on the list's end tag;
		// any other child name makes require throw.
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
			if (event == XMLStreamReader.START_ELEMENT) {
				reader.require(XMLStreamReader.START_ELEMENT, messagesNs, "MetaDataClass");

				MetaDataClass mdClass = new MetaDataClass();
				mdClass.parseContent(reader, ctx);
				classes.add(mdClass);
			}
		}
	}
}
