/*
 * Stand-in for the maker's PKCS#11 binding: the state of a session
 * with the in-memory token.
 */
package com.ibm.pkcs11;

public class PKCS11SessionInfo {

  private int state;

  PKCS11SessionInfo(int state) {
    this.state = state;
  }

  // CKS_RO_PUBLIC_SESSION 0, CKS_RO_USER_FUNCTIONS 1,
  // CKS_RW_PUBLIC_SESSION 2, CKS_RW_USER_FUNCTIONS 3.
  public int state() {
    return this.state;
  }

}
