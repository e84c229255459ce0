// Stand-in for the bridge's generated WebShareTargetInfo struct: the fields that ArcWebApkService sets.
package org.chromium.arc.mojom;

public final class WebShareTargetInfo {
  public String action;
  public String method;
  public String enctype;
  public String paramTitle;
  public String paramText;
  public String paramUrl;
  public String[] fileNames;
  public String[][] fileAccepts;
}
