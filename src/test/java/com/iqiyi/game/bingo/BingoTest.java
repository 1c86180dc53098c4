/*
 * Robolectric tests of SDK start. SdkHarness.start runs init as a game would. The tests then check
 * the stored parameters, the report folder, the default crash handler, the policy read from
 * "crash_policy", the traces file lookup and native crash reports built from tombstones. The
 * harness rule gives each test a fresh process state, and newProcess lets a test simulate a
 * restart.
 */
package com.iqiyi.game.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;
import com.iqiyi.game.bingo.crashreporter.JavaThreadCrashHandler;
import com.iqiyi.game.bingo.generic.CrashReportParams;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BingoTest {
    @Rule
    public final SdkHarness harness = new SdkHarness();

    @Test
    public void initSetsParamsUploadDirAndJavaHandler() throws Exception {
        Context context = SdkHarness.start("game");

        CrashReportParams params = CrashReportParams.getInstance();
        assertEquals(context.getPackageName(), params.getPackageName());
        assertEquals(context.getApplicationInfo().processName, params.getProcessName());
        // 2.0.1 is the versionName that SdkHarness.device installs, so this shows the version is
        // read from PackageInfo.
        assertEquals("2.0.1", params.getAppVersion());
        File dir = new File(context.getFilesDir(), "bingo_report");
        assertTrue(dir.isDirectory());
        assertEquals(dir.getAbsolutePath(), SdkHarness.uploadDir().getAbsolutePath());
        // init installs JavaThreadCrashHandler as the process default; the harness puts the JVM's
        // own handler back before the next test.
        assertSame(JavaThreadCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void crashPolicyComesFromPreferencesWithDefaults() throws Exception {
        SdkHarness.start("game");
        Bingo bingo = Bingo.getInstance();
        assertEquals(Bingo.NORMAL_REPORT, bingo.policy);
        assertEquals(50, bingo.max_count);
        assertEquals(200, bingo.log_size);

        // The singletons are dropped so that the second start builds a new Bingo, which reads the
        // values stored below.
        SdkHarness.newProcess();
        Context context = SdkHarness.device();
        context.getSharedPreferences("crash_policy", Context.MODE_PRIVATE).edit()
                .putInt("reportType", Bingo.MINIDUMP).putInt("reportLimit", 7).putInt("logSize", 30).commit();
        SdkHarness.start("game");
        bingo = Bingo.getInstance();
        assertEquals(Bingo.MINIDUMP, bingo.policy);
        assertEquals(7, bingo.max_count);
        assertEquals(30, bingo.log_size);
    }

    @Test
    public void traceFileIsTheReadableSharedTraces() throws Exception {
        SdkHarness.start("game");
        assertNull(Bingo.getInstance().getTraceFile());

        harness.write("/data/anr/traces.txt", "trace");
        File found = Bingo.getInstance().getTraceFile();
        // The file is removed at once; the assertion only needs the path that getTraceFile already
        // returned.
        harness.removeCreated();

        assertEquals("/data/anr/traces.txt", found.getPath());
    }

    /**
     * Writes a tombstone whose fourth line names the process between >>> and <<<, and sets its
     * modification time. NativeCrashHandler compares that time with the last one reported, and the
     * lookup uses it to pick the newest file.
     */
    private File tombstone(String name, String process, long time) throws Exception {
        File file = harness.write("/data/tombstones/" + name,
                "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n"
                        + "Build fingerprint: 'test'\nABI: 'arm64'\n"
                        + "pid: 4321, tid: 4321, name: main  >>> " + process + " <<<\n"
                        + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n");
        file.setLastModified(time);
        return file;
    }

    @Test
    public void tombstoneIsReportedOnceAtNextStart() throws Exception {
        Context context = SdkHarness.device();
        tombstone("tombstone_03", context.getApplicationInfo().processName, System.currentTimeMillis());
        // Every log upload gets a reply whose code is not the success code, so the native report
        // stays pending in the upload folder.
        QueueDispatcher refuse = new QueueDispatcher();
        refuse.setFailFast(new MockResponse().setBody("{\"code\":\"E00001\"}"));
        harness.log.setDispatcher(refuse);

        SdkHarness.start("game");

        // One pending .nca file and a native_crash pingback show the tombstone was picked up on
        // the first start.
        assertEquals(1, SdkHarness.pending(".nca").size());
        assertEquals("native_crash", harness.pingback.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("bug_type"));
        String pending = SdkHarness.names(SdkHarness.uploadDir()).get(0);
        assertTrue(pending.startsWith("tombstone_03_"));

        // After the restart the same tombstone's time is not newer than the one saved in
        // crash_policy. So no second .nca appears, and the first pending file keeps its name.
        SdkHarness.newProcess();
        SdkHarness.start("game");
        assertEquals(1, SdkHarness.pending(".nca").size());
        assertEquals(pending, SdkHarness.names(SdkHarness.uploadDir()).get(0));
    }

    @Test
    public void tombstoneIsNotReportedWithNoReportPolicy() throws Exception {
        Context context = SdkHarness.device();
        tombstone("tombstone_04", context.getApplicationInfo().processName, System.currentTimeMillis());
        // With NO_REPORT stored as the policy, a fresh tombstone produces no .nca file.
        context.getSharedPreferences("crash_policy", Context.MODE_PRIVATE).edit()
                .putInt("reportType", Bingo.NO_REPORT).commit();

        SdkHarness.start("game");

        assertEquals(0, SdkHarness.pending(".nca").size());
    }

    @Test
    public void nativeCrashFileIsNewestNamingTheProcessElseNewest() throws Exception {
        long now = System.currentTimeMillis();
        tombstone("tombstone_00", "com.example.game", now - 30000);
        File mine = tombstone("tombstone_01", "com.example.game", now - 20000);
        File newest = tombstone("tombstone_02", "com.other.app", now - 10000);

        assertEquals(mine.getAbsolutePath(), CrashReporterUtils.getNativeCrashFileName("com.example.game", 10));
        // With only 3 lines searched, the name line is never reached, so nothing matches and the
        // newest tombstone is returned; the same happens for a process no tombstone names.
        assertEquals(newest.getAbsolutePath(), CrashReporterUtils.getNativeCrashFileName("com.example.game", 3));
        assertEquals(newest.getAbsolutePath(), CrashReporterUtils.getNativeCrashFileName("com.third.app", 10));
    }
}
