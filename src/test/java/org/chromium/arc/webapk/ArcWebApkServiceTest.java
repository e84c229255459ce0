/*
 * Checks ArcWebApkService from boot to each result. A BOOT_COMPLETED broadcast starts it. On
 * create it asks the bridge for the host and passes itself as the WebApkInstance only when the
 * host version is at least 57. installWebApk starts an install request that carries a Messenger.
 * Status messages sent to that Messenger, package status broadcasts and a 120-second timeout each
 * end the request with one integer result. getWebApkInfo builds a WebApkInfo from the package's
 * metadata, its "name" string and the metadata of its ACTION_SEND activity. The bridge stub posts
 * its answers to the main looper, so the tests idle that looper after each step.
 */
package org.chromium.arc.webapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.WebApkInfo;
import org.chromium.arc.mojom.WebApkInstance;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ArcWebApkServiceTest {
  private final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * Collects each instance the fake host receives; the method reference serves as the
   * single-method ArcBridgeHost.
   */
  private final List<WebApkInstance> mInstances = new ArrayList<>();

  /** An install service that can't be started. */
  public static class NoInstaller extends ArcWebApkService {
    @Override
    public ComponentName startForegroundService(Intent service) {
      // A null component means the install service could not be started.
      return null;
    }
  }

  private ArcWebApkService createService(int hostVersion) {
    // The host is kept on a process-wide singleton, so each test that needs it sets it again here.
    ArcBridgeSupport.getInstance().setHost(mInstances::add, hostVersion);
    mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Idling delivers the boot broadcast, whose receiver starts the service.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(mApp).getNextStartedService();
    assertEquals(ArcWebApkService.class.getName(), started.getComponent().getClassName());
    ArcWebApkService service =
        Robolectric.buildService(ArcWebApkService.class, started).create().get();
    // Runs the bridge callback that requestArcBridgeProxyAsync posted, which is either
    // onBridgeReady or onBridgeVersionMismatch.
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }

  @Test
  public void bootStartsServiceAndHandsItToHost() {
    ArcWebApkService service = createService(57);
    assertEquals(List.of(service), mInstances);
  }

  @Test
  public void olderHostGetsNoInstance() {
    createService(56);
    assertEquals(List.of(), mInstances);
  }

  private List<Integer> install(WebApkInstance service, String packageName) {
    List<Integer> results = new ArrayList<>();
    // The callback appends to a list, so the tests can check that exactly one result arrived, or
    // none.
    service.installWebApk(packageName, 3, "Title", "token", results::add);
    return results;
  }

  private void sendStatus(int what, Bundle data) throws Exception {
    Message message = Message.obtain(null, what);
    message.setData(data);
    // getNextStartedService removes the install request from the queue, so each call answers the
    // oldest pending request's Messenger.
    shadowOf(mApp).getNextStartedService().<Messenger>getParcelableExtra("messenger").send(message);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void broadcastEvent(String packageName, int event) {
    mApp.sendBroadcast(new Intent("org.chromium.arc.gms.action.INSTALL_PACKAGE_STATUS_UPDATE")
        .putExtra("package_name", packageName).putExtra("package_event", event));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void installWebApkSendsRequestAndReportsSuccess() throws Exception {
    List<Integer> results = install(createService(57), "org.chromium.webapk.a");
    // peek leaves the request queued, so sendStatus below can still take its Messenger.
    Intent request = shadowOf(mApp).peekNextStartedService();
    assertEquals("org.chromium.arc.gms.action.INSTALL_PACKAGE", request.getAction());
    assertEquals("org.chromium.arc.gms", request.getPackage());
    assertEquals("org.chromium.webapk.a", request.getStringExtra("package_name"));
    Bundle options = request.getBundleExtra("options_bundle");
    assertEquals(3, options.getInt("version_number"));
    assertEquals("Title", options.getString("title"));
    assertEquals("token", options.getString("wam_token"));
    assertNotNull(options.getParcelable("notification_intent"));

    Bundle pending = new Bundle();
    pending.putInt("status_code", 0);
    // Status code 0 in message 12 gives no result yet; the result waits for the package broadcast.
    sendStatus(12, pending);
    assertEquals(List.of(), results);
    broadcastEvent("org.chromium.webapk.a", 6);
    // A repeated event adds nothing: the callback runs only once per install.
    broadcastEvent("org.chromium.webapk.a", 6);
    assertEquals(List.of(0), results);
  }

  @Test
  public void installerStatusesMapToResults() throws Exception {
    ArcWebApkService service = createService(57);
    // Each row holds a status_code, an error reason and the expected result; null leaves the key
    // out. For example, -4 with "network_error" gives 8, -4 with an unlisted reason or no reason
    // gives 1, and no status code at all gives 1.
    Object[][] cases = {{-1, null, 4}, {-2, null, 5}, {-3, null, 6}, {-4, "unknown_account", 7},
        {-4, "network_error", 8}, {-4, "error_resolving_webapk", 9}, {-4, "not_google_signed", 10},
        {-4, "other", 1}, {-4, null, 1}, {null, null, 1}};
    for (Object[] c : cases) {
      List<Integer> results = install(service, "org.chromium.webapk.a");
      Bundle data = new Bundle();
      if (c[0] != null) {
        data.putInt("status_code", (Integer) c[0]);
      }
      if (c[1] != null) {
        Bundle error = new Bundle();
        error.putString("reason", (String) c[1]);
        data.putBundle("error", error);
      }
      sendStatus(12, data);
      assertEquals(c[0] + " " + c[1], List.of(c[2]), results);
    }
    List<Integer> results = install(service, "org.chromium.webapk.a");
    // Message 5 with no data ends the request with 2.
    sendStatus(5, null);
    assertEquals(List.of(2), results);
  }

  @Test
  public void installEventsTimeoutAndFailureMapToResults() {
    ArcWebApkService service = createService(57);
    // Each pair is an event code and its expected result. Event 4 for the same package, or any
    // event for another package, must leave the request open.
    int[][] events = {{5, 13}, {3, 12}, {2, 11}};
    for (int[] event : events) {
      List<Integer> results = install(service, "org.chromium.webapk.a");
      broadcastEvent("org.chromium.webapk.a", 4);
      broadcastEvent("org.chromium.webapk.b", event[0]);
      assertEquals(List.of(), results);
      broadcastEvent("org.chromium.webapk.a", event[0]);
      assertEquals(List.of(event[1]), results);
    }
    List<Integer> results = install(service, "org.chromium.webapk.a");
    // 119 seconds of looper time give nothing; one more second, 120 in all, gives result 3.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
    assertEquals(List.of(), results);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(List.of(3), results);

    // NoInstaller needs no bridge; result 2 comes back synchronously from installWebApk.
    assertEquals(List.of(2),
        install(Robolectric.buildService(NoInstaller.class).create().get(), "org.chromium.webapk.a"));
  }

  private WebApkInfo info(String packageName, Bundle metaData, Bundle shareMetaData) {
    PackageInfo packageInfo = new PackageInfo();
    packageInfo.packageName = packageName;
    packageInfo.versionCode = 7;
    packageInfo.applicationInfo = new ApplicationInfo();
    packageInfo.applicationInfo.packageName = packageName;
    packageInfo.applicationInfo.metaData = metaData;
    ShadowPackageManager packageManager = shadowOf(mApp.getPackageManager());
    packageManager.installPackage(packageInfo);
    // Robolectric's static map supplies these Resources when the service looks up this package's
    // resources.
    ShadowPackageManager.resources.put(packageName,
        new Resources(mApp.getAssets(), null, null) {
          @Override
          public int getIdentifier(String name, String type, String defPackage) {
            return "name".equals(name) && "string".equals(type) && packageName.equals(defPackage) ? 1 : 0;
          }

          @Override
          public String getString(int id) {
            return id == 1 ? "Web App" : null;
          }
        });
    ResolveInfo share = new ResolveInfo();
    share.activityInfo = new ActivityInfo();
    share.activityInfo.metaData = shareMetaData;
    packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setPackage(packageName)
        .setType("*/*"), share);
    List<WebApkInfo> result = new ArrayList<>();
    Robolectric.buildService(ArcWebApkService.class).create().get()
        .getWebApkInfo(packageName, result::add);
    return result.get(0);
  }

  private static Bundle bundle(String... keysAndValues) {
    Bundle bundle = new Bundle();
    // The arguments are key/value pairs, each key prefixed with the shell_apk namespace; an odd
    // count throws on keysAndValues[i + 1].
    for (int i = 0; i < keysAndValues.length; i += 2) {
      bundle.putString("org.chromium.webapk.shell_apk." + keysAndValues[i], keysAndValues[i + 1]);
    }
    return bundle;
  }

  @Test
  public void getWebApkInfoReportsDetails() {
    Bundle metaData = bundle("webManifestUrl", "https://a.test/m.json", "startUrl", "https://a.test/",
        "scope", "https://a.test/", "iconUrlsAndIconMurmur2Hashes", "https://a.test/i.png 123 x 4");
    // shellApkVersion is stored as an int but reported as the string "120", as versionCode 7
    // becomes "7".
    metaData.putInt("org.chromium.webapk.shell_apk.shellApkVersion", 120);
    WebApkInfo result = info("org.chromium.webapk.a", metaData, bundle("shareAction", "/share",
        "shareMethod", "POST", "shareEnctype", "multipart/form-data", "shareParamTitle", "t",
        "shareParamText", "x", "shareParamUrl", "u", "shareParamNames", "[\"f\"]",
        "shareParamAccepts", "[[\"image/*\",\".png\"]]"));

    assertEquals(List.of("org.chromium.webapk.a", "7", "120", "https://a.test/m.json", "https://a.test/",
        "https://a.test/", "Web App", "123"), List.of(result.packageName, result.apkVersion,
        result.shellApkVersion, result.manifestUrl, result.startUrl, result.scope, result.name,
        result.iconHash));
    assertEquals(List.of("/share", "POST", "multipart/form-data", "t", "x", "u"),
        List.of(result.shareInfo.action, result.shareInfo.method, result.shareInfo.enctype,
            result.shareInfo.paramTitle, result.shareInfo.paramText, result.shareInfo.paramUrl));
    assertArrayEquals(new String[] {"f"}, result.shareInfo.fileNames);
    assertArrayEquals(new String[][] {{"image/*", ".png"}}, result.shareInfo.fileAccepts);
  }

  @Test
  public void getWebApkInfoEdgeCases() {
    List<WebApkInfo> unknown = new ArrayList<>();
    Robolectric.buildService(ArcWebApkService.class).create().get()
        .getWebApkInfo("org.chromium.webapk.none", unknown::add);
    // An unknown package still gets exactly one callback, with null.
    assertEquals(Collections.singletonList(null), unknown);
    // A package with no metadata gives null as well.
    assertNull(info("org.chromium.webapk.b", null, null));

    // An empty icon value gives an empty hash, and share metadata without shareAction gives no
    // shareInfo.
    WebApkInfo noShare = info("org.chromium.webapk.c", bundle("iconUrlsAndIconMurmur2Hashes", ""),
        bundle("shareMethod", "GET"));
    assertEquals("", noShare.iconHash);
    assertNull(noShare.shareInfo);

    // Malformed names ("{") and non-nested accepts ("[1]") give empty arrays, not a failure.
    WebApkInfo badJson = info("org.chromium.webapk.d", bundle(),
        bundle("shareAction", "/s", "shareParamNames", "{", "shareParamAccepts", "[1]"));
    assertEquals(0, badJson.shareInfo.fileNames.length);
    assertEquals(0, badJson.shareInfo.fileAccepts.length);
  }
}
