/*
 * Tests ANR reporting from four sides. A change to /data/anr/traces.txt after start is noticed and
 * reported, and with no traces file the monitor reports the Java stack instead. AnrHandler drops
 * reports that come too soon, repeat a stack, belong to another app or exceed the daily limit.
 * TracesParser is checked on a sample trace. Each report leaves a pending file whose name contains
 * _to_upload.anr, plus a pingback with bug_type anr.
 */
package com.iqiyi.game.bingo.crashreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.iqiyi.game.bingo.SdkHarness;
import com.iqiyi.game.bingo.generic.CrashReportParams;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnrTest {
    private static final String TRACES = "/data/anr/traces.txt";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public final SdkHarness harness = new SdkHarness();
    /**
     * Same form as the date in the name of AnrHandler's daily counter file.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /** An ANR trace as Android writes it: the first process, then a second one. */
    static String trace(String firstApp, String frame) {
        // Two processes: the first has a Blocked main thread whose stack ends at a blank line, and
        // the second is another app's. Tests can then show that only the first process is read.
        return "\n----- pid 4321 at 2026-12-15 10:00:00 -----\n"
                + "Cmd line: " + firstApp + "\n"
                + "Build fingerprint: 'test'\n\n"
                + "\"main\" prio=5 tid=1 Blocked\n"
                + "  | group=\"main\" sCount=1 dsCount=0\n"
                + "  at com.example.Game." + frame + "(Game.java:42)\n"
                + "  - waiting to lock <0x0a> held by thread 12\n\n"
                + "\"Signal Catcher\" daemon prio=5 tid=2 Runnable\n"
                + "  | sysTid=4325\n\n"
                + "----- end 4321 -----\n\n"
                + "----- pid 999 at 2026-12-15 10:00:01 -----\n"
                + "Cmd line: com.other.app\n\n"
                + "\"main\" prio=5 tid=1 Native\n"
                + "  at android.os.MessageQueue.nativePollOnce(Native method)\n\n"
                + "----- end 999 -----\n";
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Returns the log itself, not its pending upload copy, which has _to_upload in its name.
     */
    private File anrLog(File dir) {
        for (String name : SdkHarness.names(dir)) {
            if (name.endsWith(".anr") && !name.contains("_to_upload")) {
                return new File(dir, name);
            }
        }
        return null;
    }

    @Test
    public void changedTraceFileIsReportedAsAnr() throws Exception {
        File traces = harness.write(TRACES, "");
        // Backdated a minute, so the later write gives a clearly newer modification time.
        traces.setLastModified(System.currentTimeMillis() - 60000);
        SdkHarness.start("game");
        Thread.sleep(1000);

        // The first process must carry this app's process name; a trace naming another app is
        // ignored, as the rules test shows.
        String text = trace(CrashReportParams.getInstance().getProcessName(), "onTouch");
        harness.write(TRACES, text);
        traces.setLastModified(System.currentTimeMillis());

        File dir = SdkHarness.uploadDir();
        assertNotNull(SdkHarness.await(dir, "_to_upload.anr"));
        String anr = read(anrLog(dir));
        // The log begins with the traces text, and an info section with the signature follows it.
        assertTrue(anr, anr.startsWith(text));
        assertTrue(anr.contains(">>> Bingo Info <<<\nSignature: "));
        assertEquals("anr", harness.pingback.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("bug_type"));
        // The daily counter file, named by REPORT_TAG plus today, starts with the count 1.
        assertTrue(read(new File(dir, AnrHandler.REPORT_TAG + today)).startsWith("1\n"));
    }

    @Test
    public void withoutTraceFileTheMonitorWritesJavaBacktrace() throws Exception {
        SdkHarness.start("game");

        // Calls the monitor's handler directly with the main thread. With no traces file, the log
        // is built from the main thread's Java stack.
        AnrMonitor.handler.onANR(Looper.getMainLooper().getThread());

        File dir = SdkHarness.uploadDir();
        assertNotNull(SdkHarness.await(dir, "_to_upload.anr"));
        String anr = read(anrLog(dir));
        assertTrue(anr, anr.startsWith("\n>>> Java Backtrace <<<\n\nMain Thread:\""));
        assertTrue(anr.contains(">>> Bingo Info <<<"));
        assertEquals("anr", harness.pingback.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("bug_type"));
    }

    @Test
    public void frequencyStackAndDailyLimitRules() throws Exception {
        Context context = SdkHarness.device();
        File dir = new File(context.getFilesDir(), "bingo_report");
        dir.mkdirs();
        // A counter file from an old day, whose first line is a count and second a time. Starting
        // the SDK deletes it.
        File oldDay = new File(dir, AnrHandler.REPORT_TAG + "2020-01-01");
        Files.write(oldDay.toPath(), "7\n2020-01-01 10:00:00\n".getBytes());
        SdkHarness.start("game");
        assertFalse(oldDay.exists());

        AnrHandler handler = AnrHandler.getInstance();
        File counter = new File(dir, AnrHandler.REPORT_TAG + today);
        File own = tmp.newFile("own.txt");
        Files.write(own.toPath(), trace(CrashReportParams.getInstance().getProcessName(), "onTouch").getBytes());
        handler.handleTraceFile(own, "");
        // The first report is accepted: the counter becomes 1 and one pending file appears.
        assertEquals(1, SdkHarness.pending(".anr").size());

        // within 15 s of the last one
        handler.handleTraceFile(own, "");
        assertEquals(1, SdkHarness.pending(".anr").size());

        // the same main stack again, an hour later
        Files.write(counter.toPath(), "1\n2000-01-01 10:00:00\n".getBytes());
        handler.handleTraceFile(own, "");
        assertEquals(1, SdkHarness.pending(".anr").size());

        // another app's trace is not this app's ANR
        File other = tmp.newFile("other.txt");
        Files.write(other.toPath(), trace("com.other.app", "onDraw").getBytes());
        handler.handleTraceFile(other, "");
        assertEquals(1, SdkHarness.pending(".anr").size());
        // The other app's trace leaves the counter at 1, so it is rejected before anything is
        // counted.
        assertTrue(read(counter).startsWith("1\n"));

        // above the day's limit
        Files.write(counter.toPath(), "51\n2000-01-01 10:00:00\n".getBytes());
        Files.write(own.toPath(), trace(CrashReportParams.getInstance().getProcessName(), "onDraw").getBytes());
        handler.handleTraceFile(own, "");
        assertEquals(1, SdkHarness.pending(".anr").size());
    }

    @Test
    public void tracesParserReadsTheFirstProcess() throws Exception {
        File file = tmp.newFile("traces.txt");
        Files.write(file.toPath(), trace("com.example.game", "onTouch").getBytes());

        TracesItem item = TracesParser.parse(file.getAbsolutePath());

        // Only the first process is read; the second one's pid 999 and com.other.app never show
        // up.
        assertEquals(Integer.valueOf(4321), item.getPid());
        assertEquals("com.example.game", item.getApp());
        assertEquals("Blocked", item.getState());
        // The stack leaves out the "main" header line and stops at the blank line, so the Signal
        // Catcher thread is not included.
        assertEquals("  | group=\"main\" sCount=1 dsCount=0\n"
                + "  at com.example.Game.onTouch(Game.java:42)\n"
                + "  - waiting to lock <0x0a> held by thread 12\n", item.getStack());

        // A file that doesn't exist and a first process with no Cmd line both give null.
        assertNull(TracesParser.parse(new File(tmp.getRoot(), "missing.txt").getAbsolutePath()));
        Files.write(file.toPath(), trace("x", "onTouch").replace("Cmd line: x\n", "").getBytes());
        assertNull(TracesParser.parse(file.getAbsolutePath()));
    }
}
