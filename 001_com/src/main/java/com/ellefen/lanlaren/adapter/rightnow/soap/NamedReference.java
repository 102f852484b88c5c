/*
 * Holds an id and a name read from the children of the current element; ID supplies its id
 * attribute, Name its text, and other children are skipped.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class NamedReference extends SoapElementParser {
	private static String revision = "$Revision: #3 $";
	protected Long id;
	protected String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	final void parseContent(XMLStreamReader streamReader, SoapContext context) throws XMLStreamException {
		while (true) {
			int eventType = streamReader.next();
			if (eventType == XMLStreamConstants.END_ELEMENT) {
				break;
			}
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String elementName = streamReader.getLocalName();
				if (elementName.equals("ID")) {
					// The extra next() consumes the end tag of an ID with no content, so the loop
					// does not take it for this element's end.
					id = Long.valueOf(streamReader.getAttributeValue(null, "id"));
					streamReader.next();
				}
				else if (elementName.equals("Name")) {
					name = parseString(streamReader, context);
				}
				else {
					skipElement(streamReader);
				}
			}
		}
	}
}
