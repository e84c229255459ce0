// Stand-in for the bridge's generated WebApkInstance interface, which ArcWebApkService implements
// and the browser-side host calls.
package org.chromium.arc.mojom;

import org.chromium.mojo.system.MojoException;

public interface WebApkInstance {
  interface InstallWebApkResponse {
    void call(int result);
  }

  interface GetWebApkInfoResponse {
    void call(WebApkInfo webApkInfo);
  }

  void installWebApk(String webApkPackageName, int webApkVersion, String title, String token,
          InstallWebApkResponse callback);

  void getWebApkInfo(String webApkPackageName, GetWebApkInfoResponse callback);

  void close();

  void onConnectionError(MojoException e);
}
