/*
 * Detects main-thread stalls with two repeating tasks that share static volatile fields. A
 * runnable on the main looper stamps lastTime every TIMEPERIOD ms, while a Timer thread compares
 * that stamp with the clock at the same period. When the gap passes TIMEOUT, the timer starts a
 * shell running logcat, and a reader thread scans its output for the stack-trace dump before
 * calling the Callback with the main thread. The main-thread counter later destroys that shell,
 * and init must run before anything fires.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ANR monitor: the main thread refreshes a timestamp periodically while a timer
 * checks it. When the main thread stalls longer than {@link #TIMEOUT}, logcat is
 * watched for the stack trace dump and the callback is notified.
 */
public class AnrMonitor {

    /**
     * Gap in milliseconds between main-thread stamps beyond which the timer treats the main thread
     * as stalled.
     */
    public static final long TIMEOUT = 3000;
    public static final long TIMEPERIOD = 500;

    /**
     * The main runnable kills logcat once its counter exceeds this, that is on the 9th refresh
     * after a reset, about 4.5 s of main-thread activity at 500 ms each.
     */
    public static final int DELAY_KILL_LOGCAT_TIMES = 8;

    /**
     * Stays -1 until the first main-thread refresh, and the timer skips every check until then.
     */
    static volatile long lastTime = -1;
    static Timer watchTimer = new Timer();
    /**
     * Set on detection so later timer ticks during the same stall do not start logcat again; only
     * a main-thread refresh clears it.
     */
    static volatile boolean hasANROccor = false;

    static Handler watchHandler;
    static volatile int anrHandleTimeSpend = 0;

    /**
     * Shell running logcat; it is non-null only between startLogcat and killLogcat, which both
     * synchronize on the class.
     */
    static Process watchProcess;

    public interface Callback {
        void onANR(Thread thread);
    }

    static Callback handler;

    /**
     * Call once when the program starts
     *
     * @param handler receives the main thread once an ANR has been detected
     */
    public static void init(Callback handler) {
        AnrMonitor.handler = handler;
        watchHandler = new Handler(Looper.getMainLooper());
        // Runs on the main thread, so its stamps stop whenever that thread is blocked.
        watchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLog.d("main thread refresh" + anrHandleTimeSpend);
                anrHandleTimeSpend++;
                // The counter also grows in normal operation, so this fires every 9 refreshes;
                // killLogcat does nothing while no shell exists.
                if (anrHandleTimeSpend > DELAY_KILL_LOGCAT_TIMES) {
                    killLogcat();
                    anrHandleTimeSpend = 0;
                }
                hasANROccor = false;
                lastTime = SystemClock.elapsedRealtime();

                watchHandler.postDelayed(this, TIMEPERIOD);
            }
        }, TIMEPERIOD);

        // The Timer has its own thread, so checks keep running while the main thread is blocked.
        watchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (hasANROccor) {
                    return;
                }
                if (lastTime == -1) {
                    return;
                }

                long curTime = SystemClock.elapsedRealtime();
                AppLog.d("main thread executes " + (curTime - lastTime));


                // Example: last stamp at 10000 ms and check at 13500 ms gives 3500 > 3000, a
                // stall; resetting the counter gives logcat its full window once the main thread
                // resumes.
                if (curTime - lastTime > TIMEOUT) {
                    hasANROccor = true;
                    anrHandleTimeSpend = 0;
                    startLogcat();
                }
            }
        }, TIMEPERIOD, TIMEPERIOD);
    }

    static synchronized void killLogcat() {
        AppLog.d("AnrMonitor　killLogcat");
        if (watchProcess != null) {
            watchProcess.destroy();
            watchProcess = null;
        }
    }

    static synchronized void startLogcat() {
        if (watchProcess != null) {
            return;
        }

        AppLog.d("AnrMonitor　startLogcat");

        try {
            watchProcess = Runtime.getRuntime().exec("sh");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    watchProcess.getOutputStream()));
            final BufferedReader br = new BufferedReader(
                    new InputStreamReader(watchProcess.getInputStream()));

            // Clearing the log buffer first keeps older lines from matching the markers.
            bw.write("logcat -c\n");
            bw.flush();
            // Raw format prints only the message text, which lets the second marker be compared
            // with equals.
            bw.write("logcat -v raw\n");
            bw.flush();

            new Thread() {
                @Override
                public void run() {
                    try {

                        boolean hasAnr = false;
                        String s;

                        while ((s = br.readLine()) != null) {

                            // The dump line counts only after the signal line has been seen. The
                            // loop ends after one callback, or when the stream closes, for example
                            // after killLogcat destroys the shell. Any exception ends the thread
                            // without a report.
                            if (s.contains("reacting to signal 3")) {
                                hasAnr = true;
                                AppLog.d("AnrMonitor reacting-to-signal-3");
                            } else if (hasAnr && s.equals("Wrote stack traces to '/data/anr/traces.txt'")) {
                                AppLog.d("AnrMonitor　startLogcat　Wrote stack traces");
                                handler.onANR(Looper.getMainLooper().getThread());
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                ;
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
