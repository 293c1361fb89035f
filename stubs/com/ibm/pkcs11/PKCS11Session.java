/*
 * Stand-in for the maker's PKCS#11 binding: a session with the in-memory
 * token. Key generation, CKM_RSA_PKCS signing and decryption and random
 * bytes are handed on to java.security.
 */
package com.ibm.pkcs11;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;

/**
 * Works on the in-memory token of its slot: login and setPIN check against the slot's single PIN,
 * and created or generated objects join the slot's list under the slot's lock. findObjectsInit
 * copies the matching objects into a list that findObject hands out one at a time until
 * findObjectsFinal drops it. signInit or decryptInit must come before sign or decrypt, because
 * they store the key those calls use, and that key stays stored afterwards. Signing uses
 * NONEwithRSA and decryption RSA/ECB/PKCS1Padding from java.security, and checked failures are
 * rethrown as RuntimeException.
 */
public class PKCS11Session {

  private static final SecureRandom random = new SecureRandom();

  PKCS11Slot slot;
  private int flags;
  private List<PKCS11Object> found;  // objects findObject has yet to give.
  private PKCS11Object key;          // key of the operation begun.

  PKCS11Session(PKCS11Slot slot, int flags) {
    this.slot = slot;
    this.flags = flags;
  }

  public PKCS11SessionInfo getInfo() {
    return new PKCS11SessionInfo(((this.flags & 2) != 0 ? 2 : 0) // CKF_RW_SESSION
                                 + (this.slot.loggedIn ? 1 : 0));
  }

  // so: as the security officer; the stand-in has one PIN for both.
  public void login(boolean so, String pin) {
    checkPIN(pin);
    this.slot.loggedIn = true;
  }

  public void setPIN(String oldPIN, String newPIN) {
    checkPIN(oldPIN);
    this.slot.pin = newPIN;
  }

  private void checkPIN(String pin) {
    if (!this.slot.pin.equals(pin)) throw new RuntimeException("CKR_PIN_INCORRECT");
  }

  private static Map<Integer, Object> attributes(int[] template, Object[] values) {
    Map<Integer, Object> attrs = new HashMap<>();
    for (int i=0; i<template.length; ++i) attrs.put(template[i], values[i]);
    return attrs;
  }

  // put a new object on the token.
  private PKCS11Object add(Map<Integer, Object> attrs) {
    if (PKCS11Object.PRIVATE_KEY.equals(attrs.get(0))) { // CLASS
      attrs.putIfAbsent(264, Boolean.TRUE); // SIGN
      attrs.putIfAbsent(261, Boolean.TRUE); // DECRYPT
    }
    PKCS11Object o = new PKCS11Object(this, attrs);
    synchronized (this.slot) {
      this.slot.objects.add(o);
    }
    return o;
  }

  public PKCS11Object createObject(int[] template, Object[] values) {
    return add(attributes(template, values));
  }

  public void findObjectsInit(int[] template, Object[] values) {
    Map<Integer, Object> match = attributes(template, values);
    this.found = new ArrayList<>();
    synchronized (this.slot) {
      for (PKCS11Object o : this.slot.objects) {
        if (match.entrySet().stream().allMatch
              (e -> Objects.deepEquals(e.getValue(), o.attrs.get(e.getKey()))))
          this.found.add(new PKCS11Object(this, o.attrs));
      }
    }
  }

  public PKCS11Object findObject() {
    return this.found.isEmpty() ? null : this.found.remove(0);
  }

  public void findObjectsFinal() {
    this.found = null;
  }

  // an RSA key pair (CKM_RSA_PKCS_KEY_PAIR_GEN 0) of CKA_MODULUS_BITS
  // and CKA_PUBLIC_EXPONENT of the public template.
  public PKCS11Object[] generateKeyPair(int mechanism, Object param,
                                        int[] publicTemplate, Object[] publicValues,
                                        int[] privateTemplate, Object[] privateValues) {
    if (mechanism != 0) throw new RuntimeException("CKR_MECHANISM_INVALID");
    Map<Integer, Object> pub = attributes(publicTemplate, publicValues);
    Map<Integer, Object> priv = attributes(privateTemplate, privateValues);
    RSAPrivateCrtKey k;
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(new RSAKeyGenParameterSpec((Integer) pub.get(289), // MODULUS_BITS
                                              (BigInteger) pub.get(290)), random); // PUBLIC_EXPONENT
      k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
    } catch (GeneralSecurityException x) {
      throw new RuntimeException(x);
    }
    pub.put(0, 2);  // CLASS: CKO_PUBLIC_KEY
    priv.put(0, 3); // CLASS: CKO_PRIVATE_KEY
    for (Map<Integer, Object> attrs : List.of(pub, priv)) {
      attrs.put(256, PKCS11Object.RSA); // KEY_TYPE
      attrs.put(288, k.getModulus());   // MODULUS
      attrs.put(290, k.getPublicExponent()); // PUBLIC_EXPONENT
    }
    priv.put(291, k.getPrivateExponent()); // PRIVATE_EXPONENT
    return new PKCS11Object[] { add(pub), add(priv) };
  }

  // begin a CKM_RSA_PKCS (1) operation that the key's usage attribute allows.
  private void init(int mechanism, PKCS11Object key, int usage) {
    if (mechanism != 1) throw new RuntimeException("CKR_MECHANISM_INVALID");
    if (!key.getBoolAttributeValue(usage))
      throw new RuntimeException("CKR_KEY_FUNCTION_NOT_PERMITTED");
    this.key = key;
  }

  public void signInit(int mechanism, Object param, PKCS11Object key) {
    init(mechanism, key, 264); // SIGN
  }

  public int sign(byte[] data, int off, int length, byte[] out, int outOff) {
    try {
      Signature s = Signature.getInstance("NONEwithRSA");
      s.initSign(this.key.privateKey());
      s.update(data, off, length);
      return s.sign(out, outOff, out.length - outOff);
    } catch (GeneralSecurityException x) {
      throw new RuntimeException(x);
    }
  }

  public void decryptInit(int mechanism, Object param, PKCS11Object key) {
    init(mechanism, key, 261); // DECRYPT
  }

  public int decrypt(byte[] data, int off, int length, byte[] out, int outOff) {
    try {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.DECRYPT_MODE, this.key.privateKey());
      return c.doFinal(data, off, length, out, outOff);
    } catch (GeneralSecurityException x) {
      throw new RuntimeException(x);
    }
  }

  public void generateRandom(byte[] buffer, int off, int n) {
    byte[] r = new byte[n];
    random.nextBytes(r);
    System.arraycopy(r, 0, buffer, off, n);
  }

}
