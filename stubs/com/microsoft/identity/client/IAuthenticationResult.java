// Stands in for MSAL's IAuthenticationResult (com.microsoft.identity.client, the Microsoft sign-in library); see PublicClientApplication.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
  String getAccessToken();
}
