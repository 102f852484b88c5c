/*
 * Runs an object query over SOAP with a QUERYOBJECTS request. The request carries the query text,
 * a generic object template whose namespace and type name come from the query's FROM clause, and
 * the page size. The response's Result element is then parsed into a QueryResult. The reader must
 * start on the response element, so one step reaches Result, and one more step after parsing must
 * reach the QueryObjectsResponse end tag. Mismatches and other StAX failures become a
 * GENERAL_ERROR AdapterException.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;

public class ObjectQueryFetcher {

	public ObjectQueryFetcher() {
	}

	/**
	 * The query is sent as given; an upper-cased copy serves only to find the object type. The
	 * returned list always holds exactly one QueryResult.
	 */
	public ArrayList<QueryResult> queryObjects(SoapClient soapClient,
			SoapContext soapContext, String query, int pageSize)
			throws AdapterException {
		XMLStreamReader eltReader;
		XMLStreamWriter eltWriter;
		ArrayList<QueryResult> results;

		try {

			eltWriter = soapClient.beginEnvelope(soapContext,
					SoapOperation.QUERYOBJECTS);

			String upperQuery = query.toUpperCase();
			eltWriter.writeStartElement("Query");
			eltWriter.writeCharacters(query);
			eltWriter.writeEndElement();

			String rnNamespace = "urn:objects.ws.rightnow.com/v1_2";

			// Take the object type from the FROM clause, ignoring LIMIT and WHERE
			int pos = upperQuery.indexOf(" LIMIT ");
			if (pos != -1)
				upperQuery = upperQuery.substring(0, pos);

			int fromIndex = upperQuery.indexOf(" FROM ");
			int whereIndex = upperQuery.indexOf(" WHERE ");
			String fullObjectType;
			// For example, "SELECT Incident FROM Incident WHERE ID > 5 LIMIT 10" is cut to "SELECT
			// INCIDENT FROM INCIDENT WHERE ID > 5", and the text between " FROM " and " WHERE "
			// gives "INCIDENT", so the type name is sent upper-cased.
			if (whereIndex == -1)
				fullObjectType = upperQuery.substring(fromIndex + 6);
			else
				fullObjectType = upperQuery.substring(fromIndex + 6, whereIndex);

			// A qualified type "package.type" names its own namespace
			String objectType;
			int dotIndex = fullObjectType.indexOf('.');
			// For "CO.Survey", the type splits at the first dot into namespace "co", lower-cased,
			// and type "SURVEY"; without a dot, the objects namespace stays.
			if (dotIndex == -1)
				objectType = fullObjectType;
			else {
				rnNamespace = fullObjectType.substring(0, dotIndex)
						.toLowerCase();
				objectType = fullObjectType.substring(dotIndex + 1);
			}

			eltWriter.writeStartElement("ObjectTemplates");
			eltWriter.writeNamespace("xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			eltWriter.writeAttribute("xsi",
					"http://www.w3.org/2001/XMLSchema-instance", "type",
					"ns2:GenericObject");
			eltWriter.writeStartElement("ns2", "ObjectType",
					"urn:generic.ws.rightnow.com/v1_2");
			eltWriter.writeStartElement("ns2", "Namespace",
					"urn:generic.ws.rightnow.com/v1_2");
			eltWriter.writeCharacters(rnNamespace);
			eltWriter.writeEndElement();
			eltWriter.writeStartElement("ns2", "TypeName",
					"urn:generic.ws.rightnow.com/v1_2");
			eltWriter.writeCharacters(objectType);
			eltWriter.writeEndElement();
			eltWriter.writeEndElement();
			eltWriter.writeEndElement();

			eltWriter.writeStartElement("PageSize");
			eltWriter.writeCharacters(String.valueOf(pageSize));
			eltWriter.writeEndElement();

			// The boolean from invoke is not used, and the body is read as XML.
			soapClient.invoke(soapContext);

			eltReader = soapClient.getResponseReader();

			eltReader.next();
			eltReader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"Result");
			results = new ArrayList<QueryResult>();
			QueryResult result = new QueryResult();
			result.parseContent(eltReader, soapContext);
			results.add(result);

			eltReader.next();

			eltReader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2",
					"QueryObjectsResponse");

			return results;
		} catch (XMLStreamException e) {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, e);
		}

	}

	static public ObjectQueryFetcher instance = new ObjectQueryFetcher();
}
