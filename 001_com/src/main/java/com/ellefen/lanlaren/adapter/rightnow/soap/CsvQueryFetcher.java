/*
 * Runs a CSV query over SOAP by writing the query parameters into a QUERYCSV envelope, invoking it
 * and collecting the answer into a CsvTables. The data comes either from an MTOM attachment or
 * from the XML response, where a FileData element or a CSVTableSet element is handed to
 * CsvTables.parseContent. StAX failures, including tag mismatches caught by require, become a
 * GENERAL_ERROR AdapterException.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

public class CsvQueryFetcher {

	public CsvQueryFetcher() {
	}

	public CsvTables queryCsv(SoapClient soapClient, SoapContext soapContext,
			String query, int pageSize, String delimiter)
			throws AdapterException {
		XMLStreamWriter eltWriter;
		XMLStreamReader eltReader;
		try {

			eltWriter = soapClient
					.beginEnvelope(soapContext, SoapOperation.QUERYCSV);

			eltWriter.writeStartElement("Query");
			eltWriter.writeCharacters(query);
			eltWriter.writeEndElement();

			eltWriter.writeStartElement("PageSize");
			eltWriter.writeCharacters(String.valueOf(pageSize));
			eltWriter.writeEndElement();

			eltWriter.writeStartElement("Delimiter");
			eltWriter.writeCharacters(delimiter);
			eltWriter.writeEndElement();

			eltWriter.writeStartElement("ReturnRawResult");
			eltWriter.writeCharacters(String.valueOf(soapClient
					.getReturnRawResults()));
			eltWriter.writeEndElement();

			eltWriter.writeStartElement("DisableMTOM");
			// DisableMTOM is the negation of the client setting, so with MTOM enabled this writes
			// false.
			eltWriter.writeCharacters(String.valueOf(!soapClient
					.getEnableMtom()));
			eltWriter.writeEndElement();

			CsvTables tables = new CsvTables();
			// A true result from invoke means the data arrived as an MTOM attachment, which
			// becomes one table, and no XML body is read.
			if (soapClient.invoke(soapContext))
				tables.addTable(soapClient.getMtomData());
			else {
				eltReader = soapClient.getResponseReader();
				eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
						"QueryCSVResponse");

				eltReader.next();

				// A FileData child means a raw result; any other element must be CSVTableSet, or
				// require throws.
				if (eltReader.getLocalName().equals("FileData")) {
					tables.parseContent(eltReader, soapContext);
					// Here parseContent must leave the reader on the FileData end tag, while the
					// CSVTableSet branch takes one more step before checking its end tag.
					eltReader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
							"FileData");
				} else {
					eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
							"CSVTableSet");
					tables.parseContent(eltReader, soapContext);

					eltReader.next();
					eltReader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
							"CSVTableSet");
				}
			}

			return tables;
		} catch (XMLStreamException e) {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, e);
		}
	}

	static public CsvQueryFetcher instance = new CsvQueryFetcher();
}
