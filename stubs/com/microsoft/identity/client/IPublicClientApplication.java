// Stands in for MSAL's IPublicClientApplication (com.microsoft.identity.client, the Microsoft sign-in library); see PublicClientApplication.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {
  PublicClientApplicationConfiguration getConfiguration();

  interface ISingleAccountApplicationCreatedListener {
    void onCreated(ISingleAccountPublicClientApplication application);
    void onError(MsalException exception);
  }
}
