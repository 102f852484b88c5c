/*
 * Holds one category entry read from XML: a numeric id, a name and an optional parent id.
 * parseContent walks the children of the current element and fills whichever of ID, Name and
 * ParentID it finds, skipping any other child.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CategoryItem extends SoapElementParser {
	private static String revision = "$Revision: #1 $";
	protected long id;
	protected String name;
	protected Long parentId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	@Override
	final void parseContent(XMLStreamReader streamReader, SoapContext context) throws XMLStreamException {
		// Stops at the first end tag at this level, so each child read must leave the stream on
		// that child's end tag.
		while (true) {
			int eventType = streamReader.next();
			if (eventType == XMLStreamConstants.END_ELEMENT) {
				break;
			}
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String elementName = streamReader.getLocalName();
				if (elementName.equals("ID")) {
					id = parseLong(streamReader, context);
				}
				else if (elementName.equals("Name")) {
					name = parseString(streamReader, context);
				}
				else if (elementName.equals("ParentID")) {
					// parentId stays null when ParentID is absent, while id stays 0 without an ID.
					parentId = parseLong(streamReader, context);
				}
				else {
					skipElement(streamReader);
				}
			}
		}
	}
}
