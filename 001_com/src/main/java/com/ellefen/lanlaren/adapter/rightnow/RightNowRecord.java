/*
 * Holds one result row: the column metadata, the parsed values and one nested reference per nested
 * query, all read back through the AdapterRecord getters. Columns come either directly from the
 * caller or from a query handle. readValues parses a character buffer column by column through
 * each column's mapping, then lets each nested reference continue from where the columns stopped.
 * Attachment columns are then resolved, because their lookup needs the ID values already parsed.
 * writeSignature and writeValues log the layout and the data in the same columns-then-references
 * order.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.sql.lib.LogBuffer;
import com.ellefen.lanlaren.adapter.AdapterRecord;
import com.ellefen.lanlaren.adapter.ReferenceSource;
import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataField;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.adapter.query.AdapterQuery;
import com.ellefen.lanlaren.adapter.query.NestedQueryNode;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataClass;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RightNowRecord implements AdapterRecord {
	private static String revision = "$Revision: #3 $";
	protected final RightNowConnection session;
	protected List<Object> values;
	protected RightNowMetaDataAttribute[] columns;
	protected MetaDataClassBase tableInfo;
	protected RightNowReference[] subQueries;

	/**
	 * Starts with no nested references and no values, so getValue returns null until readValues
	 * parses a row.
	 */
	protected RightNowRecord(RightNowConnection session, RightNowMetaDataClass table, RightNowMetaDataAttribute[] fields) {
		this.session = session;
		this.tableInfo = table;
		this.columns = fields;
		this.subQueries = new RightNowReference[0];
	}

	/**
	 * When handle is null, tableInfo, columns and subQueries are left unset; otherwise each
	 * column's metadata item must be a RightNowMetaDataAttribute or the cast throws.
	 */
	protected RightNowRecord(RightNowConnection session, AdapterQuery handle) {
		this.session = session;
		if (handle != null) {
			this.tableInfo = handle.getRequest().getMetaData();

			int columnCount = handle.getColumnCount();
			this.columns = new RightNowMetaDataAttribute[columnCount];
			for (int i = 0; i < columnCount; ++i) {
				MetaDataField field = handle.getColumn(i);
				this.columns[i] = (RightNowMetaDataAttribute) field.getMetaDataItem();
			}

			int nesteds = handle.getNestedCount();
			this.subQueries = new RightNowReference[nesteds];
			for (int i = 0; i < nesteds; ++i) {
				NestedQueryNode query = handle.getNested(i);
				this.subQueries[i] = new RightNowReference(session, query);
			}
		}
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public int getSubQueryCount() {
		return subQueries.length;
	}

	@Override
	public ReferenceSource getSubQuery(int index) throws AdapterException {
		return subQueries[index];
	}

	@Override
	public MetaDataItem getColumn(int index) {
		return columns[index];
	}

	@Override
	public MetaDataClassBase getTableInfo() {
		return tableInfo;
	}

	@Override
	public Object getValue(int index) throws AdapterException {
		// A null list means either no row has been read yet or the last readValues call was given
		// a null buffer.
		return values == null ? null : values.get(index);
	}

	/**
	 * Two columns produce "|0=name(type)|1=name(type)", followed by whatever each nested reference
	 * writes.
	 */
	protected void writeSignature(LogBuffer buffer) {
		for (int i = 0; i < columns.length; ++i) {
			buffer.append("|");
			buffer.append(Integer.toString(i));
			buffer.append("=");

			RightNowMetaDataAttribute field = columns[i];
			buffer.append(field.getName());
			buffer.append("(");
			buffer.append(field.getTypeName());
			buffer.append(")");
		}

		for (int i = 0; i < subQueries.length; ++i) {
			subQueries[i].writeReference(buffer);
		}
	}

	protected void writeValues(LogBuffer buffer) {
		for (int i = 0; i < columns.length; ++i) {
			buffer.append("|");
			buffer.append(Integer.toString(i));
			buffer.append("=");
			// With no row, every column is logged as "<NULL>", but nested references are still
			// written.
			if (values == null) {
				buffer.append("<NULL>");
			} else {
				RightNowMetaDataAttribute field = columns[i];
				Object value = values.get(i);

				field.getMapping().writeValue(buffer, value);
			}
		}

		for (int i = 0; i < subQueries.length; ++i) {
			subQueries[i].writeReferenceWithData(buffer);
		}
	}

	/**
	 * Returns how many chars were consumed: each mapping and reference returns its own count,
	 * which advances offset. For example, starting at 10 with columns using 4 and 6 chars and one
	 * reference using 5, it returns 15.
	 */
	protected int readValues(char[] chars, int offset, int length) throws AdapterException {
		int start = offset;

		if (chars != null) {
			int columnCount = columns.length;
			if (values == null)
				values = Arrays.asList(new Object[columnCount]);
			for (int i = 0; i < columnCount; ++i)
				offset += columns[i].getMapping().parseValues(session, columns[i], chars, offset, length, values, i);
			int subQueryCount = subQueries.length;
			for (int i = 0; i < subQueryCount; ++i)
				offset += subQueries[i].readValues(chars, offset, length);

			// This must follow parsing, since resolveAttachment reads the ID columns from values.
			resolveAttachments();
		} else {
			values = null;
		}

		return offset - start;
	}

	/**
	 * Parses only the first column as a Long at start and does not report how many chars it used;
	 * a parse failure is rethrown together with a message saying that column must be an ID.
	 */
	protected Long readNestedId(char[] chars, int start, int length) throws AdapterException {
		Long idValue = null;

		if (chars != null) {
			List<Object> value = Arrays.asList(new Object[1]);
			try {
				LongHandler.INSTANCE.parseValues(session, columns[0], chars, start, length, value, 0);
			} catch (AdapterException parseError) {
				throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, new Object[] { parseError,
						ErrorFactory.create(ErrorFactory.GENERAL_ERROR,
								(Object) "The first column in the result set of nested query MUST be an ID column.") });
			}
			idValue = (Long) value.get(0);
		}

		return idValue;
	}

	protected void resolveAttachments() throws AdapterException {
		int columnCount = columns.length;
		for (int i = 0; i < columnCount; ++i) {
			// columns of type 0 hold attachments that are fetched separately; a null ID (no
			// attachment, e.g. an outer-joined row) stays null
			if (columns[i].getSqlType() == 0 && values.get(i) != null) {
				resolveAttachment(i);
			}
		}

		int subQueryCount = subQueries.length;
		for (int i = 0; i < subQueryCount; ++i) {
			subQueries[i].resolveAttachments();
		}
	}

	/**
	 * Finds the column named "ID" and the column named after the class's primary object plus ".ID"
	 * (for example "Incident.ID" when the primary object is Incident). It fetches the attachment
	 * data from the session and stores it in place of the column's ID value.
	 */
	private final void resolveAttachment(int columnIndex) throws AdapterException {
		String objectName = ((RightNowMetaDataClass) columns[columnIndex].getMetaDataClass()).getPrimaryObject();
		String objectIDColumnName = objectName + "." + "ID";

		int fileAttachmentIDFieldIndex = -1;
		int objectIDFieldIndex = -1;

		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getName().equals("ID")) {
				fileAttachmentIDFieldIndex = i;
			} else if (columns[i].getName().equals(objectIDColumnName)) {
				objectIDFieldIndex = i;
			}

			if (objectIDFieldIndex != -1 && fileAttachmentIDFieldIndex != -1) {
				break;
			}
		}

		try {
			com.ellefen.lanlaren.error.ErrorFactory
					.check(fileAttachmentIDFieldIndex != -1 && objectIDFieldIndex != -1,
							"Unexpected error during readAttachment()");
		} catch (RuntimeException e) {
			Logger.getLogger("datadirect.cloud.adapter").log(Level.CONFIG,
					"Unexpected error during readAttachment():  objectIDFieldIndex and fileAttachmentIDFieldIndex were not set properly.  ",
					e);
			throw e;
		}

		// Unboxing requires both ID columns to hold non-null Long values.
		long attachmentID = (Long) values.get(fileAttachmentIDFieldIndex);
		long objectID = (Long) values.get(objectIDFieldIndex);

		values.set(columnIndex, this.session.getAttachmentData(objectName, objectID, attachmentID));
	}

}
