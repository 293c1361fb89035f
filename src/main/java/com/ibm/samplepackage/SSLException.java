package com.ibm.samplepackage;

import java.io.IOException;
import java.net.InetAddress;

/**
  * Signifies an error during the SSL handshake. Currently the
  * reason for the exception as well as the alert code can be set.
  */
public class SSLException extends IOException {

  static final String [] alertCodes = {
    null, null, null, null, null, null, null, null, null,
    "unexpected message", // 10
    null, null, null, null, null, null, null, null, null,
    "bad record MAC", // 20
    null, null, null, null, null, null, null, null, null,
    "decompression failure", // 30
    null, null, null, null, null, null, null, null, null,
    "handshake failure", // 40
    "no certificate", // 41
    "bad certificate", // 42
    "unsupported certificate", // 43
    "certificate revoked", // 44
    "certificate expired", // 45
    "unknown certificate", // 46
    "illegal parameter", // 47
  };

  private static final String [] reasonCodes = {
    "alert",
    "peer alert",
    "timeout",
    "EOF",
  };

  /**
    * The alert code for unexpected message.
    */
  public static final int UNEXPECTED_MESSAGE = 10;

  /**
    * The alert code for bad record MAC.
    */
  public static final int BAD_RECORD_MAC = 20;

  /**
    * The alert code for decompression failure.
    */
  public static final int DECOMPRESSION_FAILURE = 30;

  /**
    * The alert code for handshake failure.
    */
  public static final int HANDSHAKE_FAILURE = 40;

  /**
    * The alert code for no certificate.
    */
  public static final int NO_CERTIFICATE = 41;

  /**
    * The alert code for bad certificate.
    */
  public static final int BAD_CERTIFICATE = 42;

  /**
    * The alert code for unsupported certificate.
    */
  public static final int UNSUPPORTED_CERTIFICATE = 43;

  /**
    * The alert code for certificate revoked.
    */
  public static final int CERTIFICATE_REVOKED = 44;

  /**
    * The alert code for certificate expired.
    */
  public static final int CERTIFICATE_EXPIRED = 45;

  /**
    * The alert code for certificate unknown.
    */
  public static final int CERTIFICATE_UNKNOWN = 46;

  /**
    * The alert code for illegal parameter.
    */
  public static final int ILLEGAL_PARAMETER = 47;

  /**
    * The reason code indicates an alert.
    */
  public static final int ALERT = 1;

  /**
    * The reason code indicates an alert from the peer.
    */
  public static final int PEER_ALERT = 2;

  /**
    * The reason code indicates the connection timed out.
    */
  public static final int TIMEOUT = 3;

  /**
    * The reason code indicates an unexpected EOF was reached.
    */
  public static final int EOF = 4;

  /**
    * The reason code.
    * @see #ALERT
    * @see #PEER_ALERT
    * @see #TIMEOUT
    * @see #EOF
    */
  public int reason;

  /**
    * The alert code as defined by SSL.
    */
  public int alert;

  /**
    * An associated exception.
    */
  public Exception exception;

  /**
    * An object that correlates the failure with identity at a
    * higher level of the stack.
    */
  public Object correlator;

  /**
    * The InetAddress of the peer.
    */
  public InetAddress peer;

  public SSLException() { }

  SSLException(int reason, int alert, Exception exception) {
    this.reason = reason;
    this.alert = alert;
    this.exception = exception;
  }

  public String getMessage() {

    StringBuffer b = new StringBuffer()
      .append("reason=")
      .append(reason).append(" (")
      .append((1 <= reason) && (reason <= reasonCodes.length)
                            ? reasonCodes[reason-1] : "?")
      .append("); ")
      .append("alert=")
      .append(alert).append(" (")
      .append((1 <= alert) && (alert <= alertCodes.length)
                           ? alertCodes[alert-1] : "?")
      .append("); ")
      .append("exception=")
      .append(exception)
    ;

    return b.toString();

  }

}
