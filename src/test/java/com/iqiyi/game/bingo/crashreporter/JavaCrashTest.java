/*
 * Tests the Java crash path. An uncaught exception on a thread leaves a .jca log, a daily counter,
 * a pending JSON upload file and a pingback carrying the crash fields. The crash is then passed on
 * to the handler that was installed before start. Further tests cover the daily limit, an
 * unreadable counter and a missing product type.
 */
package com.iqiyi.game.bingo.crashreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.Signature;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iqiyi.game.bingo.SdkHarness;
import com.iqiyi.game.bingo.generic.CrashReportParams;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaCrashTest {
    @Rule
    public final SdkHarness harness = new SdkHarness();
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void threadCrashLeavesLogPendingUploadAndPingback() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // Installed before start, so JavaThreadCrashHandler passes crashes on to it; the list
        // records what arrives.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        HashMap<String, String> extend = new HashMap<>();
        extend.put("channel", "store");
        // Fields the pingback must carry, plus one extended param, channel, which arrives as its
        // own query parameter.
        CrashReportParams.getInstance().setQiyi_id("q1").setSdk_ver("9").addExtendParams(extend);
        Context context = SdkHarness.start("game");

        SdkHarness.crashThread("boom");

        File dir = SdkHarness.uploadDir();
        String process = JavaThreadCrashHandler.getInstance().processName;
        File jca = null;
        for (String name : SdkHarness.names(dir)) {
            // The log name is versionName 2.0.1, the process name, then runs of eight and six
            // digits.
            if (name.matches("2\\.0\\.1-" + process + "-\\d{8}-\\d{6}\\.jca")) {
                jca = new File(dir, name);
            }
        }
        assertNotNull(SdkHarness.names(dir).toString(), jca);
        String text = read(jca);
        assertTrue(text, text.contains(">>> CrashMsg <<<\njava.lang.IllegalStateException: boom"));
        assertTrue(text.contains(">>> OtherInfo <<<\nStart time: "));
        assertTrue(text.contains("Crash time: "));
        // The signature is logged as the installed Signature's hashCode, not its text.
        assertTrue(text.contains("Signature: " + new Signature("0a1b2c3d").hashCode()));
        // The day's counter holds the bare count with no trailing newline.
        assertEquals("1", read(new File(dir, "java_report_info_" + today)));

        // The pending copy is written on another thread; its name is the log's name, a number and
        // _to_upload.jca.
        File pending = SdkHarness.await(dir, jca.getName() + "_");
        assertTrue(pending.getName().matches(".*\\.jca_\\d+_to_upload\\.jca"));
        JsonObject json = JsonParser.parseString(read(pending)).getAsJsonObject();
        String logName = CrashReportParams.getInstance().getLog_name();
        assertEquals("java_crash", json.get("bugType").getAsString());
        assertEquals("game", json.get("productType").getAsString());
        assertEquals(context.getPackageName(), json.get("productName").getAsString());
        assertEquals(logName, json.get("logName").getAsString());
        // logContent is the log text with a newline in front and its single trailing newline
        // removed.
        assertEquals("\n" + text.replaceAll("\n$", ""), json.get("logContent").getAsString());

        HttpUrl sent = harness.pingback.takeRequest(10, TimeUnit.SECONDS).getRequestUrl();
        // The SDK adds yxfc to the /v5/yx/ base that the harness set.
        assertEquals("/v5/yx/yxfc", sent.encodedPath());
        assertEquals("java_crash", sent.queryParameter("bug_type"));
        assertEquals(logName, sent.queryParameter("log_name"));
        // The log name starts with the product type followed by a dot.
        assertTrue(logName.startsWith("game."));
        // game_id2, qd_source and sdk_mver were never set and arrive as empty strings; terminal
        // and yx_func were not set by the test, so their values come from the SDK.
        String[][] expected = {{"qiyi_id", "q1"}, {"game_id", "g1"}, {"game_id2", ""}, {"terminal", "1"},
                {"yx_func", "46"}, {"qd_source", ""}, {"sdk_ver", "9"}, {"sdk_mver", ""},
                {"product_type", "game"}, {"channel", "store"}};
        for (String[] pair : expected) {
            assertEquals(pair[0], pair[1], sent.queryParameter(pair[0]));
        }
        assertNotNull(sent.queryParameter("devicetype"));
        assertNotNull(sent.queryParameter("device_ver"));

        // The crash reached the earlier handler exactly once, and the SDK's handler stays
        // installed.
        assertEquals(1, previous.size());
        assertEquals("boom", previous.get(0).getMessage());
        assertSame(JavaThreadCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void overDailyLimitWritesNoLogButStillCleansUp() throws Exception {
        SdkHarness.start("game");
        File dir = SdkHarness.uploadDir();
        String process = CrashReportParams.getInstance().getProcessName();
        // The counter is already at 51, above the default limit of 50, and 51 old logs sit in the
        // folder.
        Files.write(new File(dir, "java_report_info_" + today).toPath(), "51".getBytes());
        File oldDay = new File(dir, "java_report_info_2020-01-01");
        Files.write(oldDay.toPath(), "3".getBytes());
        for (int i = 0; i < 51; i++) {
            new File(dir, "1.0-" + process + "-" + i + ".jca").createNewFile();
        }

        // handleException returns true even though this crash writes no log.
        assertTrue(JavaThreadCrashHandler.getInstance().handleException(new IllegalStateException("late")));

        // Only today's counter remains: the old logs and the old day's counter are deleted, and
        // the count is not raised.
        assertEquals(SdkHarness.names(dir).toString(), 1, SdkHarness.names(dir).size());
        assertEquals("51", read(new File(dir, "java_report_info_" + today)));
        assertFalse(oldDay.exists());
    }

    @Test
    public void unparsableCounterCountsAsZero() throws Exception {
        SdkHarness.start("game");
        File dir = SdkHarness.uploadDir();
        File counter = new File(dir, "java_report_info_" + today);
        // Text that isn't a number is read as 0, so this crash is counted as 1 and still reported.
        Files.write(counter.toPath(), "garbage".getBytes());

        JavaThreadCrashHandler.getInstance().handleException(new IllegalStateException("x"));

        assertEquals("1", read(counter));
        assertNotNull(SdkHarness.await(dir, "_to_upload.jca"));
    }

    @Test
    public void noProductTypeWritesNoPendingFile() throws Exception {
        // With a null product type, the log and the counter are written, but no pending upload
        // file.
        SdkHarness.start(null);

        JavaThreadCrashHandler.getInstance().handleException(new IllegalStateException("x"));

        List<String> names = SdkHarness.names(SdkHarness.uploadDir());
        // In sorted order the .jca log comes first, because its name starts with '2', which sorts
        // before 'j'.
        assertEquals(names.toString(), 2, names.size());
        assertTrue(names.get(0).endsWith(".jca"));
        assertTrue(names.get(1).startsWith("java_report_info_"));
    }
}
