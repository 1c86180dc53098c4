/*
 * Singleton entry point for crash reporting. init stores the application context, fills the shared
 * CrashReportParams with package, process and app version, and sets up storage config and pingback
 * resending. It then installs Java, native and ANR handlers using a policy read from the
 * crash_policy shared preferences. Crashes reported later through postCrashReport or
 * postNativeCrashReport go to handleCrash, which names the log, reads the crash file, passes its
 * content to LogUploadControl for compressed upload, and sends a summary pingback. getTraceFile
 * separately locates a readable ANR trace file.
 */
package com.iqiyi.game.bingo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.crashreporter.AnrHandler;
import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;
import com.iqiyi.game.bingo.crashreporter.JavaThreadCrashHandler;
import com.iqiyi.game.bingo.generic.CrashReportParams;
import com.iqiyi.game.bingo.logupload.LogUploadControl;
import com.iqiyi.game.bingo.logupload.LogUploadInfo;
import com.iqiyi.game.bingo.pingback.BingoPingBack;
import com.iqiyi.game.bingo.pingback.PingBackController;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Bingo {

    public static final String    SDK_VERSION = "1.5.3.1";

    /**
     * Report policy levels. The value held in policy is passed to the native handler, and
     * NORMAL_REPORT applies when no stored policy exists.
     */
    public static final int NO_REPORT      = 0;
    public static final int REPORT_NO_LOG =  1;
    public static final int MICRODUMP =  2;
    public static final int MINIDUMP = 3;
    public static final int NORMAL_REPORT   =  4;


    /**
     * Lazily created single instance. mObj is the lock for its double-checked creation.
     */
    protected static Bingo mInstance = null;
    protected static  Object mObj = new Object();
    protected Context   mContext = null;
    protected boolean   bInit = false;

    private static boolean bSupportJavaThreadReport = true;
    /**
     * Native and ANR setup in initCrashHandler is gated on these switches. Native setup also
     * requires that the params do not disable it.
     */
    private static boolean bSupportNativeReport     = true;
    private static boolean bSupportAnrReport        = true;

    /**
     * Defaults that getCrashPolicy overwrites from the preference keys reportType, reportLimit and
     * logSize when stored values exist. They are passed to the native and ANR handlers.
     */
    public  int policy = NORMAL_REPORT;
    public  int max_count  = 50;
    public  int log_size   = 200;

    protected Bingo(){
    }

    /**
     * The outer test skips locking once the instance exists. The inner test stops two threads that
     * both saw null from each creating an instance.
     */
    public static Bingo getInstance(){
        if( null == mInstance ) {
            synchronized(mObj) {
                if( null == mInstance ) {
                    mInstance = new Bingo();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns the first readable regular file among three candidates, or null if none qualifies:
     * /data/anr/traces.txt, then a per-process file, then the path getprop prints for
     * dalvik.vm.stack-trace-file. For process name demo, the second candidate is
     * /data/anr/traces_demo.txt.
     */
    public File getTraceFile() {
        String  trace_path = "/data/anr/traces.txt";
        File    anr_file =   new File(trace_path);
        boolean isFile =   anr_file.isFile();
        boolean canRead =   anr_file.canRead();

        if ((isFile == true) && (canRead == true)) {
            AppLog.d("getTraceFile ok " + anr_file.getAbsolutePath() );
            return anr_file;
        }
        AppLog.d("can't find " + trace_path + " isFile:" + (isFile) + " canRead:" + canRead);

        //处理Anr文件名为/data/anr/traces_进程名.txt时
        String tmp      = "/data/anr/traces_" + getReportParams().getProcessName() + ".txt";
        anr_file        = new File(tmp);
        isFile          = anr_file.isFile();
        canRead         = anr_file.canRead();

        if ((isFile == true) && (canRead == true)) {
            AppLog.d("getTraceFile ok " + anr_file.getAbsolutePath() );
            return anr_file;
        }

        AppLog.d("can't find " + tmp + " isFile:" + (isFile) + " canRead:" + canRead);
        String path = null;
        try {
            // With stderr merged into stdout, getprop's error text would be read as a path, but
            // the isFile check below rejects it unless it names a real file.
            ProcessBuilder pb = new ProcessBuilder().command("/system/bin/getprop", "dalvik.vm.stack-trace-file").redirectErrorStream(true);
            Process process = pb.start();
            BufferedReader in = null;
            try {

                in = new BufferedReader(new InputStreamReader(process.getInputStream()), 100);

                // Only the first output line is used. Empty output makes readLine return null,
                // which is handled like a failed command.
                path = in.readLine();
                AppLog.i("getprop returned " + String.valueOf(path));
            } finally {
                if (in!= null) {
                    in.close();
                }
                // Runs whether or not reading succeeded, so the child process is ended before this
                // method continues.
                process.destroy();
            }
        }
        catch (java.io.IOException e) {
            // A failure starting or reading the process becomes an empty path, which leads to the
            // null return below.
            path = "";
        }

        if ((path != null) && (path.length() > 0)) {
            AppLog.d("trace file path "+ path);
        }
        else {
            AppLog.d("getTraceFile fail");
            return null;
        }

        File file = new File(path);
        isFile = file.isFile();
        canRead = file.canRead();

        if ((isFile == true) && (canRead == true)) {
            AppLog.d("getTraceFile ok " + file.getAbsolutePath() );
            return file;
        }
        else {
            AppLog.d("getTraceFile fail. isFile?" + isFile + " canRead?" + canRead);
        }
        return null;
    }

    /**
     * Every call reads and writes the same CrashReportParams singleton, so values set in init are
     * visible to the crash-handling methods.
     */
    public CrashReportParams getReportParams() {
        return CrashReportParams.getInstance();
    }

    /**
     * 初始化接口
     */
    public void init(Context context){
        AppLog.fd("initialize version: " + SDK_VERSION);
        AppLog.i("KPI bingo init start");
        // bInit is set only at the end of initCrashHandler. The mContext check also blocks a
        // second run once a context has been stored, even if bInit never became true.
        if( bInit ) {
            AppLog.w( "initialized already..." ) ;
            return;
        }
        if(mContext != null){
            AppLog.d("bingo already initialized!");
            return;
        }

        //获取application context
        mContext = context.getApplicationContext();

        //设置packagename processname appversion
        getReportParams().setPackageName( mContext.getPackageName() );
        // A process name already present in the params wins. Otherwise the application's
        // processName is used, falling back to the package name if that is empty too.
        String processName = getReportParams().getProcessName();
        if( TextUtils.isEmpty( processName ) ) {
            //主动获取processname
            processName = mContext.getApplicationInfo().processName;
            if( TextUtils.isEmpty( processName ) ) {
                processName = mContext.getPackageName();
            }
        }
        getReportParams().setProcessName( processName );

        AppLog.d("-- package name:" + getReportParams().getPackageName());
        AppLog.d("-- process name:" + getReportParams().getProcessName());
        getReportParams().setAppVersion( CrashReporterUtils.getPackageVersion( mContext ) );

        // Storage config is initialized before pingbacks are resent and before any crash handler
        // is set up.
        StorageConfigMgr.getInstance().init(mContext);

        //初始化并上传之前未发送的事件积压
        BingoPingBack.getInstance().addBasicCrashParams(mContext).resendPreviousPingback();
        //初始化CrashReport模块
        initCrashHandler(mContext, getReportParams().getProcessName());

        AppLog.i("KPI bingo init end");
    }

    /**
     * 初始化java、native和anr的异常处理
     * @param context
     * @param processname
     */
    private void initCrashHandler(Context context, String processname) {
        if( null == context ) {
            return;
        }
        //step1. 读取日志策略
        getCrashPolicy();
        //step2. 初始化异常处理
        JavaThreadCrashHandler.getInstance().init(context, processname);
        // Native handling receives the policy, count limit and log size just read by
        // getCrashPolicy.
        if(bSupportNativeReport && !getReportParams().isNativeReportDisabled()) {
            NativeCrashHandler.getInstance().init(context, processname, policy, max_count, log_size);
        }
        if(bSupportAnrReport) {
            AnrHandler.getInstance().init(context, processname, max_count, log_size);
        }

        // Set before the Wi-Fi step, so the instance counts as initialized even if posting
        // remaining files throws.
        bInit = true;
        //step3. WiFi下发送以前保留的崩溃文件
        if(CrashReporterUtils.isWifiOn(context)) {
            // Remaining crash files are posted only while Wi-Fi is on. Otherwise nothing is posted
            // during this call.
            LogUploadControl.postRemainedCrashFiles();
        }
    }

    protected void sendPingback(Context context, String packgeName, String bugType, String origin_file) {
        HashMap<String, String> bugInfos = getReportParams().getCurParamMap();
        //上传crash的汇总统计信息
        PingBackController.getInstance().crashPingback(mContext, bugInfos);
    }

    /**
     * 客户端crash信息收集：
     * 1. crash日志发送
     * 2. pingback信息发送
     * @param context
     * @param packgeName
     * @param bugType
     * @param origin_file
     */
    public void handleCrash(Context context, String packgeName, String bugType, String origin_file){

        // Stored first so the params map read by sendPingback carries this crash's type. The
        // pingback is sent even when constructCrashLog stops early.
        getReportParams().setBug_type(bugType);
        //异常信息处理
        constructCrashLog(context, packgeName, bugType, origin_file);
        //发送崩溃PingBack
        sendPingback(context, packgeName, bugType, origin_file);
    }

    /**
     * Uses the context stored by init, so init must already have run.
     */
    public void postCrashReport(String packgeName, String packgeName_origin_file) {
        handleCrash(mContext, packgeName, LogUploadControl.BUG_TYPE_JAVA_CRASH, packgeName_origin_file);
    }

    public void postNativeCrashReport(String packgeName, String path) {
        handleCrash(mContext, packgeName, LogUploadControl.BUG_TYPE_NATIVE_CRASH, path);
    }

    private long getSystemTimeMillis() {
        return SystemClock.uptimeMillis();
    }

    private long getSystemCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The log name is product type, a dot, then wall-clock milliseconds: product type demo at
     * 12345 ms gives demo.12345. It is saved in the params, where uploadLog reads it back.
     */
    private PackageInfo getPackageInfo(String packgeName, String bugType) {
        String  product_type = getReportParams().getProduct_type();
        long    currTime = getSystemCurrentTimeMillis();
        String  uid      = "uid";
        String  qpid     = "";
        String  log_name = product_type + '.' + currTime;

        //记录日志名，供后续日志上传使用
        getReportParams().setLog_name(log_name);
        return new PackageInfo(packgeName, log_name, bugType, product_type , uid, qpid, ""+currTime);
    }

    /**
     * Stops without uploading when no product type is registered. For types other than native
     * crash and ANR, it also stops when CrashReporterUtils returns no upload path for the original
     * file.
     */
    protected String constructCrashLog(Context context, String packgeName, String bugType, String origin_file) {
        PackageInfo packageInfo = getPackageInfo(packgeName, bugType);

        if (LogUploadControl.BUG_TYPE_JAVA_CRASH.equals(bugType)) {                                             //java 线程崩溃
            AppLog.d("handleCrash: " + bugType + " packgeName:" + packageInfo.getPackageName() + " uid:" + packageInfo.getUid() + " origin file:" + origin_file);
        }
        else {                                                                                                  //native crash后重新获得的报告
            AppLog.d("handleCrash:" + bugType + " receiver packgeName: " + packageInfo.getPackageName() + " uid= " + packageInfo.getUid());
        }

        //未注册ProductType时不上报
        if (TextUtils.isEmpty(packageInfo.getProductType())) {
            AppLog.i("handleCrash: do not report log of [" + packgeName + "], because of no ProductType registered");
            return null;
        }

        String crashInfo;

        // Native crash and ANR reports use the given file path directly. Every other bug type,
        // Java crash included, is mapped through getCrashUpLoadPath.
        if (LogUploadControl.BUG_TYPE_NATIVE_CRASH.equals(bugType)
                || LogUploadControl.BUG_TYPE_ANR.equals(bugType)
        ) {   //native crash || anr，获取文件路径
            crashInfo   = origin_file;
        } else {
            String path = CrashReporterUtils.getCrashUpLoadPath(origin_file);
            if (TextUtils.isEmpty(path )) {
                AppLog.e("handleCrash: error: JavaCrashUpLoadPath is empty, return");
                return null;
            }
            crashInfo =  path;
        }

        if (LogUploadControl.BUG_TYPE_NATIVE_CRASH.equals(bugType)
                || LogUploadControl.BUG_TYPE_ANR.equals(bugType)
        ) {
            uploadLog(context, packageInfo, crashInfo, bugType);
        }
        else {
            uploadLog(context, packageInfo, crashInfo, bugType);
        }
        return null;
    }

    /**
     * Gathers product, device and SDK fields into a LogUploadInfo, reads the crash file into one
     * string, and hands both to LogUploadControl.postGzipLog. Any exception, such as a missing
     * file, is printed and ends the upload without rethrowing; the reader is closed in every case.
     */
    private void uploadLog(Context context, PackageInfo packageInfo, String crashInfo, String bugType) {
        AppLog.d("uploadLog: crashFile:" + crashInfo);
        BufferedReader reader = null;
        // Local time with milliseconds, which follow a colon rather than a dot.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String currentTimeStr = formatter.format(new Date());

        try {
            LogUploadInfo logUploadInfo = new LogUploadInfo()
                    .setBugType(bugType)
                    .setProductType(getReportParams().getProduct_type())
                    .setProductVersion(getReportParams().getAppVersion())
                    .setSN(CrashReporterUtils.getSerialNumber())
                    .setSdkVersion(getReportParams().getSdk_ver())
                    .setSdkMVersion(getReportParams().getSdk_mver())
                    .setRomVersion(CrashReporterUtils.getOsVersion())
                    .setMacAddress(CrashReporterUtils.getWifiMacAddress(context))
                    .setTimeStamp(currentTimeStr)
                    .setProductName(getReportParams().getPackageName())
                    .setProductId(getReportParams().getGame_id())
                    .setLogName(getReportParams().getLog_name());

            reader = new BufferedReader(new FileReader(crashInfo));
            String tempString;
            StringBuilder logContent = new StringBuilder();
            while ((tempString = reader.readLine()) != null) {
                // A newline goes before each line, so the content starts with a newline and has no
                // trailing one: lines a and b give newline, a, newline, b.
                logContent.append( "\n" + tempString);
            }

            logUploadInfo.setLogContent(logContent.toString());

            //日志内容异步压缩发送
            LogUploadControl.postGzipLog(logUploadInfo, crashInfo, bugType);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * MODE_MULTI_PROCESS reloads the preferences so values written by another process of the app
     * are seen. Missing keys keep the current field values, and nothing is read before init stores
     * a context.
     */
    private void getCrashPolicy() {
        if( null != mContext ) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("crash_policy", Context.MODE_MULTI_PROCESS);
            policy      = sharedPreferences.getInt("reportType", policy);
            max_count   = sharedPreferences.getInt("reportLimit", max_count);
            log_size    = sharedPreferences.getInt("logSize", log_size);

            AppLog.i("getCrashPolicy:type " + policy + " limit " + max_count+ " log_size "+ log_size);
        }
    }
}
