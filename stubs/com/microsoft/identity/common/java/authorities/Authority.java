// Stands in for MSAL's Authority (com.microsoft.identity.common.java.authorities, the Microsoft sign-in library); see PublicClientApplication.
package com.microsoft.identity.common.java.authorities;

import java.net.URL;

public interface Authority {
  URL getAuthorityURL();
}
