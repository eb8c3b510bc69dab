package b2;

import android.content.Context;

public class g_2 {
  public static g_2 l() { return new g_2(); }

  public int f(Context context) { return 0; }
}
