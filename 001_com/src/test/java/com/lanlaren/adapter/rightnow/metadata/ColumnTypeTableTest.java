/*
 * Pins the type codes, names, SQL types and value handlers of ColumnTypeTable that other code
 * relies on, including the STRING/LONGTEXT split by length and the exact-case lookup of type
 * names.
 */
package com.lanlaren.adapter.rightnow.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;

import org.junit.jupiter.api.Test;

import com.ellefen.lanlaren.adapter.rightnow.LongHandler;
import com.ellefen.lanlaren.adapter.rightnow.StringValueHandler;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;

class ColumnTypeTableTest {

    @Test
    void attributeTypesMapToTheCodesTheMetadataWriterChecks() {
        // MetadataWriter hard-codes 0 (binary), 9 (ID), 20 (object), 22 (string), 24 (long text)
        assertEquals(22, ColumnTypeTable.soapSqlType(DataType.STRING, 255));
        // A null maximum length skips the length check and keeps code 22.
        assertEquals(22, ColumnTypeTable.soapSqlType(DataType.STRING, null));
        // 1048576 is above the 4000 limit, so the STRING code 22 turns into LONGTEXT 24.
        assertEquals(24, ColumnTypeTable.soapSqlType(DataType.STRING, 1048576));
        assertEquals(9, ColumnTypeTable.soapSqlType(DataType.fromString("ID"), null));
        assertEquals(0, ColumnTypeTable.soapSqlTypeOf(DataType.BASE_64_BINARY));
        assertEquals(20, ColumnTypeTable.soapSqlTypeOf(DataType.OBJECT));

        assertEquals(Types.VARCHAR, ColumnTypeTable.sqlType(22));
        assertEquals(Types.LONGVARCHAR, ColumnTypeTable.sqlType(24));
        assertEquals(Types.BIGINT, ColumnTypeTable.sqlType(9));
        assertEquals(Types.LONGVARBINARY, ColumnTypeTable.sqlType(0));
        // Binary counts as scalar because its SQL type is LONGVARBINARY, not OTHER; objects and
        // NamedID rows are OTHER, so they are not scalar.
        assertTrue(ColumnTypeTable.isScalarType(0));
        assertFalse(ColumnTypeTable.isScalarType(20));
        assertFalse(ColumnTypeTable.isScalarType(ColumnTypeTable.soapSqlTypeOf(DataType.NAMED_ID)));
        // NamedIDHierarchy resolves to code 19, which is a reference type even though it is not
        // scalar.
        assertTrue(ColumnTypeTable.isReferenceType(ColumnTypeTable.getSqlTypeCode("NamedIDHierarchy")));
        assertEquals(-1, ColumnTypeTable.getSqlTypeCode("Contact"));
    }

    @Test
    void cachedTypeNamesReadBackToTheSameCodeAndValueKind() {
        // the cache stores the type name; describe rows give upper-cased type names
        for (String name : new String[] { "STRING", "LONGTEXT", "ID", "INTEGER", "DATETIME", "BOOLEAN" }) {
            int code = ColumnTypeTable.typeIndex(name);
            assertEquals(name, ColumnTypeTable.typeName(code));
        }
        // Lookup is an exact string match, so the mixed-case spelling finds no code.
        assertEquals(-1, ColumnTypeTable.typeIndex("DateTime"));
        // LONGTEXT values are sent as STRING, ID values as the kind LongHandler writes as IDValue
        assertSame(DataType.STRING, ColumnTypeTable.toDataType(ColumnTypeTable.typeIndex("LONGTEXT")));
        // toDataType rewrites only LONGTEXT, so the ID code returns its own row's DataType as
        // stored.
        assertEquals(9, ColumnTypeTable.toDataType(ColumnTypeTable.typeIndex("ID")).ordinal());
        // BIGINT serves both LONG and ID, so one handler covers both codes.
        assertSame(LongHandler.INSTANCE, ColumnTypeTable.valueHandlerFor(Types.BIGINT));
        assertSame(StringValueHandler.INSTANCE, ColumnTypeTable.valueHandlerFor(Types.LONGVARCHAR));
        // DataType.fromString is expected to reject a lower-case spelling.
        assertThrows(IllegalArgumentException.class, () -> DataType.fromString("string"));
    }
}
