/*
 * Stand-in for the maker's PKCS#11 binding: the one slot of an
 * in-memory token, with its objects and its PIN. The PIN starts as
 * the system property com.ibm.pkcs11.pin, 1234 where it is not set.
 */
package com.ibm.pkcs11;

import com.ibm.pkcs11.nat.NativePKCS11;

import java.util.ArrayList;
import java.util.List;

public class PKCS11Slot {

  private NativePKCS11 pkcs11;
  final List<PKCS11Object> objects = new ArrayList<>();
  String pin = System.getProperty("com.ibm.pkcs11.pin", "1234");
  boolean loggedIn;

  public PKCS11Slot(NativePKCS11 pkcs11) {
    this.pkcs11 = pkcs11;
  }

  public NativePKCS11 getPKCS11() {
    return this.pkcs11;
  }

  public PKCS11SlotInfo getInfo() {
    return new PKCS11SlotInfo();
  }

  public synchronized String getTokenInfo() {
    return "in-memory token, " + this.objects.size() + " objects";
  }

  public PKCS11Session openSession(int flags, Object application, Object notify) {
    return new PKCS11Session(this, flags);
  }

  // log out and drop the session objects (CKA_TOKEN false).
  public synchronized void closeAllSessions() {
    this.objects.removeIf(o -> !Boolean.TRUE.equals(o.attrs.get(1)));
    this.loggedIn = false;
  }

}
