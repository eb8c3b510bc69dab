package com.ralvetix.FLM;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public class PermissionRequest {
  public interface Listener {
    void onShowRationale(String rationale);
    void onDenied();
    void onGranted();
  }

  private Listener listener;

  public PermissionRequest(List permissions, int requestCode, Activity activity) {}

  public void setListener(Listener listener) { this.listener = listener; }

  public void setRationales(Map rationales) {}

  public void start() { listener.onGranted(); }

  public void requestPermissions(boolean afterRationale) {}

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

  public boolean isFinished() { return true; }
}
