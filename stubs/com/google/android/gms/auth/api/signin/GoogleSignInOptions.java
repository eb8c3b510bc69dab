// Stand-in for Google sign-in options: the builder calls the code makes. Sign-in here is the account
// chooser, which asks for no scopes or email, so the options carry nothing.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

  public static class Builder {
    /**
     * Ignores the options given; the real Builder copies them.
     */
    public Builder(GoogleSignInOptions options) {}

    public Builder requestEmail() { return this; }

    public Builder requestScopes(Scope scope, Scope... more) { return this; }

    public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
  }
}
