package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) { return new GoogleSignInClient(); }

  public static GoogleSignInAccount getLastSignedInAccount(Context context) { return null; }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) { return new Task<>(); }
}
