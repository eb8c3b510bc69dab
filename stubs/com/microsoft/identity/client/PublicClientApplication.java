package com.microsoft.identity.client;

import android.content.Context;

public class PublicClientApplication {
  public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
      IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {}
}
