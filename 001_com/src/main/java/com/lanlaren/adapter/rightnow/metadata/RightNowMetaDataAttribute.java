/*
 * Holds one column of a metadata class as read from cached XML. readAttributes takes the four
 * operation usage levels, the custom and qualified flags and the comma-separated class and
 * attribute name lists from NAMESPACE_URI, then lets the base class read its attributes and
 * derives the ColumnTypeTable index and value handler from the result. The handler formats
 * non-null values in appendValue, and the name tests pick out ID and standard system properties
 * using the constants in RightNowDatabaseMetaData.
 */
package com.lanlaren.adapter.rightnow.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.adapter.rightnow.RightNowValueHandler;
import com.ellefen.lanlaren.adapter.rightnow.soap.Requirement;
import com.ellefen.lanlaren.error.AdapterException;

import java.util.Arrays;
import java.util.LinkedList;

public class RightNowMetaDataAttribute extends MetaDataItem {

	private static String revision = "$Revision: #1 $";


	protected RightNowMetaDataAttribute(MetaDataClassBase mdc, int ordinal) {
		super(mdc, ordinal);
	}

	@Override
	public int getSqlType() {
		// The ColumnTypeTable index set in readAttributes; getColumnLength uses it to index the
		// tables.
		return sqlType;
	}

	@Override
	protected void readAttributes(XMLStreamReader xport) throws XMLStreamException {
		String usage;
		usage = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI, "usageOnCreate");
		// A missing usage attribute defaults to ALLOWED, for each of the four operations.
		createUsage = (usage == null) ? Requirement.ALLOWED : Requirement.fromString(usage);
		usage = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI, "usageOnDestroy");
		destroyUsage = (usage == null) ? Requirement.ALLOWED : Requirement.fromString(usage);
		usage = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI, "usageOnGet");
		getUsage = (usage == null) ? Requirement.ALLOWED : Requirement.fromString(usage);
		usage = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI, "usageOnUpdate");
		updateUsage = (usage == null) ? Requirement.ALLOWED : Requirement.fromString(usage);
		custom = readBooleanAttribute(xport, RightNowDatabaseMetaData.NAMESPACE_URI, "custom", false);
		// An absent list attribute leaves an empty list rather than null; a value of "A,B" gives
		// [A, B].
		classNames = new LinkedList<String>();
		String classes = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI, "metaDataClasses");
		if (classes != null)
			classNames.addAll(Arrays.asList(classes.split(",")));
		attributeNames = new LinkedList<String>();
		String attributes = xport.getAttributeValue(RightNowDatabaseMetaData.NAMESPACE_URI, "metaDataAtributes");
		if (attributes != null)
			attributeNames.addAll(Arrays.asList(attributes.split(",")));
		qualified = readBooleanAttribute(xport, RightNowDatabaseMetaData.NAMESPACE_URI, "qualified", false);
		// The base attributes are read first because the table index and value handler below are
		// derived from the type name and JDBC type.
		super.readAttributes(xport);
		sqlType = ColumnTypeTable.typeIndex(getTypeName());
		mapping = ColumnTypeTable.valueHandlerFor(getJdbcType());
	}

	private RightNowValueHandler mapping;
	private int sqlType;
	private Requirement createUsage;
	private Requirement destroyUsage;
	private Requirement getUsage;
	private Requirement updateUsage;
	private boolean custom;
	private LinkedList<String> classNames;
	private LinkedList<String> attributeNames;
	private boolean qualified;

	public RightNowValueHandler getMapping() {
		return mapping;
	}

	public Requirement getCreateUsage() {
		return createUsage;
	}

	public Requirement getDestroyUsage() {
		return destroyUsage;
	}

	public Requirement getGetUsage() {
		return getUsage;
	}

	public Requirement getUpdateUsage() {
		return updateUsage;
	}

	public boolean isCustom() {
		return custom;
	}

	public void appendValue(StringBuilder out, Object value) throws AdapterException {
		// A null value is written as the literal null instead of being passed to the handler.
		if(value == null) {
			out.append("null");
		}
		else {
			mapping.appendValue(out, value);
		}
	}

	public boolean isObjectIdProperty() {
		// With primary object "Foo" this matches only the name "Foo.ID".
		String primaryObject = ((RightNowMetaDataClass)getMetaDataClass()).getPrimaryObject();
		return getName().equals(primaryObject + "." + RightNowDatabaseMetaData.ID_PROPERTY);
	}
	public boolean isIdProperty() {
		return getName().equals(RightNowDatabaseMetaData.ID_PROPERTY);
	}

	public LinkedList<String> getClassNames() {
		return classNames;
	}

	public LinkedList<String> getAttributeNames() {
		return attributeNames;
	}

	public boolean isQualified() {
		return qualified;
	}

	public boolean isSystemProperty() {
		// Covers the standard properties except ID, which isIdProperty tests on its own.
		if (getName().equals(RightNowDatabaseMetaData.LOOKUP_NAME_PROPERTY) ||
			getName().equals(RightNowDatabaseMetaData.CREATED_TIME_PROPERTY) ||
			getName().equals(RightNowDatabaseMetaData.UPDATED_TIME_PROPERTY) ||
			getName().equals(RightNowDatabaseMetaData.CREATED_BY_ACCOUNT_ID_PROPERTY) ||
			getName().equals(RightNowDatabaseMetaData.UPDATED_BY_ACCOUNT_ID_PROPERTY)) {
			return true;
		}
		return false;
    }
}
