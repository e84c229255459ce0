// Stand-in for the bridge library's ArcService: what a service asking for the host implements.
package org.chromium.arc.bridge;

import org.chromium.arc.mojom.ArcBridgeHost;

public interface ArcService {
  void onBridgeReady(ArcBridgeHost bridgeHost);

  void onBridgeVersionMismatch(int hostVersion);
}
