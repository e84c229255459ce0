// Stand-in for the bridge's generated ArcBridgeHost interface: the browser-side host, which is
// not rebuilt here; it takes the app's WebApkInstance.
package org.chromium.arc.mojom;

public interface ArcBridgeHost {
  void onWebApkInstanceReady(WebApkInstance instance);
}
