/*
 * Runs an analytics report over SOAP. It builds an AnalyticsReport from the report ID and any
 * filters, then writes it into a RUNANALYTICSREPORT envelope with ReturnRawResult and DisableMTOM
 * flags. After invoking the binder, it gathers the result into CsvTables, either from MTOM data or
 * by parsing the XML response. Filters arrive either as one string, which parseFilters turns into
 * four parallel lists held in instance fields, or as four semicolon-separated strings split in
 * step. Calls through the same instance, including the shared INSTANCE, reuse and overwrite those
 * four lists.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import com.ellefen.jdbc.rightnowbase.Token;
import com.ellefen.jdbc.rightnowbase.Tokenizer;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.adapter.rightnow.DateHandler;
import com.ellefen.lanlaren.adapter.rightnow.DateTimeHandler;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsReportRunner
{

    public AnalyticsReportRunner()
    {
        names = new ArrayList<String>();
        operators = new ArrayList<String>();
        values = new ArrayList<String>();
        dataTypes = new ArrayList<String>();
    }

    public CsvTables runReportWithFilterString(SoapClient binder, SoapContext mctx, Long reportId, String filters, int timeout, String culture)
        throws AdapterException
    {
        try
        {
            // A missing report ID fails before any envelope is opened, so nothing is sent.
            if(reportId == null) {
				throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, "Invalid Parameter: ReportID");
            }
            AnalyticsReport rn = new AnalyticsReport();
            rn.setId(reportId);
            // A null or empty filter string sends the report with an empty filter list.
            if(filters != null && filters.length() != 0)
            {
                parseFilters(filters);
                // parseFilters only returns normally after adding a name, operator, value and data
                // type for every filter, so all four lists have this same length.
                int filterCount = names.size();
                List filterlist = rn.getFilters();
                for(int i = 0; i < filterCount; i++)
                {
                    ReportFilter rf = new ReportFilter();
                    rf.setName(names.get(i));
                    NamedReference nRef = new NamedReference();
                    // Operator text is looked up as parseFilters upper-cased it, e.g. ">=" gives
                    // ID 6 and "like" gives 7 via "LIKE"; text not in the table yields a null ID.
                    nRef.setId(ReportFilter.operatorIds.get(operators.get(i)));
                    rf.setOperator(nRef);
                    // The value may be null when the filter said NULL or []; ReportFilter.writeTo
                    // sends that as an xsi:nil Values element.
                    rf.getValues().add(values.get(i));
                    NamedReference dataTypeRef = new NamedReference();
                    // The data type name is STRING, DATE or DATETIME, as chosen by parseFilters
                    // from the value's format.
                    dataTypeRef.setName(dataTypes.get(i));
                    rf.setDataType(dataTypeRef);
                    filterlist.add(rf);
                }

            }
            // The report element must be written before the two flag elements, since they follow
            // it inside the open operation element.
            XMLStreamWriter writer = binder.beginEnvelope(mctx, SoapOperation.RUNANALYTICSREPORT);
            rn.writeTo(writer, mctx);
            writer.writeStartElement("ReturnRawResult");
            // Sent as the text of the binder's boolean setting, "true" or "false".
            writer.writeCharacters(String.valueOf(binder.getReturnRawResults()));
            writer.writeEndElement();
            writer.writeStartElement("DisableMTOM");
            // DisableMTOM is the inverse of the binder setting; invoke tells where the data arrives.
            writer.writeCharacters(String.valueOf(!binder.getEnableMtom()));
            writer.writeEndElement();
            CsvTables tables = new CsvTables();
            // On the true branch the whole result is the MTOM attachment, added as a single table,
            // and the response XML is not read.
            if(binder.invoke(mctx))
            {
                tables.addTable(binder.getMtomData());
            } else
            {
                XMLStreamReader reader = binder.getResponseReader();
                // One next moves from the response wrapper to its first child, which decides the
                // shape of the result.
                reader.next();
                if(reader.getLocalName().equals("FileData"))
                {
                    // For FileData, parseContent is expected to leave the reader on FileData's own
                    // end tag, so no extra next precedes the check.
                    tables.parseContent(reader, mctx);
                    reader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "FileData");
                } else
                {
                    // Otherwise the child must be CSVTableSet; after parsing, one more next is
                    // needed to reach its end tag.
                    reader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "CSVTableSet");
                    tables.parseContent(reader, mctx);
                    reader.next();
                    reader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "CSVTableSet");
                }
            }
            return tables;
        }
        catch(XMLStreamException xse)
        {
			// Stream errors from writing or reading are wrapped as a GENERAL_ERROR
			// AdapterException, so callers see a single exception type.
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, xse);
        }
    }

    /**
     * Takes filters as four semicolon-separated strings whose i-th parts form filter i, e.g. names
     * "a;b", operators "=;LIKE", values "1;x%", data types "INTEGER;STRING". Unlike the
     * single-string form, values are sent as given, with no NULL handling and no date
     * reformatting.
     */
    public CsvTables runReportWithFilterArrays(SoapClient binder, SoapContext mctx, Long reportId, String filterNames, String filterOperators, String filterValues, String filterDataTypes, int timeout, String culture)
        throws AdapterException
    {
        try
        {
            if(reportId == null) {
				throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, "Invalid Parameter: ReportID");
            }
            AnalyticsReport rn = new AnalyticsReport();
            rn.setId(reportId);
            String names[] = filterNames != null ? filterNames.split(";") : null;
            String operators[] = filterOperators != null ? filterOperators.split(";") : null;
            String values[] = filterNames != null ? filterValues.split(";") : null;
            String dataTypes[] = filterNames != null ? filterDataTypes.split(";") : null;
            // With null filterNames no filters are added, whatever the other strings hold.
            if(names != null)
            {
                int filterCount = names.length;
                List filterlist = rn.getFilters();
                for(int i = 0; i < filterCount; i++)
                    if(names[i] != null)
                    {
                        ReportFilter rf = new ReportFilter();
                        rf.setName(names[i]);
                        if(operators[i] != null)
                        {
                            NamedReference nRef = new NamedReference();
                            // As in the string form, the operator part is mapped through
                            // operatorIds, so it must match a key exactly, e.g. "NOT LIKE".
                            nRef.setId(ReportFilter.operatorIds.get(operators[i]));
                            rf.setOperator(nRef);
                        } else
                        {
							// A null operator entry stops the whole request with an Operator error
							// instead of sending a filter without one.
							throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, "Invalid Parameter: Operator");
                        }
                        // Each filter carries exactly one value, taken from the same position as
                        // its name.
                        rf.getValues().add(values[i]);
                        if(dataTypes[i] != null)
                        {
                            NamedReference dataTypeRef = new NamedReference();
                            dataTypeRef.setName(dataTypes[i]);
                            rf.setDataType(dataTypeRef);
                        } else
                        {
							// A null data type entry is rejected the same way, before the filter
							// is added to the report.
							throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, "Invalid Parameter: DataType");
                        }
                        filterlist.add(rf);
                    }

            }
            XMLStreamWriter writer = binder.beginEnvelope(mctx, SoapOperation.RUNANALYTICSREPORT);
            rn.writeTo(writer, mctx);
            writer.writeStartElement("ReturnRawResult");
            writer.writeCharacters(String.valueOf(binder.getReturnRawResults()));
            writer.writeEndElement();
            writer.writeStartElement("DisableMTOM");
            writer.writeCharacters(String.valueOf(!binder.getEnableMtom()));
            writer.writeEndElement();
            CsvTables tables = new CsvTables();
            if(binder.invoke(mctx))
            {
                tables.addTable(binder.getMtomData());
            } else
            {
                XMLStreamReader reader = binder.getResponseReader();
                // Only a CSVTableSet response is accepted here; a FileData child fails the require
                // check.
                reader.next();
                reader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "CSVTableSet");
                tables.parseContent(reader, mctx);
                reader.next();
                reader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "CSVTableSet");
            }
            return tables;
        }
        catch(XMLStreamException xse)
        {
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, xse);
        }
    }

    // States: 1 name, 2 operator, 3 value, 4 separator or end, 5 error, 6 done
    private final void parseFilters(String filters)
        throws AdapterException
    {
        // The lists are cleared first so they hold only this string's filters, and index i in each
        // list describes the same filter.
        names.clear();
        operators.clear();
        values.clear();
        dataTypes.clear();
        int state = 1;
        Tokenizer sstok = new Tokenizer();
        // Single and double quotes are both given to the tokenizer, so quoted tokens reach the
        // states below with their quote characters still attached.
        sstok.init(filters, '\'', '"');
        do
        {
            // The loop ends only in the done or error state; each case below just sets the next
            // state.
            if(state == 6 || state == 5)
                break;
            Token currentToken = sstok.nextToken();
            // Blank tokens are skipped in every state, so spacing around names, operators and
            // values does not matter.
            if(currentToken.type == Token.BLANK)
                continue;
            switch(state)
            {
            case 1:
                // End of input is accepted here, either for an empty string or after a trailing
                // separator.
                if(currentToken.type == Token.END)
                {
                    state = 6;
                    continue;
                }
                if(currentToken.type == Token.WORD)
                {
                    names.add(currentToken.text);
                    state = 2;
                    continue;
                }
                if(currentToken.type == Token.QUOTED)
                {
                    // The quote characters are stripped from a quoted name, so 'Org Name' is
                    // stored as Org Name.
                    names.add(currentToken.text.substring(1, currentToken.text.length() - 1));
                    state = 2;
                    continue;
                }
                // Any other token where a name is expected is an error; the break leaves only the
                // switch, and the check at the loop head then stops the loop.
                state = 5;
                break;

            case 2:
                if(currentToken.type == Token.OPERATOR || currentToken.type == Token.COMPARISON || currentToken.type == Token.WORD || currentToken.type == Token.QUOTED)
                {
                    // Operators are upper-cased to match the operatorIds keys, and quoting allows
                    // multi-word operators: 'not in list' becomes NOT IN LIST, ID 11.
                    String operator = currentToken.text.toUpperCase();
                    if(currentToken.type == Token.QUOTED)
                        operators.add(operator.substring(1, currentToken.text.length() - 1));
                    else
                        operators.add(operator);
                    state = 3;
                } else
                {
                    state = 5;
                }
                break;

            case 3:
                // Trace "Status = Open": Status is a WORD stored as the name, "=" is taken as the
                // operator, and Open is stored here with type STRING. END then moves the state
                // from 4 to 6.
                if(currentToken.type == Token.WORD || currentToken.type == Token.QUOTED || currentToken.type == Token.NUMBER)
                {
                    String value = currentToken.text;
                    String dataType = "STRING";
                    boolean foundDateOrTime = false;
                    // NULL in any case, or [], becomes a null value that keeps the type STRING.
                    // The check runs before quotes are stripped, so a quoted 'NULL' stays the text
                    // NULL.
                    if(value.equalsIgnoreCase("NULL") || value.equals("[]"))
                    {
                        value = null;
                    } else
                    {
                        if(currentToken.type == Token.QUOTED)
                            value = value.substring(1, value.length() - 1);
                        try
                        {
                            // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
                            // IllegalArgumentException otherwise. A value that parses is
                            // reformatted by DateHandler and typed DATE.
                            Date d = Date.valueOf(value);
                            value = DateHandler.formatDate(d);
                            dataType = "DATE";
                            foundDateOrTime = true;

                        } catch (IllegalArgumentException e) {
							//Failure, so try as a datetime
						}
						// Only a value that failed as a date is tried with Timestamp.valueOf,
						// which needs a date followed by hh:mm:ss with optional fractional
						// seconds. A NUMBER such as 42 fails both checks and stays STRING.
						if (!foundDateOrTime)
						{
							try
	                        {
	                            Timestamp ts = Timestamp.valueOf(value);
	                            value = DateTimeHandler.formatDateTime(ts);
	                            dataType = "DATETIME";
								foundDateOrTime = true;
	                        }
							catch (IllegalArgumentException e) {
								//Failure, so treat as a string
							}
                        }
                    } //if not null
                    // The value and its data type are appended together, which keeps the lists
                    // aligned with names and operators.
                    values.add(value);
                    dataTypes.add(dataType);
                    state = 4;
                } else
                {
                    state = 5;
                }
                break;

            case 4:
                // After a value, only end of input or a separator is allowed; a separator starts
                // the next filter at state 1.
                if(currentToken.type == Token.END)
                    state = 6;
                else
                if(currentToken.type == Token.SEPARATOR)
                    state = 1;
                else
                    state = 5;
                break;
            } //switch state
        } while(true);
        // On error the lists may hold a partial filter, but the exception stops the caller before
        // they are used.
        if(state == 5)
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, "Invalid Parameter: Filters");
    }

    /**
     * Parallel per-filter lists filled by parseFilters and read by index in
     * runReportWithFilterString.
     */
    ArrayList<String> names;
    ArrayList<String> operators;
    ArrayList<String> values;
    ArrayList<String> dataTypes;
    /**
     * A single shared runner; calls through it share the four lists above.
     */
    public static AnalyticsReportRunner INSTANCE = new AnalyticsReportRunner();

}
