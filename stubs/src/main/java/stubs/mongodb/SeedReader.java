package stubs.mongodb;

// Part of the MongoDB server stand-in: reads its seed file, JSON with the extended forms
// {"$oid": hex}, {"$date": ISO instant} and {"$numberLong": digits}. Whole numbers that fit are
// int32, other whole numbers int64, numbers with a fraction or exponent double.

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;

final class SeedReader {

    private final String text;
    private int pos;

    private SeedReader(String text) {
        this.text = text;
    }

    static Object read(String text) {
        return new SeedReader(text).value();
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            return object();
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            if (peek() == ']') {
                pos++;
                return list;
            }
            do {
                list.add(value());
            } while (next() == ',');
            return list;
        }
        if (c == '"') {
            return string();
        }
        pos--;
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        if (number.matches("-?\\d+")) {
            long n = Long.parseLong(number);
            return n == (int) n ? (Object) (int) n : (Object) n;
        }
        return Double.valueOf(number);
    }

    private Object object() {
        Document doc = new Document();
        if (peek() == '}') {
            pos++;
            return doc;
        }
        do {
            next();
            String key = string();
            next(); // ':'
            doc.put(key, value());
        } while (next() == ',');
        if (doc.size() == 1) {
            Object v = doc.values().iterator().next();
            switch (doc.keySet().iterator().next()) {
                case "$oid":
                    return new ObjectId((String) v);
                case "$date":
                    return Instant.parse((String) v);
                case "$numberLong":
                    return Long.valueOf((String) v);
                default:
            }
        }
        return doc;
    }

    /** Reads up to the closing quote; the opening one is already taken. */
    private String string() {
        StringBuilder sb = new StringBuilder();
        for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
            if (c == '\\') {
                c = text.charAt(pos++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                    pos += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private char peek() {
        while (Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return text.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }
}
