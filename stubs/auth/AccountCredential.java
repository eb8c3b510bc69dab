// Stand-in for the Google account credential. There is no token service here: it names the selected
// account on every request, and refuses the request when no account is selected.
package auth;

import android.accounts.Account;
import android.content.Context;

import java.util.Collection;

import http.Request;
import http.RequestSetup;

public class AccountCredential implements RequestSetup {
  private Account account;

  public static AccountCredential create(Context context, Collection<String> scopes) { return new AccountCredential(); }

  public AccountCredential setSelectedAccount(Account account) {
    this.account = account;
    return this;
  }

  @Override
  public void initialize(Request request) {
    if (account == null) {
      throw new IllegalStateException("No account selected");
    }
    request.headers.put("Authorization", "Bearer " + account.name);
  }
}
