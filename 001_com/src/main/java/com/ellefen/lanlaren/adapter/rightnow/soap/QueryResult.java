/*
 * Parses a query response into a list of result objects, optional paging data and an optional
 * fault. Each RNObjects entry inside RNObjectsResult is dispatched on its xsi:type to
 * GenericObject or AnalyticsReport, and any other type aborts the whole parse with an adapter
 * error. Paging and Fault children go to their own parsers, other children are skipped, and the
 * element must end as Result.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;

public class QueryResult extends SoapElementParser {
	/**
	 * Results accumulate across parses; the list is not cleared before parsing.
	 */
	protected ArrayList<BaseObject> results = new ArrayList<BaseObject>();
	protected Paging paging;
	protected SoapFault fault;

	public ArrayList<BaseObject> getResults() {
		return results;
	}

	public void setResults(ArrayList<BaseObject> results) {
		this.results = results;
	}

	public Paging getPaging() {
		return paging;
	}

	public void setPaging(Paging paging) {
		this.paging = paging;
	}

	public SoapFault getFault() {
		return fault;
	}

	public void setFault(SoapFault fault) {
		this.fault = fault;
	}

	@Override
	final void parseContent(XMLStreamReader streamReader, SoapContext context) throws XMLStreamException, AdapterException {
		while (true) {
			int eventType = streamReader.next();
			if (eventType == XMLStreamConstants.END_ELEMENT) {
				break;
			}
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				String elementName = streamReader.getLocalName();
				if (elementName.equals("RNObjectsResult")) {
					// The inner loop ends on the RNObjectsResult end tag, and every element inside
					// it must be RNObjects.
					while (true) {
						eventType = streamReader.next();
						if (eventType == XMLStreamConstants.END_ELEMENT) {
							break;
						}
						if (eventType == XMLStreamConstants.START_ELEMENT) {
							streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "RNObjects");
							String typeName = streamReader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
							// strip the namespace prefix from the xsi:type value
							typeName = typeName.substring(typeName.indexOf(':') + 1);
							// For example ns2:GenericObject becomes GenericObject; a value without
							// a colon gives indexOf -1 and is kept whole.
							if (typeName.equals("GenericObject")) {
								GenericObject obj = new GenericObject();
								obj.parseContent(streamReader, context);
								results.add(obj);
							}
							else if (typeName.equals("AnalyticsReport")) {
								AnalyticsReport obj = new AnalyticsReport();
								obj.parseContent(streamReader, context);
								results.add(obj);
							}
							else {
								throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, "Unsopported type: " + typeName);
							}
						}
					}
				}
				else if (elementName.equals("Paging")) {
					paging = new Paging();
					paging.parseContent(streamReader, context);
				}
				else if (elementName.equals("Fault")) {
					// fault and paging stay null unless their elements appear, and a later
					// duplicate replaces the earlier one.
					fault = new SoapFault();
					fault.parseContent(streamReader, context);
				}
				else {
					skipElement(streamReader);
				}
			}
		}
		streamReader.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "Result");
	}
}
