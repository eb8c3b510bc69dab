package auth;

import android.accounts.Account;
import android.content.Context;

import java.util.Collection;

import http.Request;
import http.RequestSetup;

public class AccountCredential implements RequestSetup {
  public static AccountCredential create(Context context, Collection<String> scopes) { return new AccountCredential(); }

  public AccountCredential setSelectedAccount(Account account) { return this; }

  @Override
  public void initialize(Request request) {}
}
