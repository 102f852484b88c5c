/*
 * Extracts a fault code and message from a SOAP fault element, taking them from faultcode and
 * faultstring, from exceptionCode and exceptionMessage, or from inside detail. Every source writes
 * the same two fields, so whichever is read last wins. Inside detail, an element whose name ends
 * in ErrorFault is searched for exceptionCode and exceptionMessage, a fault element supplies only
 * the message, and other children are skipped.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SoapFault extends SoapElementParser {

	String faultCode;
	String faultString;

	@Override
	final void parseContent(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
		// Example: a faultstring followed by a detail holding exceptionMessage leaves the detail
		// text in faultString.
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
			if (event == XMLStreamReader.START_ELEMENT) {
				String tag = reader.getLocalName();
				if (tag.equals("faultcode")) {
					faultCode = parseString(reader, ctx);
				} else if (tag.equals("faultstring")) {
					faultString = parseString(reader, ctx);
				} else if (tag.equals("detail")) {
					parseDetail(reader, ctx);
				} else if (tag.equals("exceptionCode")) {
					faultCode = parseString(reader, ctx);
				} else if (tag.equals("exceptionMessage")) {
					faultString = parseString(reader, ctx);
				} else {
					skipElement(reader);
				}
			}
		}
	}

	/**
	 * Entered on the detail start tag and returns on its end tag, so the outer loop resumes at the
	 * next sibling.
	 */
	private final void parseDetail(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
			if (event == XMLStreamReader.START_ELEMENT) {
				String tag = reader.getLocalName();
				// Matched by suffix, so every element name ending in ErrorFault gets the same
				// handling.
				if (tag.endsWith("ErrorFault")) {
					parseErrorFault(reader, ctx);
				} else if (tag.equals("fault")) {
					faultString = parseString(reader, ctx);
				} else {
					skipElement(reader);
				}
			}
		}
	}

	private final void parseErrorFault(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
			if (event == XMLStreamReader.START_ELEMENT) {
				String tag = reader.getLocalName();
				if (tag.equals("exceptionCode")) {
					faultCode = parseString(reader, ctx);
				} else if (tag.equals("exceptionMessage")) {
					faultString = parseString(reader, ctx);
				} else {
					skipElement(reader);
				}
			}
		}
	}

	public String getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}
	
}
