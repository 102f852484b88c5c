/*
 * Fills a metadata class description from a MetaDataClass element in two phases: first a fixed
 * sequence of Attributes and four required boolean flags, then optional children in any order.
 * Attribute and relationship entries are each parsed by their own element parser and appended to
 * lists, while DerivedFrom and Name become QualifiedTypeName objects. Unknown optional children
 * are logged at CONFIG level and skipped.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A MetaDataClass element: its Attributes, the CanCreate, CanDestroy, CanGet and CanUpdate
 * flags, followed by the optional DerivedFrom, MetaDataLink, Name and Relationships elements.
 */
public class MetaDataClass extends SoapElementParser {

	/**
	 * Parsing appends to whichever list object is held, so after setAttributes or setRelationships
	 * later parsing adds to the replacement.
	 */
	protected ArrayList<MetaDataAttribute> attributes = new ArrayList<MetaDataAttribute>();
	/**
	 * Set only from required elements; a nil one yields null and throws NullPointerException when
	 * unboxed.
	 */
	protected boolean canCreate, canDestroy, canGet, canUpdate;
	protected QualifiedTypeName derivedFrom;
	protected String metaDataLink;
	protected QualifiedTypeName name;
	protected ArrayList<Relationship> relationships = new ArrayList<Relationship>();
	
	public ArrayList<MetaDataAttribute> getAttributes() {
		return attributes;
	}
	public void setAttributes(ArrayList<MetaDataAttribute> attributes) {
		this.attributes = attributes;
	}
	public boolean isCanCreate() {
		return canCreate;
	}
	public void setCanCreate(boolean canCreate) {
		this.canCreate = canCreate;
	}
	public boolean isCanDestroy() {
		return canDestroy;
	}
	public void setCanDestroy(boolean canDestroy) {
		this.canDestroy = canDestroy;
	}
	public boolean isCanGet() {
		return canGet;
	}
	public void setCanGet(boolean canGet) {
		this.canGet = canGet;
	}
	public boolean isCanUpdate() {
		return canUpdate;
	}
	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}
	public QualifiedTypeName getDerivedFrom() {
		return derivedFrom;
	}
	public String getMetaDataLink() {
		return metaDataLink;
	}
	public void setMetaDataLink(String metaDataLink) {
		this.metaDataLink = metaDataLink;
	}
	public QualifiedTypeName getName() {
		return name;
	}
	public void setName(QualifiedTypeName name) {
		this.name = name;
	}
	public ArrayList<Relationship> getRelationships() {
		return relationships;
	}
	public void setRelationships(ArrayList<Relationship> relationships) {
		this.relationships = relationships;
	}
	public void addRelationship(Relationship rel) {
		relationships.add(rel);
	}

	@Override
	final void parseContent(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
        int event;
		try {
			// The first event after the MetaDataClass start tag must be the Attributes start tag,
			// with no whitespace between.
			reader.next();
			reader.require(XMLStreamReader.START_ELEMENT, metadataNs, "Attributes");
			for (event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
				if (event == XMLStreamReader.START_ELEMENT) {
					// Every child of Attributes must be a MetaDataAttributeList; each nested parse
					// stops on its own end tag.
					reader.require(XMLStreamReader.START_ELEMENT, metadataNs, "MetaDataAttributeList");
					MetaDataAttribute attribute = new MetaDataAttribute();
					attribute.parseContent(reader, ctx);
					attributes.add(attribute);
				}
			}
			reader.require(XMLStreamReader.END_ELEMENT, metadataNs, "Attributes");
				
			// Fixed order: each call advances one event and requires exactly that element, so a
			// missing or reordered flag throws.
			canCreate = parseRequiredBoolean(reader, ctx, metadataNs, "CanCreate");
			canDestroy = parseRequiredBoolean(reader, ctx, metadataNs, "CanDestroy");
			canGet = parseRequiredBoolean(reader, ctx, metadataNs, "CanGet");
			canUpdate = parseRequiredBoolean(reader, ctx, metadataNs, "CanUpdate");
			
			// Relationships may repeat and each occurrence adds an entry, while a repeated
			// DerivedFrom, MetaDataLink or Name overwrites the earlier value.
			for (event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
				if (event == XMLStreamReader.START_ELEMENT) {
					String localName = reader.getLocalName();
					// Names are compared by reference, as in MetaDataAttribute.
					if (localName == "DerivedFrom") {
						derivedFrom = new QualifiedTypeName();
						derivedFrom.parseContent(reader, ctx);
					} else if (localName == "MetaDataLink") {
						metaDataLink = parseString(reader, ctx);
					} else if (localName == "Name") {
						name = new QualifiedTypeName();
						name.parseContent(reader, ctx);
					} else if (localName == "Relationships") {
						Relationship relationship = new Relationship();
						relationship.parseContent(reader, ctx);
						relationships.add(relationship);
					} else {
						Logger logger = ctx.getLogger();
						if (logger.isLoggable(Level.CONFIG))
							ctx.getLogger().logp(Level.CONFIG, logger.getName(), "ElementMetaDataClass.parse", "Unhandled attribute element: " + localName);
						skipElement(reader);
					}
				}
			}
			// The closing tag is checked in the messages namespace, while the children above are
			// checked in the metadata namespace.
			reader.require(XMLStreamReader.END_ELEMENT, messagesNs, "MetaDataClass");
		} catch (XMLStreamException xse) {
			throw xse;
		}
	}
}
