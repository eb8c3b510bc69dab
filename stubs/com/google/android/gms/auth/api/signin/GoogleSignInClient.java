// Stand-in for the Google sign-in client: its sign-in intent is Android's account chooser for Google
// accounts; signOut() signs out, forgetting the remembered account.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
  private final Context context;

  GoogleSignInClient(Context context) { this.context = context; }

  public Intent getSignInIntent() {
    return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
  }

  /**
   * Returns nothing, where the real signOut() returns a Task<Void>.
   */
  public void signOut() {
    GoogleSignIn.store(context).edit().remove(GoogleSignIn.ACCOUNT).apply();
  }
}
