/*
 * Fetches the entries of a hierarchical named-ID field: the field name goes into a
 * GETVALUESFORNAMEDIDHIERARCHY request, and each Entry child of the response is read into a
 * CategoryItem. The loop stops at the first end tag it meets at response level, which must be the
 * response's own. Any StAX failure becomes a GENERAL_ERROR AdapterException.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;

public class NamedIdHierarchyValuesFetcher {
	private static String revision = "$Revision: #2 $";

	public NamedIdHierarchyValuesFetcher() {
	}

	public ArrayList<CategoryItem> getValuesForNamedIdHierarchy(
			SoapClient soapClient, SoapContext soapContext, String fieldName)
			throws AdapterException {
		XMLStreamWriter eltWriter;
		try {

			eltWriter = soapClient.beginEnvelope(soapContext,
					SoapOperation.GETVALUESFORNAMEDIDHIERARCHY);

			eltWriter.writeStartElement("FieldName");
			eltWriter.writeCharacters(fieldName);
			eltWriter.writeEndElement();

			soapClient.invoke(soapContext);

			XMLStreamReader eltReader = soapClient.getResponseReader();
			eltReader.require(
					XMLStreamConstants.START_ELEMENT,
					"urn:messages.ws.rightnow.com/v1_2",
					SoapOperation.GETVALUESFORNAMEDIDHIERARCHY
							.getResponseName());

			entries = new ArrayList<CategoryItem>();

			// Events other than start and end tags, such as whitespace text between entries, are
			// passed over, and a response with no entries yields an empty list.
			int event = eltReader.next();

			while (event != XMLStreamConstants.END_ELEMENT) {
				if (event == XMLStreamConstants.START_ELEMENT) {
					eltReader.require(XMLStreamConstants.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
							"Entry");
					CategoryItem ci = new CategoryItem();
					// CategoryItem.parseContent must leave the reader on the Entry end tag, or the
					// following require throws.
					ci.parseContent(eltReader, soapContext);
					eltReader.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
							"Entry");
					entries.add(ci);
				}
				event = eltReader.next();
			}
			eltReader.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					SoapOperation.GETVALUESFORNAMEDIDHIERARCHY
							.getResponseName());

			return entries;
		} catch (XMLStreamException e) {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, e);
		}
	}

	/**
	 * Replaced by a fresh list on each call, so it holds the latest result.
	 */
	ArrayList<CategoryItem> entries;
	static public NamedIdHierarchyValuesFetcher instance = new NamedIdHierarchyValuesFetcher();
}
