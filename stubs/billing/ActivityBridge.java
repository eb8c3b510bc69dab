package billing;

import android.app.Activity;

public class ActivityBridge {
  public ActivityBridge(Activity activity) {}

  public void reset() {}
}
