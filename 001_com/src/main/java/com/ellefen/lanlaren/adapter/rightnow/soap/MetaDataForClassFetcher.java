/*
 * Fetches metadata for named classes by writing one ClassName element per name into a
 * GETMETADATAFORCLASS request and invoking it. GetMetaDataForClassResponse is then parsed into a
 * list of MetaDataClass through MetaDataClassList. StAX failures become a GENERAL_ERROR
 * AdapterException.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;

public class MetaDataForClassFetcher {

	public MetaDataForClassFetcher() {
	}

	public ArrayList<MetaDataClass> getMetaDataForClass(SoapClient soapClient,
			SoapContext soapContext, String[] classname, SoapType[] classnames,
			String[] packageName) throws AdapterException {

		try {

			XMLStreamWriter eltWriter = soapClient.beginEnvelope(soapContext,
					SoapOperation.GETMETADATAFORCLASS);

			// A null array sends no ClassName elements, and duplicate names are sent as given.
			if (classname != null)
				for (int i = 0; i < classname.length; i++) {
					eltWriter.writeStartElement("ClassName");
					eltWriter.writeCharacters(classname[i]);
					eltWriter.writeEndElement();
				}

			// The boolean result is not checked, so the response is read only as XML.
			soapClient.invoke(soapContext);

			XMLStreamReader eltReader = soapClient.getResponseReader();
			eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"GetMetaDataForClassResponse");

			MetaDataClassList metaDataClasses = new MetaDataClassList();
			metaDataClasses.parseContent(eltReader, soapContext);

			eltReader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"GetMetaDataForClassResponse");
			metaData = metaDataClasses.classes;
			return metaData;
		} catch (XMLStreamException e) {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, e);
		}
	}

	/**
	 * Keeps the list from the latest call on this object.
	 */
	ArrayList<MetaDataClass> metaData;
	static public MetaDataForClassFetcher instance = new MetaDataForClassFetcher();
}
