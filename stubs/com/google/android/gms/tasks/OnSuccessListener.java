// Stand-in for the Play services task API: the listener interface the code implements.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
  void onSuccess(T result);
}
