/*
 * Fetches class metadata with a GETMETADATA call that writes no request children. The
 * GetMetaDataResponse element is parsed into a list of MetaDataClass through MetaDataClassList,
 * and StAX failures become a GENERAL_ERROR AdapterException.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;

public class MetaDataFetcher {

	public MetaDataFetcher() {
	}

	public ArrayList<MetaDataClass> getMetaData(SoapClient soapClient,
			SoapContext soapContext) throws AdapterException {
		try {
			soapClient.beginEnvelope(soapContext,
					SoapOperation.GETMETADATA);
			// The boolean from invoke is not checked, so the body is read only as XML.
			soapClient.invoke(soapContext);

			XMLStreamReader eltReader = soapClient.getResponseReader();
			eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"GetMetaDataResponse");

			MetaDataClassList metaDataClasses = new MetaDataClassList();
			metaDataClasses.parseContent(eltReader, soapContext);

			eltReader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"GetMetaDataResponse");
			metaData = metaDataClasses.classes;
			return metaData;

		} catch (XMLStreamException e) {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, e);
		}
	}

	/**
	 * Holds the list returned by the latest call on this object.
	 */
	ArrayList<MetaDataClass> metaData;
	static public MetaDataFetcher instance = new MetaDataFetcher();
}
