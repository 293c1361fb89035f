/*
 * Builds RSA certificates with Certs, parses them with SSLCert and checks the names, key fields
 * and serial number it extracts, mostly against what the JDK's own X.509 parser reads from the
 * same bytes. Then it checks the text SSLException builds from its reason and alert codes.
 */
package com.ibm.samplepackage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

class SSLNameTest {

  /**
   * E is the email attribute here; the expected text at the end of the first test keeps this order
   * of components and shows E as EMAIL.
   */
  static final String ALICE = "C=US,ST=CA,O=Example,OU=Lab,OU=Dev,CN=Alice,E=alice@example.com";

  @Test
  void namesOfACertificate() throws Exception {
    KeyPair k = Certs.rsa();
    // Issuer and subject are both ALICE and the key signs itself, so issuerName must equal
    // subjectName.
    SSLCert alice = new SSLCert(Certs.cert(ALICE, ALICE, k.getPublic(), k.getPrivate()), null);
    SSLName name = alice.subjectName();

    assertEquals("US", name.getComponent(SSLName.C, 0));
    assertEquals("CA", name.getComponent(SSLName.ST, 0));
    assertEquals("Example", name.getComponent(SSLName.O, 0));
    assertEquals("Lab", name.getComponent(SSLName.OU, 0));
    // The second argument of getComponent picks among repeats: OU occurs twice, so index 2 is past
    // them and gives null.
    assertEquals("Dev", name.getComponent(SSLName.OU, 1));
    assertNull(name.getComponent(SSLName.OU, 2));
    assertEquals("Alice", name.getComponent(SSLName.CN, 0));
    assertEquals("alice@example.com", name.getComponent(SSLName.EMAIL, 0));
    assertNull(name.getComponent(SSLName.L, 0));
    assertEquals("C=US, ST=CA, O=Example, OU=Lab, OU=Dev, CN=Alice, EMAIL=alice@example.com",
                 name.toString());

    assertTrue(name.equals(alice.issuerName()));
    assertFalse(name.equals((SSLName) null));
    // Bob reuses Alice's key, so only the names differ; GIVENNAME has no entry in PKI's table of
    // names and is expected in dotted form.
    SSLCert bob = new SSLCert(Certs.cert("CN=Bob,GIVENNAME=Bob", ALICE, k.getPublic(), k.getPrivate()), null);
    assertFalse(name.equals(bob.subjectName()));
    assertEquals("CN=Bob, 2.5.4.42=Bob", bob.subjectName().toString());
  }

  @Test
  void certificateFromDER() throws Exception {
    KeyPair k = Certs.rsa();
    // Issuer CN=CA differs from the subject, so a mix-up of the two names would show in the
    // comparisons below.
    byte[] der = Certs.cert(ALICE, "CN=CA", k.getPublic(), k.getPrivate());
    X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(der));
    SSLCert cert = new SSLCert(der, "alice");

    assertEquals(0, cert.type);
    assertEquals(1, cert.alg);
    // A 1024-bit modulus gives keyL = (1024+7)/8 = 128.
    assertEquals(128, cert.keyL);
    assertEquals(((RSAPublicKey) k.getPublic()).getModulus(), cert.pubKey[0]);
    assertEquals(((RSAPublicKey) k.getPublic()).getPublicExponent(), cert.pubKey[1]);
    assertArrayEquals(x.getSubjectX500Principal().getEncoded(), cert.subjectName().encode());
    assertArrayEquals(x.getIssuerX500Principal().getEncoded(), cert.issuerName().encode());
    byte[] serial = cert.serialNumber();
    // serialNumber keeps the whole DER element, tag and length included; with a one-byte length
    // the value starts at offset 2.
    assertEquals(2, serial[0]); // INTEGER
    assertEquals(x.getSerialNumber(), new java.math.BigInteger(serial, 2, serial.length-2));

    assertTrue(cert.equals(new SSLCert(der, null)));
    assertFalse(cert.equals(new SSLCert(Certs.cert(ALICE, "CN=CA", k.getPublic(), k.getPrivate()), null)));
    // Keys alone have no DER, so equals compares moduli and ignores labels; a key against a
    // certificate fails because only one side has DER.
    SSLCert key = new SSLCert(cert.pubKey, null, null);
    assertTrue(key.equals(new SSLCert(cert.pubKey, null, "other")));
    assertFalse(key.equals(cert));
  }

  @Test
  void exceptionMessages() {
    // Unknown codes show as "?" in the message, as the third case expects.
    assertEquals("reason=2 (peer alert); alert=42 (bad certificate); exception=null",
                 new SSLException(SSLException.PEER_ALERT, SSLException.BAD_CERTIFICATE, null).getMessage());
    assertEquals("reason=4 (EOF); alert=10 (unexpected message); exception=null",
                 new SSLException(SSLException.EOF, SSLException.UNEXPECTED_MESSAGE, null).getMessage());
    assertEquals("reason=0 (?); alert=99 (?); exception=null",
                 new SSLException(0, 99, null).getMessage());
  }

}
