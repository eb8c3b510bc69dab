/*
 * Drives one runtime permission request for an Activity. start checks which permissions are
 * missing, then grants at once, hands a rationale to the listener, or asks Android. After showing
 * a rationale the owner must call requestPermissions(true), and it must forward
 * onRequestPermissionsResult. The listener then gets onGranted or onDenied, and isFinished turns
 * true.
 */
package com.ralvetix.FLM;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One runtime permission request: grants at once when everything is held, shows a rationale
 * where Android says one is due, otherwise asks Android and ends with the answer.
 */
public class PermissionRequest {

    public interface Listener {
        void onShowRationale(String rationale);

        void onDenied();

        void onGranted();
    }

    /**
     * The permissions to hold; requestCode goes to Android with the request.
     */
    private final List<String> permissions;
    private final int requestCode;
    private final Activity activity;
    private Listener listener;
    /**
     * Rationale text by permission; it must be set before any pass that checks rationales.
     */
    private Map<String, String> rationales;
    private boolean finished;

    public PermissionRequest(List<String> permissions, int requestCode, Activity activity) {
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRationales(Map<String, String> rationales) {
        this.rationales = rationales;
    }

    public void start() {
        requestPermissions(false);
    }

    /** Asks Android for the permissions still missing; rationaleShown skips the rationale. */
    public void requestPermissions(boolean rationaleShown) {
        // Recomputed on every pass, so permissions granted in the meantime drop out.
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        // Nothing missing finishes as granted without asking Android.
        if (missing.isEmpty()) {
            finish(true);
            return;
        }
        if (!rationaleShown) {
            for (String p : missing) {
                // Only the first missing permission that both has a text and is flagged by Android
                // gets a rationale. The pass stops there and waits for requestPermissions(true).
                if (rationales.get(p) != null && activity.shouldShowRequestPermissionRationale(p)) {
                    listener.onShowRationale(rationales.get(p));
                    return;
                }
            }
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, which Android gives when the request is interrupted, counts as denied;
        // otherwise every entry must be granted, e.g. [granted, denied] is denied. The other
        // arguments are not read, so the caller must route results to the right request.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        finish(granted);
    }

    public boolean isFinished() {
        return finished;
    }

    private void finish(boolean granted) {
        // Set before the listener runs, so a listener that checks isFinished sees true.
        finished = true;
        if (granted) {
            listener.onGranted();
        } else {
            listener.onDenied();
        }
    }
}
