package com.ibm.samplepackage;

/**
  * Holds a list of pairs of an object id and a value string.
  * Used to represent the subject or the issuer of a certificate.
  */
public class SSLName {

  // Object ID values for operation subj.getComponent.

  /**
    * Email addresses.
    */
  public static final int EMAIL        = 0x60fbc7b5; // 1.2.840.113549.1.9.1

  /**
    * Common names.
    */
  public static final int CN           = 0x0004d474; // 2.5.4.3

  /**
    * Serial numbers.
    */
  public static final int SERIAL       = 0x0004d476; // 2.5.4.5

  /**
    * Country names.
    */
  public static final int C            = 0x0004d477; // 2.5.4.6

  /**
    * Locality names.
    */
  public static final int L            = 0x0004d478; // 2.5.4.7

  /**
    * State or province names.
    */
  public static final int ST           = 0x0004d479; // 2.5.4.8

  /**
    * Street addresses.
    */
  public static final int STREET       = 0x0004d47a; // 2.5.4.9

  /**
    * Names of organizations.
    */
  public static final int O            = 0x0004d47b; // 2.5.4.10

  /**
    * Names of organizational units.
    */
  public static final int OU           = 0x0004d47c; // 2.5.4.11

  /**
    * Titles.
    */
  public static final int TITLE        = 0x0004d47d; // 2.5.4.12

  /**
    * Postal codes.
    */
  public static final int ZIP          = 0x0004d482; // 2.5.4.17

  private byte[] x500;
  private int off;
  private int end; // 1 past last byte of x500 DN

  /**
    * Create an SSLName.
    * <p>
    * The data passed to this method must be in DER form,
    * as are the field values in an X509 certificate.
    * @param length The length of the name.
    */
  public SSLName(byte[] data, int offset, int length) {
    this.x500 = data;
    this.off = offset;
    this.end = offset + length;
  }

  /**
    * Retrieve a value associated with an object ID in the name.
    * This method returns the value as a string, converting it
    * from the encoded form in the name.
    * @param oid The object ID.
    * @param i Which occurrence of the object ID.
    *        The index should start at 0 and should increase sequentially
    *        for each occurrence of the object ID in the name.
    * @returns The associated value, or null if the objectID
    *          is not in the name.
    */
  public String getComponent(int oid, int i) {

    int [] next = new int[1];
    int offset = this.off;
    int end2;

    // enter the sequence.
    offset = SSLCert.ckL(this.x500, offset, next);
    end2   = next[0];

    // loop grabbing SETs.
    while (offset < end2) {

      int offset2 = SSLCert.ckL(this.x500, offset, next);
      if (x500[offset]==(byte)0x31) { // SET: step into its contents
        offset = offset2;
        continue;
      }
      offset = next[0];

      // check the oid.
      if (SSLCert.rdOID(this.x500, offset2, next) == oid) {
        if (--i < 0) return SSLCert.rdStr(0, null, this.x500, next[0], next);
      }

    }

    return null;

  }

  /**
    * Return the encoded name.
    */
  public byte[] encode() {
    byte [] x500 = new byte[this.end-this.off];
    System.arraycopy(this.x500, this.off, x500, 0, x500.length);
    return x500;
  }

  /**
    * Compares two names for equality.
    * This is currently implemented by doing a direct
    * byte by byte comparison of the binary encoding. This
    * will work for names created from the same CA. However,
    * there is no standard pre-formatting mechanism defined
    * for names and so there will be cases where names that
    * are equivalent will not test equal.
    * @returns true if this name is equal to the other.
    *          false if they are not equal or if name is null.
    */
  public boolean equals(SSLName name) {
    if (name == null || name.end-name.off != this.end-this.off ||
        !CL.cmp(this.x500, this.off, name.x500, name.off, this.end-this.off))
      return false;
    return true;
  }

  /**
    * Returns an approximate string representation of a name.
    */
  public String toString() {
    return PKI.x500Name(x500, off);
  }

}
