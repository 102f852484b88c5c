package com.ellefen.lanlaren.adapter.metadata;

import java.io.OutputStream;

import com.ellefen.lanlaren.adapter.AdapterImpl;
import com.ellefen.lanlaren.adapter.BaseSettings;
import com.ellefen.lanlaren.error.AdapterException;

/**
 * Maps an adapter's tables and columns to SQL names and writes that mapping. Subclasses choose
 * the names and which tables and columns are left out.
 */
public class MetaDataBase {
    protected final BaseSettings settings;
    protected final AdapterImpl adapter;

    public MetaDataBase(BaseSettings settings, AdapterImpl adapter) {
        this.settings = settings;
        this.adapter = adapter;
    }

    public void writeMetadata(MetaDataSource source, OutputStream output) throws AdapterException {
        throw new UnsupportedOperationException("schema map writing");
    }

    protected String getObjectName(MetaDataClassBase table) {
        return table.getName();
    }

    protected String getColumnName(MetaDataItem field) {
        return field.getName();
    }

    protected boolean isExcludedClass(MetaDataClassBase table) {
        return false;
    }

    protected boolean isExcludedAttribute(MetaDataItem field) {
        return false;
    }

    /**
     * A name usable as an SQL identifier: characters other than letters, digits and '_' become
     * '_', and a leading digit gets a '_' in front. For example "Due Date" gives "Due_Date".
     */
    public String toIdentifier(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 1);
        if (name.isEmpty() || Character.isDigit(name.charAt(0)))
            sb.append('_');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        return sb.toString();
    }
}
