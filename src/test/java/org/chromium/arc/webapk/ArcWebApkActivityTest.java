/*
 * Checks with Robolectric how ArcWebApkActivity handles the webapp start intent, which carries a
 * WebAPK package extra. The activity finishes during create(). For the valid case shown, it sets
 * RESULT_OK, starts the intent-helper service and grants read access on some of the EXTRA_STREAM
 * URIs. For a wrong package or action, it sets RESULT_CANCELED and starts nothing. GrantRecorder
 * overrides grantUriPermission to collect each granted URI, so a test can compare the list right
 * after start() returns.
 */
package org.chromium.arc.webapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArcWebApkActivityTest {
  /** Records the grants, which Robolectric doesn't. */
  public static class GrantRecorder extends ArcWebApkActivity {
    /**
     * URIs in the order they were granted; the tests compare it as a whole list, so order and
     * duplicates matter.
     */
    final List<Uri> mGranted = new ArrayList<>();

    @Override
    public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
      // These asserts run inside the grant call, so a grant to any other package or with other
      // flags fails the test at once.
      assertEquals("org.chromium.arc.intent_helper", toPackage);
      assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, modeFlags);
      mGranted.add(uri);
      // Still calls the base method, so Robolectric's own handling of the grant runs as usual.
      super.grantUriPermission(toPackage, uri, modeFlags);
    }
  }

  private static Intent startIntent(String packageName) {
    return new Intent("com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP")
        .putExtra("org.chromium.chrome.browser.webapk_package_name", packageName);
  }

  private static GrantRecorder start(Intent intent) {
    // Only create() is driven; the tests expect the activity to finish inside it, so no later
    // lifecycle step is needed.
    return Robolectric.buildActivity(GrantRecorder.class, intent).create().get();
  }

  @Test
  public void startWebApkGrantsContentUrisAndForwards() {
    ProviderInfo own = new ProviderInfo();
    own.authority = "org.chromium.arc.webapk.files";
    own.packageName = "org.chromium.arc.webapk";
    own.name = "Files";
    // Registers a provider owned by the app's own package under the authority of the third stream
    // URI below.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(own);
    Uri content = Uri.parse("content://com.other.files/a.png");
    // Three stream URIs: a foreign content URI, a file URI and a content URI on the app's own
    // authority with a "0@" user prefix.
    Intent intent = startIntent("org.chromium.webapk.abc").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
        new ArrayList<>(List.of(content, Uri.parse("file:///sdcard/b.png"),
            Uri.parse("content://0@org.chromium.arc.webapk.files/c.png"))));
    // Resolving through the package manager ties the test to the real intent filter for this
    // action.
    assertEquals(ArcWebApkActivity.class.getName(), RuntimeEnvironment.getApplication()
        .getPackageManager().resolveActivity(intent, 0).activityInfo.name);

    GrantRecorder activity = start(intent);

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(true, activity.isFinishing());
    assertEquals(new ComponentName("org.chromium.arc.intent_helper",
        "org.chromium.arc.intent_helper.ArcIntentHelperService"),
        shadowOf(activity).getNextStartedService().getComponent());
    // Only the foreign content URI is granted; the file URI and the own-provider URI are skipped.
    assertEquals(List.of(content), activity.mGranted);
  }

  @Test
  public void oneStreamUriIsGranted() {
    Uri content = Uri.parse("content://com.other.files/a.png");
    // EXTRA_STREAM as a single Uri rather than a list is granted the same way.
    GrantRecorder activity = start(startIntent("org.chromium.webapk.abc")
        .putExtra(Intent.EXTRA_STREAM, content));
    assertEquals(List.of(content), activity.mGranted);
  }

  @Test
  public void invalidIntentIsCanceled() {
    // Two rejected cases: a package name outside org.chromium.webapk, and a valid WebAPK package
    // with ACTION_VIEW instead of the start action.
    for (Intent intent : List.of(startIntent("com.example.app"),
        startIntent("org.chromium.webapk.abc").setAction(Intent.ACTION_VIEW))) {
      GrantRecorder activity = start(intent);
      assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
      assertEquals(true, activity.isFinishing());
      assertNull(shadowOf(activity).getNextStartedService());
    }
  }
}
