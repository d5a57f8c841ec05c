/*
 * Checks SdkLoader's error codes: 101 for a null context, and 106 when no native library has
 * passed the digest check, whether a candidate fails the check or none is offered.
 */
package com.alibaba.wireless.security.open.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alibaba.wireless.security.open.SdkException;
import com.taobao.wireless.security.adapter.common.ContextHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdkLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int errorCode(StatusCall call) {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so the test fails;
            // the return 0 only satisfies the compiler.
            fail("no SdkException");
        } catch (SdkException e) {
            return e.getErrorCode();
        }
        return 0;
    }

    private interface StatusCall {
        void run() throws SdkException;
    }

    @Test
    public void nullContextIs101() {
        assertEquals(101, errorCode(() -> new SdkLoader().getStatus(null)));
    }

    @Test
    public void libraryThatFailsTheDigestsIsNotLoaded() throws Exception {
        // The name follows libsecuritysdk-<version>.so, using UpgradeConfig.getHostVersion's
        // 2.4.21.
        File lib = new File(folder.getRoot(), "libsecuritysdk-2.4.21.so");
        // The file holds only four header bytes; the test relies on their digest not being
        // accepted.
        Files.write(lib.toPath(), new byte[] {0x7f, 'E', 'L', 'F'});
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(106, errorCode(() -> new SdkLoader().initWithPath(context, folder.getRoot().getPath())));
        assertNull(NativeLibChecker.libDir);
    }

    @Test
    public void statusWithNoVerifiedLibraryIs106() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(106, errorCode(() -> new SdkLoader().getStatus(context)));
        // getStatus stores the given context in ContextHolder even when it then fails.
        assertSame(context, ContextHolder.appContext);
    }
}
