package billing;

import android.app.Activity;
import android.content.Intent;

public class GooglePlayIap extends IapBase {
  public GooglePlayIap(Activity activity, IapCallback callback) {}

  public String getDisplayName() { return "Google Play"; }

  public void queryPurchases() {}

  public void launchPurchaseFlow(String productId) {}

  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  public void startDownload(String id, String url, String finalPath, String tempPath, long versionCode) {}
}
