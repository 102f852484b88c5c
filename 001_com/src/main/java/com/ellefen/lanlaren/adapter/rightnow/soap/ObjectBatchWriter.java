/*
 * Sends create, destroy and update requests for a list of objects that belong to one stretch of a
 * write batch, and folds the outcome back into that batch. Each method checks the list size, opens
 * a SOAP envelope, lets every object write itself, adds processing options when the connection
 * asks for them, then invokes the call and reads the response. Create stores each generated id in
 * the batch's key column. An AdapterException raised while calling or reading is recorded as a
 * batch error instead of being thrown, while XML stream errors are wrapped and thrown.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.adapter.WriteBatch;
import com.ellefen.lanlaren.adapter.BatchError;
import com.ellefen.lanlaren.adapter.rightnow.RightNowError;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.List;
import java.util.logging.Logger;

public class ObjectBatchWriter
{

  private static String revision = "$Revision: #5 $";
  public static final String NIL_UUID = "00000000-0000-0000-0000-000000000000";
  /**
   * Bit flags tested in writeProcessingOptions; the connection's processing options value combines
   * them.
   */
  public static final int FLAG_SUPPRESS_EXTERNAL_EVENTS = 1;
  public static final int FLAG_SUPPRESS_RULES = 2;
  final WriteBatch batch;
  final SoapContext soapContext;
  final SoapClient session;
  final Logger logger;
  final RightNowError adapter;

  public ObjectBatchWriter(SoapClient session, SoapContext soapContext, WriteBatch batch, RightNowError adapter)
  {
    this.session = session;
    this.soapContext = soapContext;
    this.batch = batch;
    this.adapter = adapter;
    this.logger = adapter.logger;
  }

  public int createObjects(List<BaseObject> objects, int offset, int nObjs)
      throws AdapterException
  {
    int row = 0;
    // Index of the batch column that receives the ids generated by the create call.
    int columnOffset = this.batch.keyIndexes[0];
    // The list must hold exactly nObjs entries; a mismatch fails before any request is built.
    if (objects.size() != nObjs) {
      throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, "objects.size() != rowLength");
    }

    try
    {
      XMLStreamWriter writer = this.session.beginEnvelope(this.soapContext, SoapOperation.CREATE);

      for (int i = 0; i < nObjs; i++) {
        BaseObject obj = objects.get(i);
        obj.writeTo(writer, this.soapContext);
      }
      // The options element follows the objects and is left out entirely when no flag is set.
      int options = this.soapContext.getConnectionProperties().getProcessingOptions();
      if (options != 0) {
        writeProcessingOptions(options, writer);
      }
      try {
        this.session.invoke(this.soapContext);
        XMLStreamReader reader = this.session.getResponseReader();
        int event = reader.next();
        reader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "RNObjectsResult");
        event = reader.next();
        // Results are matched to rows by position: the n-th GenericObject in the response fills
        // row offset + n, so with offset 10 the third id lands in row 12. Any other result type
        // stops the parse.
        while (event != XMLStreamReader.END_ELEMENT) {
          if (event == XMLStreamReader.START_ELEMENT) {
            reader.require(XMLStreamReader.START_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "RNObjects");
            String type = reader.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
            if (!type.endsWith(":GenericObject")) {
              throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, "Unsupported object type: " + type);
            }
            GenericObject go = new GenericObject();
            go.parseContent(reader, this.soapContext);
            // store the generated id in the key column of the batch row
            this.batch.rows[(offset + row++)][columnOffset] = go.getId();
          }

          event = reader.next();
        }

        reader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "RNObjectsResult");
        reader.next();
        reader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "CreateResponse");
      }
      catch (AdapterException e) {
        BatchError error = new BatchError(this.batch.getCurrentRow(), 0);

        error.setErrorCode(e.getErrorCode());
        error.setMessage(e.getMessage());
        error.setSqlState(e.getSqlState());
        this.batch.addError(error);
      }

      return row;

    }
    catch (XMLStreamException e)
    {
      // Stream errors while writing the request or reading the response skip the batch error and
      // are wrapped and thrown as an AdapterException.
      throw ErrorFactory.wrap(ErrorFactory.GENERAL_ERROR, e);
    }
  }

  public int destroyObjects(List<BaseObject> objects, int offset, int nObjs) throws AdapterException
  {
    int nRowsAffected = 0;
    if (objects.size() != nObjs) {
      throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, "objects.size() != rowLength");
    }

    try
    {
      XMLStreamWriter writer = this.session.beginEnvelope(this.soapContext, SoapOperation.DESTROY);
      int i = 0;
      for (i = 0; i < nObjs; i++) {
        BaseObject obj = objects.get(i);
        obj.writeTo(writer, this.soapContext);
      }
      int options = this.soapContext.getConnectionProperties().getProcessingOptions();
      if (options != 0) {
        writeProcessingOptions(options, writer);
      }

      try
      {
        this.session.invoke(this.soapContext);
        XMLStreamReader reader = this.session.getResponseReader();
        reader.next();
        // Success means the DestroyResponse end tag follows at once; every object is then counted,
        // while a failure counts none.
        reader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "DestroyResponse");
        nRowsAffected = nObjs;
      } catch (AdapterException e) {
        BatchError error = new BatchError(this.batch.getCurrentRow(), 0);

        error.setErrorCode(e.getErrorCode());
        error.setMessage(e.getMessage());
        error.setSqlState(e.getSqlState());
        this.batch.addError(error);
      }
      return nRowsAffected;
    }
    catch (XMLStreamException e)
    {
      throw ErrorFactory.wrap(ErrorFactory.GENERAL_ERROR, e);
    }
  }

  public int updateObjects(List<BaseObject> objects, int offset, int nObjs) throws AdapterException {
    int nRowsAffected = 0;
    if (objects.size() != nObjs) {
      throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, "objects.size() != rowLength");
    }

    try
    {
      XMLStreamWriter writer = this.session.beginEnvelope(this.soapContext, SoapOperation.UPDATE);
      int i = 0;
      for (i = 0; i < nObjs; i++) {
        BaseObject obj = objects.get(i);
        obj.writeTo(writer, this.soapContext);
      }
      int options = this.soapContext.getConnectionProperties().getProcessingOptions();
      if (options != 0) {
        writeProcessingOptions(options, writer);
      }

      try
      {
        this.session.invoke(this.soapContext);
        XMLStreamReader reader = this.session.getResponseReader();
        reader.next();
        // As with destroy, all nObjs count on success and none on failure, with the error filed at
        // the current row.
        reader.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "UpdateResponse");
        nRowsAffected = nObjs;
      } catch (AdapterException e) {
        BatchError error = new BatchError(this.batch.getCurrentRow(), 0);

        error.setErrorCode(e.getErrorCode());
        error.setMessage(e.getMessage());
        error.setSqlState(e.getSqlState());
        this.batch.addError(error);
      }
      return nRowsAffected;
    }
    catch (XMLStreamException e)
    {
      throw ErrorFactory.wrap(ErrorFactory.GENERAL_ERROR, e);
    }
  }

  /**
   * Each flag maps to one boolean element: options 3 writes true for both, and options 2 writes
   * SuppressExternalEvents false and SuppressRules true. Both elements are always written inside
   * ProcessingOptions.
   */
  private final void writeProcessingOptions(int options, XMLStreamWriter writer) throws AdapterException, XMLStreamException {
    String suppressEvents = new String("false");
    String suppressRules = new String("false");

    if ((options & FLAG_SUPPRESS_EXTERNAL_EVENTS) > 0) {
      suppressEvents = "true";
    }
    if ((options & FLAG_SUPPRESS_RULES) > 0) {
      suppressRules = "true";
    }
    writer.writeStartElement("ProcessingOptions");

    writer.writeStartElement("SuppressExternalEvents");
    writer.writeCharacters(suppressEvents);
    writer.writeEndElement();
    writer.writeStartElement("SuppressRules");
    writer.writeCharacters(suppressRules);
    writer.writeEndElement();
    writer.writeEndElement();
  }
}
