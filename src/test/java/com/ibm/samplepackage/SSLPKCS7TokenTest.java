/*
 * Reads PKCS#7 stores that the JDK encodes from certificate paths, writes them back with encode
 * and checks that the JDK reads back the same certificates. It also checks the inputs and
 * additions the store refuses and that nothing is added when it refuses.
 */
package com.ibm.samplepackage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class SSLPKCS7TokenTest {

  static Collection<? extends Certificate> read(byte[] p7) throws Exception {
    return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(p7));
  }

  @Test
  void openEncodeAndOpenAgain() throws Exception {
    KeyPair k = Certs.rsa();
    byte[] a = Certs.cert("CN=A", "CN=A", k.getPublic(), k.getPrivate());
    byte[] b = Certs.cert("CN=B", "CN=A", k.getPublic(), k.getPrivate());
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    List<Certificate> list = new ArrayList<>(read(a));
    list.addAll(read(b));
    // The path is encoded as a SignedData whose certificate list PKI.findX509 walks.
    byte[] p7 = cf.generateCertPath(list).getEncoded("PKCS7");

    SSLPKCS7Token token = new SSLPKCS7Token();
    token.open(p7);
    assertEquals(2, token.nCerts);
    // Certificates read from a store are marked trusted with flag 1.
    assertEquals(1, token.certs[0].flags);
    assertEquals(1, token.certs[1].flags);

    byte[] encoded = token.encode();
    // Equal lists show that encode keeps both the order and the bytes of each certificate.
    assertEquals(list, new ArrayList<>(read(encoded)));
    SSLPKCS7Token again = new SSLPKCS7Token();
    again.open(encoded);
    assertEquals(2, again.nCerts);
    assertTrue(again.certs[0].equals(token.certs[0]));
    assertTrue(again.certs[1].equals(token.certs[1]));

    // A store with no certificates still encodes as one the JDK accepts, and it reopens with no
    // entries.
    byte[] empty = new SSLPKCS7Token().encode();
    assertTrue(read(empty).isEmpty());
    SSLPKCS7Token none = new SSLPKCS7Token();
    none.open(empty);
    assertEquals(0, none.nCerts);
  }

  @Test
  void refusals() throws Exception {
    SSLPKCS7Token token = new SSLPKCS7Token();
    // Neither array is a PKCS#7 store: the first holds only an INTEGER, the second announces an
    // indefinite length with no contents.
    assertThrows(SSLRuntimeException.class, () -> token.open(new byte[] { 0x30, 3, 2, 1, 1 }));
    assertThrows(SSLRuntimeException.class, () -> token.open(new byte[] { 0x30, (byte) 0x80 }));

    KeyPair k = Certs.rsa();
    byte[] der = Certs.cert("CN=A", "CN=A", k.getPublic(), k.getPrivate());
    BigInteger[] priv = Certs.components(k.getPrivate());
    // The store takes no private keys, with a certificate or alone, and the count stays at zero.
    assertThrows(SSLRuntimeException.class, () -> token.add(new SSLCert(der, priv, "key"), null));
    assertThrows(SSLRuntimeException.class, () -> token.add(new SSLCert(priv, priv, "key"), null));
    assertEquals(0, token.nCerts);

    SSLCert cert = token.add(new SSLCert(der, null), "a");
    // A certificate already on one token is copied when added to another.
    assertNotSame(cert, new SSLPKCS7Token().add(cert, "b"));
    // Setting the label fails on a token that does not hold the certificate, and a second delete
    // fails once it is gone.
    assertThrows(SSLRuntimeException.class, () -> new SSLPKCS7Token().setLabel(cert, "c"));
    token.delete(cert);
    assertEquals(0, token.nCerts);
    assertThrows(SSLRuntimeException.class, () -> token.delete(cert));
  }

}
