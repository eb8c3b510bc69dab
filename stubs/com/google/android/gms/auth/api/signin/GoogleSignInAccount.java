// Stand-in for a signed-in Google account: f() is its android.accounts.Account, N() its email.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
  private final String email;

  GoogleSignInAccount(String email) { this.email = email; }

  public Account f() { return new Account(email, "com.google"); }

  public String N() { return email; }
}
