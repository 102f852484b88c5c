/*
 * Writes a TreeNode value as a SOAP NamedIDHierarchyValue element. The element holds the node's
 * own optional ID and Name, then a Parents element built from its single child reference. Reading
 * only skips: readObject skips the element and returns a fixed string, readValue returns null and
 * parseValues consumes nothing. Start and end calls are strictly nested, so they must stay paired
 * when editing.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.NamedReference;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapElementParser;
import com.ellefen.lanlaren.adapter.rightnow.soap.TreeNode;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.List;

public class NamedIdHierarchyHandler extends RightNowValueHandler {
    static String revision = "$Revision: #3 $";

    public static final RightNowValueHandler INSTANCE = new NamedIdHierarchyHandler();

    private NamedIdHierarchyHandler() {
    }

    @Override
    final Object readValue(XMLStreamReader reader, char[] value, RightNowMetaDataAttribute attribute) throws XMLStreamException {
        return null;
    }

    @Override
    public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attribute, char[] valueString, int offset, int len, List<Object> results, int index) {
        // Returns 0 and leaves results unchanged, so nothing is consumed from valueString.
        return 0;
    }
    
    @Override
    public Object readObject(XMLStreamReader reader, SoapContext context) throws XMLStreamException {
    	
    	// Placeholder result; the element's content is skipped
    	Object value = "<NAMED_ID_HIERARCHY>";
    	SoapElementParser.skipElement(reader);
    	return value;
    }

    @Override
    public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context, DataType columnDataType) throws XMLStreamException, AdapterException {
        if (value != null) {
        	TreeNode namedIdHierarchy = (TreeNode)value;
            Long id = namedIdHierarchy.getId();
            String name = namedIdHierarchy.getName();
            // The node's children are used as its parents, and the list must be non-null because
            // size() is called on it below.
            List<NamedReference> parents = namedIdHierarchy.getChildren();

            writer.writeStartElement("ns2", "NamedIDHierarchyValue", "urn:generic.ws.rightnow.com/v1_2");
            if (id != null) {
                writer.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_2");
                writer.writeAttribute("id", id.toString());
                writer.writeEndElement();
            }   
            if (name != null) {
                writer.writeStartElement("ns3", "Name", "urn:base.ws.rightnow.com/v1_2");
                writer.writeCharacters(name);
                writer.writeEndElement();
            }
            // Any count other than one throws the exception built by ErrorFactory with
            // GENERAL_ERROR. By then ID and Name have already been written into the open
            // NamedIDHierarchyValue element.
            if (parents.size() != 1) {
            	throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, (Object) "NamedIDHierarchyValue is not implemented yet");
            }
            NamedReference parent = parents.get(0);

            writer.writeStartElement("ns3", "Parents", "urn:base.ws.rightnow.com/v1_2");
            // Parents carries an xsi:type attribute and declares the xsi prefix itself; the type
            // value names NamedReadOnlyID with the prefix n2.
            writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "n2:NamedReadOnlyID");
            writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            Long parentId = parent.getId();
            String parentName = parent.getName();

            if (parentId != null) {
                writer.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_2");
                writer.writeAttribute("id", parent.getId().toString());
                writer.writeEndElement();
            }   
            if (parentName != null) {
                writer.writeStartElement("ns3", "Name", "urn:base.ws.rightnow.com/v1_2");
                writer.writeCharacters(parentName);
                writer.writeEndElement();
            }
            // The first end closes Parents and the second closes NamedIDHierarchyValue.
            writer.writeEndElement();
            writer.writeEndElement();
        }
        else {
	        // Null becomes xsi:nil="true" on the element the caller has open, which needs that
	        // element to have no content yet.
	        writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        }
    }
}
