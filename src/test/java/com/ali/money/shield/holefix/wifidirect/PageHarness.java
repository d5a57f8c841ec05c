/*
 * Base class for the page tests. Before each test it routes AsyncTask work to a paused executor,
 * clears the bundled-package flag and starts HolesMainActivity. Its helpers run queued work, click
 * views, read text, take started intents, set free storage and search the usage logs.
 */
package com.ali.money.shield.holefix.wifidirect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the app as its launcher does and runs its background tasks on demand. */
abstract class PageHarness {

    protected HolesMainActivity activity;
    protected PausedExecutorService executor;

    @Before
    public void startApp() {
        executor = new PausedExecutorService();
        // Background tasks now wait until the test runs the executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The flag is static and would otherwise carry over from an earlier test.
        SystemUtils.setDefaultApkReady(false);
        activity = Robolectric.buildActivity(HolesMainActivity.class).setup().get();
    }

    /** Runs every queued task and what it posts, until nothing is left. */
    protected void runTasks() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void mountStorage(int freeMiB) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs blocks are 4096 bytes, so freeMiB * 256 blocks is freeMiB MiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, freeMiB * 256, freeMiB * 256);
    }

    protected static boolean logged(String event, String result) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsageTracker")) {
            // HashMap prints {k=v}, so result must be the last printed value: {k=not found}
            // contains =not found} but not =found}.
            if (item.type == Log.INFO && item.msg.startsWith(event) && item.msg.contains("=" + result + "}")) {
                return true;
            }
        }
        return false;
    }
}
