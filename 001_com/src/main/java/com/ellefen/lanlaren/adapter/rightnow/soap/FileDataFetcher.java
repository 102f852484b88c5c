/*
 * Fetches the bytes of one file attached to an object over SOAP. It writes a GETFILEDATA request
 * that names the object by type and id and the file by id, invokes it, and takes the bytes either
 * from an MTOM attachment or by decoding base64 text from the FileData element. The bytes are
 * returned wrapped in a BinaryData. StAX failures, including tag mismatches caught by require,
 * become a GENERAL_ERROR AdapterException.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.adapter.rightnow.Base64Codec;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;
import com.ellefen.lanlaren.sql.types.BinaryData;

public class FileDataFetcher {

	public FileDataFetcher() {
	}

	public BinaryData getFileData(
			SoapClient soapClient, SoapContext soapContext, String typeName,
			long id, long fileId) throws AdapterException {
		XMLStreamWriter eltWriter;
		XMLStreamReader eltReader;
		byte[] data;
		char[] char_array;
		try {
			eltWriter = soapClient.beginEnvelope(soapContext,
					SoapOperation.GETFILEDATA);

			// RNObject is typed as a generic object through xsi:type, and its id goes in the id
			// attribute of the ID child.
			eltWriter.writeStartElement("RNObject");
			eltWriter.writeNamespace("xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			eltWriter.writeAttribute("xsi",
					"http://www.w3.org/2001/XMLSchema-instance", "type",
					"ns2:GenericObject");
			eltWriter.writeStartElement("ns3", "ID",
					"urn:base.ws.rightnow.com/v1_2");
			eltWriter.writeAttribute("id", String.valueOf(id));
			eltWriter.writeEndElement();
			eltWriter.writeStartElement("ns2", "ObjectType",
					"urn:generic.ws.rightnow.com/v1_2");
			// A type name of the form "namespace$type" carries its namespace
			int pos = typeName.indexOf("$");
			// For example, "CO$Survey" writes Namespace "CO" and TypeName "Survey", while
			// "Incident" writes only TypeName; only the first "$" splits the name.
			if (pos != -1) {
				eltWriter.writeStartElement("ns2", "Namespace",
						"urn:generic.ws.rightnow.com/v1_2");
				eltWriter.writeCharacters(typeName.substring(0, pos));
				eltWriter.writeEndElement();
				eltWriter.writeStartElement("ns2", "TypeName",
						"urn:generic.ws.rightnow.com/v1_2");
				eltWriter.writeCharacters(typeName.substring(pos + 1));
				eltWriter.writeEndElement();
			} else {
				eltWriter.writeStartElement("ns2", "TypeName",
						"urn:generic.ws.rightnow.com/v1_2");
				eltWriter.writeCharacters(typeName);
				eltWriter.writeEndElement();
			}
			// These close ObjectType and then RNObject, so FileID is written as a sibling of
			// RNObject.
			eltWriter.writeEndElement();
			eltWriter.writeEndElement();

			eltWriter.writeStartElement("FileID");
			eltWriter.writeAttribute("id", String.valueOf(fileId));
			eltWriter.writeEndElement();

			eltWriter.writeStartElement("DisableMTOM");
			eltWriter.writeCharacters(String.valueOf(!soapClient
					.getEnableMtom()));
			eltWriter.writeEndElement();

			// With MTOM the bytes come as an attachment, otherwise as base64 text
			if (soapClient.invoke(soapContext))
				data = soapClient.getMtomData();
			else {
				// Without an attachment, the response must be GetFileDataResponse holding
				// FileData; parseString reads its text, and one next() must then reach the
				// response end tag.
				eltReader = soapClient.getResponseReader();
				eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
						"GetFileDataResponse");
				eltReader.next();
				eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
						"FileData");
				String base64 = SoapElementParser
						.parseString(eltReader, soapContext);

				char_array = base64.toCharArray();
				// The whole base64 string is decoded, with the array length giving the number of
				// characters.
				data = Base64Codec.decode(char_array, char_array.length);
				eltReader.next();

				eltReader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
						"GetFileDataResponse");
			}

			return new BinaryData(data, false);
		} catch (XMLStreamException e) {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, e);
		}
	}

	static public FileDataFetcher instance = new FileDataFetcher();
}
