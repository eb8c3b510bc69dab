package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
  public Account f() { return null; }

  public String N() { return null; }
}
