/*
 * Collects CSV tables into a list: one per CSVTable inside a CSVTables wrapper, one from a
 * FileData element, or one from raw CSV bytes through addTable. Each table is parsed by a fresh
 * CsvTable and appended in order.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.error.AdapterException;

import java.util.ArrayList;

public class CsvTables extends SoapElementParser {
	
	private ArrayList<CsvTable> tables = new ArrayList<CsvTable>();
	
	@Override
	final void parseContent(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException, AdapterException {
		// FileData goes straight to a single CsvTable, which decodes it.
		if (reader.getLocalName().equals("FileData")) {
			CsvTable table = new CsvTable();
			table.parseContent(reader, ctx);
			tables.add(table);
		} else {
			// Otherwise the very next event must be the CSVTables start tag.
			reader.next();
			reader.require(XMLStreamReader.START_ELEMENT, messagesNs, "CSVTables");
			
			// Each CsvTable consumes through its own CSVTable end tag, so the first END_ELEMENT
			// here closes CSVTables.
			for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
				if (event == XMLStreamReader.START_ELEMENT) {
					reader.require(XMLStreamReader.START_ELEMENT, messagesNs, "CSVTable");
					
					CsvTable table = new CsvTable();
					table.parseContent(reader, ctx);
					tables.add(table);
				}
			}
			reader.require(XMLStreamReader.END_ELEMENT, messagesNs, "CSVTables");
		}
	}

	final void addTable(byte csvBytes[]) throws XMLStreamException, AdapterException {
		CsvTable table = new CsvTable();
		table.parseCsv(csvBytes);
		tables.add(table);
	}
	
    public ArrayList<CsvTable> getTables() {
    	return tables;
    }
}
