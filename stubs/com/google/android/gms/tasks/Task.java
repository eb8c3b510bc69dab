// Stand-in for the Play services task API: a finished task holding its result or its failure.
// A listener added to it runs at once, on the caller's thread.
package com.google.android.gms.tasks;

public class Task<T> {
  private final T result;
  private final Exception failure;

  /**
   * The real Task is abstract, made through TaskCompletionSource.
   */
  public Task(T result, Exception failure) {
    this.result = result;
    this.failure = failure;
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    if (failure == null) {
      listener.onSuccess(result);
    }
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    if (failure != null) {
      listener.onFailure(failure);
    }
    return this;
  }
}
