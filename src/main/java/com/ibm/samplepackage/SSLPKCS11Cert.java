package com.ibm.samplepackage;

import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;

class SSLPKCS11Cert extends SSLCert {

  PKCS11Object pkcs11Cert;
  PKCS11Object pkcs11Key;
  boolean decrypt;

  // a certificate together with its private key.
  SSLPKCS11Cert(SSLToken token, PKCS11Object cert, String label,
                byte[] x509, PKCS11Object key) {

    super(x509, null, label);
    this.token = token;
    this.pkcs11Cert = cert;
    this.pkcs11Key  = key;
    this.decrypt = key.getBoolAttributeValue(261); // CKA_DECRYPT

  }

  // a certificate without a private key.
  SSLPKCS11Cert(SSLToken token, PKCS11Object cert, String label, byte[] x509) {

    super(x509, label);
    this.token = token;
    this.pkcs11Cert = cert;

  }

  // a private key without a certificate.
  SSLPKCS11Cert(SSLToken token, String label, PKCS11Object key) {

    super(getComponents(key), null, label);
    this.token = token;
    this.pkcs11Key = key;
    this.decrypt = key.getBoolAttributeValue(261); // CKA_DECRYPT

  }

  // modulus and public exponent of a key with no cert.
  static BigInteger[] getComponents(PKCS11Object key) {

    BigInteger[] comp = new BigInteger[2];

    comp[0] = key.getBigIntegerAttributeValue(288); // CKA_MODULUS
    try {
      comp[1] = key.getBigIntegerAttributeValue(290); // CKA_PUBLIC_EXPONENT
    } catch (Throwable t) {
      comp[1] = SSLPKCS11Token.F4; // default public exponent
    }

    return comp;

  }

  boolean decryptionCapability() {
    if (this.alg == 0 || this.pkcs11Key == null || !this.decrypt)
      return false;
    return true;
  }

  byte[] sign(byte[] data, int off, int length, boolean dup) {

    // raise an SSL exception instead of a NullPointerException.
    if (this.pkcs11Key == null)
      throw new SSLRuntimeException(1);

    if (this.alg == 1) {

      byte[] buffer = new byte[this.keyL];

      // perform signature.
      this.pkcs11Key.getSession().
        signInit(1, null, this.pkcs11Key); // CKM_RSA_PKCS
      int len = this.pkcs11Key.getSession()
        .sign(data, off, length, buffer, 0);
      if (len < buffer.length) {
        // right-align a short signature with leading zeros.
        fill(buffer, 0, len, buffer);
      }

      return buffer;

    }

    throw new SSLRuntimeException(11);

  }

  byte[] decrypt(byte[] data, int off, int length) {

    byte[] buffer;
    byte[] plain;
    int len;

    // perform decrypt.
    this.pkcs11Key.getSession()
      .decryptInit(1, null, this.pkcs11Key); // CKM_RSA_PKCS

    buffer = new byte[this.keyL];

    len = this.pkcs11Key.getSession().
            decrypt(data, off, length, buffer, 0);

    plain = new byte[len];
    System.arraycopy(buffer, 0, plain, 0, len);

    return plain;

  }

  // copy src right-aligned into dst, padding the front with zeros.
  static void fill(byte[] src, int off, int length, byte[] dst) {

    for (int i=dst.length-1,j=length; i>=0; --i)
      dst[i] = (j-- > 0) ? src[off+j] : 0;

  }

}
