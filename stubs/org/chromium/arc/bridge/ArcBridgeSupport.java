// Stand-in for the device's bridge library: it hands the connected browser-side host to the
// services that ask for it. Its mojo thread is the main looper here; the host side connects
// through setHost.
package org.chromium.arc.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.chromium.arc.mojom.ArcBridgeHost;

public class ArcBridgeSupport {
  private static final ArcBridgeSupport sInstance = new ArcBridgeSupport();
  private ArcBridgeHost mHost;
  private int mHostVersion;

  public static ArcBridgeSupport getInstance() {
    return sInstance;
  }

  /** Connects the host of the given version; null disconnects it (version 0). */
  public void setHost(ArcBridgeHost host, int version) {
    mHost = host;
    mHostVersion = host == null ? 0 : version;
  }

  public void runOnMojoThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /** Answers later on the mojo thread: the host when its version is at least minVersion. */
  public void requestArcBridgeProxyAsync(Context context, ArcService service, int minVersion) {
    runOnMojoThread(() -> {
      if (mHost != null && mHostVersion >= minVersion) {
        service.onBridgeReady(mHost);
      } else {
        service.onBridgeVersionMismatch(mHostVersion);
      }
    });
  }
}
