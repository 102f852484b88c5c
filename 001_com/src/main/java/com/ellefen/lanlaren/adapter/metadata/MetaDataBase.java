package com.ellefen.lanlaren.adapter.metadata;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.ellefen.lanlaren.adapter.AdapterImpl;
import com.ellefen.lanlaren.adapter.BaseSettings;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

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

    /**
     * Writes the SQL names of the tables and columns not left out, one per line in UTF-8:
     * "T\t&lt;index of the table in the source&gt;\t&lt;SQL name&gt;", then for each of its columns
     * "C\t&lt;index of the column in the table&gt;\t&lt;SQL name&gt;".
     */
    public void writeMetadata(MetaDataSource source, OutputStream output) throws AdapterException {
        try {
            Writer out = new OutputStreamWriter(output, StandardCharsets.UTF_8);
            for (int i = 0; i < source.getCount(); i++) {
                MetaDataClassBase table = source.getItem(i);
                if (isExcludedClass(table))
                    continue;
                out.write("T\t" + i + "\t" + getObjectName(table) + "\n");
                for (int j = 0; j < table.getItemCount(); j++) {
                    if (!isExcludedAttribute(table.getItem(j)))
                        out.write("C\t" + j + "\t" + getColumnName(table.getItem(j)) + "\n");
                }
            }
            out.flush();
        } catch (IOException e) {
            throw ErrorFactory.wrapException(ErrorFactory.CACHE_IO_ERROR, e);
        }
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
