// Stand-in for Google sign-in. The sign-in result is the account chooser's: it names the chosen account
// (AccountManager.KEY_ACCOUNT_NAME), which is remembered in the app's preferences until the client's signOut().
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
  static final String ACCOUNT = "account";
  // The app whose client was made last: the sign-in result is remembered there.
  private static Context app;

  static SharedPreferences store(Context context) {
    return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
  }

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    app = context.getApplicationContext();
    return new GoogleSignInClient(app);
  }

  public static GoogleSignInAccount getLastSignedInAccount(Context context) {
    String email = store(context).getString(ACCOUNT, null);
    return email == null ? null : new GoogleSignInAccount(email);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    if (email == null) {
      return new Task<>(null, new Exception("Sign-in failed: no account was chosen"));
    }
    // The account is kept in the app of the last getClient() call, so that call must come first;
    // Play services need no such order.
    store(app).edit().putString(ACCOUNT, email).apply();
    return new Task<>(new GoogleSignInAccount(email), null);
  }
}
