// Stands in for MSAL's MsalException (com.microsoft.identity.client, the Microsoft sign-in library); see PublicClientApplication.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
  public MsalException(String message) { super(message); }
}
