// Stand-in for the Play services task API: the listener interface the code implements.
package com.google.android.gms.tasks;

public interface OnFailureListener {
  void onFailure(Exception e);
}
