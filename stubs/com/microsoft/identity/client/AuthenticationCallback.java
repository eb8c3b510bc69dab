// Stands in for MSAL's AuthenticationCallback (com.microsoft.identity.client, the Microsoft sign-in library); see PublicClientApplication.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
  void onSuccess(IAuthenticationResult result);
  void onError(MsalException exception);
  void onCancel();
}
