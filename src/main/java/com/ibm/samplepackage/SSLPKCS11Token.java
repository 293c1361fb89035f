package com.ibm.samplepackage;

import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;

/**
  * Interface to a PKCS#11 token construct.
  * The token can be either a hardware or a software token.
  * <p>
  * Only RSA keys and certificates can be added to this token type.
  */
public class SSLPKCS11Token extends SSLToken {

  // default RSA public exponent.
  static final BigInteger F4 = BigInteger.valueOf(65537L);

  PKCS11Slot slot;
  PKCS11Session session;

  // the SHA-1 hash of the modulus, used as object id.
  static byte[] makeID(BigInteger modulus) {

    byte[] modArray = modulus.toByteArray();
    byte[] hash = new byte[20];

    CL.sha(null, modArray, 0, modArray.length, hash, 0);

    return hash;

  }

  /**
    * Prepare a label. 
    * The flags of a certificate are kept in a leading code
    * character of %80 and above.
    */
  static String makeLabel(String label, SSLCert cert) {

    if (label == null) label = "";

    if (cert != null && cert.type == 0) {
      if ((cert.flags & 2) != 0)
        return new StringBuffer().append('\201').append(label).toString();
      if ((cert.flags & 1) != 0)
        return new StringBuffer().append('\202').append(label).toString();
    }

    return label;

  }

  /**
    * Strip the code character off label.
    */
  static String stripFlags(String label) {

    if (label != null && label.length() > 0 && label.charAt(0) >= '\200') {
      return label.substring(1);
    }

    return label;

  }

  PKCS11Object importCert(SSLCert cert, String label) {

    int[] template = {
      0, 128, 1, 2,        // CLASS, CERTIFICATE_TYPE, TOKEN, PRIVATE
      258, 3, 257, 129,    // ID, LABEL, SUBJECT, ISSUER
      130, 17,             // SERIAL_NUMBER, VALUE
    };
    Object[] values = {
      PKCS11Object.CERTIFICATE, PKCS11Object.X_509,
      PKCS11Object.TRUE, PKCS11Object.TRUE,
      makeID(cert.pubKey[0]),
      label,
      cert.subjectName().encode(), cert.issuerName().encode(),
      cert.serialNumber(), cert.x509,
    };

    return this.session.createObject(template, values);

  }

  PKCS11Object importData(String label, byte[] oid, byte[] data) {

    int[] template = {
      0, 1, 2, 16, 3, 17,  // CLASS, TOKEN, PRIVATE, APPLICATION, LABEL, VALUE
    };
    Object[] values = {
      PKCS11Object.DATA,
      PKCS11Object.TRUE, PKCS11Object.TRUE,
      oid, label, data,
    };

    return this.session.createObject(template, values);

  }

  PKCS11Object importRSAKey(SSLCert cert, String label) {

    int[] template = {
      0, 256, 1, 2,        // CLASS, KEY_TYPE, TOKEN, PRIVATE
      259, 3, 258,         // SENSITIVE, LABEL, ID
      288, 290, 291,       // MODULUS, PUBLIC_EXPONENT, PRIVATE_EXPONENT
      292, 293, 294, 295, 296, // PRIME_1, PRIME_2, EXPONENT_1, EXPONENT_2, COEFFICIENT
    };
    Object[] values = {
      PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA,
      PKCS11Object.TRUE, PKCS11Object.TRUE, PKCS11Object.TRUE,
      label, makeID(cert.privKey[0]),
      cert.privKey[0],   cert.privKey[1],
      cert.privKey[2],
      cert.privKey[3],    cert.privKey[4],
      cert.privKey[5], cert.privKey[6],
      cert.privKey[7],
    };

    return this.session.createObject(template, values);

  }

  synchronized SSLCert add(SSLCert cert, String label, boolean skipcert) {

    if (cert == null || cert.token == this || cert.alg != 1
        || (cert.type != 0 &&
            (cert instanceof SSLPKCS11Cert || skipcert)))
      throw new SSLRuntimeException(1);

    // if already there, just return the same object.
    for (int i=this.nCerts; --i>=0; ) {
      if (cert.equals(this.certs[i])) return this.certs[i];
    }

    // look for a key candidate.
    if (cert.type == 0) {

      byte[] id = makeID(cert.pubKey[0]);
      for (int i=this.nCerts; --i>=0; ) {

        SSLPKCS11Cert key = (SSLPKCS11Cert) this.certs[i];
        if (key.type == 5) {
          byte[] keyID = key.pkcs11Key.getByteArrayAttributeValue(258); // ID
          if (keyID != null && keyID.length == id.length &&
              CL.cmp(keyID, 0, id, 0, keyID.length)) {
            // key candidate found; replace key with cert.
            cert = new SSLPKCS11Cert
              (this, importCert(cert, makeLabel(label, null)), label,
               cert.x509, key.pkcs11Key);
            this.certs[i] = cert;
            cert.flags = 4;
            updateSigners(cert);
            key.token = null;
            return cert;
          }
        }

      }

    }

    if (skipcert) return null;

    // no matching key found; just inject the cert.
    PKCS11Object pkcs11Cert = null;
    PKCS11Object pkcs11Key = null;
    switch (cert.type) {

      case 0:
        cert = new SSLPKCS11Cert
          (this, importCert(cert, makeLabel(label, null)), label, cert.x509);
        break;

      case 2:
        pkcs11Cert = importCert(cert, makeLabel(label, null));
        try {
          pkcs11Key  = importRSAKey(cert, makeLabel(label, null));
        } catch (RuntimeException x) {
          try { pkcs11Cert.destroy(); } catch (Throwable t) {}
          throw x;
        }
        cert = new SSLPKCS11Cert(this, pkcs11Cert, label, cert.x509, pkcs11Key);
        cert.flags = 4;
        break;

      case 5:
        cert = new SSLPKCS11Cert(this, label, importRSAKey(cert, makeLabel(label, null)));
        cert.flags = 8;
        break;

    }

    return append(cert);

  }

  /**
    * Constructor.
    * @param token
    *        The provider name for the token.
    */
  public SSLPKCS11Token(String token) {

    this.slot = (new NativePKCS11(token)).getSlotList(false)[0];

  }

  /**
    * Text listing the library, slot, and token info for this token implementation.
    */
  public String toString() {
    PKCS11SlotInfo si = this.slot.getInfo();
    return new StringBuffer(64)
      .append(this.slot.getPKCS11().getInfo()).append("\n\n")
      .append(si).append("\n\n")
      .append(si.tokenPresent() ? this.slot.getTokenInfo().toString() : "No token present.")
      .toString();
  }

  /**
    * Return true if a token is present in this slot, false otherwise.
    */
  public synchronized boolean present() {
    return this.slot.getInfo().tokenPresent();
  }

  /**
    * Return true if a token is present and the session is in the
    * state CKS_RO_USER_FUNCTIONS or CKS_RW_USER_FUNCTIONS.
    * Returns false otherwise, also on any failure.
    */
  public synchronized boolean ready() {
    try {
      if (!this.slot.getInfo().tokenPresent() || this.session == null) return false;
      int s = this.session.getInfo().state();
      return s == 1 || s == 3;
    } catch (Exception e) {
      return false;
    }
  }

  /**
    * Set the pin for the token/session.
    */
  public synchronized void setPIN(String oldPIN, String newPIN) {
    this.session.setPIN(oldPIN, newPIN);
  }

  public synchronized void delete(SSLCert cert) throws SSLRuntimeException {
    super.delete(cert);
    SSLPKCS11Cert cert2 = (SSLPKCS11Cert) cert;
    if (cert2.pkcs11Key != null) {
      cert2.pkcs11Key.destroy();
      cert2.pkcs11Key = null;
    }
    if (cert2.pkcs11Cert != null) {
      cert2.pkcs11Cert.destroy();
      cert2.pkcs11Cert = null;
    }
  }

  public void setFlags(SSLCert cert, int flags) throws SSLRuntimeException {
    int oldFlags = cert.flags;
    super.setFlags(cert, flags);
    // flag bits 1 and 2 are kept in the label.
    if (((oldFlags^flags)&3) != 0) setLabel(cert, cert.label);
  }

  /**
    * Set the label of a previously added certificate.
    * @param cert One of the certificates on the token.
    * @param label The new label.
    */
  public synchronized void setLabel(SSLCert cert, String label) throws SSLRuntimeException {
    super.setLabel(cert, label);
    SSLPKCS11Cert cert2 = (SSLPKCS11Cert) cert;
    if (cert2.pkcs11Cert != null)
      cert2.pkcs11Cert.setAttributeValue(3, makeLabel(label, cert2)); // LABEL
    if (cert2.pkcs11Key  != null)
      cert2.pkcs11Key.setAttributeValue(3, makeLabel(label, cert2)); // LABEL
  }

  /**
    * Add a certificate to the token.
    * Only RSA certificates and keys can be added.
    * @param label The label to associate with the key and the
    *        certificate on the token.
    * @returns The SSLCert object that was added to the token.
    *          The return value may not be the same as
    *          the parameter.
    * @throws SSLRuntimeException if you pass in something
    *         strange.
    */
  public synchronized SSLCert add(SSLCert cert, String label) throws SSLRuntimeException {
    return add(cert, label, false);
  }

  // open digs out the certificates by pulling the certs and then
  // pulling the keys.
  public synchronized void open(String pin) {

    // drop everything we may have already, then open
    // a read/write session and log in.
    this.slot.closeAllSessions();
    this.nCerts = 0;
    this.session
      = this.slot.openSession(6, // CKF_SERIAL_SESSION | CKF_RW_SESSION
                              null, null);
    this.session.login(false, pin);

    // find the cert objects.
    int[] template = { 0, 128, 1, }; // CLASS, CERTIFICATE_TYPE, TOKEN
    Object[] values = { PKCS11Object.CERTIFICATE, PKCS11Object.X_509,
                        PKCS11Object.TRUE, };
    PKCS11Object p11c; // pkcs11 cert.
    Object[] p11cA = null; // an array made up of all cert PKCS11Objects.
    Object[] idc   = null; // ids. for the above objects.
    int Nc = 0;         // count.
    this.session.findObjectsInit(template, values);
    while ((p11c = this.session.findObject()) != null) {
      p11cA = extend(p11cA, Nc+1, 8);
      p11cA[Nc]  = p11c;
      idc = extend(idc, Nc+1, 8);
      idc[Nc++] = p11c.getByteArrayAttributeValue(258); // ID
    }
    this.session.findObjectsFinal();

    // find the RSA private keys.
    int[] template2 = { 0, 256, 1, }; // CLASS, KEY_TYPE, TOKEN
    Object[] values2 = { PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA,
                         PKCS11Object.TRUE, };
    PKCS11Object p11k; // pkcs11 key.
    Object[] p11kA = null; // an array made up of all key PKCS11Objs.
    Object[] idk   = null; // ids. for the above objects.
    int Nk = 0;         // count.
    this.session.findObjectsInit(template2, values2);
    while ((p11k = this.session.findObject()) != null) {
      p11kA = extend(p11kA, Nk+1, 8);
      p11kA[Nk]  = p11k;
      idk = extend(idk, Nk+1, 8);
      idk[Nk++] = p11k.getByteArrayAttributeValue(258); // ID
    }
    this.session.findObjectsFinal();

    // n^2 matching of certs and keys.
    for (int i=0; i<Nc; ++i) {

      // get the most valuable attributes.
      p11c = (PKCS11Object) p11cA[i];
      String label      = p11c.getStringAttributeValue(3); // LABEL
      byte[] raw        = p11c.getByteArrayAttributeValue(17); // VALUE

      // try to match a key.
      int j;
      for (j=0; j<Nk; ++j) {

        byte[] id = (byte[]) idc[i];
        byte[] id2 = (byte[]) idk[j];
        if (id == null || id2 == null || id.length != id2.length ||
            !CL.cmp(id, 0, id2, 0, id.length)) continue;

        // candidate found.
        SSLCert cert
          = new SSLPKCS11Cert(this, p11c,
                              stripFlags(label), raw, (PKCS11Object)p11kA[j]);
        cert.flags = 4;
        append(cert);
        idk[j] = null;
        p11kA[j] = null;
        break;

      }

      // cert included a key.
      if (j != Nk) continue;

      // no key candidate found; the flags come from the label.
      int flags = 0;
      if (label != null && label.length() > 0 && label.charAt(0) >= '\200') {
        flags = (label.charAt(0) == '\201' ?
                 2 : (label.charAt(0) == '\202' ?
                      1 : 0));
        label = stripFlags(label);
      }
      SSLCert cert = new SSLPKCS11Cert(this,
                                       p11c,
                                       label,
                                       raw);
      cert.flags = flags;
      append(cert);

    }

    // add in the keys that have no cert.
    for (int j=0; j<Nk; ++j) {
      if (p11kA[j] == null) continue;
      p11k = (PKCS11Object) p11kA[j];
      String label = stripFlags(p11k.getStringAttributeValue(3)); // LABEL
      SSLCert cert = new SSLPKCS11Cert(this, label, p11k);
      cert.flags = 8;
      append(cert);
    }

  }

  public synchronized void close() {
    this.slot.closeAllSessions();
    this.session = null;
    this.nCerts = 0;
  }

  public synchronized byte[] random(int N) {
    try {
      byte[] buffer = new byte[N];
      this.session.generateRandom(buffer, 0, N);
      return buffer;
    } catch (Throwable t) { return null; }
  }

  public synchronized SSLCert generateKeyPair
    (int type, int bits, byte[] param, String label) {

    if (type != 1 || param != null)
      throw new SSLRuntimeException(1);

    // set of attribute names to be used 
    // as public key's attributes
    int[] publicTemplate  = {
      3, 289, 290, 1,      // LABEL, MODULUS_BITS, PUBLIC_EXPONENT, TOKEN
    };
    Object[] public_       = {
      makeLabel(label,null),
      bits, F4,
      PKCS11Object.FALSE,
    };

    // set of attribute names to be used 
    // as private key's attributes
    int[] privateTemplate = {
      3, 1, 2, 259, 261,   // LABEL, TOKEN, PRIVATE, SENSITIVE, DECRYPT
    };
    Object[] private_ = {
      makeLabel(label,null),
      PKCS11Object.TRUE, PKCS11Object.TRUE,
      PKCS11Object.TRUE, PKCS11Object.TRUE,
    };

    PKCS11Object[] keypair
      = this.session.generateKeyPair
          (0, null,
           publicTemplate, public_,
           privateTemplate, private_);

    // to keep it intact always take the id as the digested modulus.
    keypair[1].setAttributeValue(258, // ID
      makeID(keypair[0].getBigIntegerAttributeValue(288))); // MODULUS

    SSLCert cert = new SSLPKCS11Cert(this, label, keypair[1]);
    cert.flags = 8;
    return append(cert);

  }

  /**
    * Associate a certificate with a private key already on the token.
    * @param cert A certificate for the public key matching
    *        a private key of the token.
    * @param label Associate this label with the certificate.
    * @returns The SSLCert object that was added to the token,
    *          or null if no matching private key was found.
    * @throws SSLRuntimeException If the certificate cannot be
    *         added to this token.
    * @see #add
    * @see #setLabel
    */
  public synchronized SSLCert generatePrivateCertificate
    (SSLCert cert, String label) {

    return add(cert, label, true);

  }

}
