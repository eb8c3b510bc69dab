// Stand-in for Play services: an OAuth scope, named by its URI.
package com.google.android.gms.common.api;

public class Scope {
  /**
   * Drops the URI; the real Scope keeps it.
   */
  public Scope(String uri) {}
}
