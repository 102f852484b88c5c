package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.adapter.rightnow.RightNowError;
import com.ellefen.lanlaren.adapter.rightnow.RightNowProperties;
import com.ellefen.lanlaren.error.AdapterException;

/**
 * The SOAP transport of one set of connection properties: writes the request envelope, posts it
 * and hands the reply to the fetchers. It also keeps the server limits read by the connection.
 */
public class SoapClient {
	final RightNowError errors;
	final RightNowProperties properties;
	private boolean enableMtom;
	private boolean returnRawResults;
	int callCount;
	private int rowLimit = -1;
	private int maxCursors = -1;
	private int batchLimit = -1;
	private int dataStartLimit = -1;

	public SoapClient(RightNowError errors, RightNowProperties properties) {
		this.errors = errors;
		this.properties = properties;
		this.enableMtom = properties.isMtomSupport();
		this.returnRawResults = properties.isReturnRawResults();
	}

	/**
	 * Starts a request: returns a writer positioned inside the open operation element of the body.
	 */
	public XMLStreamWriter beginEnvelope(SoapContext context, SoapOperation operation)
			throws XMLStreamException, AdapterException {
		throw new UnsupportedOperationException("SOAP transport");
	}

	/**
	 * Sends the request; true when the reply came as an MTOM attachment (see getMtomData),
	 * otherwise the reply is read through getResponseReader.
	 */
	public boolean invoke(SoapContext context) throws XMLStreamException, AdapterException {
		throw new UnsupportedOperationException("SOAP transport");
	}

	/**
	 * The reader of the last reply, on the start tag of the operation's response element.
	 */
	public XMLStreamReader getResponseReader() {
		throw new UnsupportedOperationException("SOAP transport");
	}

	public byte[] getMtomData() {
		throw new UnsupportedOperationException("SOAP transport");
	}

	public boolean getEnableMtom() {
		return enableMtom;
	}

	public boolean getReturnRawResults() {
		return returnRawResults;
	}

	public void setReturnRawResults(boolean returnRawResults) {
		this.returnRawResults = returnRawResults;
	}

	public int getCallCount() {
		return callCount;
	}

	public int getRowLimit() {
		return rowLimit;
	}

	public void setRowLimit(int rowLimit) {
		this.rowLimit = rowLimit;
	}

	public int getMaxCursors() {
		return maxCursors;
	}

	public void setMaxCursors(int maxCursors) {
		this.maxCursors = maxCursors;
	}

	public int getBatchLimit() {
		return batchLimit;
	}

	public void setBatchLimit(int batchLimit) {
		this.batchLimit = batchLimit;
	}

	public int getDataStartLimit() {
		return dataStartLimit;
	}

	public void setDataStartLimit(int dataStartLimit) {
		this.dataStartLimit = dataStartLimit;
	}
}
