/*
 * Tests the result page's action button. With the companion app installed, it launches the app.
 * After a scan on a device without Wi-Fi Direct, it installs the package file that the scan copied
 * from assets to external storage.
 */
package com.ali.money.shield.holefix.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResultPageTest extends PageHarness {

    @Test
    public void actionOpensTheInstalledCompanionApp() {
        ComponentName main = new ComponentName("com.ali.money.shield", "com.ali.money.shield.MainActivity");
        PackageInfo info = new PackageInfo();
        info.packageName = main.getPackageName();
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN and LAUNCHER filter is needed for getLaunchIntentForPackage to return an intent.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // State 2 is the failure result.
        activity.startFix(2);
        click(R.id.content_hole_result_action);

        assertEquals(main, nextStartedActivity().getComponent());
    }

    @Test
    public void actionInstallsTheCopyThatTheScanMade() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        // Storage is mounted for the copy made during the scan.
        mountStorage(64);
        click(R.id.content_hole_msg_scan);
        runTasks();
        assertEquals(activity.getString(R.string.content_hole_result_fix_fail_action_title2), text(R.id.content_hole_result_action));

        click(R.id.content_hole_result_action);

        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // This is the file the installer is pointed at, under the download folder of external
        // storage.
        File copy = new File(intent.getData().getPath());
        assertEquals("MoneyShield-default.apk", copy.getName());
        InputStream asset = activity.getAssets().open("MoneyShield-default.apk");
        // The array is sized by the copy and then filled by one read of the asset; the read count
        // must match.
        byte[] expected = new byte[(int) copy.length()];
        assertEquals(expected.length, asset.read(expected));
        // The copy and the asset must hold the same bytes.
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
    }
}
