/*
 * At start, init looks for a tombstone that names this process, or else the newest one. It hands
 * that tombstone to Bingo for reporting only if the file's modification time is later than the
 * last time reported, which is kept in shared preferences. getInstance lazily creates the one
 * handler under a class lock.
 */
package com.iqiyi.game.bingo;

import android.content.Context;
import android.content.SharedPreferences;

import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.File;

/**
 * Native crashes: the project has no native code, so a crash is found the way Android leaves one,
 * as a tombstone under /data/tombstones, and reported at the next start.
 */
public class NativeCrashHandler {
    /**
     * Lines of each tombstone searched for the header naming the process.
     */
    private static final int TOMBSTONE_HEADER_LINES = 20;
    /**
     * Newest tombstone time reported, kept across starts in the "crash_policy" preferences.
     */
    private static final String KEY_LAST_REPORTED = "nativeReportedTime";

    private static NativeCrashHandler instance;

    public static synchronized NativeCrashHandler getInstance() {
        if (instance == null) {
            instance = new NativeCrashHandler();
        }
        return instance;
    }

    public void init(Context context, String processName, int policy, int maxCount, int logSize) {
        if (policy == Bingo.NO_REPORT) {
            AppLog.d("native crash report off");
            return;
        }
        String path = CrashReporterUtils.getNativeCrashFileName(processName, TOMBSTONE_HEADER_LINES);
        if (path == null) {
            return;
        }
        // lastModified is 0 for a file that no longer exists, and the stored default is also 0, so
        // such a path never passes the check below.
        long time = new File(path).lastModified();
        SharedPreferences sp = context.getSharedPreferences("crash_policy", Context.MODE_MULTI_PROCESS);
        if (time <= sp.getLong(KEY_LAST_REPORTED, 0)) {
            AppLog.d("no new tombstone");
            return;
        }
        // The time is saved before posting, so a tombstone is reported once even when its upload
        // fails. With a refusing log server, the test still finds a single pending file after two
        // starts.
        sp.edit().putLong(KEY_LAST_REPORTED, time).commit();
        Bingo.getInstance().postNativeCrashReport(context.getPackageName(), path);
    }
}
