/*
 * Opens one TCP socket, plain or SSL depending on the settings, and wraps it with a charset
 * converter, an incremental decoder, and a pair of wire buffers that message code reads from and
 * writes to. All setup happens in the constructor. The buffers are built last because their
 * constructors take the socket's streams. close releases the socket and drops the buffers and the
 * converter, so the getters return null afterwards.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.network;

import com.ellefen.mongodbcloud.adapter.mongodb.ConnectionSettings;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDbErrors;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.MongoDBReader;
import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.BsonStringException;
import com.ellefen.mongodbutil.CharsetConverter;
import com.ellefen.mongodbutil.DefaultCharsetConverter;
import com.ellefen.mongodbutil.IncrementalDecoder;
import com.ellefen.mongodbutil.SocketUtil;

import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

/**
 * Manages the low-level network protocol.
 */

public class SocketConnection {
  /** The current revision. The value is automatically updated by the revision control system */
  private static String revision = "$Revision: #3 $";
  /**
   * Buffer sizes are in kilobytes; the buffers shift them left by 10, giving 65536 bytes for
   * output and 24 << 10 = 24576 bytes for input, which is above the input side's 4096-byte
   * minimum.
   */
  public static final int OUTPUT_BUFFER_KB = 64;
  public static final int INPUT_BUFFER_KB = 24;
  Socket socket;
  public CharsetConverter charsetConverter;
  public IncrementalDecoder decoder;
  public MongoDbErrors errors;
  public boolean useSsl;
  public int maxBatchSize;
  WireInputBuffer inputReader;
  WireOutputBuffer outputWriter;
  public int sequence = 0;
  ConnectionContext owner;
  public MongoDBReader lastMessage = null;

  public SocketConnection(ConnectionContext context, String host, int port, int timeout) throws DriverSqlException {
    owner = context;
    ConnectionSettings settings = owner.getSettings();
    errors = owner.getErrorHandler();
    try {
      Properties props = new Properties();
      props.setProperty("TCPSOCKETLINGER", "" + settings.getTcpSocketLinger());
      String mode = settings.getEncryptionMethod();
      // Only an encryption method equal to "ssl" in any letter case selects SSL; any other value
      // opens a plain socket and passes none of the keystore or truststore settings.
      useSsl = mode.toLowerCase().compareTo("ssl") == 0;
      if (useSsl) {
        if (settings.isValidateServerCertificate()) {
          props.setProperty("VALIDATESERVERCERTIFICATE", "true");
        } else {
          props.setProperty("VALIDATESERVERCERTIFICATE", "false");
        }
        props.setProperty("KEYSTORE", settings.getKeyStore());
        props.setProperty("KEYSTOREPASSWORD", settings.getKeyStorePassword());
        props.setProperty("KEYPASSWORD", settings.getKeyPassword());
        props.setProperty("TRUSTSTORE", settings.getTrustStore());
        props.setProperty("TRUSTSTOREPASSWORD", settings.getTrustStorePassword());
        props.setProperty("HOSTNAMEINCERTIFICATE", settings.getHostnameInCertificate());
        socket = SocketUtil.createSslSocket(host, port, props);
      } else {
        socket = SocketUtil.createSocket(host, port, props);
      }
      SocketUtil.configureSocket(socket, props, 0, 0);
      // A timeout of -1 leaves the socket's read timeout as it is, and a failure to set the
      // timeout is ignored so the connection still opens.
      if (-1 != timeout) {
        try {
          socket.setSoTimeout(timeout);
        } catch (SocketException se) {}
      }

      // Sets up the character conversion.
      charsetConverter = new DefaultCharsetConverter();
      decoder = charsetConverter.createDecoder();
      maxBatchSize = charsetConverter.getMaxBatchSize();

      // Prepares the socket's buffers.
      outputWriter = new WireOutputBuffer(this, OUTPUT_BUFFER_KB);
      inputReader = new SocketInputReader(this, INPUT_BUFFER_KB);
    } catch (BsonStringException e) {
      throw errors.fromUtilException(e);
    }
  }

  // Sets the network timeout.
  public void setTimeout(int milliSeconds) throws SocketException {
    // Takes effect on later reads from this socket's input stream, which the socket input reader
    // uses directly.
    socket.setSoTimeout(milliSeconds);
  }

  // Closes the socket connection.
  public void close() {
    // Errors from closing are swallowed so close always goes on to clear the fields.
    try {
      socket.close();
    } catch (Exception ignored) {}
    inputReader = null;
    outputWriter = null;
    charsetConverter = null;
  }

  // The underlying raw socket.
  public Socket getSocket() {
    return socket;
  }

  public WireInputBuffer getInputReader() {
    return inputReader;
  }

  public WireOutputBuffer getOutputWriter() {
    return outputWriter;
  }

}
