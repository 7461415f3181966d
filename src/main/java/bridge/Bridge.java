/*
 * Static entry points into a native library. The static initializer loads Seq support before
 * calling native _init, so the first use of any method, including the empty touch, initializes the
 * bridge. Most calls exchange plain strings such as preferences and status text.
 */
package bridge;

import go.Seq;

public abstract class Bridge {
  static {
    Seq.touch();
    _init();
  }

  private Bridge() {} // uninstantiable

  public static void touch() {}

  private static native void _init();

  public static native boolean canConnect();

  public static native void cancelControl();

  public static native void cancelRuntime();

  public static native String connect(long arg);

  public static native String connectionStatus();

  public static native String initialize(String arg);

  public static native String preferences();

  public static native String refreshAccess();

  public static native void resetNetwork();

  public static native String setPreferences(String arg);

  public static native String status();

  public static native void stop();

  public static native String stoppedReason();

  public static native String sync();
}
