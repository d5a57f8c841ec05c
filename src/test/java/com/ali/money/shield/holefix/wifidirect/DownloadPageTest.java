/*
 * Drives the download page against a local HTTP server that serves files from a temporary folder.
 * It covers a full download with progress and install, a file missing on the server, too little
 * storage, and the stop button. Each download starts from result state 1, so returning to the
 * result page shows the success title that HolesMainActivity restores from fixState.
 */
package com.ali.money.shield.holefix.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubs.DownloadServer;

/** Downloads go to the stand-in server of stubs/, through the JVM's HTTP proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPageTest extends PageHarness {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private DownloadServer server;

    @Before
    public void startServer() throws Exception {
        server = new DownloadServer(served.getRoot());
        // Sends this JVM's plain HTTP to the server, so the page's own URL is answered from the
        // temporary folder.
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The result page of a clean device, whose action starts the download. */
    private void startDownloadFromResultPage() {
        activity.startFix(1);
        click(R.id.content_hole_result_action);
        // The stop button is present once the download page is shown.
        assertNotNull(activity.findViewById(R.id.content_hole_download_stop));
    }

    private void assertOnResultPage() {
        assertEquals(activity.getString(R.string.content_hole_result_fix_success_title), text(R.id.content_hole_result_title));
    }

    @Test
    public void downloadShowsRisingProgressThenInstallsTheSavedFile() throws Exception {
        byte[] apk = new byte[200 * 1024];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(apk);
        Files.write(new File(served.getRoot(), "MoneyShield_official.apk").toPath(), apk);
        // 64 MiB free: 16384 available blocks of 4096 bytes.
        mountStorage(64);
        startDownloadFromResultPage();
        TextView progress = (TextView) activity.findViewById(R.id.content_hole_download_progress_msg);

        // Runs the whole background download now, while its progress updates stay queued on the
        // paused main looper.
        executor.runAll();
        List<Integer> shown = new ArrayList<Integer>();
        shown.add(Integer.valueOf(progress.getText().toString()));
        // Delivers queued main-thread tasks one at a time, so each intermediate percentage can be
        // read before the next one overwrites it.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            int value = Integer.valueOf(progress.getText().toString());
            // Progress never goes down.
            assertTrue(value >= shown.get(shown.size() - 1));
            if (value != shown.get(shown.size() - 1)) {
                shown.add(value);
            }
        }

        // 200 KiB in 1 KiB reads: the percentage shown follows the bytes, one step at a time
        assertTrue("shown " + shown, shown.size() > 50);
        assertEquals(Integer.valueOf(100), shown.get(shown.size() - 1));
        Intent install = nextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file must match the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals("MoneyShield_official.apk", install.getData().getLastPathSegment());
        // After the install starts, the message page is shown again.
        assertNotNull(activity.findViewById(R.id.content_hole_msg_scan));
        assertTrue(logged("download_result_report", "success"));
    }

    @Test
    public void fileMissingOnTheServerGivesTheFailureToast() {
        mountStorage(64);
        startDownloadFromResultPage();
        // Runs the download and delivers its result; the server answers 404 because no file was
        // written.
        runTasks();

        assertEquals(activity.getString(R.string.content_hole_download_failure), ShadowToast.getTextOfLatestToast());
        // The page is back on result state 1, restored from fixState.
        assertOnResultPage();
        assertTrue(logged("download_result_report", "failure"));
    }

    @Test
    public void shortStorageGivesTheNoSpaceToast() {
        // 15 MiB free, which is 3840 blocks, counts as too little, while 64 MiB is enough in the
        // other tests.
        mountStorage(15);
        startDownloadFromResultPage();
        runTasks();

        assertEquals(activity.getString(R.string.content_hole_download_no_space), ShadowToast.getTextOfLatestToast());
        assertOnResultPage();
    }

    @Test
    public void stopButtonReturnsToTheResultPage() {
        mountStorage(64);
        startDownloadFromResultPage();
        click(R.id.content_hole_download_stop);
        runTasks();

        assertOnResultPage();
        assertNull(nextStartedActivity());
        // Stopping is not reported as a failed download.
        assertFalse(logged("download_result_report", "failure"));
    }
}
