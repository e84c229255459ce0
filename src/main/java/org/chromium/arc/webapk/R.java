package org.chromium.arc.webapk;

public final class R {
  public static final class string {
  }
}
