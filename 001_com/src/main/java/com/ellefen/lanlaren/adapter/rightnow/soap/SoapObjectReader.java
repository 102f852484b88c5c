/*
 * Reads one object from the reader's current position, using the context.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public interface SoapObjectReader {
   Object readObject(XMLStreamReader reader, SoapContext context) throws XMLStreamException;
}
