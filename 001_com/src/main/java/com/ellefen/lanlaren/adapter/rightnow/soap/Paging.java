/*
 * Reads a paging block of returned count, start index and query handle, each a required child read
 * in that fixed order, then checks that the Paging element ends.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Paging extends SoapElementParser {
	protected int returnedCount;
	protected int startIndex;
	protected String queryHandle;

	public int getReturnedCount() {
		return returnedCount;
	}

	public void setReturnedCount(int returnedCount) {
		this.returnedCount = returnedCount;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public String getQueryHandle() {
		return queryHandle;
	}

	public void setQueryHandle(String queryHandle) {
		this.queryHandle = queryHandle;
	}

	@Override
	final void parseContent(XMLStreamReader streamReader, SoapContext context) throws XMLStreamException {
		// The three reads run one after another, so the response must list ReturnedCount,
		// StartIndex and QueryHandle in this order.
		returnedCount = parseRequiredInteger(streamReader, context, "urn:messages.ws.rightnow.com/v1_2", "ReturnedCount");
		startIndex = parseRequiredInteger(streamReader, context, "urn:messages.ws.rightnow.com/v1_2", "StartIndex");
		queryHandle = parseRequiredString(streamReader, context, "urn:messages.ws.rightnow.com/v1_2", "QueryHandle");
		// After QueryHandle, the very next event must be the Paging end tag; whitespace or an
		// extra child makes require throw.
		streamReader.next();
		streamReader.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "Paging");
	}
}
