/*
 * Bridges WebAPK install and lookup requests from the host to Android. onCreate asks
 * ArcBridgeSupport for a bridge proxy and registers a receiver for install status broadcasts; once
 * the bridge is ready the service hands itself to the host as the WebApkInstance. installWebApk
 * sends each request to a GMS proxy service, stores the callback by package name and arms a
 * timeout, and the per-request handler and the broadcast receiver both report through
 * deliverCallback, which answers each stored callback at most once on the Mojo thread.
 * getWebApkInfo reads an installed package's version, metadata, icon hash and share target from
 * PackageManager.
 */
package org.chromium.arc.webapk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.WebApkInfo;
import org.chromium.arc.mojom.WebApkInstance;
import org.chromium.arc.mojom.WebShareTargetInfo;
import org.chromium.mojo.system.MojoException;
import org.json.JSONArray;
import org.json.JSONException;

public class ArcWebApkService extends Service implements ArcService, WebApkInstance {
  /**
   * Pending install callbacks keyed by WebAPK package name; an entry is added only after the
   * install service starts and is removed on first delivery, and a second install for the same
   * package replaces the earlier callback.
   */
  private Map<String, InstallWebApkResponse> mInstallCallbacks = new ArrayMap<>();
  private final BroadcastReceiver mInstallReceiver = new InstallBroadcastReceiver();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sticky, so the system recreates the service after killing it and onCreate requests the
    // bridge again.
    return Service.START_STICKY;
  }

  @Override
  public void onCreate() {
    Log.i("ArcWebApkService", "Starting service...");
    super.onCreate();
    // 57 is the lowest host bridge version accepted; older hosts get onBridgeVersionMismatch
    // instead of onBridgeReady.
    ArcBridgeSupport.getInstance().requestArcBridgeProxyAsync(
            getApplicationContext(), this, 57);
    registerReceiver(mInstallReceiver,
            new IntentFilter("org.chromium.arc.gms.action.INSTALL_PACKAGE_STATUS_UPDATE"));
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(mInstallReceiver);
    super.onDestroy();
  }

  @Override
  public void onBridgeReady(ArcBridgeHost bridgeHost) {
    bridgeHost.onWebApkInstanceReady(this);
  }

  @Override
  public void onBridgeVersionMismatch(int hostVersion) {
    Log.e("ArcWebApkService",
            "WebApkInstance not supported on host bridge version "
            + hostVersion
            + ", need at least version 57");
  }

  @Override
  public void close() {
    Log.i("ArcWebApkService", "Mojo connection closed");
  }

  @Override
  public void onConnectionError(MojoException e) {
    Log.e("ArcWebApkService", "Mojo connection error", e);
  }

  @Override
  public void installWebApk(String webApkPackageName, int webApkVersion, String title,
          String token, final InstallWebApkResponse callback) {
    Log.i("ArcWebApkService", "Installing WebAPK " + webApkPackageName);
    Intent intent = new Intent("org.chromium.arc.gms.action.INSTALL_PACKAGE");
    intent.setPackage("org.chromium.arc.gms");
    intent.putExtra("package_name", webApkPackageName);
    Bundle options = new Bundle();
    options.putInt("version_number", webApkVersion);
    options.putString("title", title);
    options.putParcelable("notification_intent", new Intent());
    options.putString("wam_token", token);
    intent.putExtra("options_bundle", options);

    // Each request gets its own handler on the main looper, carrying the package name so that its
    // reply and its timeout reach the right callback.
    Handler handler = new PackageInstallHandler(webApkPackageName);
    intent.putExtra("messenger", new Messenger(handler));

    // A null ComponentName means no matching service was started; the callback is answered with 2
    // at once and never stored, so no timeout is armed.
    if (startForegroundService(intent) == null) {
      Log.wtf("ArcWebApkService", "Could not start ArcGmsProxy service");
      callback.call(2);
      return;
    }

    mInstallCallbacks.put(webApkPackageName, callback);

    // Message 13 signals that the install request timed out.
    handler.sendMessageDelayed(
            Message.obtain(handler, 13),
            120000L);
  }

  @Override
  public void getWebApkInfo(String webApkPackageName, GetWebApkInfoResponse callback) {
    PackageManager packageManager = getApplicationContext().getPackageManager();
    Resources res;
    PackageInfo packageInfo;
    try {
      res = packageManager.getResourcesForApplication(webApkPackageName);
      packageInfo = packageManager.getPackageInfo(webApkPackageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package is answered with null rather than a partial WebApkInfo.
      callback.call(null);
      return;
    }

    WebApkInfo result = new WebApkInfo();
    result.packageName = webApkPackageName;
    result.apkVersion = Integer.toString(packageInfo.versionCode);

    Bundle metaData = extractWebApkMetaData(webApkPackageName);
    if (metaData == null) {
      Log.e("ArcWebApkService", "Failed to extract metadata from " + webApkPackageName);
      callback.call(null);
      return;
    }
    result.shellApkVersion = Integer.toString(
            metaData.getInt("org.chromium.webapk.shell_apk.shellApkVersion", 0));
    result.manifestUrl = metaData.getString("org.chromium.webapk.shell_apk.webManifestUrl");
    result.startUrl = metaData.getString("org.chromium.webapk.shell_apk.startUrl");
    result.scope = metaData.getString("org.chromium.webapk.shell_apk.scope");
    // The display name comes from the WebAPK's own "name" string resource, looked up in that
    // package's resources.
    result.name = res.getString(res.getIdentifier("name", "string", webApkPackageName));
    result.iconHash = getFirstIconHash(metaData);
    result.shareInfo = getShareTargetInfo(webApkPackageName);

    callback.call(result);
  }

  /**
   * Runs on the Mojo thread and removes the callback before calling it, so for one package only
   * the first of the handler reply, the timeout or a broadcast reaches the host; later deliveries
   * find no entry and are logged.
   */
  private void deliverCallback(final String webApkPackageName, final int resultCode) {
    ArcBridgeSupport.getInstance().runOnMojoThread(() -> {
      InstallWebApkResponse callback = mInstallCallbacks.remove(webApkPackageName);
      if (callback == null) {
        Log.e("ArcWebApkService", "Tried to deliver invalid response for WebAPK installation.");
        return;
      }
      callback.call(resultCode);
    });
  }

  private static int getInstallResult(Bundle result) {
    // A missing status_code reads as Integer.MIN_VALUE, which matches no case and returns 1.
    int resultCode = result.getInt("status_code", Integer.MIN_VALUE);

    switch (resultCode) {
      case 0:
        return 0;
      case -1:
        return 4;
      case -2:
        return 5;
      case -3:
        return 6;
      // Status -4 is refined by the reason string in the "error" bundle: "network_error" yields 8,
      // while no bundle, no reason or an unlisted reason falls out of both switches and yields 1.
      case -4:
        Bundle error = result.getBundle("error");
        String reason = error == null ? null : error.getString("reason");
        if (reason == null) {
          return 1;
        }
        switch (reason) {
          case "network_error":
            return 8;
          case "error_resolving_webapk":
            return 9;
          case "not_google_signed":
            return 10;
          case "unknown_account":
            return 7;
        }
    }
    return 1;
  }

  private class PackageInstallHandler extends Handler {
    private final String mPackageName;

    PackageInstallHandler(String packageName) {
      super(Looper.getMainLooper());
      mPackageName = packageName;
    }

    @Override
    public void handleMessage(Message message) {
      // Any reply, including the timeout itself, cancels the pending timeout message.
      removeMessages(13);
      switch (message.what) {
        case 13:
          deliverCallback(mPackageName, 3);
          break;
        case 12:
          Bundle data = message.getData();
          if (data == null) {
            Log.wtf("ArcWebApkService", "No data returned for package install request");
            deliverCallback(mPackageName, 2);
          } else if (getInstallResult(data) != 0) {
            deliverCallback(mPackageName, getInstallResult(data));
          }
          break;
        default:
          Log.wtf("ArcWebApkService", "Received unexpected message ID: " + message.what);
          deliverCallback(mPackageName, 2);
          break;
      }
    }
  }

  private class InstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Events other than 6, 5, 3 and 2 are ignored, leaving the callback pending until the
      // timeout or a later event.
      int packageEvent = intent.getIntExtra("package_event", 0);
      String packageName = intent.getStringExtra("package_name");
      switch (packageEvent) {
        case 6:
          deliverCallback(packageName, 0);
          return;
        case 5:
          deliverCallback(packageName, 13);
          return;
        case 3:
          deliverCallback(packageName, 12);
          return;
        case 2:
          deliverCallback(packageName, 11);
          return;
      }
    }
  }

  /**
   * Returns null both when the package is missing and when it declares no meta-data, and
   * getWebApkInfo treats either as failure.
   */
  private Bundle extractWebApkMetaData(String webApkPackageName) {
    PackageManager packageManager = getApplicationContext().getPackageManager();
    Bundle metaData = null;
    try {
      ApplicationInfo appInfo = packageManager.getApplicationInfo(
              webApkPackageName, PackageManager.GET_META_DATA);
      metaData = appInfo.metaData;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return metaData;
  }

  private static String getFirstIconHash(Bundle metaData) {
    String mapping = metaData.getString("org.chromium.webapk.shell_apk.iconUrlsAndIconMurmur2Hashes");
    if (TextUtils.isEmpty(mapping)) {
      Log.e("ArcWebApkService", "Could not get icon hash as it is empty.");
      return "";
    }

    // |mapping| is formatted like: "[icon_url1] [icon_base64_based_murmur2_hash1] ...
    // [icon_urlN] [icon_base64_based_murmur2_hashN]".
    String[] splits = mapping.split("[ ]+");
    if (splits.length < 2) {
      Log.e("ArcWebApkService", "Error getting icon hash, length is not less than 2.");
      return "";
    }
    return splits[1];
  }

  private WebShareTargetInfo getShareTargetInfo(String webApkPackageName) {
      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.setPackage(webApkPackageName);
      shareIntent.setType("*/*");

      PackageManager packageManager = getApplicationContext().getPackageManager();
      List<ResolveInfo> infos = packageManager.queryIntentActivities(
              shareIntent, PackageManager.GET_META_DATA);
      // Only the first resolved activity that carries meta-data is used; if its share action is
      // empty the method returns null without trying the others.
      for (ResolveInfo info : infos) {
          Bundle metaData = info.activityInfo.metaData;
          if (metaData == null) continue;

          WebShareTargetInfo result = new WebShareTargetInfo();
          result.action = metaData.getString("org.chromium.webapk.shell_apk.shareAction");
          if (TextUtils.isEmpty(result.action)) {
              return null;
          }
          result.method = metaData.getString("org.chromium.webapk.shell_apk.shareMethod");
          result.enctype = metaData.getString("org.chromium.webapk.shell_apk.shareEnctype");
          result.paramTitle = metaData.getString("org.chromium.webapk.shell_apk.shareParamTitle");
          result.paramText = metaData.getString("org.chromium.webapk.shell_apk.shareParamText");
          result.paramUrl = metaData.getString("org.chromium.webapk.shell_apk.shareParamUrl");
          result.fileNames = decodeJsonStringArray(
                  metaData.getString("org.chromium.webapk.shell_apk.shareParamNames"));
          result.fileAccepts = decodeJsonAccepts(
                  metaData.getString("org.chromium.webapk.shell_apk.shareParamAccepts"));
          return result;
      }
      return null;
  }

  /**
   * Missing or malformed JSON gives an empty array rather than a partial one.
   */
  private static String[] decodeJsonStringArray(String jsonString) {
    if (jsonString == null) {
      return new String[0];
    }

    try {
      JSONArray json = new JSONArray(jsonString);
      String[] result = new String[json.length()];
      for (int i = 0; i < json.length(); ++i) {
        result[i] = json.getString(i);
      }
      return result;
    } catch (JSONException e) {
    }
    return new String[0];
  }

  private static String[][] decodeJsonAccepts(String jsonString) {
    if (jsonString == null) {
      return new String[0][];
    }

    try {
      JSONArray json = new JSONArray(jsonString);
      String[][] result = new String[json.length()][];
      for (int i = 0; i < json.length(); ++i) {
        // The inner array's length sizes the row before it is filled; the inner array is fetched
        // again for each element.
        result[i] = new String[json.getJSONArray(i).length()];
        for (int j = 0; j < result[i].length; ++j) {
          result[i][j] = json.getJSONArray(i).getString(j);
        }
      }
      return result;
    } catch (JSONException e) {
    }
    return new String[0][];
  }

  /**
   * Starts ArcWebApkService when it receives a broadcast.
   */
  public static class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any broadcast delivered to this receiver starts the service; the broadcast intent itself
      // is not read.
      Intent webApkServiceIntent = new Intent(context, ArcWebApkService.class);
      context.startService(webApkServiceIntent);
    }
  }
}
