// Stands in for MSAL's ISingleAccountPublicClientApplication (com.microsoft.identity.client, the Microsoft sign-in library); see PublicClientApplication.
package com.microsoft.identity.client;

import android.app.Activity;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {
  void acquireTokenSilentAsync(String[] scopes, String authority, AuthenticationCallback callback);
  void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);
  boolean signOut();
}
