/*
 * Turns a BSON element into text for string columns: format gives plain text for scalar kinds and
 * otherwise falls back to appendJson, which writes extended JSON and recurses into documents and
 * arrays through a fresh BsonDocumentParser at each level. Top-level and nested values come out
 * differently: a top-level date is an ISO instant and binary data is hex, while nested ones become
 * $date milliseconds and $binary base64. Nested strings are also quoted and escaped, whereas
 * top-level ones are not.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocumentParser;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.BsonStringException;
import com.ellefen.mongodbutil.CharsetConverter;
import org.apache.commons.codec.binary.Hex;

import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

/**
 * Renders a BSON element as text. Strings give their text, an ObjectId its 24 hex digits, a date
 * its ISO-8601 instant, binary data its hex digits and a null null. Documents and arrays give
 * extended JSON, e.g. {"a": 1, "b": [true, {"$oid": "5f..."}]}.
 */
public class ProjectionFormatter extends MongoDBAccessor {
    public static final ProjectionFormatter INSTANCE = new ProjectionFormatter();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        return format(buffer, offsets, env, session, column, idText);
    }

    public String format(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        int type = typeOf(buffer, offsets);
        switch (type) {
        // At top level the string-like kinds give their raw text, unquoted and unescaped.
        case BsonType.TYPE_STRING:
        case BsonType.TYPE_SYMBOL:
        case BsonType.TYPE_JAVASCRIPT:
            return readString(buffer, offsets, env);
        case BsonType.TYPE_OBJECTID:
            return hex(buffer, offsets[1], 12);
        case BsonType.TYPE_DATE:
            return Instant.ofEpochMilli(readInt64(buffer, offsets[1])).toString();
        case BsonType.TYPE_BINDATA:
            // Skipping the int32 length and the subtype byte leaves offsets[2]-5 bytes of data.
            return hex(buffer, offsets[1] + 5, offsets[2] - 5);
        default:
            if (isNull(type)) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            appendJson(text, buffer, offsets, env);
            return text.toString();
        }
    }

    /**
     * Appends one element at offsets as JSON; offsets has the parser's three-slot layout, so each
     * nested element can be passed straight back in.
     */
    private void appendJson(StringBuilder out, byte[] b, int[] offsets, CharsetConverter env) throws DriverSqlException {
        int at = offsets[1];
        int type = typeOf(b, offsets);
        switch (type) {
        case BsonType.TYPE_DOUBLE: out.append(readDouble(b, at)); break;
        case BsonType.TYPE_INTEGER: out.append(readInt32(b, at)); break;
        case BsonType.TYPE_BIGINT: out.append(readInt64(b, at)); break;
        case BsonType.TYPE_BOOLEAN: out.append(b[at] != 0); break;
        case BsonType.TYPE_NULL:
        case BsonType.TYPE_UNDEFINED: out.append("null"); break;
        case BsonType.TYPE_STRING:
        case BsonType.TYPE_SYMBOL:
        case BsonType.TYPE_JAVASCRIPT: quote(out, readString(b, offsets, env)); break;
        case BsonType.TYPE_OBJECTID: out.append("{\"$oid\": \"").append(hex(b, at, 12)).append("\"}"); break;
        case BsonType.TYPE_DATE: out.append("{\"$date\": ").append(readInt64(b, at)).append('}'); break;
        case BsonType.TYPE_BINDATA:
            out.append("{\"$binary\": \"").append(Base64.getEncoder().encodeToString(
                    Arrays.copyOfRange(b, at + 5, at + offsets[2]))).append("\"}");
            break;
        // BSON stores the increment in the low four bytes and the seconds in the high four, and
        // both are read unsigned.
        case BsonType.TYPE_TIMESTAMP:
            out.append("{\"$timestamp\": {\"t\": ").append(readInt32(b, at + 4) & 0xffffffffL)
                    .append(", \"i\": ").append(readInt32(b, at) & 0xffffffffL).append("}}");
            break;
        // A regex is two NUL-terminated strings, the pattern and then the options; end stops on
        // the first NUL and optionsEnd on the second, so "a.b\0i\0" gives a pattern length of 3
        // and an options length of 1.
        case BsonType.TYPE_REGEX: {
            int end = at;
            while (b[end] != 0) end++;
            int optionsEnd = end + 1;
            while (b[optionsEnd] != 0) optionsEnd++;
            out.append("{\"$regex\": ");
            quote(out, decode(env, b, at, end - at));
            out.append(", \"$options\": ");
            quote(out, decode(env, b, end + 1, optionsEnd - end - 1));
            out.append('}');
            break;
        }
        case BsonType.TYPE_OBJECT:
        case BsonType.TYPE_ARRAY: {
            boolean array = BsonType.TYPE_ARRAY == type;
            out.append(array ? '[' : '{');
            // The parser walks the embedded document's elements, filling element with each one's
            // type position, value start and value length.
            BsonDocumentParser parser = new BsonDocumentParser();
            parser.setBuffer(b, offsets);
            int[] element = new int[3];
            boolean first = true;
            while (parser.nextElement(element)) {
                // Array keys are dropped, while objects keep theirs.
                out.append(first ? "" : ", ");
                first = false;
                // For example, a type byte at 10, key "ab" at 11 and 12, its NUL at 13 and the
                // value at 14 give a key length of 14-10-2=2.
                if (!array) {
                    // The key lies between the type byte and its NUL.
                    quote(out, decode(env, b, element[0] + 1, element[1] - element[0] - 2));
                    out.append(": ");
                }
                appendJson(out, b, element, env);
            }
            out.append(array ? ']' : '}');
            break;
        }
        // typeOf yields the type as a value from 0 to 255, so the MinKey constant is masked the
        // same way to match.
        case BsonType.TYPE_MINKEY & 0xff: out.append("{\"$minKey\": 1}"); break;
        case BsonType.TYPE_MAXKEY: out.append("{\"$maxKey\": 1}"); break;
        default:
            // DBPointer and code with scope start with a string.
            quote(out, readString(b, offsets, env));
            break;
        }
    }

    private static String decode(CharsetConverter env, byte[] b, int at, int length) throws DriverSqlException {
        try {
            return env.decodeString(b, at, length);
        } catch (BsonStringException e) {
            throw new DriverSqlException(e, e.getMessage(), "22018", 0);
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    /**
     * Gives lower-case hex of length bytes starting at at, two digits per byte, so an ObjectId
     * gives 24 digits.
     */
    private static String hex(byte[] b, int at, int length) {
        return Hex.encodeHexString(Arrays.copyOfRange(b, at, at + length));
    }
}
