// Stands in for MSAL's PublicClientApplicationConfiguration (com.microsoft.identity.client, the Microsoft sign-in library); see PublicClientApplication.
package com.microsoft.identity.client;

import com.microsoft.identity.common.java.authorities.Authority;

public interface PublicClientApplicationConfiguration {
  Authority getDefaultAuthority();
}
