/*
 * Keeps a request column's metadata item, name, flag bits and reserved marker, all fixed when it
 * is built.
 */
package com.ellefen.lanlaren.adapter.metadata;

/**
 * A column of a request's table: its metadata item, its name and its flags.
 */
public class MetaDataColumn {
    private final MetaDataItem item;
    private final String name;
    private final int flags;
    private final boolean reserved;

    public MetaDataColumn(MetaDataItem item, String name, int flags, boolean reserved) {
        this.item = item;
        this.name = name;
        this.flags = flags;
        this.reserved = reserved;
    }

    public MetaDataItem getMetaDataItem() {
        return item;
    }

    public String getName() {
        return name;
    }

    /**
     * True when flag shares any bit with flags: flags 5 with flag 4 gives true, and with flag 2
     * gives false.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public boolean isReserved() {
        return reserved;
    }
}
