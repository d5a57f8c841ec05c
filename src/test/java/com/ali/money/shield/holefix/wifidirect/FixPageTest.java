/*
 * Checks the repair against a permission file under the system root folder. A scan that finds the
 * feature removes the file and ends on the success result. A path that rm cannot delete ends on
 * the failure result.
 */
package com.ali.money.shield.holefix.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The system root is a folder of the build's (ANDROID_ROOT, set by surefire); su grants root. */
@RunWith(RobolectricTestRunner.class)
public class FixPageTest extends PageHarness {

    private File permissionFile() {
        File file = new File(Environment.getRootDirectory(), "etc/permissions/android.hardware.wifi.direct.xml");
        // Creates the parent folders so the test can place a file or a folder at that path.
        file.getParentFile().mkdirs();
        return file;
    }

    @Test
    public void scanFindsTheHoleAndTheFixRemovesThePermissionFile() throws Exception {
        File permission = permissionFile();
        permission.createNewFile();

        click(R.id.content_hole_msg_scan);
        // Runs the scan and the repair it starts, each in turn.
        runTasks();

        assertFalse(permission.exists());
        assertTrue(logged("scanning_result_report", "found"));
        assertEquals(activity.getString(R.string.content_hole_result_fix_success_title), text(R.id.content_hole_result_title));
    }

    @Test
    public void permissionFileThatCannotBeRemovedShowsTheFailure() throws Exception {
        // rm without -r leaves a folder in place, so the file stays
        File permission = permissionFile();
        new File(permission, "keep").mkdirs();

        activity.startFix(0);
        runTasks();

        assertTrue(permission.exists());
        assertEquals(activity.getString(R.string.content_hole_result_fix_fail_title), text(R.id.content_hole_result_title));
        assertEquals(activity.getString(R.string.content_hole_result_fix_fail_msg), text(R.id.content_hole_result_msg));
        // File.delete removes only empty folders, so the child goes first; a folder left in place
        // would affect later tests that use the same path.
        new File(permission, "keep").delete();
        permission.delete();
    }
}
