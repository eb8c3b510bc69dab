// Stands in for MSAL's ISingleAccountPublicClientApplication (com.microsoft.identity.client, the Microsoft sign-in library); see PublicClientApplication.
package com.microsoft.identity.client;

import android.app.Activity;

import java.net.URL;

public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {
  interface Authority { URL getAuthorityURL(); }
  interface Configuration { Authority getDefaultAuthority(); }

  Configuration getConfiguration();
  void acquireTokenSilentAsync(String[] scopes, String authority, AuthenticationCallback callback);
  void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback);
  boolean signOut();
}
