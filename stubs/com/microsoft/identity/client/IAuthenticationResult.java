package com.microsoft.identity.client;

public interface IAuthenticationResult {
  String getAccessToken();
}
