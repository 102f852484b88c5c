/*
 * Gives SOAP code access to the connection, its properties, logging, a row count and buffers;
 * getChars and getBytes take a requested size.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.adapter.rightnow.RightNowProperties;
import com.ellefen.lanlaren.sql.lib.LogBuffer;

import java.util.logging.Logger;

public interface SoapContext {
   StringBuilder getBuffer();

   char[] getChars(int size);

   Logger getLogger();

   LogBuffer getLogBuffer();

   int getRowCount();

   RightNowProperties getConnectionProperties();

   byte[] getBytes(int size);

   AdapterConnection getConnection();

   void flush();
}
