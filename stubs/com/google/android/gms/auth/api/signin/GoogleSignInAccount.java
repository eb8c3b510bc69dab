// Stand-in for a signed-in Google account: getAccount() is its android.accounts.Account, getEmail() its email.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
  private final String email;

  GoogleSignInAccount(String email) { this.email = email; }

  public Account getAccount() { return new Account(email, "com.google"); }

  /**
   * Set even without requestEmail(), unlike Play services.
   */
  public String getEmail() { return email; }
}
