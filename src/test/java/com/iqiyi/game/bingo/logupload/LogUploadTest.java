/*
 * Drives the crash-log upload path through SdkHarness. Crashes leave pending files in the upload
 * directory, and the next start of a new process posts each one gzipped as JSON to the log server,
 * deleting it only when the reply is accepted. The other tests call LogUploadControl.postGzipLog
 * and CrashReporterUtils directly. They pin down how each file type is capped, oldest first, and
 * how crash file names are filtered and mapped into the upload directory. The harness rule
 * supplies the log and pingback mock servers that receive the traffic.
 */
package com.iqiyi.game.bingo.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iqiyi.game.bingo.SdkHarness;
import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    @Rule
    public final SdkHarness harness = new SdkHarness();

    /**
     * Checks the method, path and encoding before inflating the body and parsing it as one JSON
     * object, so a wrong path or a missing Content-Encoding fails before the content is read.
     */
    private static JsonObject gunzip(RecordedRequest request) throws Exception {
        assertEquals("POST", request.getMethod());
        assertEquals("/naja/log/collect_log", request.getPath());
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        GZIPInputStream in = new GZIPInputStream(request.getBody().inputStream());
        return JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject();
    }

    @Test
    public void pendingLogsArePostedGzippedAndRemovedAtNextStart() throws Exception {
        SdkHarness.start("game");
        SdkHarness.crashThread("first");
        SdkHarness.crashThread("second");
        File dir = SdkHarness.uploadDir();
        // Both crashes happened in this process, so nothing has been sent yet and two files are
        // waiting.
        assertEquals(2, SdkHarness.pending("").size());

        // Uploading happens at start-up, which is why a new process is simulated before the second
        // start.
        SdkHarness.newProcess();
        SdkHarness.start("game");

        String contents = "";
        // The two posts can arrive in either order, so their contents are joined and each message
        // is searched for afterwards.
        for (int i = 0; i < 2; i++) {
            JsonObject json = gunzip(harness.log.takeRequest(10, TimeUnit.SECONDS));
            assertEquals("java_crash", json.get("bugType").getAsString());
            assertTrue(json.get("logContent").getAsString().contains(">>> CrashMsg <<<"));
            contents += json.get("logContent").getAsString();
        }
        assertTrue(contents.contains("IllegalStateException: first"));
        assertTrue(contents.contains("IllegalStateException: second"));
        // Deletion follows the reply asynchronously, so the directory is polled for up to five
        // seconds, 50 rounds of 100 ms.
        for (int i = 0; i < 50 && !SdkHarness.pending("").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(new ArrayList<String>(), SdkHarness.pending(""));
        // The directory is not left empty after the upload: the first name the harness lists
        // starts with java_report_info_.
        assertTrue(SdkHarness.names(dir).get(0).startsWith("java_report_info_"));
    }

    @Test
    public void refusedUploadKeepsThePendingFile() throws Exception {
        SdkHarness.start("game");
        SdkHarness.crashThread("kept");
        // A reply whose code is E00001 rather than A00000 counts as refused.
        harness.log.enqueue(new MockResponse().setBody("{\"code\":\"E00001\"}"));

        SdkHarness.newProcess();
        SdkHarness.start("game");

        harness.log.takeRequest(10, TimeUnit.SECONDS);
        // Gives the refused upload half a second to be handled; the pending file must still be
        // there afterwards.
        Thread.sleep(500);
        assertEquals(1, SdkHarness.pending("").size());
    }

    /**
     * Creates count empty files f0 to f(count-1) with the given suffix, each one second newer than
     * the last, so age order matches index order.
     */
    private static void files(File dir, String suffix, int count, long start) throws Exception {
        for (int i = 0; i < count; i++) {
            File file = new File(dir, "f" + i + suffix);
            file.createNewFile();
            file.setLastModified(start + i * 1000L);
        }
    }

    @Test
    public void postGzipLogTrimsEachTypeToItsCapOldestFirst() throws Exception {
        SdkHarness.start("game");
        File dir = SdkHarness.uploadDir();
        // Starting 100 seconds back keeps every timestamp, up to start plus 21 s, in the past.
        long start = System.currentTimeMillis() - 100000;
        files(dir, ".jca", 22, start);
        files(dir, ".log", 12, start);
        files(dir, ".nca", 11, start);
        files(dir, ".anr", 10, start);
        File origin = new File(dir, "origin.jca");

        LogUploadControl.postGzipLog(new LogUploadInfo().setLogContent("x"), origin.getAbsolutePath(),
                LogUploadControl.BUG_TYPE_JAVA_CRASH);

        // each type keeps its cap, the oldest kept being f<first kept>
        String[] types = {".jca", ".log", ".nca", ".anr"};
        // With caps of 20 for .jca and 10 for the others, .log drops f0 and f1, .nca drops f0, and
        // .anr, at exactly 10, loses nothing. For .jca, 22 files end with 20 listed while f0 to f2
        // are gone, so one of the 20 listed names is not an f file.
        int[] firstKept = {3, 2, 1, 0};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], i == 0 ? 20 : 10, dir.list(new CrashReporterUtils.CrashFileFilter(types[i], null)).length);
            assertFalse(new File(dir, "f" + (firstKept[i] - 1) + types[i]).exists());
            assertTrue(new File(dir, "f" + firstKept[i] + types[i]).exists());
        }
        assertEquals(1, SdkHarness.pending("").size());
    }

    @Test
    public void crashFileRules() throws Exception {
        SdkHarness.start("game");
        File dir = SdkHarness.uploadDir();
        files(dir, ".nca", 3, System.currentTimeMillis());
        CrashReporterUtils.CrashFileFilter nca = new CrashReporterUtils.CrashFileFilter(".nca", null);

        // A limit of -1 and a limit equal to the count of 3 both leave the files alone. A limit of
        // 2, below that count, removes all three rather than only the oldest.
        CrashReporterUtils.delCrashFilesIfOutOfLimit(dir.getPath(), -1, true, nca);
        CrashReporterUtils.delCrashFilesIfOutOfLimit(dir.getPath(), 3, true, nca);
        assertEquals(3, dir.list(nca).length);
        CrashReporterUtils.delCrashFilesIfOutOfLimit(dir.getPath(), 2, true, nca);
        assertEquals(0, dir.list(nca).length);

        CrashReporterUtils.CrashFileFilter mine = new CrashReporterUtils.CrashFileFilter(".jca", "proc");
        // With a process name, a name is accepted only if it contains that process and ends with
        // the suffix; the .bak name fails because .jca is not at its end. An empty process name
        // accepts any .jca name.
        assertTrue(mine.accept(dir, "1.0-proc-20261215-100000.jca"));
        assertFalse(mine.accept(dir, "1.0-other-20261215-100000.jca"));
        assertFalse(mine.accept(dir, "1.0-proc.jca.bak"));
        assertTrue(new CrashReporterUtils.CrashFileFilter(".jca", "").accept(dir, "any.jca"));

        // The file name after the last slash is placed in the upload directory. An empty path, or
        // one ending in a slash, has no name and yields null.
        assertEquals(dir.getPath() + "/crash.log", CrashReporterUtils.getCrashUpLoadPath("/sdcard/x/crash.log"));
        assertNull(CrashReporterUtils.getCrashUpLoadPath(""));
        assertNull(CrashReporterUtils.getCrashUpLoadPath("/sdcard/x/"));
    }
}
