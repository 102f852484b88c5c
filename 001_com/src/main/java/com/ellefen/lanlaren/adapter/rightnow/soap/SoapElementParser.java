/*
 * Supplies the contract and shared pull-parsing helpers for SOAP response element parsers. Most
 * subclasses enter parseContent with the reader on an element's start tag and return on that
 * element's end tag, and the static helpers follow the same convention, so nested parsers compose
 * by calling one another. Text is read by readText into scratch storage taken from SoapContext,
 * and the typed parsers build on parseString, turning a nil element into null. The namespace
 * constants are what subclasses pass to require.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ellefen.lanlaren.error.AdapterException;

/**
 * Base class for all RightNow SOAP response element parsers.
 */
public abstract class SoapElementParser {
	private static String revision = "$Revision: #2 $";

    public static final String soapEnvelopeNs       = "http://schemas.xmlsoap.org/soap/envelope/";
    
    public static final String wssUtilityNs         = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    
    public static final String wssSecextNs          = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    
    public static final String xmlSchemaInstanceNs   = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String objectsNs            = "urn:objects.ws.rightnow.com/v1_2";

    public static final String nullFieldsNs         = "urn:nullfields.ws.rightnow.com/v1_2";

    public static final String baseNs                     = "urn:base.ws.rightnow.com/v1_2";

    public static final String genericNs            = "urn:generic.ws.rightnow.com/v1_2";

    public static final String metadataNs           = "urn:metadata.ws.rightnow.com/v1_2";

    public static final String messagesNs           = "urn:messages.ws.rightnow.com/v1_2";

    public static final String faultsNs             = "urn:faults.ws.rightnow.com/v1_2";

    /**
     * Collect and validate contained elements.
     */
    abstract void parseContent(XMLStreamReader reader, SoapContext context) throws XMLStreamException, AdapterException;
    
    /**
     * Jump over an XML element to its close.  
     */
    public static void skipElement(XMLStreamReader reader) throws XMLStreamException {
    	// Expects the reader on a start tag; each recursive call consumes through its child's end
    	// tag, so the END_ELEMENT that stops this loop matches the starting element.
    	int event = reader.next();
    	while (event != XMLStreamReader.END_ELEMENT) {
    		if (event == XMLStreamReader.START_ELEMENT)
    			skipElement(reader);
    		event = reader.next();
    	}
    }

    /**
     * Any text other than exactly true, such as 1, TRUE or empty, gives FALSE; only a nil element
     * gives null.
     */
    public static Boolean parseBoolean(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
        String str = parseString(reader, ctx);
        if (str == null)
            return null;
        else if (str.equals("true"))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    /**
     * Parse the text as a signed long.
     */
    public static Long parseLong(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
    	// Surrounding whitespace is not trimmed, so text like " 5" fails and is reported as
    	// XMLStreamException carrying the text.
    	String str = parseString(reader, ctx);
        if (str == null)
            return null;
        try {
            return Long.valueOf(str);
        } catch (NumberFormatException nfe) {
            throw new XMLStreamException("Unable to parse as long: " + str);
        }
    }

    /**
     * Parse the text as a signed integer.
     */
    public static Integer parseInteger(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
    	// Values outside the int range also fail, as with 2147483648.
    	String str = parseString(reader, ctx);
        if (str == null)
            return null;
    	try {
    		return Integer.valueOf(str);
    	} catch (NumberFormatException nfe) {
    		throw new XMLStreamException("Unable to parse as integer: " + str);
    	}
            
    }

    /**
     * Parse current element text as a string, returning null if the element is null. 
     */
    public static String parseString(XMLStreamReader reader, SoapContext ctx) throws XMLStreamException {
    	// The scratch array comes from the context, requested with size 3000; longer text comes
    	// back through the context buffer, signalled by -2.
    	char charBuf[] = ctx.getChars(3000);
        int len = readText(reader, charBuf, ctx);
    	if (len < 0)
            return (len == -2) ? ctx.getBuffer().toString() : null;
        return new String(charBuf, 0, len);
    }

    /**
     * Read the current element text into the char destination array. Return the text length,
     * -1 for a nil element, or -2 if the text was collected in the context buffer instead.
     */
    public static int readText(XMLStreamReader reader, char[] dstChars, SoapContext ctx) throws XMLStreamException {
        boolean nulled = false, overflowed = false;
        // The nil flag is noted, but the text is still read so the reader ends on the end tag.
        String xn = reader.getAttributeValue(xmlSchemaInstanceNs, "nil");
        if (xn != null && xn.equals("true"))
            nulled = true;
        
    	int endPos = 0;
    	StringBuilder buf = null;
    	// Reading stops at the first END_ELEMENT, so the element is assumed to hold only text;
    	// non-text events are ignored.
    	for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
    		if (event == XMLStreamReader.CHARACTERS) {
    			int destLen = reader.getTextLength();
                int remainingCapacity = dstChars.length-endPos;
                // Example: a 3000-char array holding 2900 chars receives a 500-char chunk; the
                // 2900 are copied to the buffer, the 500 are read to the array start and appended,
                // endPos becomes 3400 and the result is -2.
                if (destLen > remainingCapacity) {
                    // The array grows only when one chunk alone exceeds it, so a whole chunk can
                    // be copied at once.
                    if (destLen > dstChars.length) {
                        char newChars[] = new char[destLen];
                        System.arraycopy(dstChars, 0, newChars, 0, dstChars.length);
                        dstChars = newChars;
                    }
                    if (! overflowed) {
                        overflowed = true;
                        buf = ctx.getBuffer();
                        buf.setLength(0);
                        buf.append(dstChars, 0, endPos);
                    }
                    int copied = reader.getTextCharacters(0, dstChars, 0, dstChars.length);
                    // Only copied chars are appended, so the whole chunk must arrive in one call.
                    com.ellefen.lanlaren.error.ErrorFactory.check(copied == destLen, "Expecting STAX parser to return entire chunk");
                    buf.append(dstChars, 0, copied);
                    endPos += copied;
                } else {
        	    	// remainingCapacity bounds the copy so the array is never written past its
        	    	// end.
        	    	endPos += reader.getTextCharacters(0, dstChars, endPos, remainingCapacity);
                }
    		}
    	}
        // Nil takes precedence over overflow, so a nil element always reports -1.
        if (nulled)
            endPos = -1;
        else if (overflowed)
            endPos = -2;
    	return endPos;
    }
    
    /**
     * The required helpers advance exactly one event before require, so the previous end tag must
     * be followed directly by the named start tag.
     */
    public static void skipRequiredElement(XMLStreamReader reader, SoapContext ctx, String namespace, String localName) throws XMLStreamException {
    	reader.next();
    	reader.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        skipElement(reader);
    }

    public static String parseRequiredString(XMLStreamReader reader, SoapContext ctx, String namespace, String localName) throws XMLStreamException {
    	reader.next();
    	reader.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        return parseString(reader, ctx);
    }

    public static Integer parseRequiredInteger(XMLStreamReader reader, SoapContext ctx, String namespace, String localName) throws XMLStreamException {
    	reader.next();
    	reader.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        return parseInteger(reader, ctx);
    }

    public static Long parseRequiredLong(XMLStreamReader reader, SoapContext ctx, String namespace, String localName) throws XMLStreamException {
    	reader.next();
    	reader.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        return parseLong(reader, ctx);
    }

    public static Boolean parseRequiredBoolean(XMLStreamReader reader, SoapContext ctx, String namespace, String localName) throws XMLStreamException {
    	reader.next();
    	reader.require(XMLStreamReader.START_ELEMENT, namespace, localName);
		return parseBoolean(reader, ctx);
    }

    /**
     * These build exceptions for the caller to throw rather than throwing them.
     */
    public static XMLStreamException notHandledException(String element) {
        return new XMLStreamException("Not handling this yet: " + element);
    }
    public static XMLStreamException unexpectedElementException(String element) {
        return new XMLStreamException("Unexpected element: " + element);
    }
    public static XMLStreamException unexpectedTypeException(String element) {
        return new XMLStreamException("Unexpected type: " + element);
    }

    /**
     * dign & 0xf gives a digit's value because '0' to '9' are 0x30 to 0x39. Example: '4','0','7'
     * gives ((0*10+4)*10+0)*10+7 = 407; a sign or any non-digit throws NumberFormatException.
     */
    static int parseDigits(char[] dates, int off, int len) {
        int result = 0;
        for (int ii=0; ii<len; ++ii) {
            char dign = dates[off+ii];
            if (dign >= '0' && dign <= '9')
                result = result*10 + (dign & 0xf);
            else
                throw new NumberFormatException();
        }
        return result;
    }

}
