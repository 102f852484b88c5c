/*
 * Holds the description of one metadata attribute and fills it from the child elements of a
 * MetaDataAttributeList, which may come in any order. Each recognized child goes through the
 * shared helpers of SoapElementParser, with DataType and the four Usage elements mapped through
 * their fromString methods. Unknown children are logged at CONFIG level and skipped. Setters exist
 * for only some fields, so the rest are set only by parsing.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A MetaDataAttributeList element describing one attribute of a metadata class.
 */
public class MetaDataAttribute extends SoapElementParser {

	/**
	 * Left null when the DataType element is absent.
	 */
	protected DataType dataType;
	protected String dataTypeName;
	protected String metaDataLink;
	/**
	 * Primitive flags stay false when their element is absent.
	 */
	protected boolean deprecated;
	protected String description;
	/**
	 * Null when the element is absent or nil, since parseInteger returns null for nil.
	 */
	protected Integer maxLength, maxValue, minValue;
	protected String name;
	protected String pattern;
	protected boolean nullable;
	/**
	 * The four usage fields stay null unless their Usage element appears.
	 */
	protected Requirement usageOnCreate;
	protected Requirement usageOnDestroy;
	protected Requirement usageOnGet;
	protected Requirement usageOnUpdate;
	protected boolean usedAsName;

	public DataType getDataType() {
		return dataType;
	}
	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
	public String getDataTypeName() {
		return dataTypeName;
	}
	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}
	public String getMetaDataLink() {
		return metaDataLink;
	}
	public boolean isDeprecated() {
		return deprecated;
	}
	public String getDescription() {
		return description;
	}
	public Integer getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}
	public Integer getMaxValue() {
		return maxValue;
	}
	public Integer getMinValue() {
		return minValue;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isNullable() {
		return nullable;
	}
	public String getPattern() {
		return pattern;
	}
	public Requirement getUsageOnCreate() {
		return usageOnCreate;
	}
	public void setUsageOnCreate(Requirement usageOnCreate) {
		this.usageOnCreate = usageOnCreate;
	}
	public Requirement getUsageOnDestroy() {
		return usageOnDestroy;
	}
	public void setUsageOnDestroy(Requirement usageOnDestroy) {
		this.usageOnDestroy = usageOnDestroy;
	}
	public Requirement getUsageOnGet() {
		return usageOnGet;
	}
	public void setUsageOnGet(Requirement usageOnGet) {
		this.usageOnGet = usageOnGet;
	}
	public Requirement getUsageOnUpdate() {
		return usageOnUpdate;
	}
	public void setUsageOnUpdate(Requirement usageOnUpdate) {
		this.usageOnUpdate = usageOnUpdate;
	}
	public boolean isUsedAsName() {
		return usedAsName;
	}

	@Override
	final void parseContent(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
		// Each helper consumes its child's end tag, so the first END_ELEMENT reached here is this
		// element's own close.
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
			if (event == XMLStreamReader.START_ELEMENT) {
				String localName = reader.getLocalName();
				// Names are compared by reference, so a branch matches only when the reader
				// returns the identical String instance as the literal.
				if (localName == "DataType") {
					this.dataType = DataType.fromString(parseString(reader, ctx));
				} else if (localName == "DataTypeName") {
					this.dataTypeName = parseString(reader, ctx);
				} else if (localName == "MetaDataLink") {
					this.metaDataLink = parseString(reader, ctx);
				} else if (localName == "IsDeprecated") {
					// A nil value makes parseBoolean return null, and unboxing it into this
					// boolean throws NullPointerException; Nullable and UsedAsName behave the
					// same.
					this.deprecated = parseBoolean(reader, ctx);
				} else if (localName == "Description") {
					this.description = parseString(reader, ctx);
				} else if (localName == "MaxLength") {
					// Text that is not a plain signed int, such as 12.5 or a value beyond int
					// range, throws XMLStreamException.
					this.maxLength = parseInteger(reader, ctx);
				} else if (localName == "MaxValue") {
					this.maxValue = parseInteger(reader, ctx);
				} else if (localName == "MinValue") {
					this.minValue = parseInteger(reader, ctx);
				} else if (localName == "Name") {
					this.name = parseString(reader, ctx);
				} else if (localName == "Nullable") {
					this.nullable = parseBoolean(reader, ctx);
				} else if (localName == "Pattern") {
					this.pattern = parseString(reader, ctx);
				} else if (localName == "UsageOnCreate") {
					this.usageOnCreate = Requirement.fromString(parseString(reader, ctx));
				} else if (localName == "UsageOnDestroy") {
					this.usageOnDestroy = Requirement.fromString(parseString(reader, ctx));
				} else if (localName == "UsageOnGet") {
					this.usageOnGet = Requirement.fromString(parseString(reader, ctx));
				} else if (localName == "UsageOnUpdate") {
					this.usageOnUpdate = Requirement.fromString(parseString(reader, ctx));
				} else if (localName == "UsedAsName") {
					this.usedAsName = parseBoolean(reader, ctx);
				} else {
					// The isLoggable check skips building the message string when CONFIG is off.
					Logger logger = ctx.getLogger();
					if (logger.isLoggable(Level.CONFIG))
						ctx.getLogger().logp(Level.CONFIG, logger.getName(), "ElementMetaDataAttribute.parse", "Unhandled attribute element: " + localName);
					// Skipping consumes the unknown child's whole subtree so the loop resumes at
					// the next sibling.
					skipElement(reader);
				}
			}
		}
		// Throws unless the loop stopped on the MetaDataAttributeList end tag in the metadata
		// namespace.
		reader.require(XMLStreamReader.END_ELEMENT, metadataNs, "MetaDataAttributeList");
	}
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
