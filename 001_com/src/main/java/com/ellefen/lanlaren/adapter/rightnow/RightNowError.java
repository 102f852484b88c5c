package com.ellefen.lanlaren.adapter.rightnow;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import com.ellefen.lanlaren.adapter.AdapterImpl;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapFault;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.rightnowutil.ByteSearchException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

/**
 * RightNow Connector specific errors
 */
public class RightNowError extends AdapterImpl
{
  private static String revision = "$Revision: #8 $";

  /**
   * Five-character SQLSTATE values; each factory method picks one as the state of the
   * AdapterException it returns.
   */
  static final String commLinkFailureState = "08S01";

  public static final String generalErrorState = "HY000";
  final static String timeoutState = "HYT00";
  final static String connectionTimeoutState = "HYT01";
  final static String invalidAuthorizationState = "28000";
  final static String integrityViolationState = "23000";
  final static String serverRejectedState = "08004";
  final static String numericOverflowState = "22003";
  final static String stringTruncationState = "22001";
  final static String dataErrorState = "22000";
  final static String invalidDatetimeState = "22007";
  final static String notNullViolationState = "23502";
  final static String duplicateColumnState = "42808";
  final static String datetimeOverflowState = "22008";

  // Error codes
  final static private int soapFaultCode = 10001;
  /**
   * Vendor codes in the 10000 range identify the kind of failure. soapRequestError and
   * unsupportedSiteError both report unsupportedSiteCode.
   */
  final static private int unsupportedSiteCode = 10002;
  final static private int soapResponseCode = 10003;
  final static private int privilegedActionCode = 10004;
  final static private int soapDataCode = 10005;
  /**
   * Many factory methods share genericErrorCode, so only the state tells their errors apart.
   */
  final static private int genericErrorCode = 10006;
  final static private int missingColumnCode = 10007;
  final static private int columnNotAllowedCode = 10008;
  final static private int objectNotAllowedCode = 10009;
  final static private int parserConfigCode = 10010;
  final public static int parsingErrorCode = 10011;
  final public static int clientProtocolCode = 10014;
  final public static int soapFaultDetailCode = 10015;

  final static int ioErrorCode = 11000;
  final static int unusedIoCode = 11001;
  final static int unusedIoCode2 = 11002;
  final static int unusedIoCode3 = 11003;

  /**
   * Derived from ioErrorCode: unknownHostCode is 11006 and utilErrorCode is 11008. Changing
   * ioErrorCode shifts both.
   */
  final static int unknownHostCode = ioErrorCode + 6;
  final static int unusedIoCode4 = ioErrorCode + 7;

  final static int utilErrorCode = ioErrorCode + 8;

  /**
   * Only clientProtocolCode (10014) and 179 match. Any other code returns false.
   */
  static public boolean isSpecialErrorCode(int code)
  {
    return code == clientProtocolCode || code == 179;
  }

  // Message strings (some require a variable substitution)
  private final static String missingColumnMessage = "Missing required column, %s.";
  private final static String columnNotAllowedMessage = "Column %s is not allowed in %s.";
  private final static String objectNotAllowedMessage = "Object %s is not allowed in %s.";
  private final static String datetimeOverflowMessage = "Datetime field overflow: %s.";
  /**
   * Takes four arguments: field, value, maximum, then field again for the second sentence. For
   * example, ("MaxRows", 5000, 1000) reads "value of 5000 is greater than the maximum value 1000
   * ... MaxRows will be reduced".
   */
  private final static String valueAboveMaxMessage = "The given %s value of %d is greater " +
      "than the maximum value %d, as defined by the service.  %s will be reduced to the " +
      "maximum value.";
  /**
   * Takes three arguments: field, the given value and the minimum.
   */
  private final static String valueInvalidMessage = "The given %s value of %d is invalid.  " +
      "Please use a value greater than %d";
  private final static String unsupportedSiteMessage = "Connections to sites prior to February 2014 are not supported.  Connection failed.";

  final public static String parsingErrorMessage = "Parsing error.";
  final public static String invalidQueryDbOptionMessage = "'%s' is an invalid value for " +
      "the query database option.";
  final public static String readOnlyQueryDbOptionMessage = "The '%s' value for the query " +
      "database option is only valid in read-only mode.";

  /**
   * Constructor
   *
   * @param logger adapter logger
   */
  public RightNowError(Logger logger)
  {
    super(logger);
  }

  /**
   * Create an error from a soap fault
   *
   * @param fault soap fault
   * @return adapter exception
   */
  public AdapterException soapFaultError(SoapFault fault)
  {
    String soapFault = fault.getFaultString();
    String state = generalErrorState;
    // Logs only when CONFIG is enabled and passes the fault as the thrown object. The returned
    // exception carries the fault string as its message.
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.log(Level.CONFIG, soapFault, fault);
    return new AdapterException(soapFault, state, soapFaultCode);
  }

  public AdapterException soapRequestError(SoapFault fault)
  {
    String soapFault = fault.getFaultString();
    String state = generalErrorState;
    // Same as soapFaultError, except that the error carries unsupportedSiteCode rather than
    // soapFaultCode.
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.log(Level.CONFIG, soapFault, fault);
    return new AdapterException(soapFault, state, unsupportedSiteCode);
  }

  /**
   * Create an error from an unexpected response.
   *
   * @param fault soap fault
   * @return adapter exception
   */
  public AdapterException soapResponseError(SoapFault fault)
  {
    String soapFault = fault.getFaultString();
    String state = generalErrorState;
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.log(Level.CONFIG, soapFault, fault);
    return new AdapterException(soapFault, state, soapResponseCode);
  }

  /**
   * Create an error with a detailed message and state
   *
   * @param state   String
   * @param code    Integer
   * @param message String
   */
  public AdapterException createErrorWithDetail(String state, int code, String message)
  {
    // This overload treats the concatenated text as a format parameter, so it appears only if
    // message contains {0}. The text has no separators: "HY000", 10006 and "x" give "HY00010006x".
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.log(Level.CONFIG, message, state + String.valueOf(code) + message);
    return new AdapterException(message, state, code);
  }

  /**
   * Create an error with a detailed message and state
   *
   * @param state   String
   * @param code    Integer
   * @param message String
   */
  public AdapterException createErrorLogged(String state, int code, String message)
  {
    // Logs the concatenation itself. For example, "22000", 10006 and "Bad" give "22000" + "10006"
    // + "Bad".
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.log(Level.CONFIG, state + String.valueOf(code) + message);
    return new AdapterException(message, state, code);
  }

  /**
   * Create an error from a privileged action
   *
   * @param pae privileged action exception
   * @return adapter exception
   */
  public AdapterException privilegedActionError(PrivilegedActionException pae)
  {
    String soapFault = pae.getMessage();
    String state = generalErrorState;
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.log(Level.CONFIG, soapFault, pae);
    return new AdapterException(soapFault, state, privilegedActionCode);
  }

  /**
   * Create an error from a soap fault without logging it.
   *
   * @param fault soap fault
   * @return adapter exception
   */
  public AdapterException soapDataError(SoapFault fault)
  {
    // Unlike the other SOAP fault methods, this one never logs.
    String soapFault = fault.getFaultString();
    String state = generalErrorState;
    return new AdapterException(soapFault, state, soapDataCode);
  }

  /**
   * Create an error from a Exception.
   *
   * @param e Exception thrown
   * @return adapter exception
   */
  public AdapterException invalidDatetimeError(Exception e)
  {
    // Only the exception's message is kept; the exception object is not attached.
    return new AdapterException(e.getMessage(), invalidDatetimeState, genericErrorCode);
  }

  /**
   * Creates an AdapterException for datetime field overflow
   *
   * @param field field being set
   * @return AdapterException
   */
  public AdapterException datetimeOverflowError(String field)
  {
    return new AdapterException(String.format(datetimeOverflowMessage, field),
        datetimeOverflowState, genericErrorCode);
  }

  /**
   * Creates an AdapterException for an integer length value given more than
   * the server-defined maximum length.
   *
   * @param field  field being set
   * @param value  value given
   * @param maxVal maximum value
   * @return AdapterException
   */
  public AdapterException valueAboveMaxError(String field, int value, int maxVal)
  {
    // field is passed twice because the message names it in both sentences.
    return new AdapterException(String.format(valueAboveMaxMessage, field, value, maxVal,
        field), generalErrorState, genericErrorCode);
  }

  /**
   * Creates an AdapterException for an integer length value below what
   * is valid
   *
   * @param field  field being set
   * @param value  value given
   * @param minVal minimum value
   * @return AdapterException
   */
  public AdapterException valueInvalidError(String field, int value, int minVal)
  {
    return new AdapterException(String.format(valueInvalidMessage, field, value, minVal),
        generalErrorState, genericErrorCode);
  }


  /**
   * Create an error from a Exception.
   *
   * @param e Exception thrown
   * @return adapter exception
   */
  public AdapterException dataError(Exception e)
  {
    return new AdapterException(e.getMessage(), dataErrorState, genericErrorCode);
  }


  /**
   * Create an error from a parser config exception
   *
   * @param e parser configuration exception
   * @return adapter exception
   */
  public AdapterException parserConfigError(ParserConfigurationException e)
  {
    String soapFault = e.getMessage();
    String state = generalErrorState;
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.log(Level.CONFIG, soapFault, e);
    return new AdapterException(soapFault, state, parserConfigCode);
  }

  /**
   * Create an error from a missing insert column
   *
   * @param columnName missing column name
   * @return Adapter exception
   */
  public AdapterException missingColumnError(String columnName)
  {
    String message = String.format(missingColumnMessage, columnName);
    // A missing required column is reported as a not-null violation, SQLSTATE 23502.
    return new AdapterException(message, notNullViolationState, missingColumnCode);
  }

  /**
   * Create an error from not allowed insert column
   *
   * @param field      field name
   * @param operation  operation, such as INSERT
   * @return Adapter exception
   */
  public AdapterException columnNotAllowedError(String field, String operation)
  {
    String message = String.format(columnNotAllowedMessage, field, operation);
    // Reported with duplicateColumnState (42808), not generalErrorState.
    return new AdapterException(message, duplicateColumnState, columnNotAllowedCode);
  }

  /**
   * Create an error from not allowed insert column
   *
   * @param field      object name
   * @param operation  operation, such as INSERT
   * @return Adapter exception
   */
  public AdapterException objectNotAllowedError(String field, String operation)
  {
    String message = String.format(objectNotAllowedMessage, field, operation);
    return new AdapterException(message, generalErrorState, objectNotAllowedCode);
  }

  /**
   * Create an error from a soap fault detail exception.
   *
   * @param fault soap fault
   * @return adapter exception
   */
  public AdapterException soapFaultDetailError(SoapFault fault)
  {
    String faultString = fault.getFaultString();
    String faultCode = fault.getFaultCode();
    // The exception is built before logging so it can be logged as the thrown object. The fault
    // code becomes the log message.
    AdapterException error = new AdapterException(faultString, generalErrorState, soapFaultDetailCode);
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.logp(Level.CONFIG, super.logger.getName(), "RightNowError.soapFault",
          faultCode, error);
    return error;
  }

  /**
   * HTTP client exception.
   *
   * @param e ClientProtocolException
   */
  public AdapterException clientProtocolError(ClientProtocolException e)
  {
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.logp(Level.CONFIG, super.logger.getName(), "RightNowError.clientProtocolException",
          "HTTP Client Protocol Exception", e);
    return new AdapterException(e.getMessage(), generalErrorState, clientProtocolCode);
  }

  /**
   * IO exception.
   *
   * @param e IOException
   */
  public AdapterException ioError(IOException e, boolean isSocketConnectionException)
  {
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.logp(Level.CONFIG, super.logger.getName(), "RightNowError.ioException",
          "IO Exception", e);

    String msg = e.getMessage();

    // Every SocketException counts as a timeout, not only timeouts. The flag selects HYT01 for
    // connection failures and HYT00 otherwise. UnknownHostException is not a SocketException, so
    // it reaches the next branch.
    if (e instanceof SocketTimeoutException ||
        e instanceof ConnectTimeoutException ||
        e instanceof SocketException)
    {
      String state = isSocketConnectionException ? connectionTimeoutState : timeoutState;
      return new AdapterException(msg, state, ioErrorCode);
    }
    else if (e instanceof UnknownHostException)
      return new AdapterException("Unknown host: " + msg, generalErrorState, unknownHostCode);
    else
      return new AdapterException(msg, generalErrorState, ioErrorCode);
  }

  /**
   * Util exception.
   *
   * @param e util exception
   */
  public AdapterException utilError(ByteSearchException e)
  {
    if (super.logger.isLoggable(Level.CONFIG))
      super.logger.logp(Level.CONFIG, super.logger.getName(), "RightNowError.utilException",
          "Util Exception", e);
    return new AdapterException(e.getMessage(), generalErrorState, utilErrorCode);
  }

  /**
   * Parsing exception.
   *
   * @return a new AdapterException
   */
  public AdapterException parsingError()
  {
    // Uses a fixed message with no cause and does not log.
    return new AdapterException(parsingErrorMessage, generalErrorState, parsingErrorCode);
  }

  /**
   * Unsupported Site exception
   *
   * @return a new AdapterException
   */
  public AdapterException unsupportedSiteError()
  {
    return new AdapterException(unsupportedSiteMessage, generalErrorState, unsupportedSiteCode);
  }
}
