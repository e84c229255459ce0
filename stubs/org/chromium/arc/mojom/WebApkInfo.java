// Stand-in for the bridge's generated WebApkInfo struct: the fields that ArcWebApkService sets.
package org.chromium.arc.mojom;

public final class WebApkInfo {
  public String packageName;
  public String name;
  public String shellApkVersion;
  public String apkVersion;
  public String manifestUrl;
  public String startUrl;
  public String scope;
  public String iconHash;
  public WebShareTargetInfo shareInfo;
}
