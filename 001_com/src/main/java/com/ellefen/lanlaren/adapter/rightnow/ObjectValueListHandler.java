/*
 * Handles values that are lists of generic objects, through the single instance held in INSTANCE.
 * Reading skips the whole XML element and returns a fixed placeholder string in its place. CSV
 * parsing consumes nothing, so the object list itself is never rebuilt from input. Writing emits
 * an ObjectValueList element holding the one object's ObjectType (an optional Namespace, then
 * TypeName), followed by each of its fields, which write themselves. A null value instead marks
 * the caller's open element as nil.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.GenericField;
import com.ellefen.lanlaren.adapter.rightnow.soap.GenericObject;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapElementParser;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;
import java.util.List;

public class ObjectValueListHandler extends RightNowValueHandler
{
	static String revision = "$Revision: #1 $";

	/**
	 * The constructor is private, so this is the only instance and every caller shares it.
	 */
	public static final RightNowValueHandler INSTANCE = new ObjectValueListHandler();

	private ObjectValueListHandler()
	{
	}

	@Override
	final Object readValue(XMLStreamReader xmlDataReader, char chars[], RightNowMetaDataAttribute attr)
		throws XMLStreamException
	{
		return null;
	} 

	@Override
	public int parseValues(RightNowConnection session, RightNowMetaDataAttribute attrMD, char chars[], int offset,  
		int end, List<Object> values, int valueIndex)
	{
		// Reports zero characters consumed and leaves the values list unchanged, so no value is
		// set for this field from CSV text.
		return 0;
	} 
	
	@Override
	public Object readObject(XMLStreamReader xmlDataReader, SoapContext context)
		throws XMLStreamException
	{
		Object value = null;
		// The reader is moved past the entire element, nested content included, before the
		// placeholder is returned.
		SoapElementParser.skipElement(xmlDataReader);
		value = "<OBJECT_LIST>"; // avoid null
		return value;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter xmlDataWriter, SoapContext context, DataType dt)
		throws XMLStreamException, AdapterException
	{
		if (value != null)
		{
			xmlDataWriter.writeStartElement("ns2", "ObjectValueList", "urn:generic.ws.rightnow.com/v1_2");
			// The value must be a List, or this line fails with a ClassCastException. An element
			// that is not a GenericObject fails later, at get(0).
			@SuppressWarnings("unchecked") List<GenericObject> objectList = (List<GenericObject>)value;
			int size = objectList.size();
			// Only a one-object list is written. An empty or larger list is rejected with error 40,
			// and by then the ObjectValueList start tag has already been written.
			if(size != 1)
			{
				throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, (Object)("Size of ObjectValueList is " + size + ". It is not handled."));
			}
			GenericObject obj = objectList.get(0);
			xmlDataWriter.writeStartElement("ns2", "ObjectType", "urn:generic.ws.rightnow.com/v1_2");
			// getObjectType must not return null. The Namespace element is left out when the
			// namespace is null, while TypeName is always written.
			String typeNS = obj.getObjectType().getNamespace();
			if(typeNS != null)
			{
				xmlDataWriter.writeStartElement("ns2", "Namespace", "urn:generic.ws.rightnow.com/v1_2");
				xmlDataWriter.writeCharacters(typeNS);
				xmlDataWriter.writeEndElement();
			}
			xmlDataWriter.writeStartElement("ns2", "TypeName", "urn:generic.ws.rightnow.com/v1_2");
			xmlDataWriter.writeCharacters(obj.getObjectType().getTypeName());
			xmlDataWriter.writeEndElement();
			// Closes ObjectType, so the fields that follow are its siblings inside
			// ObjectValueList.
			xmlDataWriter.writeEndElement();
			ArrayList<GenericField> values = obj.getFields();
			int nbCol = values.size();
			for(int i = 0; i < nbCol; i++)
			{
				GenericField fieldLocal = values.get(i);
				fieldLocal.writeElement(xmlDataWriter, context);
			}

			// Closes the ObjectValueList element opened at the start.
			xmlDataWriter.writeEndElement();
		}
		else
		{
			// No element is started for null. The nil attribute lands on the element the caller
			// has open, so this must run before any content is written to it, because an
			// XMLStreamWriter accepts attributes only right after a start tag.
			xmlDataWriter.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}
}
