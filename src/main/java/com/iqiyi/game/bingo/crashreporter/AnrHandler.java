/*
 * Detects ANRs in this app and writes one report file for each accepted ANR into the upload
 * directory, then passes it to Bingo.handleCrash. init chooses the detector by API level. Below
 * Lollipop it uses a FileObserver on /data/anr/. Otherwise it polls the trace file through
 * ANRLoopRunnable, or uses the AnrMonitor callback when there is no trace file. Every detector
 * ends in handleTraceFile, which throttles with a per-day count file, keeps only ANRs of this
 * process that have a new stack, and builds the report with constructAnrLogFile. StorageConfigMgr
 * must be initialized before init, because the directory path comes from it.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.FileObserver;
import android.os.Looper;
import android.text.TextUtils;

import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.logupload.LogUploadControl;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AnrHandler {
    /**
     * Prefix of the per-day count file; the full name is this tag followed by the yyyy-MM-dd day
     * from formatter.
     */
    public static final String REPORT_TAG = "anr_report_info_";

    private static AnrHandler instance = null;

    /**
     * formatter gives the day suffix of the count file, and timeFormatter writes and parses its
     * second line. They are used only inside synchronized methods of this single instance.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private DateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Cache of the count file, refreshed by getCrashInfo at the start of each handleTraceFile
     * call; -1 means it has not been read yet.
     */
    private int crashCount = -1;
    private Date lastCrashTime = null;

    public Context mContext;

    /**
     * handleTraceFile skips once the count reaches this. With 50, up to 50 reports are saved a day.
     */
    private int reportLimit = 50;
    /**
     * Number of lines requested from logcat with -t, for both the main buffer and the events
     * buffer.
     */
    private int logSize = 200;
    private String mProcessName="";
    private String mPackageName="";
    public String mCrashFileDir;

    private AnrHandler() {

    }

    public static synchronized AnrHandler getInstance() {
        if (instance == null) {
            instance = new AnrHandler();
        }
        return instance;
    }

    /**
     * 复写上报上限与日志大小后再初始化
     * @param ctx Context对象，传入后会从该 Context 中提取出 ApplicationContext 对象
     * @param processName 进程名
     * @param maxCount 当天日志累积上报上限
     * @param logSize 收集log的行数
     */
    public synchronized void init(Context ctx, String processName, int maxCount, int logSize) {
        // These overrides are stored even when the inner init then returns early because the
        // handler is already initialized.
        reportLimit = maxCount;
        this.logSize = logSize;
        init(ctx, processName);
    }

    public synchronized void init(Context ctx, String processName) {
        // checking
        if (mContext != null) {
            AppLog.i("initCrashReporter: crash reporter already initialized!");
            return;
        }
        if (ctx == null) {
            return;
        }
        mContext = ctx.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mProcessName = processName;
        mCrashFileDir = StorageConfigMgr.getInstance().getBingoUploadDir();
        // Deletes count files from other days, so only today's record can remain.
        getInstance().delCrashInfoFile(mCrashFileDir);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            startObserveAnrFiles();
        }else{
            File localFile = Bingo.getInstance().getTraceFile();
            AppLog.d("readable file:"+(localFile== null ? "":localFile.getAbsolutePath()));
            // The AnrMonitor branch passes mProcessName. That lets the process-name branch of
            // handleTraceFile accept the ANR even with no trace file, and the report is then built
            // from live Java stacks.
            if (localFile!= null ) {
                startLoopAnrFile();
            }else{
                //register anr monitor
                AnrMonitor.init(new AnrMonitor.Callback() {
                    @Override
                    public void onANR(Thread mainThread) {
                        handleTraceFile(Bingo.getInstance().getTraceFile(), mProcessName);
                    }
                });
            }
        }
    }
    // 5.0以下监听anr路径
    private void startObserveAnrFiles(){
        // Runs on a new thread. The observer watches only for CLOSE_WRITE, and path is a name
        // relative to /data/anr/.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fileObserver = new FileObserver("/data/anr/",FileObserver.CLOSE_WRITE) {
                    Timer timer = null;
                    long lastModifyTime;
                    @Override
                    public void onEvent(int event, String path) {
                        AppLog.d("onEvent event:" + event + "path:" + path);
                        // path可能为空
                        if(path == null) {
                            return;
                        }
                        final String observeTracePath = "/data/anr/" + path;
                        // Only file names containing "trace" are treated as ANR dumps.
                        if (!observeTracePath.contains("trace")) {
                           AppLog.d("not anr file " + observeTracePath);
                           return;
                        }
                        /**
                         * trace 文件可能被多次写入，等修改时间稳定后再处理，防止重复上报
                         */
                        if (timer == null) {
                            timer = new Timer();
                            lastModifyTime = new File(observeTracePath).lastModified();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    long curModifyTime = new File(observeTracePath).lastModified();
                                    AppLog.d("onEvent check: curModifyTime=" + curModifyTime
                                            + " lastModifyTime=" + lastModifyTime);
                                    if (curModifyTime == lastModifyTime) {
                                        // Passes an empty process name, so only a trace whose
                                        // first process is this app can be accepted.
                                        handleTraceFile(new File(observeTracePath), "");
                                        timer.cancel();
                                        timer = null;
                                    } else {
                                        lastModifyTime = curModifyTime;
                                    }
                                }
                            }, 1000, 1000);
                        }
                    }
                };
                try {
                    fileObserver.startWatching();
                }catch (Exception e){
                    e.printStackTrace();
                }catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }).start();
    }

    // 5.0以上通过loop的方式监听
    private void startLoopAnrFile() {
        // Keeps one polling thread per handler.
        if (null != anrLoopRunnable) {
            AppLog.d("Loop detect thread is already running.");//启动了相关线程
            return;
        }
        // The missing and unreadable callbacks do nothing, so in those cases polling just ends and
        // no ANR is reported.
        anrLoopRunnable = new ANRLoopRunnable(new IDetectCallback(){
            @Override
            public void onFileNotExist() {

            }

            @Override
            public void onFileCannotRead() {

            }

            @Override
            public void onANR(File detecteAnrPath, boolean flag, long time) {
                AppLog.d("onANR detected path:" + detecteAnrPath);
                handleTraceFile(detecteAnrPath, "");
            }
        });
        new Thread(anrLoopRunnable).start();
    }

    /**
     * Held in a field so that the observer stays reachable; a FileObserver stops delivering events
     * once it is garbage collected.
     */
    protected FileObserver fileObserver;
    protected ANRLoopRunnable anrLoopRunnable;
    /**
     * Stack of the last accepted ANR, used to drop the same trace when it is seen again; it starts
     * empty.
     */
    protected String mLastAnrStack = "";
    /**
     * 处理trace文件，通过解析文件内容，获得当前进程的详细</br>
     * @param tracePath Anr日志文件，可能为null
     * @param processName 发生Anr的进程名，可能为空
     * @return 处理结果
     */
    protected synchronized int handleTraceFile(File tracePath, String processName) {
        /**
         * 超出当天的最大上报次数则跳过
         */
        getInstance().getCrashInfo();
        // getInstance() returns this same object; the local crashCount shadows the field.
        int crashCount = getInstance().crashCount;
        Date lastCrash = getInstance().lastCrashTime;
        // Drops the ANR if it is within 15 s of the last saved one, or if the day's count has
        // reached reportLimit. The count file is not touched then. Math.abs also blocks a saved
        // time up to 15 s in the future.
        Date crashTime = new Date();

        /**
         * anr 15s 内频次过高跳过本次上报
         */
        if ((lastCrash != null && Math.abs(crashTime.getTime() - lastCrash.getTime()) < 15000)
                || crashCount >= getInstance().reportLimit) {
            AppLog.d("frequent anr,ignore");
            return 0;
        }
        // 有trace文件时以trace文件优先处理，否则按processName判断是否是当前进程
        String traceFilePath = "";
        // A null parse result or a different app leaves traceFilePath empty, so the decision falls
        // to the processName branch below.
        if (tracePath != null) {
            // Only a trace whose first process is this app is reported, and only after the stack
            // checks below.
            TracesItem tracesItem = TracesParser.parse(tracePath.getAbsolutePath());
            AppLog.d("trace item:"+tracesItem);
            String anrStack = mLastAnrStack;
            if(null != tracesItem) {
                String app = tracesItem.getApp();
                AppLog.d("--app :" + app);
                if (app.equals(mProcessName) || app.equals(mPackageName)) {
                    anrStack = tracesItem.getStack();
                    AppLog.d("ANR at current process...");
                    // An empty stack, or one equal to the last accepted stack, is dropped, and the
                    // count file stays as it was.
                    if(TextUtils.isEmpty(anrStack) || mLastAnrStack.equals(anrStack)) {
                        AppLog.d("info insufficient or duplicate, ignore...");
                        return 0;
                    }

                    traceFilePath = tracePath.getAbsolutePath();
                    mLastAnrStack = anrStack;
                }
            }
        }
        // The trace branch copies the trace file. The processName branch passes an empty path, so
        // constructAnrLogFile writes live thread stacks instead.
        if (!TextUtils.isEmpty(traceFilePath)) {
            String logFilePath = constructAnrLogFile(traceFilePath);
            Bingo.getInstance().handleCrash(mContext, mPackageName, LogUploadControl.BUG_TYPE_ANR, logFilePath);
        } else if (!TextUtils.isEmpty(processName) && (processName.equals(mProcessName) || processName.equals(mPackageName))) {
            String logFilePath = constructAnrLogFile(traceFilePath);
            Bingo.getInstance().handleCrash(mContext, mPackageName, LogUploadControl.BUG_TYPE_ANR, logFilePath);
        }else{
            return 0;
        }
        // Increments the count for today and saves it with crashTime, which also starts the next
        // 15 s window. Example: a stored count of 3 becomes 4.
        crashCount = getInstance().crashCount + 1;
        getInstance().saveCrashInfo(crashCount, crashTime);
        return 0;
    }

    /**
     * Writes the report to version-process-yyyyMMdd-HHmmss.anr in mCrashFileDir and returns that
     * path. The path is returned even if a step throws, and the file then keeps only what was
     * written before the failure.
     */
    protected String constructAnrLogFile(String traceFilePath) {
        AppLog.d("constructAnrLogFile:"+traceFilePath);
        FileOutputStream fos = null;
        String version = CrashReporterUtils.getPackageVersion(mContext);
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String crashTime = formatter.format(new Date());
        String crashFileName = version + "-" + mProcessName + "-" + crashTime + ".anr";
        String logPath = mCrashFileDir + File.separator + crashFileName;

        try {
            fos = new FileOutputStream(logPath);
            /**
             * 有 trace 文件时直接写入其内容，否则写入各线程的 Java 栈
             */
            if(!TextUtils.isEmpty(traceFilePath)) {
                AppLog.d("get from traceFilePath");
                JavaThreadCrashHandler.writeLog(fos, new FileInputStream(traceFilePath));
            }else {
                AppLog.d("get stack from Java Backtrace");
                fos.write("\n>>> Java Backtrace <<<\n".getBytes());

                // The main thread is written first. The all-threads dump that follows lists it
                // again with the others.
                Thread mainThread = Looper.getMainLooper().getThread();
                fos.write(("\nMain Thread:\"" + mainThread.getName() + "\" state:" + mainThread.getState() + " >>STACK<<:\n").getBytes());
                StackTraceElement[] stackTraceElements = mainThread.getStackTrace();
                for (StackTraceElement e : stackTraceElements) {
                    fos.write((e.getClassName() + "."
                            + e.getMethodName() + " ("
                            + e.getFileName() + ":"
                            + e.getLineNumber() + ")\n").getBytes());
                }

                Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
                for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
                    Thread thread = entry.getKey();
                    fos.write(("\nThread name:\"" + thread.getName() + "\" state:" + thread.getState() + " >>STACK<<:\n").getBytes());
                    StackTraceElement[] allStackTraceElements = entry.getValue();
                    for (StackTraceElement e : allStackTraceElements) {
                        fos.write((e.getClassName() + "."
                                + e.getMethodName() + "("
                                + e.getFileName() + ":"
                                + e.getLineNumber() + ")\n").getBytes());
                    }
                }
            }
            fos.write("\n>>> Bingo Info <<<\n".getBytes());
            // GET_SIGNATURES fills signatures; only the hashCode of the first one is written.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            fos.write(("Signature: " + sign.hashCode() + "\n").getBytes());

            String pid = String.valueOf(android.os.Process.myPid());

            // Lists the threads of this pid; stderr is merged into the copied output.
            Process proc = new ProcessBuilder().command("ps", "-t", pid).redirectErrorStream(true).start();
            fos.write("\n>>> Threads <<<\n".getBytes());
            JavaThreadCrashHandler.writeLog(fos, proc.getInputStream());
            proc.destroy();

            // -d dumps and exits instead of following the log, and -t keeps only the last logSize
            // lines; the filter *:D keeps Debug and above from every tag.
            proc = new ProcessBuilder().command("/system/bin/logcat", "-v", "threadtime", "-t", String.valueOf(logSize), "-d", "*:D").redirectErrorStream(true).start();

            fos.write("\n>>> Logcat <<<\n".getBytes());
            JavaThreadCrashHandler.writeLog(fos, proc.getInputStream());
            proc.destroy();

            // Same line limit, read from the events buffer.
            proc = new ProcessBuilder().command("/system/bin/logcat", "-v", "threadtime","-b", "events", "-t", String.valueOf(logSize), "-d").redirectErrorStream(true).start();

            fos.write("\n>>> Events <<<\n".getBytes());
            JavaThreadCrashHandler.writeLog(fos, proc.getInputStream());
            proc.destroy();

            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logPath;
    }

    /**
     * 获取崩溃频次信息
     */
    private void getCrashInfo() {
        // The record for today is named by today's date, and a new day starts at count 0. A
        // missing file is created, and the cache is reset to 0 and null.
        String suffix = formatter.format(new Date());
        File file = new File(mCrashFileDir + File.separator + REPORT_TAG + suffix);
        if (!file.exists()) {
            try {
                boolean isSuccess = file.createNewFile();
                if(isSuccess) {
                    AppLog.d("文件>>>" + file.getAbsolutePath() + "创建成功");
                    crashCount = 0;
                    lastCrashTime = null;
                    return;
                }
            } catch (IOException e) {
                crashCount = 0;
                lastCrashTime = null;
                return;
            }
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            // First line is the count, second line the last accepted time. An empty first line, or
            // a count or time that cannot be parsed, resets both to 0 and null.
            String crashCnt = br.readLine();
            String time = br.readLine();
            if (TextUtils.isEmpty(crashCnt) || TextUtils.isEmpty(crashCnt)) {
                crashCount = 0;
                lastCrashTime = null;
            } else {
                try {
                    crashCount = Integer.parseInt(crashCnt);
                    lastCrashTime = timeFormatter.parse(time);
                } catch (Exception e) {
                    crashCount = 0;
                    lastCrashTime = null;
                }
            }
            // A successful read returns here. The delete below runs only after an I/O error, and
            // in that case the cached fields keep their previous values.
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 读取失败时删除记录文件
        try {
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 储存当前崩溃频次等信息
     * @param crashCount 崩溃次数
     * @param crashTime 崩溃时间
     */
    private synchronized boolean saveCrashInfo(int crashCount, Date crashTime) {
        boolean isSaveSuccess = false;
        // The file name uses today's date, not crashTime. FileOutputStream truncates the file, so
        // it always holds just the two new lines.
        String suffix = formatter.format(new Date());
        File file = new File(mCrashFileDir + File.separator + REPORT_TAG + suffix);
        if (!file.exists()) {
            try {
                boolean isSuccess = file.createNewFile();
                if(isSuccess) {
                    AppLog.d("文件>>>" + file.getAbsolutePath() + "创建成功");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            String crashCountStr = String.valueOf(crashCount) + "\n";
            fos.write(crashCountStr.getBytes());
            String timeStr = timeFormatter.format(crashTime) + "\n";
            fos.write(timeStr.getBytes());
            fos.flush();
            isSaveSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AppLog.d("isSaveSuccess = " + isSaveSuccess);
        AppLog.d("Count" + crashCount + " time:" + timeFormatter.format(crashTime));
        return isSaveSuccess;
    }

    /**
     * 删除日期不为今天的anr频次记录文件
     * @param filepath 记录文件所在目录
     */
    private void delCrashInfoFile(String filepath) {
        // Deletes every entry whose path contains REPORT_TAG and does not end with today's
        // yyyy-MM-dd suffix; files from earlier days are removed.
        String suffix = formatter.format(new Date());
        try {
            File root = new File(filepath);
            File[] files = root.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getAbsolutePath().contains(REPORT_TAG) && !file.getAbsolutePath().endsWith(suffix)) {
                        file.delete();
                        AppLog.d("delete file = " + file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a broadcast that carries a processName extra. That name lets handleTraceFile accept
     * the ANR by name when the trace file does not match.
     */
    private class AnrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which TextUtils.isEmpty treats as empty, so the ANR is
            // then accepted only through the trace file.
            String processName = intent.getStringExtra("processName");
            AppLog.d("ANR at process:"+processName);
            handleTraceFile(Bingo.getInstance().getTraceFile(), processName);
        }
    }
}
