/*
 * Reads the rows of a query whose results arrive as pages of CSV lines, each line holding the main
 * record's columns followed by the columns of each nested record. next walks the current page.
 * When a page runs out and was full, next fetches another page, passing pageSize and an offset of
 * pageSize times the number of such fetches to addLimitOffset. When nested readers exist, lines
 * sharing the main key (the first main value) are grouped: the main reader returns the first line
 * of each key and skips the rest. Each NestedRowReader is reset to that line and rereads lines
 * from there for as long as their nested id matches lastKey. The page, row index, char buffer,
 * rowStart and lastKey are shared through the outer instance, and next needs loadPage to have been
 * called first.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.RowReader;
import com.ellefen.lanlaren.adapter.query.QueryNode;
import com.ellefen.lanlaren.adapter.rightnow.soap.CsvTable;
import com.ellefen.lanlaren.adapter.rightnow.soap.CsvTables;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.lib.LogBuffer;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryResultReader extends RightNowRecord implements RowReader
{
	private static String revision = "$Revision: #3 $";

	/**
	 * Set only when FINER is loggable at construction, together with trace. Every logging call
	 * first checks logger for null, so trace is never used without it.
	 */
	private Logger logger = null;
	private LogBuffer trace;
	
	/**
	 * True after close, or after loadPage with no result; next does not read it.
	 */
	private boolean finished;
	/**
	 * Counts follow-up fetches; the offset of each fetch is pageSize times this count.
	 */
	private int queryMoreCount;
	private int rowCount;
	/**
	 * Once true, next returns false at once without touching the page.
	 */
	private boolean exhausted;

	private List<CsvTable> pages = null;
	/**
	 * Only index 0 is ever used, so each fetch reads just its first CsvTable.
	 */
	private int pageIndex = -1;
	private CsvTable currentPage = null;
	private List<String> currentRows = null;
	private int rowIndex = -1;
	
	private RightNowQueryOptions query;
	private int pageSize;
	/**
	 * Grows to the longest line seen and is reused for every line, including by the nested
	 * readers.
	 */
	private char charBuffer[] = new char[0];
	private NestedRowReader nestedReaders[];
	/**
	 * Holds the first main value of the last returned main row; -1 means none yet. Later lines
	 * with the same key are folded into that row.
	 */
	private Long lastKey = new Long(-1);
	/**
	 * Offset in the current line where the nested columns begin; readValues sets it after reading
	 * the main columns.
	 */
	private int rowStart = 0;

	public QueryResultReader(RightNowConnection session, QueryNode mainNode, RightNowQueryOptions query)
	{
		super(session, mainNode);
		this.query = query;
		// A page holding fewer rows than this is taken to be the last one, so no further fetch is
		// made.
		pageSize = session.fetchSize;
		
		if (session.getLogger().isLoggable(Level.FINER))
		{
			logger = session.getLogger();
			trace = new LogBuffer();
		}

		int nestedCount = mainNode.getChildCount();
		nestedReaders = new NestedRowReader[nestedCount];
		
		for(int i=0; i<nestedCount; i++)
		{
			QueryNode childNode = mainNode.getChild(i);
			nestedReaders[i] =  new NestedRowReader(session, childNode);
		}
		
		if (logger != null && logger.isLoggable(Level.FINER) && ! mainNode.isNested())
			logHeader();
	}

	/**
	 * Starts a result from the first fetch: takes its first table, resets the counters, rowStart
	 * and lastKey, and runs readValues with null data. A null argument leaves the reader finished
	 * and exhausted. A fetch with no tables leaves it exhausted only.
	 */
	public void loadPage(CsvTables xmlPages) throws AdapterException
	{
		if (xmlPages != null)
		{
			pages = xmlPages.getTables();
			pageIndex = 0;
			if (pageIndex >= pages.size()) exhausted = true;
			else
			{
				currentPage = pages.get(pageIndex);
				currentRows = currentPage.getRows();
			}
		}
		else
		{
			pages = null;
		}
		rowIndex = -1;
		queryMoreCount = 0;
		rowCount = 0;
		rowStart = 0;
		lastKey = new Long(-1);
		readValues(null, 0, 0);
		if (pages == null)
		{
			exhausted = true;
			finished = true;
		}
		else
		{
			finished = false;
			exhausted = (pages.size() == 0);
		}
	}

	/**
	 * Reads the main columns from offset and records where they end in rowStart. It then lets each
	 * nested reader read its columns in turn and returns the total number of characters consumed.
	 * Example: 20 main characters and 15 nested characters read from offset 0 give rowStart 20 and
	 * a result of 35.
	 */
	@Override
	protected int readValues(char data[], int offset, int end)
		throws AdapterException
	{
		int start = offset;
		offset += super.readValues(data,offset,end);
		rowStart = offset;
		if (data == null)
		{
			for(int i=0; i<nestedReaders.length; i++)
				nestedReaders[i].readValues(null, 0, 0);
		}
		else
		{
			for(int i=0; i<nestedReaders.length; i++)
				offset += nestedReaders[i].readValues(data, offset, end);
		}
		return offset - start;
	}

	private final void logHeader()
	{
		traceHeader(trace);
		logger.logp(Level.FINER,logger.getName(),"logHeader",trace.toString());
	}

	private final void traceHeader(LogBuffer trace)
	{
		trace.beginSection("RESULT");
		trace.attribute("name",super.tableInfo.getName());
		writeSignature(trace);
		for(int i=0; i<nestedReaders.length; i++)
			nestedReaders[i].traceNested(trace);
		trace.endSection();
	}
	
	private final void logRow()
	{
		trace.beginEntry("READ");
		trace.attribute("name",super.tableInfo.getName());
		trace.attribute("totalRows",rowCount);
		writeValues(trace);
		logger.logp(Level.FINEST,logger.getName(),"logRow",trace.toString());
	}
	
	private final void logQueryMore()
	{
		trace.beginEntry("QUERYMORE");
		trace.attribute("name",super.tableInfo.getName());
		trace.attribute("queryMoreCount",queryMoreCount);
		trace.attribute("pageSize",pageSize);
		trace.attribute("rowOffset",rowCount);
		logger.logp(Level.FINE,logger.getName(),"logQueryMore",trace.toString());
	}
	
	/**
	 *	Queries whether the reader was closed or was loaded without any result pages.
	 *	@return true if the reader was closed or has no result pages
	 */
	public boolean isFinished()
	{
		return finished;
	}

	public int getNestedCount()
	{
		return nestedReaders.length;
	}
	
	public RowReader getNestedReader(int nestedNum) throws AdapterException
	{
		return nestedReaders[nestedNum];
	}

	public boolean next() throws AdapterException
	{
		if (exhausted) return false;
		
		boolean ok = false;
		
		do
		{
			rowIndex++;
			if (rowIndex >= currentRows.size())
			{
				// Example with pageSize 100: a first page of 40 rows ends the result here. A full
				// page of 100 rows leads to a fetch at offset 100, and the next full page to one
				// at offset 200.
				if (currentRows.size() < pageSize)
				{
					exhausted = true;
					readValues(null, 0, 0);
					return false;
				}
				++queryMoreCount;
				if(logger != null && logger.isLoggable(Level.FINE)) logQueryMore();
				// queryMoreCount was incremented first, so the first follow-up fetch uses offset
				// pageSize, not 0.
				String queryMore = this.session.addLimitOffset(query.roql,pageSize,pageSize*queryMoreCount);
				CsvTables xmlPages = super.session.queryCsv(queryMore);
				if (xmlPages == null)
				{
					pages = null;
					exhausted = true;
					readValues(null, 0, 0);
					return false;
				}
				else
				{
					pages = xmlPages.getTables();
					pageIndex = 0;
					if (pageIndex >= pages.size())
					{
						exhausted = true;
						readValues(null, 0, 0);
						return false;
					}		
					currentPage = pages.get(pageIndex);
					currentRows = currentPage.getRows();
					// A full previous page followed by an empty one ends the result here.
					if (currentRows.size() == 0)
					{
						exhausted = true;
						readValues(null, 0, 0);
						return false;
					}						
				}
				rowIndex = 0;
				// The nested readers stop at the end of a page, so lines of the last key that
				// continue on the new page start a main row of their own.
				lastKey = new Long(-1);
			}
			String fullLine = currentRows.get(rowIndex);
			int length = fullLine.length();
			if (charBuffer.length < length)
				charBuffer = new char[length];
			fullLine.getChars(0,length,charBuffer,0);
			readValues(charBuffer, 0, fullLine.length());
			
			ok = true;
			
			// With nested readers, the first main value must be a Long key. A line that repeats
			// lastKey is skipped by looping again, since its nested part is read by the nested
			// readers.
			if (nestedReaders.length > 0)
			{
				Long id = (Long)super.values.get(0);
				if (lastKey.equals(id))
					ok = false;
				else
					lastKey = id;
			}
		}
		while (!ok);

		// Each nested reader is set back to start at the line just returned.
		for(int i=0; i<nestedReaders.length; i++)
			nestedReaders[i].reset();

		rowCount++;
		if (logger != null && logger.isLoggable(Level.FINEST)) logRow();
		return true;
	}

	public void close() throws AdapterException
	{
		// Passes null data through readValues for the main and nested records, then closes each
		// nested reader.
		finished = true;
		readValues(null, 0, 0);		
		finished = true;
		if (nestedReaders != null)
		{
			for(int i=0; i<nestedReaders.length; i++)
				nestedReaders[i].close();
		}
	}

	/**
	 * Reads the nested columns of the lines that share the current main key. It works on the outer
	 * reader's page, buffer, rowStart and lastKey, and never fetches a page itself.
	 */
	class NestedRowReader extends RightNowRecord implements RowReader
	{
		boolean finished;
		int rowIndex;
		int nestedRowCount;

		protected NestedRowReader(RightNowConnection session, QueryNode node)
		{
			super(session,node);
		}

		final void reset() throws AdapterException
		{
			finished = false;
			// Starting one line before the main row makes the first next reread the main row's own
			// line, which holds the first nested values.
			rowIndex = QueryResultReader.this.rowIndex - 1;
			nestedRowCount = 0;
		} 

		public void close()
			throws AdapterException
		{
		}

		public int getNestedCount()
		{
			return 0;
		}
		
		public RowReader getNestedReader(int nestedNum) throws AdapterException
		{
			return null;
		}


		public boolean next() throws AdapterException
		{
			if (finished) return false;
			rowIndex++;

			if (rowIndex >= currentRows.size())
			{
				finished = true;
				return false;
			}
			// avoid heap memory high water for high frequency temp objects
			String fullLine = currentRows.get(rowIndex);
			int length = fullLine.length();
			if (charBuffer.length < length)
				charBuffer = new char[length];
			fullLine.getChars(0,length,charBuffer,0);

			Long id = readNestedId(charBuffer, 0, length);

			// The first line whose nested id differs from lastKey ends this group, and the main
			// reader returns that line next.
			if (!lastKey.equals(id))
			{
				finished = true;
				return false;
			}

			// Reads from rowStart, skipping the main columns the outer reader already holds.
			readValues(charBuffer, rowStart, length);
			nestedRowCount++;
			
			if (logger != null && logger.isLoggable(Level.FINEST)) logNestedRead();
			return true;
		} 

		final void traceNested(LogBuffer trace)
		{
			trace.beginSection("NESTED(");
			trace.append(super.tableInfo.getName());
			trace.append(":");
			writeSignature(trace);
			trace.append(")");
			trace.endSection();
		}
		
		private final void logNestedRead()
		{
			QueryResultReader.this.trace.append("0");
			QueryResultReader.this.trace.append("NESTEDREAD(");
			QueryResultReader.this.trace.append(super.tableInfo.getName());
			QueryResultReader.this.trace.append(":");
			QueryResultReader.this.trace.append(String.valueOf(nestedRowCount));
			writeValues(QueryResultReader.this.trace);
			QueryResultReader.this.trace.append(")");
			QueryResultReader.this.logger.logp(Level.FINER,QueryResultReader.this.logger.getName(),"nested-reader",QueryResultReader.this.trace.toString());
		} 

		public long getCount() throws AdapterException
		{
			return 0;
		} 

		public boolean isNested() throws AdapterException
		{
			return false;
		} 
	} 

	public long getCount() throws AdapterException
	{
		return 0;
	} 

	public boolean isNested() throws AdapterException
	{
		return false;
	} 


}
