package com.ibm.samplepackage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
  * An X.509 certificate, a certificate with its private key,
  * or a private key alone, as a token holds it.
  */
public class SSLCert {

  // object id of rsaEncryption, as rdOID gives it.
  static final int RSA = 0x60fbc5cd; // 1.2.840.113549.1.1.1

  /**
    * 0 a certificate, 2 a certificate with its private key,
    * 5 a key alone.
    */
  public int type;

  /**
    * The flags the token keeps: 1 a trusted certificate,
    * 4 a certificate with its key, 8 a key alone.
    */
  public int flags;

  /**
    * The label on the token.
    */
  public String label;

  SSLToken token;   // the token holding it.
  int alg;          // 1 for an RSA key, else 0.
  int keyL;         // the modulus length in bytes.
  BigInteger[] pubKey;  // modulus, public exponent.
  BigInteger[] privKey; // modulus, public exponent, private exponent,
                        // prime 1, prime 2, exponent 1, exponent 2, coefficient.
  byte[] x509;
  SSLCert signer;   // the certificate of the token that signed it.

  /**
    * A certificate.
    * @param x509 The certificate in DER form.
    */
  public SSLCert(byte[] x509, String label) {

    this.x509 = x509;
    this.label = label;

    // the algorithm and key of subjectPublicKeyInfo.
    int[] next = new int[1];
    int off = ckL(x509, ckL(x509, tbs(5, next), next), next);
    int key = next[0];
    if (rdOID(x509, off, next) != RSA) return;

    // enter RSAPublicKey, past the unused bits of the BIT STRING.
    off = ckL(x509, ckL(x509, key, next) + 1, next);
    this.alg = 1;
    this.pubKey = new BigInteger[2];
    for (int i=0; i<2; ++i) {
      int c = ckL(x509, off, next);
      this.pubKey[i] = new BigInteger(x509, c, next[0]-c);
      off = next[0];
    }
    this.keyL = (this.pubKey[0].bitLength()+7)/8;

  }

  /**
    * A certificate with its private key.
    * @param privKey The key's components, null where the key stays on a token.
    */
  public SSLCert(byte[] x509, BigInteger[] privKey, String label) {
    this(x509, label);
    this.type = 2;
    this.privKey = privKey;
  }

  /**
    * A private key alone.
    * @param pubKey The modulus and public exponent.
    */
  public SSLCert(BigInteger[] pubKey, BigInteger[] privKey, String label) {
    this.type = 5;
    this.alg = 1;
    this.pubKey = pubKey;
    this.privKey = privKey;
    this.label = label;
    this.keyL = (pubKey[0].bitLength()+7)/8;
  }

  // offset of element k of tbsCertificate, its version left out:
  // 0 serialNumber, 2 issuer, 4 subject, 5 subjectPublicKeyInfo.
  private int tbs(int k, int[] next) {
    int off = ckL(this.x509, ckL(this.x509, 0, next), next);
    if (this.x509[off] == (byte) 0xa0) ++k; // [0] version
    for (; k > 0; --k) {
      ckL(this.x509, off, next);
      off = next[0];
    }
    ckL(this.x509, off, next);
    return off;
  }

  private SSLName name(int k) {
    int[] next = new int[1];
    int off = tbs(k, next);
    return new SSLName(this.x509, off, next[0]-off);
  }

  /**
    * The subject of the certificate.
    */
  public SSLName subjectName() {
    return name(4);
  }

  /**
    * The issuer of the certificate.
    */
  public SSLName issuerName() {
    return name(2);
  }

  // the serial number in DER form, as CKA_SERIAL_NUMBER holds it.
  byte[] serialNumber() {
    int[] next = new int[1];
    int off = tbs(0, next);
    return Arrays.copyOfRange(this.x509, off, next[0]);
  }

  /**
    * The certificate in DER form.
    */
  public byte[] encode() {
    return this.x509;
  }

  /**
    * True for the same certificate; for keys alone, the same modulus.
    */
  public boolean equals(SSLCert cert) {
    if (cert == null) return false;
    if (this.x509 == null || cert.x509 == null)
      return this.x509 == cert.x509 && this.pubKey[0].equals(cert.pubKey[0]);
    return Arrays.equals(this.x509, cert.x509);
  }

  /**
    * Return where the contents of the element at off start,
    * and set next[0] just past its end.
    */
  static int ckL(byte[] data, int off, int[] next) {
    int n = data[off+1] & 0xff;
    off += 2;
    if (n == 0x80) {
      // indefinite length: step over the elements to end-of-contents.
      int end = off;
      while (data[end] != 0 || data[end+1] != 0) {
        ckL(data, end, next);
        end = next[0];
      }
      next[0] = end + 2;
      return off;
    }
    if (n > 0x80) {
      int l = 0;
      for (n -= 0x80; n > 0; --n) l = (l << 8) | (data[off++] & 0xff);
      n = l;
    }
    next[0] = off + n;
    return off;
  }

  /**
    * Read an object id: h = h*61 + b for each byte b of its contents,
    * the values SSLName's constants hold.
    */
  static int rdOID(byte[] data, int off, int[] next) {
    int h = 0;
    for (int i=ckL(data, off, next); i<next[0]; ++i)
      h = h*61 + (data[i] & 0xff);
    return h;
  }

  /**
    * Read a UTF8String, PrintableString, IA5String, T61String or BMPString.
    * @param tag The string type to read it as, 0 for its own.
    * @param b When not null, the string is appended to it too.
    */
  static String rdStr(int tag, StringBuffer b, byte[] data, int off, int[] next) {
    int c = ckL(data, off, next);
    if (tag == 0) tag = data[off];
    String s = new String(data, c, next[0]-c,
                          tag == 12 ? StandardCharsets.UTF_8 :    // UTF8String
                          tag == 30 ? StandardCharsets.UTF_16BE : // BMPString
                          StandardCharsets.ISO_8859_1);
    if (b != null) b.append(s);
    return s;
  }

}
