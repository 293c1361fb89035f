/*
 * Stand-in for the maker's PKCS#11 binding, which is not to be had:
 * it loads no library, but keeps an in-memory token for each library
 * name, for the life of the JVM, in one slot, with a token present.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11Slot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativePKCS11 {

  private static final Map<String, PKCS11Slot> slots = new ConcurrentHashMap<>();

  private String name;
  private PKCS11Slot slot;

  public NativePKCS11(String name) {
    this.name = name;
    this.slot = slots.computeIfAbsent(name, n -> new PKCS11Slot(this));
  }

  public PKCS11Slot[] getSlotList(boolean tokenPresent) {
    return new PKCS11Slot[] { this.slot };
  }

  public String getInfo() {
    return "stand-in PKCS#11 library " + this.name;
  }

}
