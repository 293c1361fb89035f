package com.ibm.samplepackage;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
  * Byte array helpers.
  */
class CL {

  // true when the n bytes at aOff and at bOff match.
  static boolean cmp(byte[] a, int aOff, byte[] b, int bOff, int n) {
    while (--n >= 0)
      if (a[aOff+n] != b[bOff+n]) return false;
    return true;
  }

  // the SHA-1 hash of the n bytes at off into out; md may be null.
  static void sha(MessageDigest md, byte[] data, int off, int n,
                  byte[] out, int outOff) {
    try {
      if (md == null) md = MessageDigest.getInstance("SHA-1");
      md.update(data, off, n);
      md.digest(out, outOff, 20);
    } catch (GeneralSecurityException x) {
      throw new SSLRuntimeException(11);
    }
  }

  // the low byte of each char.
  static byte[] getBytes(String s) {
    byte[] b = new byte[s.length()];
    for (int i=0; i<b.length; ++i) b[i] = (byte) s.charAt(i);
    return b;
  }

  // value most significant byte first in the n bytes at off.
  static void msbf(int value, byte[] buf, int off, int n) {
    while (--n >= 0) {
      buf[off+n] = (byte) value;
      value >>>= 8;
    }
  }

}
