// Stand-in for the Google account credential of the API client's Android extension. There is no token
// service here: it names the selected account as the bearer token of every request, and refuses the
// request when no account is selected.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
  private Account account;

  public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
    // Context and scopes are ignored; the real credential uses both to request tokens.
    return new GoogleAccountCredential();
  }

  public GoogleAccountCredential setSelectedAccount(Account account) {
    this.account = account;
    return this;
  }

  @Override
  public void initialize(HttpRequest request) {
    if (account == null) {
      throw new IllegalStateException("No account selected");
    }
    request.getHeaders().setAuthorization("Bearer " + account.name);
  }
}
