package com.ibm.samplepackage;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
  * Keys and certificates made for the tests.
  */
class Certs {

  static KeyPair rsa() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    return g.generateKeyPair();
  }

  // DER of a certificate of key, signed by signer.
  static byte[] cert(String subject, String issuer, PublicKey key, PrivateKey signer)
    throws Exception {
    Date now = new Date();
    return new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now.getTime()),
      now, new Date(now.getTime() + 86400000L), new X500Name(subject), key)
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
  }

  // the components of a private key in the order SSLCert holds them.
  static BigInteger[] components(PrivateKey key) {
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
    return new BigInteger[] {
      k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
      k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
      k.getCrtCoefficient(),
    };
  }

}
