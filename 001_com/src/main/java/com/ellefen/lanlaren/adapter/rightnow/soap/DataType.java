package com.ellefen.lanlaren.adapter.rightnow.soap;

import com.ellefen.lanlaren.adapter.rightnow.Base64Codec;
import com.ellefen.lanlaren.adapter.rightnow.BooleanHandler;
import com.ellefen.lanlaren.adapter.rightnow.DateHandler;
import com.ellefen.lanlaren.adapter.rightnow.DateTimeHandler;
import com.ellefen.lanlaren.adapter.rightnow.IntegerHandler;
import com.ellefen.lanlaren.adapter.rightnow.LongHandler;
import com.ellefen.lanlaren.adapter.rightnow.NamedIdHandler;
import com.ellefen.lanlaren.adapter.rightnow.NamedIdHierarchyHandler;
import com.ellefen.lanlaren.adapter.rightnow.ObjectHandler;
import com.ellefen.lanlaren.adapter.rightnow.ObjectValueListHandler;
import com.ellefen.lanlaren.adapter.rightnow.RightNowValueHandler;
import com.ellefen.lanlaren.adapter.rightnow.StringValueHandler;

/**
 * Kind of a SOAP field value (the dataType attribute of GenericFields, the DataType of attribute
 * metadata and the upper-cased describe types). The BASIC_* constants are the numeric kinds; the
 * ID kind must keep ordinal 9 (LongHandler writes ordinal 9 as an IDValue).
 */
public enum DataType {
	OBJECT("OBJECT"), OBJECT_LIST("OBJECT_LIST"), BOOLEAN("BOOLEAN"), DATE("DATE"), DATETIME("DATETIME"),
	BASIC_EXGEN_D("DECIMAL"), BASIC_INTEGER("INTEGER"), BASIC_S_N_64("LONG"), BASIC_EXGEN_4("BASIC_EXGEN_4"),
	BASIC_ULONG("ID"), BASIC_S_N_1("BASIC_S_N_1"), BASIC_S_N_32("BASIC_S_N_32"), BASIC_S_N_U("BASIC_S_N_U"),
	NAMED_ID("NAMED_ID"), NAMED_ID_LIST("NAMED_ID_LIST"), NAMED_ID_DELTA_LIST("NAMED_ID_DELTA_LIST"),
	NAMED_ID_HIERARCHY("NAMED_ID_HIERARCHY"), NAMED_ID_HIERARCHY_LIST("NAMED_ID_HIERARCHY_LIST"),
	BASE_64_BINARY("BASE_64_BINARY"), STRING("STRING");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Exact, case-sensitive match of the wire name; anything else throws IllegalArgumentException.
	 */
	public static DataType fromString(String value) {
		for (DataType dt : values())
			if (dt.name.equals(value))
				return dt;
		throw new IllegalArgumentException("Unknown data type: " + value);
	}

	/**
	 * The handler that reads and writes values of this kind, or null for kinds no handler takes.
	 */
	public RightNowValueHandler getHandler() {
		switch (this) {
		case OBJECT:
			return ObjectHandler.INSTANCE;
		case OBJECT_LIST:
			return ObjectValueListHandler.INSTANCE;
		case BOOLEAN:
			return BooleanHandler.INSTANCE;
		case DATE:
			return DateHandler.INSTANCE;
		case DATETIME:
			return DateTimeHandler.INSTANCE;
		case BASIC_INTEGER:
			return IntegerHandler.INSTANCE;
		case BASIC_S_N_64:
		case BASIC_ULONG:
			return LongHandler.INSTANCE;
		case NAMED_ID:
			return NamedIdHandler.INSTANCE;
		case NAMED_ID_HIERARCHY:
			return NamedIdHierarchyHandler.INSTANCE;
		case BASE_64_BINARY:
			return Base64Codec.INSTANCE;
		case STRING:
			return StringValueHandler.INSTANCE;
		default:
			return null;
		}
	}

	/**
	 * True for the list kinds, whose DataValue carries values instead of value.
	 */
	public boolean isMultiValued() {
		switch (this) {
		case OBJECT_LIST:
		case NAMED_ID_LIST:
		case NAMED_ID_DELTA_LIST:
		case NAMED_ID_HIERARCHY_LIST:
			return true;
		default:
			return false;
		}
	}
}
