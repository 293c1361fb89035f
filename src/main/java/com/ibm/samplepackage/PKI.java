package com.ibm.samplepackage;

import java.util.Arrays;

/**
  * Reading of X.500 names and of PKCS#7 stores.
  */
class PKI {

  // object id of PKCS#7 signedData, as SSLCert.rdOID gives it.
  private static final int SIGNED_DATA = 0x60fbc73c; // 1.2.840.113549.1.7.2

  private static final int[] OIDS = {
    SSLName.EMAIL, SSLName.CN, SSLName.SERIAL, SSLName.C, SSLName.L, SSLName.ST,
    SSLName.STREET, SSLName.O, SSLName.OU, SSLName.TITLE, SSLName.ZIP,
  };

  private static final String[] NAMES = {
    "EMAIL", "CN", "SERIAL", "C", "L", "ST",
    "STREET", "O", "OU", "TITLE", "ZIP",
  };

  /**
    * The text of the X.500 name at off, such as "C=US, O=Example, CN=Alice".
    * Object ids without a name show in dotted form.
    */
  static String x500Name(byte[] x500, int off) {

    StringBuffer b = new StringBuffer();
    int[] next = new int[1];

    off = SSLCert.ckL(x500, off, next);
    int end = next[0];
    while (off < end) {

      int off2 = SSLCert.ckL(x500, off, next);
      if (x500[off] == (byte) 0x31) { // SET: step into its contents
        off = off2;
        continue;
      }
      off = next[0];

      if (b.length() > 0) b.append(", ");
      int oid = SSLCert.rdOID(x500, off2, next);
      int i = 0;
      while (i < OIDS.length && OIDS[i] != oid) ++i;
      if (i < OIDS.length) b.append(NAMES[i]);
      else dotted(b, x500, off2+2, next[0]);
      SSLCert.rdStr(0, b.append('='), x500, next[0], next);

    }

    return b.toString();

  }

  // append the object id whose contents lie from off to end.
  private static void dotted(StringBuffer b, byte[] data, int off, int end) {
    long v = 0;
    boolean first = true;
    for (; off < end; ++off) {
      v = (v << 7) | (data[off] & 0x7f);
      if (data[off] < 0) continue; // more bytes to come
      if (first) {
        long top = Math.min(v/40, 2);
        b.append(top).append('.').append(v - 40*top);
        first = false;
      }
      else b.append('.').append(v);
      v = 0;
    }
  }

  /**
    * The certificates of a PKCS#7 SignedData as SSLCert objects,
    * or null if the bytes are no such store.
    */
  static Object[] findX509(byte[] p7) {

    try {

      int[] next = new int[1];
      int off = SSLCert.ckL(p7, 0, next); // ContentInfo
      if (SSLCert.rdOID(p7, off, next) != SIGNED_DATA) return null;

      // enter [0] and SignedData; skip version, digestAlgorithms, contentInfo.
      off = SSLCert.ckL(p7, SSLCert.ckL(p7, next[0], next), next);
      for (int k=0; k<3; ++k) {
        SSLCert.ckL(p7, off, next);
        off = next[0];
      }

      Object[] list = new Object[0];
      if (p7[off] != (byte) 0xa0) return list; // no certificates [0]
      off = SSLCert.ckL(p7, off, next);
      for (int n=0, end=next[0]; off < end && p7[off] != 0; ++n) {
        int cert = off;
        SSLCert.ckL(p7, cert, next);
        off = next[0];
        list = SSLToken.extend(list, n+1, 8);
        list[n] = new SSLCert(Arrays.copyOfRange(p7, cert, off), null);
      }
      return list;

    } catch (RuntimeException x) {
      return null;
    }

  }

}
