/*
 * Parses one relationship description from metadata XML: this side's cardinality, key attributes
 * and key type, the relationship name and navigability, then the same three facts for the other
 * class and that class's qualified name. The children must appear in exactly that order, each
 * checked with require, and the element must then end as Relationships. Enum values go through
 * fromString, so their text must match a constant name exactly.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

public class Relationship extends SoapElementParser {
	protected String name;
	protected QualifiedTypeName otherClass;
	protected Navigability navigability;
	protected Cardinality cardinality;
	/**
	 * Both key lists are appended to by readKeyList and not cleared here, so parsing twice into
	 * one instance accumulates entries.
	 */
	protected ArrayList<String> keyAttributes = new ArrayList<String>();
	protected KeyType keyType;
	protected Cardinality otherCardinality;
	protected ArrayList<String> otherKeyAttributes = new ArrayList<String>();
	protected KeyType otherKeyType;

	public Cardinality getCardinality() {
		return cardinality;
	}

	public void setCardinality(Cardinality cardinality) {
		this.cardinality = cardinality;
	}

	public ArrayList<String> getKeyAttributes() {
		return keyAttributes;
	}

	public KeyType getKeyType() {
		return keyType;
	}

	public void setKeyType(KeyType keyType) {
		this.keyType = keyType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Navigability getNavigability() {
		return navigability;
	}

	public void setNavigability(Navigability navigability) {
		this.navigability = navigability;
	}

	public Cardinality getOtherCardinality() {
		return otherCardinality;
	}

	public void setOtherCardinality(Cardinality otherCardinality) {
		this.otherCardinality = otherCardinality;
	}

	public ArrayList<String> getOtherKeyAttributes() {
		return otherKeyAttributes;
	}

	public KeyType getOtherKeyType() {
		return otherKeyType;
	}

	public void setOtherKeyType(KeyType otherKeyType) {
		this.otherKeyType = otherKeyType;
	}

	public QualifiedTypeName getOtherClass() {
		return otherClass;
	}

	public void setOtherClass(QualifiedTypeName otherClass) {
		this.otherClass = otherClass;
	}

	@Override
	final void parseContent(XMLStreamReader streamReader, SoapContext context) throws XMLStreamException {
		// Each step advances one event and requires the named start tag, so whitespace between
		// elements or a missing element makes require throw.
		streamReader.next();
		streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_2", "MyCardinality");
		// fromString uses valueOf, so text such as ZERO_OR_MORE parses but zero_or_more throws
		// IllegalArgumentException.
		cardinality = Cardinality.fromString(parseString(streamReader, context));
		// readKeyList reads MyKeyAttributes itself, so no separate next() or require comes before
		// it here.
		readKeyList(streamReader, context, "MyKeyAttributes", keyAttributes);
		streamReader.next();
		streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_2", "MyKeyType");
		keyType = KeyType.fromString(parseString(streamReader, context));
		name = parseRequiredString(streamReader, context, "urn:metadata.ws.rightnow.com/v1_2", "Name");
		streamReader.next();
		streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_2", "Navigability");
		navigability = Navigability.fromString(parseString(streamReader, context));
		streamReader.next();
		streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_2", "OtherClassCardinality");
		otherCardinality = Cardinality.fromString(parseString(streamReader, context));
		readKeyList(streamReader, context, "OtherClassKeyAttributes", otherKeyAttributes);
		streamReader.next();
		streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_2", "OtherClassKeyType");
		otherKeyType = KeyType.fromString(parseString(streamReader, context));
		streamReader.next();
		streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:metadata.ws.rightnow.com/v1_2", "OtherClassName");
		otherClass = new QualifiedTypeName();
		// QualifiedTypeName reads the content of OtherClassName; the next event must then close
		// Relationships.
		otherClass.parseContent(streamReader, context);
		streamReader.next();
		streamReader.require(XMLStreamConstants.END_ELEMENT, "urn:metadata.ws.rightnow.com/v1_2", "Relationships");
	}

	// Reads a comma-separated list of key attribute names into the given list.
	final void readKeyList(XMLStreamReader streamReader, SoapContext context, String listName, ArrayList keyList) throws XMLStreamException {
		String keyString = parseRequiredString(streamReader, context, "urn:metadata.ws.rightnow.com/v1_2", listName);
		// For example "ID,Name" adds ID and Name. Spaces are kept, so "ID, Name" adds " Name";
		// split drops trailing empty entries, while an empty string adds one empty entry.
		String[] keys = keyString.split(",");
		for (int i = 0; i < keys.length; i++) {
			keyList.add(keys[i]);
		}
	}
}
