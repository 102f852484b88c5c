package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBResultReader;
import com.ellefen.mongodbcloud.sql.DriverSQLException;

import java.nio.charset.StandardCharsets;

/**
 * A cursor over the elements of one BSON array of the current document, each element one row of
 * a normalized child table. Nodes of nested arrays form a chain, outermost first: the chain's
 * current row is the current element of its last node, and hasValue moves on like an odometer.
 * Also the offset table the readers look fields up in.
 */
public class RowNode {
    private byte[] buffer;
    private MongoColumn column; // The array's column; null for an aggregation "result" array.
    private RowNode parentNode; // The node of the enclosing array.
    private RowNode child;
    private final BsonDocumentParser elements = new BsonDocumentParser();
    private final int[] current = new int[3];
    private int index;
    private boolean ready;

    /** owner is the reader whose document the node walks; the node needs nothing from it. */
    public RowNode(MongoDBResultReader owner) {
    }

    /** Loads an array whose elements are whole rows, such as an aggregation "result". */
    public void load(byte[] buffer, int[] offsets) throws DriverSQLException {
        load(buffer, offsets, null, null);
    }

    public void load(byte[] buffer, int[] offsets, MongoColumn column) throws DriverSQLException {
        load(buffer, offsets, column, null);
    }

    /** Loads the array of column found in an element of parent's array; before the first element. */
    public void load(byte[] buffer, int[] offsets, MongoColumn column, RowNode parent) throws DriverSQLException {
        this.buffer = buffer;
        this.column = column;
        this.parentNode = parent;
        this.child = null;
        elements.setBuffer(buffer, offsets);
        index = -1;
        ready = true;
    }

    public void linkChild(RowNode node) {
        getParentNode().child = node;
    }

    /** The last node of the chain, whose array the next nested level lies in. */
    public RowNode getParentNode() {
        RowNode node = this;
        while (null != node.child) {
            node = node.child;
        }
        return node;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Moves to the next row and tells whether there is one. A nested node that runs out moves its
     * parent on and reloads from the parent's next element.
     */
    public boolean hasValue() throws DriverSQLException {
        if (null == child) {
            return advanceSelf();
        }
        if (child.hasValue()) {
            return true;
        }
        while (advanceSelf()) {
            if (child.reloadFrom(this) && child.hasValue()) {
                return true;
            }
        }
        return false;
    }

    /** Moves this node alone to its next element. */
    public void advance() throws DriverSQLException {
        advanceSelf();
    }

    private boolean advanceSelf() throws DriverSQLException {
        if (ready && elements.nextElement(current)) {
            index++;
            return true;
        }
        ready = false;
        return false;
    }

    /** Finds this node's array again in the current element of parent. */
    private boolean reloadFrom(RowNode parent) throws DriverSQLException {
        int[] offsets = find(parent.current, relativeName(column, parent.column));
        if (null == offsets || BsonType.TYPE_ARRAY != buffer[offsets[0]]) {
            ready = false;
            return false;
        }
        RowNode saved = child;
        load(buffer, offsets, column, parent);
        child = saved;
        return null == child || child.reloadFrom(this);
    }

    public MongoColumn getColumn() {
        return column;
    }

    /** The current element of the chain's last node. */
    public int[] getOffsets() {
        return getParentNode().current.clone();
    }

    /** The current element of the node at depth in the chain (0 is this node). */
    public int[] getPositionAt(int depth) {
        RowNode node = this;
        for (int i = 0; i < depth && null != node.child; i++) {
            node = node.child;
        }
        return node.current.clone();
    }

    /** The position of the current element in its array. */
    public int getFieldKey() {
        return index;
    }

    /** The array's path with the positions of the enclosing elements, e.g. "a.2.b". */
    public String getPathPrefix() {
        if (null == parentNode) {
            return null == column ? "" : column.getName();
        }
        return parentNode.getPathPrefix() + "." + parentNode.index + "." + relativeName(column, parentNode.column);
    }

    public int getPositionCount() {
        return null == child ? 1 : 1 + child.getPositionCount();
    }

    public void fillPositions(int[] positions, int start) {
        positions[start] = index;
        if (null != child) {
            child.fillPositions(positions, start + 1);
        }
    }

    /** The positions of the chain, e.g. "0,3". */
    public String getFullTail() {
        int[] positions = new int[getPositionCount()];
        fillPositions(positions, 0);
        return join(positions, positions.length);
    }

    /** The positions of the chain without the last one: the parent row's. */
    public String getPartialTail() {
        int[] positions = new int[getPositionCount()];
        fillPositions(positions, 0);
        return join(positions, positions.length - 1);
    }

    /** A field of the current row by dotted name. */
    public int[] getOffsets(String name) throws DriverSQLException {
        return find(getOffsets(), name);
    }

    /**
     * The value of an array-member column in the current row: the element itself for the array's
     * own column, else the field under the element of the nearest enclosing array of the chain.
     */
    public int[] getOffsets(MongoColumn member) throws DriverSQLException {
        for (MongoColumn array = member; null != array; array = array.getParent()) {
            for (RowNode node = this; null != node; node = node.child) {
                if (array == node.column) {
                    String relative = relativeName(member, array);
                    return relative.isEmpty() ? node.current.clone() : find(node.current, relative);
                }
            }
        }
        return null;
    }

    /**
     * member's name below the element of array's, "" when it is the array's own name or an element:
     * names below an array go on with the element's position ("orders.1.orderNo" under "orders"
     * gives "orderNo").
     */
    private static String relativeName(MongoColumn member, MongoColumn array) {
        String name = member.getName();
        if (null == array) {
            return name;
        }
        String prefix = array.getName() + ".";
        int dot = name.indexOf('.', prefix.length());
        return name.startsWith(prefix) && 0 < dot ? name.substring(dot + 1) : "";
    }

    /** Walks a dotted path down from a document or array; null when a part is missing. */
    private int[] find(int[] from, String path) throws DriverSQLException {
        int[] found = from.clone();
        BsonDocumentParser parser = new BsonDocumentParser();
        int[] element = new int[3];
        for (String part : path.split("\\.")) {
            if (!BsonType.isContainerType(buffer[found[0]])) {
                return null;
            }
            byte[] key = part.getBytes(StandardCharsets.UTF_8);
            parser.setBuffer(buffer, found);
            boolean hit = false;
            while (!hit && parser.nextElement(element)) {
                hit = matches(element, key);
            }
            if (!hit) {
                return null;
            }
            found = element.clone();
        }
        return found;
    }

    private boolean matches(int[] element, byte[] key) {
        int start = element[0] + 1;
        if (element[1] - start - 1 != key.length) {
            return false;
        }
        for (int i = 0; i < key.length; i++) {
            if (buffer[start + i] != key[i]) {
                return false;
            }
        }
        return true;
    }

    private static String join(int[] positions, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(i == 0 ? "" : ",").append(positions[i]);
        }
        return text.toString();
    }
}
