// Stands in for the SOAP customer-service web service: its query language (ROQL) on the stand-in's
// H2 tables. An object is a table ("CO.Widget" for package CO), a dotted attribute path is a column
// name ("Name.First"), and a child list is a table "<Object>.<Field>" joined through "_Parent".
package stubs.rightnow;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the table and column names of H2's PUBLIC schema once at construction, then rewrites a
 * query token by token: a name after FROM becomes a quoted table, undotted keywords and calls pass
 * through, quoted strings become literals (date-shaped ones as DATE or TIMESTAMP), and other names
 * resolve to a table and column, with LEFT JOINs on "_Parent" and "ID" inserted after the first
 * FROM table; describe answers from the same schema map.
 */
final class Roql {

    static final Pattern CHAIN = Pattern.compile("[A-Za-z_][\\w$]*(?:\\.(?:[A-Za-z_][\\w$]*|\\*))*");
    static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\s+([A-Za-z_][\\w$.]*)(?:\\s+(?:AS\\s+)?([A-Za-z_]\\w*))?");
    static final Pattern DATE = Pattern.compile("(\\d{4}-\\d\\d-\\d\\d)(?:[T ](\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?))?Z?");
    static final Set<String> KEYWORDS = Set.of("SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IS", "NULL", "LIKE",
            "IN", "BETWEEN", "ORDER", "BY", "ASC", "DESC", "LIMIT", "OFFSET", "AS", "DISTINCT", "GROUP", "HAVING",
            "TRUE", "FALSE", "CASE", "WHEN", "THEN", "ELSE", "END", "ESCAPE", "TODAY", "NOW", "LOCALTIMESTAMP", "CURRENT_DATE");

    /** Upper-case name to table name, and each table's columns (name to H2 data type) in order. */
    final Map<String, String> tables = new HashMap<>();
    final Map<String, Map<String, String>> columns = new HashMap<>();

    Roql(Connection db) throws SQLException {
        try (ResultSet rs = db.createStatement().executeQuery("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE FROM "
                + "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION")) {
            while (rs.next()) {
                String t = rs.getString(1);
                tables.put(t.toUpperCase(), t);
                columns.computeIfAbsent(t, k -> new LinkedHashMap<>()).put(rs.getString(2), rs.getString(3));
            }
        }
    }

    static String q(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    String table(String name) throws Fault {
        String t = name == null ? null : tables.get(name.toUpperCase());
        if (t == null || t.startsWith("_"))
            throw new Fault("Object " + name + " does not exist.");
        return t;
    }

    /** Columns the service shows: not its own "_" bookkeeping. */
    List<String> visible(String table, String prefix) {
        List<String> list = new ArrayList<>();
        for (String c : columns.get(table).keySet())
            if (!c.startsWith("_") && (prefix.isEmpty() || c.toUpperCase().startsWith(prefix.toUpperCase() + ".")))
                list.add(c);
        return list;
    }

    String parentOf(String table) {
        for (int i = table.lastIndexOf('.'); i > 0; i = table.lastIndexOf('.', i - 1)) {
            String p = tables.get(table.substring(0, i).toUpperCase());
            if (p != null)
                return p;
        }
        return null;
    }

    /** {table, rest of the path}: the longest table prefix of the path, else of from.path. */
    String[] resolve(String path, String from, boolean whole) {
        for (String cand : from == null ? new String[] {path} : new String[] {path, from + "." + path}) {
            for (int i = cand.length(); i > 0; i = cand.lastIndexOf('.', i - 1)) {
                String t = tables.get(cand.substring(0, i).toUpperCase());
                if (t != null && !t.startsWith("_") && (whole || i < cand.length()))
                    return new String[] {t, i < cand.length() ? cand.substring(i + 1) : ""};
            }
        }
        return null;
    }

    /** Turns one ROQL SELECT into H2 SQL. */
    String translate(String stmt) throws Fault {
        String s = stmt.replaceAll("(?i)\\bSYSDATE\\s*\\(\\s*\\)", "LOCALTIMESTAMP");
        Matcher fm = FROM.matcher(s);
        String from = fm.find() ? table(fm.group(1)) : null;
        // an alias after the object stands for it
        String alias = from == null || fm.group(2) == null || KEYWORDS.contains(fm.group(2).toUpperCase()) ? null : fm.group(2);
        if (alias != null) {
            String re = "(?i)(?<![\\w$.])" + alias + "\\.";
            s = s.substring(0, fm.end(1)).replaceAll(re, from + ".") + s.substring(fm.end()).replaceAll(re, from + ".");
        }
        StringBuilder out = new StringBuilder();
        StringBuilder joins = new StringBuilder();
        Set<String> joined = new HashSet<>();
        int fromEnd = -1;
        String prev = "";
        for (int i = 0; i < s.length();) {
            char c = s.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < s.length() && (s.charAt(j) != '\'' || (j + 1 < s.length() && s.charAt(j + 1) == '\'')))
                    j += s.charAt(j) == '\'' ? 2 : 1;
                out.append(literal(s.substring(i + 1, Math.min(j, s.length()))));
                i = j + 1;
                prev = "";
            } else if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_') {
                Matcher m = CHAIN.matcher(s).region(i, s.length());
                m.lookingAt();
                String tok = m.group(), up = tok.toUpperCase();
                i = m.end();
                int k = i;
                while (k < s.length() && Character.isWhitespace(s.charAt(k)))
                    k++;
                boolean call = k < s.length() && s.charAt(k) == '(';
                if (prev.equals("FROM")) {
                    String t = table(tok);
                    out.append(q(t));
                    if (fromEnd < 0)
                        fromEnd = out.length();
                } else if (prev.equals("AS")) {
                    out.append(q(tok));
                } else if (!tok.contains(".") && (call || KEYWORDS.contains(up))) {
                    out.append(up.equals("TODAY") ? "CURRENT_DATE" : up.equals("NOW") ? "LOCALTIMESTAMP" : tok);
                } else {
                    out.append(column(tok, from, joins, joined));
                }
                prev = up;
            } else {
                out.append(c);
                if (!Character.isWhitespace(c))
                    prev = "";
                i++;
            }
        }
        if (fromEnd >= 0)
            out.insert(fromEnd, joins);
        return out.toString();
    }

    static String literal(String text) {
        Matcher m = DATE.matcher(text);
        if (m.matches())
            return m.group(2) == null ? "DATE '" + m.group(1) + "'" : "TIMESTAMP '" + m.group(1) + " " + m.group(2) + "'";
        return "'" + text + "'";
    }

    /** A date or dateTime value as the client writes it ("yyyy-MM-ddZ", "...THH:mm:ssZ"), in H2's form. */
    static String value(String text) {
        Matcher m = text == null ? null : DATE.matcher(text);
        if (m == null || !m.matches())
            return text;
        return m.group(2) == null ? m.group(1) : m.group(1) + " " + m.group(2);
    }

    private String column(String tok, String from, StringBuilder joins, Set<String> joined) throws Fault {
        if (from == null)
            throw new Fault("No object to select " + tok + " from.");
        boolean star = tok.endsWith(".*");
        String path = star ? tok.substring(0, tok.length() - 2) : tok;
        String[] r = resolve(path, from, star);
        join(r[0], from, joins, joined);
        if (!star)
            return q(r[0]) + "." + q(r[1]);
        StringBuilder sb = new StringBuilder();
        for (String c : visible(r[0], r[1]))
            sb.append(sb.length() == 0 ? "" : ", ").append(q(r[0])).append('.').append(q(c));
        if (sb.length() == 0)
            throw new Fault("No attributes under " + path + ".");
        return sb.toString();
    }

    private void join(String t, String from, StringBuilder joins, Set<String> joined) throws Fault {
        if (t.equals(from) || joined.contains(t))
            return;
        if (t.startsWith(from + ".")) {
            String p = parentOf(t);
            join(p, from, joins, joined);
            joins.append(" LEFT JOIN ").append(q(t)).append(" ON ").append(q(t)).append(".\"_Parent\" = ")
                    .append(q(p)).append(".\"ID\"");
        } else if (from.startsWith(t + ".")) {
            for (String c = from; !c.equals(t);) {
                String p = parentOf(c);
                if (joined.add(p))
                    joins.append(" LEFT JOIN ").append(q(p)).append(" ON ").append(q(p)).append(".\"ID\" = ")
                            .append(q(c)).append(".\"_Parent\"");
                c = p;
            }
        } else {
            throw new Fault(t + " cannot be reached from " + from + ".");
        }
        joined.add(t);
    }

    /** "describe" lists the objects; "describe X" lists X's attributes as Name,Type[,SubObjectType]. */
    List<String> describe(String target) throws Fault {
        List<String> rows = new ArrayList<>();
        if (target.isEmpty()) {
            for (String t : tables.values())
                if (!t.startsWith("_") && parentOf(t) == null)
                    rows.add(t + ",Table");
            rows.sort(null);
            return rows;
        }
        String[] r = resolve(target, null, true);
        if (r == null)
            throw new Fault("Object " + target + " does not exist.");
        String base = r[1].isEmpty() ? r[0] : r[0] + "." + r[1];
        Set<String> subs = new HashSet<>();
        for (String c : visible(r[0], r[1])) {
            String rel = r[1].isEmpty() ? c : c.substring(r[1].length() + 1);
            int dot = rel.indexOf('.');
            if (dot > 0) {
                if (subs.add(rel.substring(0, dot).toUpperCase()))
                    rows.add(rel.substring(0, dot) + ",SubTable," + base + "." + rel.substring(0, dot));
            } else {
                rows.add(rel + "," + typeName(columns.get(r[0]).get(c), rel));
            }
        }
        for (String t : tables.values()) {
            if (t.startsWith("_") || !t.toUpperCase().startsWith(base.toUpperCase() + "."))
                continue;
            String rel = t.substring(base.length() + 1);
            int dot = rel.indexOf('.');
            String sub = dot > 0 ? rel.substring(0, dot) : rel;
            if (subs.add(sub.toUpperCase()))
                rows.add(sub + ",SubTable," + base + "." + sub);
        }
        if (rows.isEmpty())
            throw new Fault("Object " + target + " does not exist.");
        return rows;
    }

    static String typeName(String h2Type, String name) {
        switch (h2Type) {
            case "INTEGER": return "Integer";
            case "BIGINT": return name.equals("ID") ? "ID" : "Long";
            case "BOOLEAN": return "Boolean";
            case "DATE": return "Date";
            case "TIMESTAMP": return "DateTime";
            case "BINARY VARYING": return "Base_64_Binary";
            default: return "String";
        }
    }
}
