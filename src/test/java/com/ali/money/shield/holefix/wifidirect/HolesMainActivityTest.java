/*
 * Tests page switching in HolesMainActivity: the first page and its banner colour, a scan on a
 * device without Wi-Fi Direct, stopping a scan, and the more links on the message and result
 * pages.
 */
package com.ali.money.shield.holefix.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HolesMainActivityTest extends PageHarness {

    @Test
    public void startsOnMessagePageWithBlueBanner() {
        assertNotNull(activity.findViewById(R.id.content_hole_msg_scan));
        int banner = ((ColorDrawable) activity.findViewById(R.id.top_banner).getBackground()).getColor();
        assertEquals(activity.getResources().getColor(R.color.top_banner_bg_blue), banner);
    }

    @Test
    public void scanWithoutWifiDirectEndsOnResultStateOne() {
        // Without the feature, the scan reports not found and goes to result state 1, whose title
        // is the success title.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false);
        click(R.id.content_hole_msg_scan);
        // The scan page is showing while its task waits in the paused executor.
        assertNotNull(activity.findViewById(R.id.content_hole_scan_stop));

        runTasks();

        assertEquals(activity.getString(R.string.content_hole_result_fix_success_title), text(R.id.content_hole_result_title));
        assertTrue(logged("scanning_result_report", "not found"));
    }

    @Test
    public void stopButtonCancelsTheScanAndReturnsToMessagePage() {
        click(R.id.content_hole_msg_scan);
        click(R.id.content_hole_scan_stop);

        // Runs whatever the stopped scan left queued, to show that it no longer reaches a result.
        runTasks();

        assertNotNull(activity.findViewById(R.id.content_hole_msg_scan));
        assertNull(activity.findViewById(R.id.content_hole_result_title));
        // This matches only =found}, which a not found report does not contain.
        assertFalse(logged("scanning_result_report", "found"));
    }

    @Test
    public void moreLinksOpenTheirPages() {
        click(R.id.content_hole_msg_more);
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://events.example/hd/dfeb.html", intent.getDataString());

        // In result state 1, the same view id opens a different page.
        activity.startFix(1);
        click(R.id.content_hole_msg_more);
        assertEquals("http://events.example/hd/67ca.html", nextStartedActivity().getDataString());
    }
}
