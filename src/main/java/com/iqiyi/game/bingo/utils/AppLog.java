/*
 * The DEBUG check happens inside each call, so a caller still builds its message string in a
 * release build even though nothing is written.
 */
package com.iqiyi.game.bingo.utils;

import android.util.Log;

import com.iqiyi.game.bingo.BuildConfig;

/**
 * The SDK's log, under one tag. The f- forms always write; the others only in a debug build.
 */
public class AppLog {
    /**
     * All levels share this one tag, so filtering logcat by it shows every line the SDK writes.
     */
    private static final String TAG = "Bingo";

    public static void v(String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (BuildConfig.DEBUG) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void fd(String msg) {
        Log.d(TAG, msg);
    }

    public static void fw(String msg) {
        Log.w(TAG, msg);
    }
}
