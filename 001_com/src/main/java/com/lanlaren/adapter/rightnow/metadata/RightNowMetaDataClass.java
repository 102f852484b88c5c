/*
 * Represents one metadata class read from cached XML and creates its items and attribute
 * references. readAttributes reads the custom flag, namespace, comma-separated class and attribute
 * name lists and the primary object from NAMESPACE_URI, then calls the base class. A custom class
 * is also given a primary object name from its upper-cased namespace, passed through
 * uniqueClassName against the static lists in RightNowDatabaseMetaData.
 */
package com.lanlaren.adapter.rightnow.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.adapter.metadata.MetaDataNode;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;

import java.util.Arrays;
import java.util.LinkedList;

public class RightNowMetaDataClass extends MetaDataClassBase {

	private static String revision = "$Revision: #2 $";

	public RightNowMetaDataClass(MetaDataSource source) {
		super(source);
	}

	@Override
	protected void readAttributes(XMLStreamReader xport) throws XMLStreamException {
		custom = readBooleanAttribute(xport, RightNowDatabaseMetaData.NAMESPACE_URI,
				RightNowDatabaseMetaData.ATTR_CUSTOM, false);
		namespace = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI, "namespace");
		// The namespace must be non-null for a custom class, since it is upper-cased here.
		if (custom)
			setPrimaryObject(uniqueClassName(namespace.toUpperCase()));
		classNames = new LinkedList<String>();
		String classes = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI,
				RightNowDatabaseMetaData.ATTR_METADATA_CLASSES);
		if (classes != null)
			classNames.addAll(Arrays.asList(classes.split(",")));
		attributeNames = new LinkedList<String>();
		String attributes = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI,
				RightNowDatabaseMetaData.ATTR_METADATA_ATTRIBUTES);
		if (attributes != null)
			attributeNames.addAll(Arrays.asList(attributes.split(",")));
		primaryObject = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI,
				RightNowDatabaseMetaData.ATTR_PRIMARY_OBJECT);
		// Without a primaryObject attribute the first class name is used, so the list must then be
		// non-empty or getFirst throws.
		if (primaryObject == null)
			primaryObject = classNames.getFirst();
		super.readAttributes(xport);
	}

	private final String uniqueClassName(String prefix) {
		String name = prefix;
		int ix = 1;
		// Only reserved names are suffixed: prefix "PUBLIC" with "PUBLIC" and "PUBLIC_1" already
		// used gives "PUBLIC_2", while a non-reserved prefix is returned unchanged even if used.
		if (RightNowDatabaseMetaData.reservedSchemas.contains(prefix)) {
			while (RightNowDatabaseMetaData.usedClassNames.contains(name)) {
				name = prefix + "_" + Integer.toString(ix++);
			}
		}
		return name;
	}

	@Override
	protected MetaDataItem createItem(int ordinal) {
		return new RightNowMetaDataAttribute(this, ordinal);
	}

	@Override
	protected MetaDataNode createAttribute(MetaDataItem item) {
		return new RightNowAttributeRef(this, item);
	}

	public boolean isCustom() {
		return custom;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getLocalName() {
		// Drops any namespace prefix from the class name, e.g. "urn:x$Foo" gives "Foo".
		return RightNowDatabaseMetaData.stripNamespace(name);
	}

	public LinkedList<String> getClassNames() {
		return classNames;
	}

	public LinkedList<String> getAttributeNames() {
		return attributeNames;
	}

	public boolean hasMultipleClasses() {
		// True when more than one class name was listed; isSelectable then refuses the class.
		return classNames.size() > 1;
	}

	private boolean custom;
	private String namespace;
	private LinkedList<String> classNames;
	private LinkedList<String> attributeNames;
	private String primaryObject;

	public String getPrimaryObject()
	{
		return primaryObject;
    }

}
