/*
 * Stand-in for the maker's PKCS#11 binding: the information of the
 * one slot of the in-memory token, which is always present.
 */
package com.ibm.pkcs11;

public class PKCS11SlotInfo {

  public boolean tokenPresent() {
    return true;
  }

  public String toString() {
    return "slot 0, token present";
  }

}
