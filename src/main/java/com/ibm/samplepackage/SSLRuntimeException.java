package com.ibm.samplepackage;

/**
  * An unchecked SSL failure, with the code of its cause.
  */
public class SSLRuntimeException extends RuntimeException {

  /**
    * The code of the failure.
    */
  public int code;

  public SSLRuntimeException(int code) {
    super("code=" + code);
    this.code = code;
  }

}
