/*
 * Asks over SOAP when the metadata last changed and returns the text of the LastChangeDateTime
 * element as an unparsed string. The request has no children, and the response must be
 * GetMetaDataLastChangeTimeResponse wrapping that element, or require throws and a GENERAL_ERROR
 * AdapterException results.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

public class MetaDataLastChangeTimeFetcher {

	public MetaDataLastChangeTimeFetcher() {
	}

	public String getMetaDataLastChangeTime(SoapClient soapClient,
			SoapContext soapContext) throws AdapterException {
		try {
			soapClient.beginEnvelope(soapContext,
					SoapOperation.GETMETADATALASTCHANGETIME);
			soapClient.invoke(soapContext);

			XMLStreamReader eltReader = soapClient.getResponseReader();
			eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"GetMetaDataLastChangeTimeResponse");

			eltReader.next();

			eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"LastChangeDateTime");
			String lastChangeDateTime = SoapElementParser.parseString(
					eltReader, soapContext);

			// One step must then reach the response end tag, so no other element may follow
			// LastChangeDateTime.
			eltReader.next();

			eltReader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"GetMetaDataLastChangeTimeResponse");

			return lastChangeDateTime;
		} catch (XMLStreamException e) {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, e);
		}
	}

	static public MetaDataLastChangeTimeFetcher instance = new MetaDataLastChangeTimeFetcher();
}
