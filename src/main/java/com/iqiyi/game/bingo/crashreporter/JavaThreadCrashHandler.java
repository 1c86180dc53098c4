/*
 * Installs itself as the process-wide default uncaught-exception handler and, on each crash,
 * writes a .jca report file, keeps a per-day counter file, and forwards the report only while
 * today's count is under the limit. init must run first, because it captures the previous handler,
 * the Context and the start time that uncaughtException and constructCrashLog use later.
 * uncaughtException calls handleException, which reads the day's counter through
 * tryGetErrorTimesToday and bumps and saves it with saveErrorTimes. It then builds the report with
 * constructCrashLog and hands its path to postCrashReport. Afterwards it may write a plain backup
 * trace, deletes counter files from other days and trims old .jca files, then control passes on to
 * the earlier handler.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Java 线程 crash 捕捉
 */
public final class JavaThreadCrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "JavaThreadCrashHandler";

    /**
     * Cap on report trace text: longer stack traces are cut to their first CRASH_LENGTH - 1 = 4095
     * characters before being written.
     */
    private static final int CRASH_LENGTH = 4096;
    /**
     * Retention cap for .jca files, passed to CrashReporterUtils.delCrashFilesIfOutOfLimit after
     * each crash.
     */
    private static final int MAX_CRASH_FILE_NUM = 50;

    /**
     * Created lazily by the synchronized getInstance, so all callers share one handler.
     */
    private static JavaThreadCrashHandler instance;

    /**
     * Refreshed from StorageConfigMgr at the start of every handleException and null until then;
     * counter files and .jca reports are all kept here.
     */
    public String mCrashFileDir;

    /**
     * Day stamp (year-month-day) appended to crashTag for the counter file name, so a new counter
     * starts each calendar day.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    private Context mContext;

    /**
     * Handler that was installed before init; each crash is passed on to it after the report is
     * written.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Set by init and printed as the start time in each report, so init must run before a crash
     * reaches constructCrashLog.
     */
    private Date startTime;

    private DateFormat timeFormatter = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");

    private JavaThreadCrashHandler() {

    }

    /**
     * Today's report count as read from disk; -1 until tryGetErrorTimesToday first runs, and any
     * value at or below -1 blocks the report.
     */
    private int crashCount = -1;

    /**
     * Daily report cap; the five-argument init overrides it.
     */
    private int crashLimit = 50;

    /**
     * Number of lines requested with -t from each of the main and events logcat buffers.
     */
    private int logSize = 200;

    private int host = 1;

    /**
     * Current day stamp, recomputed from formatter before each use so it matches the day of that
     * call.
     */
    private String suffix;

    /**
     * Name prefix shared by all counter files; delOldCrashNumFile matches on it.
     */
    private String crashTag = "java_report_info_";

    /**
     * Set by init, but replaced in uncaughtException by the name looked up from the Context; used
     * in .jca file names and in the cleanup filter.
     */
    public String processName;

    public static synchronized JavaThreadCrashHandler getInstance() {
        if (instance == null) {
            instance = new JavaThreadCrashHandler();
        }
        return instance;
    }

    /**
     * Reads the current default handler before replacing it, so the earlier handler keeps
     * receiving crashes; the start time recorded here appears in every report.
     */
    public void init(Context context, String processName) {
        AppLog.d("bingo init JT start");
        mContext = context;
        this.processName = processName;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        startTime = new Date();
        AppLog.d("bingo init JT end");
    }

    /**
     * Stores the limits before delegating, so they are in place once the handler is installed;
     * e.g. maxCount 10 allows ten reports a day.
     */
    public void init(Context ctx, String processName, int maxCount, int logSize, int host) {
        this.crashLimit = maxCount;
        this.logSize = logSize;
        this.host = host;
        init(ctx, processName);
    }

    /**
     * processName starts as null here; on a crash it is looked up from the Context anyway.
     */
    public void init(Context context) {
        init(context, null);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AppLog.d("uncaughtException");
        if (mContext != null){
            // Looks up the name of the running process, overriding any value given to init; this
            // is skipped when init never set a Context.
            processName = CrashReporterUtils.getCurrentProcessName(mContext);
            AppLog.e(android.os.Process.myPid() + "******crash process name = " + processName);
            if (ex != null){
                ex.printStackTrace();
            }
        }

        handleException(ex);

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }  else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Collects .jca files from mCrashFileDir and orders them by lastModified, oldest first; equal
     * times compare as 0 and keep their list order, since Collections.sort is stable.
     */
    private List<File> getSortedCrashFiles() {
        List<File> fileList = getCrashFiles(mCrashFileDir, new ArrayList<File>());
        if (fileList != null && fileList.size() > 0) {
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File file, File newfile) {
                    if (file.lastModified() < newfile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() == newfile.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
        return fileList;
    }

    /**
     * Scans only the direct children of the directory, without recursion, and adds each regular
     * file whose name contains .jca anywhere, e.g. a.jca.bak too; a missing or non-directory path
     * leaves the list unchanged.
     */
    private List<File> getCrashFiles(String pathName, List<File> listFileName) {
        AppLog.i("getCrashFiles " + pathName);
        File file = new File(pathName);
        if (file != null && file.isDirectory()) {
            File[] subfiles = file.listFiles();
            if (subfiles != null) {
                for (File subfile : subfiles) {
                    if (subfile != null && subfile.isFile() && subfile.getName().indexOf(".jca") > -1) {
                        listFileName.add(subfile);
                    }
                }
            }
        }
        return listFileName;
    }

    /**
     * Returns false only for a null throwable; otherwise it returns true whether or not a report
     * was sent or any file write succeeded.
     */
    public boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        // Read again on every crash, so a directory change in StorageConfigMgr takes effect
        // without calling init again.
        mCrashFileDir = StorageConfigMgr.getInstance().getBingoUploadDir();

        tryGetErrorTimesToday();

        AppLog.d("Current crash times: " + crashCount);

        // The count read from today's file may be anything from 0 to crashLimit - 1 and still gets
        // a report. With a limit of 50 that is up to 50 reports a day. Backup and cleanup below
        // still run when the report is skipped.
        if (crashCount <= -1 || crashCount >= crashLimit) {
            AppLog.d("exceed current max post times >= " + crashLimit);
        } else {
            // The higher count is saved before the report is built, so a failure while building
            // still counts toward today's limit; if the save fails, nothing is posted.
            crashCount++;

            boolean isSaveSuccess = saveErrorTimes(String.valueOf(crashCount));

            if (isSaveSuccess) {
                postCrashReport(constructCrashLog(ex));
            } else {
                AppLog.e("can not write file, do not deliver crash log");
            }

            AppLog.d("Save error times finish!");
        }

        // The backup copy goes to a separate directory and does not depend on the daily limit.
        if (StorageConfigMgr.getInstance().needBackupToExternal()){
            saveCrashLog2File(ex);
        }

        //删除旧的crashNum文件
        delOldCrashNumFile(mCrashFileDir);
        //删除旧的jca文件
        CrashReporterUtils.delCrashFilesIfOutOfLimit(mCrashFileDir, MAX_CRASH_FILE_NUM, true, new CrashReporterUtils.CrashFileFilter(".jca", processName));
        return true;
    }

    /**
     * 要删除前一天的crashNum文件
     */
    private void delOldCrashNumFile(String filepath) {
        suffix = formatter.format(new Date());
        try {
            File file = new File(filepath);
            File[] files = file.listFiles();
            if (files != null) {
                for (File subFile : files) {
                    // Matches on the whole absolute path, not just the name, and keeps a counter
                    // file only when it ends with today's stamp, so an old count never carries
                    // into a new day.
                    if (subFile.getAbsolutePath().contains(crashTag) && !subFile.getAbsolutePath().endsWith(suffix)) {
                        subFile.delete();
                        AppLog.d("delete file = " + subFile.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the report file and returns its path; the path is returned even when an exception
     * stops the write part way, leaving a partial or missing file.
     */
    private String constructCrashLog(Throwable ex) {
        AppLog.d("constructCrashLog: in");
        StringWriter localStringWriter = new StringWriter();
        PrintWriter localPrintWriter = new PrintWriter(localStringWriter);
        ex.printStackTrace(localPrintWriter);
        localPrintWriter.close();
        String crashMsg = localStringWriter.toString();

        // E.g. a 5000-character trace keeps characters 0 to 4094.
        if (!TextUtils.isEmpty(crashMsg) && crashMsg.length() > CRASH_LENGTH) {
            crashMsg = crashMsg.substring(0, CRASH_LENGTH - 1);
        }

        FileOutputStream fos = null;
        String version = CrashReporterUtils.getPackageVersion(mContext);
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String crashTime = formatter.format(new Date());
        // The name is version, process name and time to the second, so two crashes of one process
        // in the same second map to the same path and the later write truncates the earlier file.
        String crashFileName = version + "-" + processName + "-" + crashTime + ".jca";
        String logPath = mCrashFileDir + File.separator + crashFileName;
        try {
            fos = new FileOutputStream(logPath);
            //Add CrashMsg
            String tag = "\n>>> CrashMsg <<<\n";
            fos.write(tag.getBytes());
            fos.write(crashMsg.getBytes());
            tag = "\n>>> CrashMsg End <<<\n";
            fos.write(tag.getBytes());

            tag = "\n>>> OtherInfo <<<\n";
            fos.write(tag.getBytes());
            String start = "Start time: " + timeFormatter.format(startTime);
            String crash = "Crash time: " + timeFormatter.format(new Date());
            // Only the hash of the first signing certificate is recorded; if this lookup throws,
            // the catch below ends the write and the later sections are skipped.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            Signature sign = signs[0];
            fos.write((start + "\n").getBytes());
            fos.write((crash + "\n").getBytes());
            fos.write(("Signature: " + sign.hashCode() + "\n").getBytes());

            // Each extra section runs an external command and copies its full output into the
            // report.
            if (needAdditionalLog(crashMsg)) {
                // 当前进程下的所有线程信息
                String pid = String.valueOf(android.os.Process.myPid());
                // Lists the threads of this process; stderr is merged so command errors land in
                // the report too.
                Process proc = new ProcessBuilder().command("ps", "-t", pid).redirectErrorStream(true).start();
                tag = "\n>>> Threads <<<\n";
                fos.write(tag.getBytes());
                writeLog(fos, proc.getInputStream());
                // Destroyed only after writeLog has read the whole output to end of stream.
                proc.destroy();

                // Dumps (-d) the last logSize lines of the main log at debug level and above, then
                // exits.
                proc = new ProcessBuilder().command("/system/bin/logcat", "-v",
                        "threadtime", "-t", String.valueOf(logSize), "-d", "*:D").redirectErrorStream(true).start();
                tag = "\n>>> Logcat <<<\n";
                fos.write(tag.getBytes());
                writeLog(fos, proc.getInputStream());
                proc.destroy();

                // Same dump for the events buffer, with no priority filter.
                proc = new ProcessBuilder().command("/system/bin/logcat", "-v",
                        "threadtime", "-b", "events", "-t", String.valueOf(logSize), "-d").redirectErrorStream(true).start();
                tag = "\n>>> Events <<<\n";
                fos.write(tag.getBytes());
                writeLog(fos, proc.getInputStream());
                proc.destroy();
            } else {
                AppLog.d("constructCrashLog: needAdditionalLog return false");
            }

            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return logPath;
    }

    /**
     * Accepts only a non-empty path and passes its absolute form, with the process name, to
     * Bingo.getInstance().postCrashReport; the file itself is not checked for existence.
     */
    private void postCrashReport(String logPath) {
        if (TextUtils.isEmpty(logPath)){
            AppLog.e("postCrashReport error: logPath null");
            return;
        }

        File crashLogFile = new File(logPath);
        Bingo.getInstance().postCrashReport(processName, crashLogFile.getAbsolutePath());
    }

    /**
     * Copies the stream line by line with \n endings until end of stream, then closes both reader
     * and stream; read or write errors are printed and end the copy without reaching the caller.
     */
    static void writeLog(FileOutputStream fos, InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            String line = br.readLine();
            while (line != null) {
                fos.write((line + "\n").getBytes());
                line = br.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only on Wi-Fi and when the trace text contains one of the listed names; matching is
     * plain substring, so a Caused by line or message text counts too, and only the first 4095
     * characters are searched because the trace is already cut.
     */
    private boolean needAdditionalLog(String crashInfo) {

        if (!CrashReporterUtils.isWifiOn(mContext)) {
            return false;
        }

        if (crashInfo.contains("IllegalStateException")
                || crashInfo.contains("OutOfMemoryError")
                || crashInfo.contains("TimeoutException")
                || crashInfo.contains("RuntimeException")
                || crashInfo.contains("BadTokenException")
                || crashInfo.contains("StackOverflowError")
                || crashInfo.contains("RemoteServiceException")
                || crashInfo.contains("IndexOutOfBoundsException")
                || crashInfo.contains("InflateException")
                || crashInfo.contains("VerifyError")
                || crashInfo.contains("UnsatisfiedLinkError")
                || crashInfo.contains("java.lang.Exception")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保存当前的错误次数
     *
     * @return 是否保存成功
     */
    private boolean saveErrorTimes(String errorTimes) {
        boolean isCreateDirSucces = createCrashDir(mCrashFileDir);
        AppLog.i("isCreateDirSucces = " + isCreateDirSucces);

        if (!isCreateDirSucces) {
            AppLog.e("saveErrorTimes: " + mCrashFileDir + "create failed, return");
            return false;
        }

        boolean isSaveSuccess = false;
        suffix = formatter.format(new Date());

        File file = new File(mCrashFileDir + File.separator + crashTag + suffix);
        // FileOutputStream below also creates a missing file, so a failed createNewFile here does
        // not by itself fail the save.
        if (!file.exists()) {
            try {
                boolean isSuccess = file.createNewFile();
                if (isSuccess) {
                    AppLog.i("文件>>>" + file.getAbsolutePath() + "创建成功");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(errorTimes.getBytes());
            fos.flush();
            isSaveSuccess = true;
            AppLog.i("save>>>errorTimes = " + errorTimes);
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

        return isSaveSuccess;
    }

    /**
     * True for an existing directory or a successful mkdirs; an empty or null path gives false,
     * and so does a path that exists as a regular file, because mkdirs then returns false.
     */
    private boolean createCrashDir(String crashDirPath) {
        AppLog.i("createCrashDir in, crashDirPath=" + crashDirPath);
        if (TextUtils.isEmpty(crashDirPath)) {
            AppLog.e("createCrashDir: dir null");
            return false;
        }

        boolean isCreateDirSucces = false;
        File crashDirFile = new File(crashDirPath);
        if (crashDirFile.exists() && crashDirFile.isDirectory()) {
            isCreateDirSucces = true;
            AppLog.i("createCrashDir: " + crashDirPath + " already exists");
        } else {
            AppLog.i("createCrashDir: " + crashDirPath + " dir not exists, try to create");
            isCreateDirSucces = crashDirFile.mkdirs();
        }
        return isCreateDirSucces;
    }

    /**
     * Any parse failure, e.g. the text abc in the counter file, gives 0; a negative number such as
     * -3 parses and is kept, and handleException then treats it as over the limit.
     */
    public int tryGetErrorTimesToday() {
        try {
            String strErrorTimes = getErrorTimesToday();
            crashCount = Integer.parseInt(strErrorTimes);
        } catch (Exception e) {
            crashCount = 0;
        }

        return crashCount;
    }

    /**
     * 得出当前的错误次数
     *
     * @return 错误次数
     */
    private String getErrorTimesToday() {
        boolean isCreateDirSucces = createCrashDir(mCrashFileDir);
        if (!isCreateDirSucces) {
            AppLog.e("getErrorTimesToday: " + mCrashFileDir + " create failed, return 0");
            return "0";
        }

        suffix = formatter.format(new Date());

        File file = new File(mCrashFileDir + File.separator + crashTag
                + suffix);

        // If createNewFile returns false, e.g. because the file appeared meanwhile, control falls
        // through to reading it.
        if (!file.exists()) {
            try {
                // 保存为第一次错误
                boolean isSuccess = file.createNewFile();

                if (isSuccess) {
                    AppLog.i("getErrorTimesToday file >>>" + file.getAbsolutePath() + "create success");
                    return "0";
                }
            } catch (IOException e) {
                return "0";
            }
        }

        BufferedReader br = null;
        String line = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            line = br.readLine();
            // An existing but empty file counts as one earlier report, not zero.
            if (TextUtils.isEmpty(line)) {
                line = "1";
            }

            AppLog.i("getErrorTimesToday >>> errorTimes=" + line);
            return line;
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

        // 如果是未知数据，则认定是这一天的第一次错误
        try {
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Writes the stack trace of ex, then each cause in turn, to crash-yyyyMMdd-HHmmss-millis.log
     * under the backup directory; the millisecond suffix keeps names distinct within one second,
     * and nothing is written if the directory cannot be made.
     */
    private void saveCrashLog2File(Throwable ex) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();

        AppLog.e("crash information = " + result);

        FileOutputStream fos = null;
        try {
            long timestamp = System.currentTimeMillis();
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String crashTime = formatter.format(new Date());
            String crashFileName = "crash-" + crashTime + "-" + timestamp + ".log";

            String crashDirPath = StorageConfigMgr.getInstance().getBingoBackupDir();
            File crashDirFile = new File(crashDirPath);
            AppLog.i("crashDirPath = " + crashDirPath);
            boolean isCreateDirSucces = false;
            if (crashDirFile.exists() && crashDirFile.isDirectory()) {
                isCreateDirSucces = true;
            } else {
                AppLog.i(crashDirFile + " dir not exist");
                isCreateDirSucces = crashDirFile.mkdirs();
            }

            AppLog.i("isCreateDirSucces = " + isCreateDirSucces);

            if (isCreateDirSucces) {
                String crashFilePath = crashDirFile + File.separator + crashFileName;
                fos = new FileOutputStream(crashFilePath);
                fos.write(result.getBytes());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
