/*
 * Builds one CSV table from a SOAP response, either from structured Name, Columns and Rows
 * elements or from a Base64 FileData payload that is decoded and split into lines. Both paths fill
 * the same fields: columns holds the header line and rows gets one string per record, each kept as
 * raw CSV text rather than split into cells. In the byte path, a line break inside a double-quoted
 * field stays within its row because quote parity is tracked across the bytes.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.adapter.rightnow.Base64Codec;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;
import com.ellefen.rightnowutil.ByteSearchException;
import com.ellefen.rightnowutil.ByteSearcher;

import java.util.ArrayList;

public class CsvTable extends SoapElementParser {

	/**
	 * Tried first as the row terminator; if the data holds none, every line is split on lfBytes
	 * instead.
	 */
	private static final byte crlfBytes[] = {0x0d, 0x0a};

	private static final byte lfBytes[] = {0x0a};

	/**
	 * Compared against raw bytes, so it matches only the single-byte quote in UTF-8 data.
	 */
	static final char quoteChar = '\"';
	
	String name;

	String columns;
	
	/**
	 * Rows are only appended, never cleared, so parsing twice into one instance accumulates rows.
	 */
	ArrayList<String> rows = new ArrayList<String>();
	
	public ArrayList<String> getRows() {
		return rows;
	}
	
	public String getName() {
		return name;
	}
	
	public String getColumns() {
		return columns;
	}
	
	@Override
	final void parseContent(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException, AdapterException {
		// A FileData start tag selects the encoded path; any other start tag is treated as a
		// CSVTable whose children must come as Name, Columns, Rows.
		if (reader.getLocalName().equals("FileData")) {
			// Base64 encoded csv 
			char rawChars[] = parseString(reader, ctx).toCharArray();
			byte csvBytes[] = Base64Codec.decode(rawChars, rawChars.length);
			parseCsv(csvBytes);
		} else {
			// Each next() must land directly on the expected start tag, so no whitespace text may
			// sit between these elements.
			reader.next();
			reader.require(XMLStreamReader.START_ELEMENT, messagesNs, "Name");
			name = parseString(reader, ctx);
			
			reader.next();
			reader.require(XMLStreamReader.START_ELEMENT, messagesNs, "Columns");
			columns = parseString(reader, ctx);
			
			reader.next();
			reader.require(XMLStreamReader.START_ELEMENT, messagesNs, "Rows");
			
			// Each parseString consumes its Row end tag, so the first END_ELEMENT seen here closes
			// Rows; whitespace events are passed over.
			for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
				if (event == XMLStreamReader.START_ELEMENT) {
					reader.require(XMLStreamReader.START_ELEMENT, messagesNs, "Row");
					String row = parseString(reader, ctx);
					rows.add(row);
				}
			}
			reader.require(XMLStreamReader.END_ELEMENT, messagesNs, "Rows");
			
			reader.next();
			reader.require(XMLStreamReader.END_ELEMENT, messagesNs, "CSVTable");
		}
	}

	/**
	 * Header line first, then rows. Example: a,b CRLF 1,"x CRLF y" CRLF gives header a,b and one
	 * row 1,"x CRLF y", because the first CRLF after 1,"x falls inside an open quote.
	 */
	final void parseCsv(byte csvBytes[]) throws AdapterException {
		int rowStart = 0;
		boolean embedded = false;
		byte rowTerminator[] = crlfBytes;
		ByteSearcher searcher = new ByteSearcher();
		try {
			int rowEnd = searcher.indexOf(csvBytes, rowTerminator, rowStart);
			if (rowEnd == -1) {
				rowTerminator = lfBytes;
				rowEnd = searcher.indexOf(csvBytes, rowTerminator, rowStart);
			}
			// Catches both no terminator at all (-1) and an empty header line (0).
			if (rowEnd <= rowStart)
				throw ErrorFactory.createException("Parsing error.", "HY000", 10011); 
			try {
				columns = new String(csvBytes, rowStart, rowEnd-rowStart, "UTF-8");
			} catch (Exception e) {
				throw ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, e);
			}
			rowStart = rowEnd+rowTerminator.length;
	
			int quoteStart = rowStart;
			rowEnd = searcher.indexOf(csvBytes, rowTerminator, quoteStart);
			// Ends once the search returns -1, which is below any rowStart.
			while (rowStart < rowEnd) {
				while (quoteStart < rowEnd) {
					// A doubled quote is an escaped quote and leaves the in-quote state alone; a
					// single quote toggles it.
					if (csvBytes[quoteStart] == quoteChar) {
						if (csvBytes[quoteStart+1] == quoteChar)
							quoteStart += 2;
						else {
							embedded = embedded ? false : true;
							quoteStart += 1;
						}
					} else {
						quoteStart += 1;
					}
				}
				// Outside quotes the terminator is a real row break; inside, rowStart stays put
				// and the search resumes past the terminator.
				if (! embedded)  {
					try {
						rows.add(new String(csvBytes, rowStart, rowEnd-rowStart, "UTF-8"));
					} catch (Exception e) {
						throw ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, e);
					}
					rowStart = rowEnd+rowTerminator.length;
					quoteStart = rowStart;
					rowEnd = searcher.indexOf(csvBytes, rowTerminator, quoteStart);
				} else {
					quoteStart += rowTerminator.length;
					rowEnd = searcher.indexOf(csvBytes, rowTerminator, quoteStart);
				}
			}
		} catch (ByteSearchException bse) {
                                             // Search failures are reported as the same parsing
                                             // error as an empty header.
                                             throw ErrorFactory.createException("Parsing error.", "HY000", 10011); 
		}
	}
}
