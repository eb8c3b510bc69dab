// Stands in for MSAL's PublicClientApplication (com.microsoft.identity.client, the Microsoft sign-in
// library): it reads its settings from the raw JSON resource it is given, signs one stand-in account
// in with a fresh random access token, kept in the app's SharedPreferences as MSAL keeps its account
// across starts, and answers every callback at once on the calling thread.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.client.exception.MsalException;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {
  private final URL authority;
  private final SharedPreferences account;

  private PublicClientApplication(URL authority, SharedPreferences account) {
    this.authority = authority;
    this.account = account;
  }

  public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
      IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
    URL authority = null;
    try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
      JSONArray authorities =
          new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("authorities");
      for (int i = 0; i < authorities.length(); i++) {
        if (authorities.getJSONObject(i).optBoolean("default")) {
          authority = new URL(authorities.getJSONObject(i).getString("authority_url"));
        }
      }
    } catch (Exception e) {
      listener.onError(new MsalException(e.getMessage()));
      return;
    }
    if (authority == null) {
      listener.onError(new MsalException("No default authority in the configuration"));
      return;
    }
    listener.onCreated(new PublicClientApplication(authority,
        context.getSharedPreferences("com.microsoft.identity.client.account", Context.MODE_PRIVATE)));
  }

  @Override
  public PublicClientApplicationConfiguration getConfiguration() {
    return () -> () -> authority;
  }

  @Override
  public void acquireTokenSilentAsync(String[] scopes, String authority, AuthenticationCallback callback) {
    // Scopes and authority are ignored: the stored token answers, where MSAL gets one for those
    // scopes.
    String current = account.getString("token", null);
    if (current == null) {
      callback.onError(new MsalException("No account is signed in"));
    } else {
      callback.onSuccess(() -> current);
    }
  }

  @Override
  public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
    String fresh = UUID.randomUUID().toString();
    // No UI shows and a second signIn() just replaces the token, where MSAL reports that an
    // account is already signed in.
    account.edit().putString("token", fresh).commit();
    callback.onSuccess(() -> fresh);
  }

  @Override
  public boolean signOut() {
    account.edit().remove("token").commit();
    return true;
  }
}
