/*
 * Stand-in for the billing library's Google Play store; the store service is not part of this
 * project. It answers unpaid: nothing is owned unless a test's own call to setOwned says so, and
 * a purchase never makes a product owned.
 */
package billing;

import android.app.Activity;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class GooglePlayIap extends IapBase {
    private static final Set<String> owned = new ConcurrentSkipListSet<>();

    public GooglePlayIap(Activity activity, IapCallback callback) {
        super(activity, callback);
    }

    /** For tests only: marks a product owned or not owned. */
    public static void setOwned(String productId, boolean isOwned) {
        if (isOwned) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }

    public String getDisplayName() {
        return "Google Play";
    }

    /** Reports each owned product through onOwned. */
    public void queryPurchases() {
        for (String productId : owned) {
            callback.onOwned(productId, true);
        }
    }

    /** Answers unpaid: the product's ownership stays as it was, and onOwned says so. */
    public void launchPurchaseFlow(String productId) {
        callback.onOwned(productId, owned.contains(productId));
    }

    /** The store's answers to requests 101 and 102 change no ownership: report it again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        queryPurchases();
    }
}
