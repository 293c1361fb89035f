package com.ibm.samplepackage;

import java.util.Arrays;

/**
  * A store of certificates and keys.
  */
public class SSLToken {

  /**
    * The certificates of the token, nCerts of them.
    */
  public SSLCert[] certs = new SSLCert[8];

  /**
    * The number of certificates on the token.
    */
  public int nCerts;

  /**
    * Add a certificate to the token.
    * @returns The certificate added, a copy where it belongs
    *          to another token.
    */
  public synchronized SSLCert add(SSLCert cert, String label) throws SSLRuntimeException {
    if (cert.token != null) cert = new SSLCert(cert.x509, label);
    cert.label = label;
    return append(cert);
  }

  /**
    * Remove a certificate from the token.
    */
  public synchronized void delete(SSLCert cert) throws SSLRuntimeException {
    int i = index(cert);
    System.arraycopy(this.certs, i+1, this.certs, i, --this.nCerts - i);
    this.certs[this.nCerts] = null;
    cert.token = null;
  }

  /**
    * Set the flags of a certificate of the token.
    */
  public synchronized void setFlags(SSLCert cert, int flags) throws SSLRuntimeException {
    index(cert);
    cert.flags = flags;
  }

  /**
    * Set the label of a certificate of the token.
    */
  public synchronized void setLabel(SSLCert cert, String label) throws SSLRuntimeException {
    index(cert);
    cert.label = label;
  }

  // where cert stands on the token; it must be there.
  private int index(SSLCert cert) {
    for (int i=this.nCerts; --i>=0; )
      if (this.certs[i] == cert) return i;
    throw new SSLRuntimeException(1);
  }

  // put cert on the list as this token's.
  SSLCert append(SSLCert cert) {
    this.certs = (SSLCert[]) extend(this.certs, this.nCerts+1, 8);
    cert.token = this;
    return this.certs[this.nCerts++] = cert;
  }

  // array with room for n entries, grown step at a time.
  static Object[] extend(Object[] array, int n, int step) {
    int l = (array == null) ? 0 : array.length;
    if (n <= l) return array;
    while (l < n) l += step;
    return (array == null) ? new Object[l] : Arrays.copyOf(array, l);
  }

  // link the certificates of the token with their signers.
  void updateSigners(SSLCert cert) {
    for (int i=0; i<this.nCerts; ++i) {
      SSLCert c = this.certs[i];
      if (c.x509 == null) continue;
      if (c.issuerName().equals(cert.subjectName())) c.signer = cert;
      if (cert.issuerName().equals(c.subjectName())) cert.signer = c;
    }
  }

}
