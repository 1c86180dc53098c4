/*
 * Both values come straight from android.os.Build and do not change while the process runs.
 */
package com.iqiyi.game.bingo.pingback;

import android.os.Build;

public class DeviceInfo {

    public static String getDevice() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
