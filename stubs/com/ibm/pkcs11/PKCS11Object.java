/*
 * Stand-in for the maker's PKCS#11 binding: an object of the in-memory
 * token, as seen through a session. Its attributes are kept by type.
 */
package com.ibm.pkcs11;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Map;

public class PKCS11Object {

  public static final Integer DATA = 0;        // CKO_DATA
  public static final Integer CERTIFICATE = 1; // CKO_CERTIFICATE
  public static final Integer PRIVATE_KEY = 3; // CKO_PRIVATE_KEY
  public static final Integer X_509 = 0;       // CKC_X_509
  public static final Integer RSA = 0;         // CKK_RSA
  public static final Boolean TRUE = Boolean.TRUE;
  public static final Boolean FALSE = Boolean.FALSE;

  PKCS11Session session;
  Map<Integer, Object> attrs;

  PKCS11Object(PKCS11Session session, Map<Integer, Object> attrs) {
    this.session = session;
    this.attrs = attrs;
  }

  public PKCS11Session getSession() {
    return this.session;
  }

  // an attribute the object lacks is an error, as on a token.
  private Object get(int type) {
    Object value = this.attrs.get(type);
    if (value == null)
      throw new RuntimeException("CKR_ATTRIBUTE_TYPE_INVALID " + type);
    return value;
  }

  public boolean getBoolAttributeValue(int type) {
    return (Boolean) get(type);
  }

  public BigInteger getBigIntegerAttributeValue(int type) {
    return (BigInteger) get(type);
  }

  public byte[] getByteArrayAttributeValue(int type) {
    return (byte[]) get(type);
  }

  public String getStringAttributeValue(int type) {
    return (String) get(type);
  }

  public void setAttributeValue(int type, Object value) {
    this.attrs.put(type, value);
  }

  public void destroy() {
    PKCS11Slot slot = this.session.slot;
    synchronized (slot) {
      slot.objects.removeIf(o -> o.attrs == this.attrs);
    }
  }

  // the RSA private key of the object, for java.security.
  PrivateKey privateKey() throws GeneralSecurityException {
    return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
      getBigIntegerAttributeValue(288), getBigIntegerAttributeValue(291))); // MODULUS, PRIVATE_EXPONENT
  }

}
