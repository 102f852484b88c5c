package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.util.StreamReaderDelegate;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import com.ellefen.lanlaren.adapter.rightnow.RightNowError;
import com.ellefen.lanlaren.adapter.rightnow.RightNowProperties;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.rightnowutil.ByteSearchException;
import com.ellefen.rightnowutil.ByteSearcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * The SOAP transport of one set of connection properties: writes the request envelope, posts it
 * and hands the reply to the fetchers. It also keeps the server limits read by the connection.
 */
public class SoapClient {
	private final RightNowError errors;
	private final RightNowProperties properties;
	private boolean returnRawResults;
	private int callCount;
	private int rowLimit = -1;
	private int maxCursors = -1;
	private int batchLimit = -1;
	private int dataStartLimit = -1;
	private static final String passwordTextType =
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
	private static final XMLOutputFactory outputFactory = XMLOutputFactory.newDefaultFactory();
	private static final XMLInputFactory inputFactory = XMLInputFactory.newDefaultFactory();
	private CloseableHttpClient httpClient;
	// the request being written, and where its Body starts (the header carries the password)
	private SoapOperation operation;
	private ByteArrayOutputStream request;
	private XMLStreamWriter writer;
	private int bodyStart;
	// the last reply
	private XMLStreamReader responseReader;
	private byte[] mtomData;

	public SoapClient(RightNowError errors, RightNowProperties properties) {
		this.errors = errors;
		this.properties = properties;
		this.returnRawResults = properties.isReturnRawResults();
	}

	/**
	 * Starts a request: returns a writer positioned inside the open operation element of the body.
	 * Body children are written unprefixed (messages is the default namespace there); ns2 and ns3
	 * are declared on the envelope.
	 */
	public XMLStreamWriter beginEnvelope(SoapContext context, SoapOperation operation)
			throws XMLStreamException, AdapterException {
		this.operation = operation;
		request = new ByteArrayOutputStream();
		writer = outputFactory.createXMLStreamWriter(request, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("soapenv", "Envelope", SoapElementParser.soapEnvelopeNs);
		writer.writeNamespace("soapenv", SoapElementParser.soapEnvelopeNs);
		writer.writeNamespace("ns2", SoapElementParser.genericNs);
		writer.writeNamespace("ns3", SoapElementParser.baseNs);
		writer.writeStartElement("soapenv", "Header", SoapElementParser.soapEnvelopeNs);

		writer.writeStartElement("", "ClientInfoHeader", SoapElementParser.messagesNs);
		writer.writeDefaultNamespace(SoapElementParser.messagesNs);
		writer.writeAttribute("soapenv", SoapElementParser.soapEnvelopeNs, "mustUnderstand", "0");
		writer.writeStartElement("AppID");
		writer.writeCharacters(properties.getSoapAppId());
		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeStartElement("wsse", "Security", SoapElementParser.wssSecextNs);
		writer.writeNamespace("wsse", SoapElementParser.wssSecextNs);
		writer.writeAttribute("soapenv", SoapElementParser.soapEnvelopeNs, "mustUnderstand", "1");
		writer.writeStartElement("wsse", "UsernameToken", SoapElementParser.wssSecextNs);
		writer.writeStartElement("wsse", "Username", SoapElementParser.wssSecextNs);
		writer.writeCharacters(properties.getUserId());
		writer.writeEndElement();
		writer.writeStartElement("wsse", "Password", SoapElementParser.wssSecextNs);
		writer.writeAttribute("Type", passwordTextType);
		writer.writeCharacters(properties.getPassword());
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndElement();

		writer.flush();
		bodyStart = request.size();
		writer.writeStartElement("soapenv", "Body", SoapElementParser.soapEnvelopeNs);
		writer.writeStartElement("", operation.toString(), SoapElementParser.messagesNs);
		writer.writeDefaultNamespace(SoapElementParser.messagesNs);
		return writer;
	}

	/**
	 * Sends the request; true when the reply came as an MTOM attachment (see getMtomData),
	 * otherwise the reply is read through getResponseReader. A SOAP fault is thrown as the
	 * RightNowError error for it.
	 */
	public boolean invoke(SoapContext context) throws XMLStreamException, AdapterException {
		// closes every element the caller left open
		writer.writeEndDocument();
		writer.close();
		byte[] body = request.toByteArray();
		callCount++;
		context.flush();
		Logger logger = context.getLogger();
		if (properties.getLogSoap() != 0)
			logger.info("SOAP request: " + new String(body, bodyStart, body.length - bodyStart, StandardCharsets.UTF_8));

		HttpPost post = new HttpPost(properties.getLoginUrl());
		post.setHeader("SOAPAction", operation.toString());
		HttpEntity entity = new ByteArrayEntity(body, ContentType.create("text/xml", StandardCharsets.UTF_8));
		if (properties.getCompressMode() == RightNowProperties.WS_COMPRESS_COMPRESS)
			entity = new GzipCompressingEntity(entity);
		post.setEntity(entity);
		byte[] reply;
		String contentType = null;
		try (CloseableHttpResponse response = getHttpClient().execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			// a fault comes with status 500; any other failure status has no SOAP reply
			if (status != 200 && status != 500)
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			HttpEntity replyEntity = response.getEntity();
			reply = replyEntity == null ? new byte[0] : EntityUtils.toByteArray(replyEntity);
			if (replyEntity != null && replyEntity.getContentType() != null)
				contentType = replyEntity.getContentType().getValue();
		} catch (ClientProtocolException e) {
			throw errors.clientProtocolError(e);
		} catch (IOException e) {
			throw errors.ioError(e, e instanceof ConnectException || e instanceof ConnectTimeoutException);
		}

		mtomData = null;
		ContentType type = contentType == null ? null : ContentType.parse(contentType);
		if (type != null && type.getMimeType().equalsIgnoreCase("multipart/related"))
			reply = readMultipart(reply, type.getParameter("boundary"), type.getParameter("start"));
		if (properties.getLogSoap() != 0)
			logger.info("SOAP reply: " + new String(reply, StandardCharsets.UTF_8)
					+ (mtomData == null ? "" : " + attachment of " + mtomData.length + " bytes"));

		// Envelope, Header and Body are consumed here; the reader is left on the Body's child
		XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(reply));
		reader.nextTag();
		reader.require(XMLStreamReader.START_ELEMENT, SoapElementParser.soapEnvelopeNs, "Envelope");
		if (reader.nextTag() == XMLStreamReader.START_ELEMENT && reader.getLocalName().equals("Header")) {
			SoapElementParser.skipElement(reader);
			reader.nextTag();
		}
		reader.require(XMLStreamReader.START_ELEMENT, SoapElementParser.soapEnvelopeNs, "Body");
		reader.nextTag();
		if (reader.getEventType() == XMLStreamReader.START_ELEMENT && reader.getLocalName().equals("Fault")) {
			// a fault whose detail carries a service *ErrorFault is the service's own error
			boolean[] detail = new boolean[1];
			SoapFault fault = new SoapFault();
			fault.parseContent(new StreamReaderDelegate(reader) {
				@Override
				public int next() throws XMLStreamException {
					int event = super.next();
					if (event == START_ELEMENT && getLocalName().endsWith("ErrorFault"))
						detail[0] = true;
					return event;
				}
			}, context);
			throw detail[0] ? errors.soapFaultDetailError(fault) : errors.soapFaultError(fault);
		}
		responseReader = reader;
		return mtomData != null;
	}

	/**
	 * The reader of the last reply, on the start tag of the operation's response element.
	 */
	public XMLStreamReader getResponseReader() {
		return responseReader;
	}

	/**
	 * The attachment of the last reply, or null when it had none.
	 */
	public byte[] getMtomData() {
		return mtomData;
	}

	/**
	 * Splits a multipart/related (MTOM) reply: returns the root part (the one named by start, else
	 * the first) and keeps the first other part as the attachment.
	 */
	private byte[] readMultipart(byte[] reply, String boundary, String start) throws AdapterException {
		ByteSearcher searcher = new ByteSearcher();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		byte[] root = null;
		try {
			// the first delimiter may open the body without a line break before it
			int pos = searcher.indexOf(reply, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
			if (pos >= 0)
				pos += delimiter.length - 2;
			while (pos >= 0 && pos + 2 <= reply.length && !(reply[pos] == '-' && reply[pos + 1] == '-')) {
				int contentStart = searcher.indexOf(reply, headerEnd, pos);
				int next = contentStart < 0 ? -1 : searcher.indexOf(reply, delimiter, contentStart);
				if (next < 0)
					break;
				String headers = new String(reply, pos, contentStart - pos, StandardCharsets.ISO_8859_1);
				byte[] content = Arrays.copyOfRange(reply, contentStart + headerEnd.length, next);
				if (root == null && (start == null || headers.contains(start)))
					root = content;
				else if (mtomData == null)
					mtomData = content;
				pos = next + delimiter.length;
			}
		} catch (ByteSearchException e) {
			throw errors.utilError(e);
		}
		return root == null ? reply : root;
	}

	private CloseableHttpClient getHttpClient() {
		// Built at the first call, after RightNowConnection.open has set the trust store
		// properties, which the default TLS context reads.
		if (httpClient == null) {
			int timeout = properties.getTimeoutMs();
			RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(timeout)
					.setSocketTimeout(timeout).setConnectionRequestTimeout(timeout);
			HttpClientBuilder builder = HttpClients.custom();
			if (properties.getProxyHost().length() > 0) {
				HttpHost proxy = new HttpHost(properties.getProxyHost(),
						properties.getProxyPort() > 0 ? properties.getProxyPort() : -1);
				config.setProxy(proxy);
				if (properties.getProxyUser().length() > 0) {
					BasicCredentialsProvider credentials = new BasicCredentialsProvider();
					credentials.setCredentials(new AuthScope(proxy),
							new UsernamePasswordCredentials(properties.getProxyUser(), properties.getProxyPassword()));
					builder.setDefaultCredentialsProvider(credentials);
				}
			}
			// replies come gzip-compressed only when asked for
			if (properties.getCompressMode() == RightNowProperties.WS_COMPRESS_NONE)
				builder.disableContentCompression();
			httpClient = builder.setDefaultRequestConfig(config.build()).build();
		}
		return httpClient;
	}

	public boolean getEnableMtom() {
		return properties.isMtomSupport();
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
