/*
 * Declares logging entry points i, d, e and f, which take a tag and message and have empty bodies,
 * along with level flags and message constants. getFunctionName walks the current thread's stack
 * and returns "[File:line]" for the first frame outside native code, Thread and LogUtil.
 */
package com.iqiyi.game.bingo.pingback;

import android.annotation.SuppressLint;
import android.os.Handler;

public class LogUtil {
    public static final String DEFULT_TAG = "PPSGAME";
    private static final boolean DEBUG_OPEN = false;
    private static final boolean INFO_OPEN = false;
    private static final boolean ERROR_OPEN = false;
    private static final boolean FATAL_OPEN = false;
    private static boolean isSaveLog2Sdcard = false;
    private static Handler handler;
    private static String logFile = "log";
    //等级
    private static final String DEBUG = "debug";
    private static final String INFO = "info";
    private static final String ERROR = "error";
    private static final String FATAL = "fatal";
    //消息
    private static final int SAVE_LOG = 0;
    private static final int CLEAR_LOG = 1;


    public static void i(String tag, Object msg) {
    }

    public static void d(String tag, Object msg) {
    }

    public static void e(String tag, Object msg) {
    }

    public static void e(String tag, String info, Exception ex) {
    }


    public static void f(String tag, Object msg) {
    }

    /**
     * 获取被调用方法名（完整）
     *
     * @return
     */
    private static String getFunctionName() {
        // Any exception thrown during the walk is swallowed, and the method returns null.
        try {
            StackTraceElement[] sts = Thread.currentThread().getStackTrace();

            if (sts == null) {
                return null;
            }

            for (StackTraceElement st : sts) {
                // Native frames, then Thread's own getStackTrace frames, then LogUtil frames are
                // skipped, so the first frame left is the caller.
                if (st.isNativeMethod()) {
                    continue;
                }

                if (st.getClassName().equals(Thread.class.getName())) {
                    continue;
                }

                if (st.getClassName().equals(LogUtil.class.getName())) {
                    continue;
                }

                return "[" + st.getFileName().substring(0, st.getFileName().length() - 5) + ":" + st.getLineNumber() + "]";
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }


    @SuppressLint("SimpleDateFormat")
    private static void sendLogMsg(String tag, String level, String msg) {

    }

}
