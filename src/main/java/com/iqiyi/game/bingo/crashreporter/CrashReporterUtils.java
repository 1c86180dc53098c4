/*
 * Collects device and app details for crash reports, finds the native crash file for a process,
 * trims crash directories to a size limit and maps local crash files into the upload directory.
 * System properties are read by reflection, and the serial number, fingerprint and Wi-Fi MAC are
 * cached in static fields shared by all callers. Tombstone lookup and directory trimming both rely
 * on getAntiTimeSequenceSortedFiles, which orders files newest first. Failures are logged and
 * turned into null, an empty string or an early return, never an exception.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrashReporterUtils {

    private static final String TAG = "CrashReporterUtils";

    /**
     * Null means the value has not been read yet. A failed property read caches "", which is not
     * null, so it is not retried.
     */
    private static String mSerialNumber = null;
    private static String mOSVersion = null;
    private static String mWifiMacAddress = null;

    /**
     * Calls the static android.os.SystemProperties.get(String) through reflection; the Class
     * object passed as receiver is ignored for a static method. Returns "" whenever the lookup or
     * the call throws.
     */
    public static String SystemGetPro(String property_name) {
        String result = "";
        try {
            Class<?> mClassType = Class.forName("android.os.SystemProperties");
            Method mGetMethod = mClassType.getDeclaredMethod("get",
                    new Class<?>[]{String.class});
            result = (String) (mGetMethod.invoke(mClassType, property_name));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getSerialNumber() {
        if (mSerialNumber == null) {
            mSerialNumber = SystemGetPro("ro.serialno");
        }

        return mSerialNumber;
    }

    public static String getOsVersion() {
        if (mOSVersion == null) {
            mOSVersion = SystemGetPro("ro.build.fingerprint");
        }

        return mOSVersion;
    }


    /**
     * The address stays null, and is retried on the next call, when the Wi-Fi manager or the
     * connection info is null or an exception occurs.
     */
    public static String getWifiMacAddress(Context context) {
        if (mWifiMacAddress == null) {
            try {
                WifiManager wifiMgr = (WifiManager) context.getSystemService(
                        Context.WIFI_SERVICE);
                if (null != wifiMgr) {
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    if (null != info) {
                        mWifiMacAddress = info.getMacAddress();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mWifiMacAddress;
    }

    /**
     * Matches this process's pid against the running-process list and returns null when no entry
     * matches.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    /**
     * Returns "" for a null context or a failed package lookup.
     */
    public static String getPackageVersion(Context context) {
        if (context == null) {
            return "";
        }

        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static boolean isWifiOn(Context context) {
        return true;
    }


    /**
     * Returns the path of the newest file in /data/tombstones. When parseLine > 0, it first scans
     * each file, newest first, for the header naming procName and returns the first match. If
     * nothing matches, it falls back to the newest file. It returns null for an empty procName, a
     * missing directory or an empty listing.
     */
    public static String getNativeCrashFileName(String procName, final int parseLine) {
        if (TextUtils.isEmpty(procName)) {
            AppLog.e("getNativeCrashFileName: error: processName is empty");
            return null;
        }

        String ret = "/data/tombstones/tombstone_00";

        String tombStoneDirPath = "/data/tombstones";
        File dir = new File(tombStoneDirPath);

        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (null == files || files.length <= 0) {
                AppLog.e("getNativeCrashFileName: error: " + tombStoneDirPath + " dir is empty");
                return null;
            }

            List<File> sortedFileList = getAntiTimeSequenceSortedFiles(files);

            if (sortedFileList == null || sortedFileList.size() <= 0) {
                AppLog.e("getNativeCrashFileName: error: sortedFileList is empty");
                return null;
            }

            // The newest file becomes the default result, used both when parsing is off and when
            // no file names the process.
            ret = sortedFileList.get(0).getAbsolutePath();

            if (parseLine <= 0) {
                return ret;
            }

            // tombstone header line naming the crashed process
            String markStr = ">>> " + procName + " <<<";
            String tmpStr = null;
            for (int i = 0; i < sortedFileList.size(); i++) {
                if (sortedFileList.get(i) == null || TextUtils.isEmpty(sortedFileList.get(i).getAbsolutePath())) {
                    continue;
                }
                AppLog.d("getNativeCrashFileName: parse tombstone file(" + (i+1) + "):" + sortedFileList.get(i).getAbsolutePath());
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                int line = 0;
                try {
                    fileReader = new FileReader(sortedFileList.get(i));
                    bufferedReader = new BufferedReader(fileReader);

                    while((tmpStr = bufferedReader.readLine()) != null) {
                        line++;
                        if (TextUtils.isEmpty(tmpStr) == false && tmpStr.contains(markStr)) {
                            ret = sortedFileList.get(i).getAbsolutePath();
                            return ret;
                        }
                        if (line >= parseLine) {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } else {
            AppLog.e("getNativeCrashFileName: error: " + tombStoneDirPath + " dir is not exists");
            return null;
        }

        return ret;
    }

    /**
     * Sorts by lastModified in descending order, so index 0 is the newest file. Collections.sort
     * is stable, so files with equal times keep their listing order. Returns null for a null or
     * empty array.
     */
    public static List<File> getAntiTimeSequenceSortedFiles(File[] files) {
        if (files == null || files.length <= 0) {
            return null;
        }

        List<File> list = new ArrayList<File>();
        for (int i = 0; i < files.length; i++) {
            list.add(files[i]);
        }

        if (list == null || list.size() <= 0) {
            return list;
        }

        try {
            Collections.sort(list, new Comparator<File>() {
                public int compare(File file, File newfile) {
                    if (file.lastModified() > newfile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() == newfile.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Does nothing unless the listed (optionally filtered) file count exceeds maxNum. With
     * pureFiles set, every listed file is deleted. Otherwise the maxNum newest files are kept.
     * Example: 7 files with maxNum 5 deletes sorted indexes 5 and 6, the two oldest. maxNum 0
     * deletes all, and a negative maxNum is rejected.
     */
    public static void delCrashFilesIfOutOfLimit(String dirPath, final int maxNum, boolean pureFiles, FilenameFilter filter) {
        if (TextUtils.isEmpty(dirPath)) {
            AppLog.e("delCrashFilesIfOutOfLimit: dirPath null");
            return;
        }
        if (maxNum < 0) {
            AppLog.e("delCrashFilesIfOutOfLimit: maxNum illegal:" + maxNum);
            return;
        }
        AppLog.d("delCrashFilesIfOutOfLimit: dirPath:" + dirPath);

        try {
            File crashLogDirPath = new File(dirPath);
            if (!crashLogDirPath.exists()) {
                AppLog.d("crash dir does not exist!");
                return;
            }

            File[] files = null;
            if (filter == null) {
                files = crashLogDirPath.listFiles();
            } else {
                files = crashLogDirPath.listFiles(filter);
            }

            if (files == null) {
                return;
            }

            AppLog.d("delCrashFilesIfOutOfLimit: crash files num:" + files.length);

            if (files.length <= maxNum) {
                return;
            }

            if (pureFiles) {
                for (File file : files) {
                    file.delete();
                    AppLog.d("delete file = " + file.getAbsolutePath());
                }
            } else {
                List<File> list = getAntiTimeSequenceSortedFiles(files);
                if (list != null && list.size() > maxNum) {
                    for (int i = maxNum; i < list.size(); i++) {
                        list.get(i).delete();
                        AppLog.d("delete file = " + list.get(i).getAbsolutePath());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts names ending with the postfix and, when containsStr is non-empty, also containing
     * it. Example: with ".log" and "anr", "x_anr.log" passes but "x.log" does not.
     */
    public static class CrashFileFilter implements FilenameFilter {

        private String mPostfix;
        private String mContainsStr;

        public CrashFileFilter(String postfix, String containsStr) {
            mPostfix = postfix;
            mContainsStr = containsStr;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (TextUtils.isEmpty(mContainsStr)) {
                if (name.endsWith(mPostfix)) {
                    return true;
                }
            } else {
                if (name.endsWith(mPostfix) && name.contains(mContainsStr)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Joins the text after the last '/' to the upload directory, so "/sdcard/a/crash.txt" becomes
     * uploadDir + "/crash.txt". Returns null for an empty input, a path without '/', or one ending
     * in '/', since the filename is then null or empty.
     */
    public static String getCrashUpLoadPath(String pathInSdcard){
        String result = null;
        String filename = null;
        if(!TextUtils.isEmpty(pathInSdcard)){
            try {
                int i = pathInSdcard.lastIndexOf('/');
                if(i >=0){
                    filename = pathInSdcard.substring(i+1);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        if(!TextUtils.isEmpty(filename)){
            result = StorageConfigMgr.getInstance().getBingoUploadDir() + File.separator + filename;
        }

        return result;
    }
}
