package com.ibm.samplepackage;

/**
  * Token holding a PKCS#7 set of trusted certificates.
  */
public class SSLPKCS7Token extends SSLToken {

  public SSLCert add(SSLCert cert, String label) {
    if (cert.type != 0)
      throw new SSLRuntimeException(1);
    cert = super.add(cert, label);
    cert.flags = 1;
    return cert;
  }

  /**
    * Open a PKCS#7 store of certificates.
    */
  public synchronized void open(byte[] p7store) throws SSLRuntimeException {

    Object[] list = PKI.findX509(p7store);
    if (list == null) {
      throw new SSLRuntimeException(2);
    }
    else {
      for (int i=0; i<list.length; ++i) {
        if (list[i] instanceof SSLCert) {
          setFlags(add((SSLCert) list[i], null), 1);
        }
      }
    }

  }

  // ContentInfo of signedData, SignedData of version 1 with no digest
  // algorithms and a data content, then certificates [0].
  private static final byte[] P7_PRELUDE = CL.getBytes(
    "\060\200\006\011\052\206\110\206\367\015\001\007\002\240\200" +
    "\060\200\002\001\001\061\000" +
    "\060\200\006\011\052\206\110\206\367\015\001\007\001\000\000" +
    "\240\200");

  /**
    * Encode the certificates of the token.
    */
  public synchronized byte[] encode() throws SSLRuntimeException {

    // how big is this?
    byte[] p7 = new byte[3 * 1024 * nCerts];
    byte[] seg = P7_PRELUDE;
    int next = 0;   // next certificate to encode.
    int offset = 0;
    int i = -1;
    while (true) {
      int segL = (seg == null) ? 0 : seg.length;
      // grow the buffer when it is full or when finishing.
      if (offset+segL >= p7.length || i>=nCerts) {
        byte[] grown = new byte[(i<nCerts) ?
          p7.length+10*1024 : offset+segL+10];
        System.arraycopy(p7, 0, grown, 0, offset);
        p7 = grown;
      }
      if (segL > 0)
        System.arraycopy(seg, 0, p7, offset, seg.length);
      offset += segL;
      if (next < nCerts) {
        seg = this.certs[next++].encode();
        continue;
      }
      if (i < 0) {
        CL.msbf(0xa180, seg = new byte[4], 0, 4); // end certificates [0], open crls [1]
        i = nCerts;
        continue;
      }
      if (i >= nCerts) {
        p7[p7.length-8] = 0x31; // SET of no signerInfos
        return p7;
      }
    }

  }

}
