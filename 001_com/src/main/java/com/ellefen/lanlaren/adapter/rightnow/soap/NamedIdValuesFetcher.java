/*
 * Fetches the values of a named-ID field over SOAP: an optional PackageName and the FieldName go
 * into a GETVALUESFORNAMEDID request, and each Entry of the response is read into a
 * NamedReference. StAX failures, including tag mismatches caught by require, become a
 * GENERAL_ERROR AdapterException.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;

public class NamedIdValuesFetcher {
	private static String revision = "$Revision: #2 $";

	public NamedIdValuesFetcher() {
	}

	public ArrayList<NamedReference> getValuesForNamedId(SoapClient soapClient,
			SoapContext soapContext, String packageName, String fieldName)
			throws AdapterException {

		try {

			XMLStreamWriter eltWriter = soapClient.beginEnvelope(soapContext,
					SoapOperation.GETVALUESFORNAMEDID);

			// A null package name omits this element, so only FieldName is sent.
			if (packageName != null) {
				eltWriter.writeStartElement("PackageName");
				eltWriter.writeCharacters(packageName);
				eltWriter.writeEndElement();
			}

			eltWriter.writeStartElement("FieldName");
			eltWriter.writeCharacters(fieldName);
			eltWriter.writeEndElement();

			soapClient.invoke(soapContext);

			XMLStreamReader eltReader = soapClient.getResponseReader();
			eltReader.require(XMLStreamConstants.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					SoapOperation.GETVALUESFORNAMEDID.getResponseName());

			entries = new ArrayList<NamedReference>();

			int event = eltReader.next();

			// The loop skips any event that is neither a start nor an end tag and ends at the
			// first end tag at response level. Every start tag at that level must be Entry, and no
			// entries gives an empty list.
			while (event != XMLStreamConstants.END_ELEMENT) {
				if (event == XMLStreamConstants.START_ELEMENT) {
					eltReader.require(XMLStreamConstants.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
							"Entry");
					NamedReference r = new NamedReference();
					r.parseContent(eltReader, soapContext);
					eltReader.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
							"Entry");
					entries.add(r);
				}
				event = eltReader.next();
			}

			eltReader.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					SoapOperation.GETVALUESFORNAMEDID.getResponseName());

			return entries;

		} catch (XMLStreamException e) {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, e);
		}
	}

	/**
	 * Set to a new list on each call, so it keeps the latest result.
	 */
	ArrayList<NamedReference> entries;
	static public NamedIdValuesFetcher instance = new NamedIdValuesFetcher();
}
