package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
  public Intent getSignInIntent() { return new Intent(); }

  public void u() {}
}
