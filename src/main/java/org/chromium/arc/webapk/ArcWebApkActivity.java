/*
 * Validates a start-WebAPK intent, grants the intent helper read access to the content URIs it
 * carries, then re-targets that same intent at the intent helper service and finishes without
 * waiting for it. onCreate checks the action and the WebAPK package prefix, then calls
 * grantUriPermissionToIntentHelper before startService, and isGrantableUri filters each URI before
 * it is granted.
 */
package org.chromium.arc.webapk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Invisible Activity that receives a start-WebAPK intent, grants read permission on any
 * attached content:// URIs to the intent helper and forwards the intent to
 * ArcIntentHelperService.
 */
public class ArcWebApkActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    if (intent == null || !"com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP"
            .equals(intent.getAction())) {
      Log.e("ArcWebApkActivity", "Invalid WebAPK intent");
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    String webApkPackageName = intent.getStringExtra("org.chromium.chrome.browser.webapk_package_name");
    // A missing package extra is rejected the same way as one without the WebAPK prefix.
    if (webApkPackageName == null || !webApkPackageName.startsWith("org.chromium.webapk.")) {
      Log.e("ArcWebApkActivity", "Invalid WebAPK intent");
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    // Grants are issued before the intent is forwarded, so the helper already holds read access
    // when it handles the intent.
    grantUriPermissionToIntentHelper();
    // Start ArcIntentHelper
    intent.setComponent(new ComponentName("org.chromium.arc.intent_helper",
            "org.chromium.arc.intent_helper.ArcIntentHelperService"));
    startService(intent);
    // Don't wait for a reply from ArcIntentHelperService.
    setResult(RESULT_OK);
    finish();
  }

  private void grantUriPermissionToIntentHelper() {
    Intent intent = getIntent();
    if (intent == null) {
      return;
    }
    // EXTRA_STREAM may hold either a list or a single Uri; the list form is tried first, a lone
    // Uri is wrapped in a one-element list, and no stream at all leaves the loop empty.
    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    if (uris == null) {
      uris = new ArrayList<>();
      Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri != null) {
        uris.add(uri);
      }
    }
    for (Uri uri : uris) {
      if (!isGrantableUri(uri)) {
        Log.w("ArcWebApkActivity", "Skipping URI permission grant for " + uri);
        continue;
      }
      grantUriPermission("org.chromium.arc.intent_helper", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
  }

  private boolean isGrantableUri(Uri uri) {
    if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      return false;
    }
    String authority = uri.getAuthority();
    if (authority == null) {
      return false;
    }
    // Drops any user-info prefix ending in '@', so "user@auth" is resolved as "auth"; without an
    // '@' the index is -1 and the whole authority is kept.
    authority = authority.substring(authority.lastIndexOf('@') + 1);
    ProviderInfo provider = getPackageManager().resolveContentProvider(authority, 0);
    // Authorities that no installed provider claims, and providers of other packages, are
    // grantable; only providers belonging to this app's own package are refused.
    return provider == null || !getPackageName().equals(provider.packageName);
  }
}
