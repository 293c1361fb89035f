/*
 * Drives PKCS#11 tokens through opening with a PIN, adding certificates and keys, generating key
 * pairs, signing and decrypting. Several tests then close or reopen the token and check that
 * objects, labels and flags come back as the token lists them again. Each test uses a different
 * token name.
 */
package com.ibm.samplepackage;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class SSLPKCS11TokenTest {

  static final String PIN = "1234";

  // the token of a library name of its own.
  static SSLPKCS11Token open(String name) {
    SSLPKCS11Token token = new SSLPKCS11Token(name);
    token.open(PIN);
    return token;
  }

  static PublicKey publicKey(SSLCert cert) throws Exception {
    return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(cert.pubKey[0], cert.pubKey[1]));
  }

  @Test
  void storeAndListAgain() throws Exception {
    // A token is present before it is opened, but ready only after open succeeds with the PIN.
    SSLPKCS11Token token = new SSLPKCS11Token("store");
    assertTrue(token.present());
    assertFalse(token.ready());
    assertTrue(token.toString().contains("store"));
    token.open(PIN);
    assertTrue(token.ready());

    KeyPair k = Certs.rsa();
    byte[] a = Certs.cert("CN=A", "CN=A", k.getPublic(), k.getPrivate());
    // A certificate that carries its private components is stored with flag 4, a certificate with
    // its key.
    SSLCert withKey = token.add(new SSLCert(a, Certs.components(k.getPrivate()), null), "with key");
    assertEquals(4, withKey.flags);
    // A certificate of another key, with no private key; setFlags then marks it trusted with flag
    // 1.
    SSLCert alone = token.add(new SSLCert(Certs.cert("CN=B", "CN=A", Certs.rsa().getPublic(), k.getPrivate()), null), "alone");
    token.setFlags(alone, 1);
    // Algorithm 1 is RSA; a generated key stands alone with flag 8, and 1024 bits give keyL 128.
    SSLCert generated = token.generateKeyPair(1, 1024, null, "generated");
    assertEquals(8, generated.flags);
    assertEquals(128, generated.keyL);
    // Adding the same DER again hands back the object already listed, so the count stays at three
    // below.
    assertSame(withKey, token.add(new SSLCert(a, null), "again"));

    // close empties the in-memory list; open rereads the token, and the objects come back in the
    // order they were added, with their labels and flags.
    token.close();
    assertFalse(token.ready());
    assertEquals(0, token.nCerts);
    token.open(PIN);
    assertEquals(3, token.nCerts);
    String[] labels = { "with key", "alone", "generated" };
    int[] flags = { 4, 1, 8 };
    for (int i=0; i<3; ++i) {
      assertEquals(labels[i], token.certs[i].label);
      assertEquals(flags[i], token.certs[i].flags);
    }
    assertTrue(token.certs[0].equals(withKey));

    // delete removes the object on the token itself, so after reopening two remain and "generated"
    // moves to index 1.
    token.delete(token.certs[1]);
    token.open(PIN);
    assertEquals(2, token.nCerts);
    assertEquals("generated", token.certs[1].label);
  }

  @Test
  void signAndDecrypt() throws Exception {
    SSLPKCS11Token token = open("sign");
    KeyPair k = Certs.rsa();
    SSLPKCS11Cert cert = (SSLPKCS11Cert) token.add(new SSLCert
      (Certs.cert("CN=A", "CN=A", k.getPublic(), k.getPrivate()), Certs.components(k.getPrivate()), null), "a");

    byte[] data = "digest info".getBytes();
    // The 128-byte signature matches the 1024-bit modulus; NONEwithRSA pads the data as given
    // without hashing, so sign must do the same for the check to pass.
    byte[] signature = cert.sign(data, 0, data.length, false);
    assertEquals(128, signature.length);
    Signature v = Signature.getInstance("NONEwithRSA");
    v.initVerify(k.getPublic());
    v.update(data);
    assertTrue(v.verify(signature));

    // Encrypting under the certificate's public key and decrypting all 128 bytes on the token must
    // give back the plain data without its padding.
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.ENCRYPT_MODE, publicKey(cert));
    assertArrayEquals(data, cert.decrypt(c.doFinal(data), 0, 128));
    assertTrue(cert.decryptionCapability());

    // The change is made on the token's key object, and only reopening rebuilds the list, so
    // decryptionCapability then reports false.
    cert.pkcs11Key.setAttributeValue(261, Boolean.FALSE); // DECRYPT
    token.open(PIN);
    assertFalse(((SSLPKCS11Cert) token.certs[0]).decryptionCapability());

    // fill right-aligns the two source bytes in the four-byte buffer and zeroes the bytes before
    // them.
    byte[] right = new byte[4];
    SSLPKCS11Cert.fill(new byte[] { 7, 8 }, 0, 2, right);
    assertArrayEquals(new byte[] { 0, 0, 7, 8 }, right);
  }

  @Test
  void certificatesJoinTheirKeys() throws Exception {
    SSLPKCS11Token token = open("join");
    KeyPair k = Certs.rsa();
    SSLCert generated = token.generateKeyPair(1, 1024, null, "generated");
    byte[] other = Certs.cert("CN=B", "CN=B", k.getPublic(), k.getPrivate());
    // The certificate's key is not on the token, so nothing is joined and null comes back.
    assertNull(token.generatePrivateCertificate(new SSLCert(other, null), "b"));

    // The certificate carries the generated public key; joining it yields one object with flag 4,
    // and as issuer and subject are both CN=G, it is its own signer.
    byte[] der = Certs.cert("CN=G", "CN=G", publicKey(generated), k.getPrivate());
    SSLCert joined = token.generatePrivateCertificate(new SSLCert(der, null), "g");
    assertEquals(4, joined.flags);
    assertEquals(1, token.nCerts);
    assertSame(joined, joined.signer);

    // The components array begins with modulus and public exponent, so it also serves as the
    // public key of a key alone.
    SSLCert key = token.add(new SSLCert(Certs.components(k.getPrivate()), Certs.components(k.getPrivate()), null), "key");
    assertEquals(8, key.flags);
    // Certificate b holds the key just added, so it joins that object instead of adding one: flag
    // 4 and still two objects.
    SSLCert cert = token.add(new SSLCert(other, null), "b");
    assertEquals(4, cert.flags);
    assertEquals(2, token.nCerts);
    token.open(PIN);
    assertEquals(4, token.certs[0].flags);
    assertEquals(4, token.certs[1].flags);
  }

  @Test
  void refusals() throws Exception {
    SSLPKCS11Token token = new SSLPKCS11Token("refusals");
    // A wrong PIN throws and leaves the token not ready.
    assertThrows(RuntimeException.class, () -> token.open("0000"));
    assertFalse(token.ready());
    token.open(PIN);
    // Algorithm 2 is refused, as is joining a key that has no certificate.
    assertThrows(SSLRuntimeException.class, () -> token.generateKeyPair(2, 1024, null, "dsa"));
    assertThrows(SSLRuntimeException.class, () -> token.generatePrivateCertificate
      (new SSLCert(Certs.components(Certs.rsa().getPrivate()), null, null), "key"));
    assertEquals(16, token.random(16).length);

    // After setPIN the old PIN fails and only the new one opens the token.
    token.setPIN(PIN, "4321");
    assertThrows(RuntimeException.class, () -> token.open(PIN));
    token.open("4321");
    assertTrue(token.ready());
  }

}
