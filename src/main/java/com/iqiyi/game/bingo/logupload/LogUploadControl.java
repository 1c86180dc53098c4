/*
 * Saves crash and log payloads as pending files and later posts them, gzip-compressed, to a
 * collection endpoint. postGzipLog turns a LogUploadInfo into JSON and writes it through
 * restoreFile. The file's name carries the _to_upload tag and a suffix chosen by bug type, and
 * afterwards each suffix group in the upload directory is trimmed. postRemainedCrashFiles scans
 * that directory and hands each tagged file to repostGzipLog, which reads it on its own thread and
 * calls upload; it deletes other files unless their name contains report_info_. A pending file is
 * removed only after upload reports success, so failed ones wait for the next scan.
 */
package com.iqiyi.game.bingo.logupload;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class LogUploadControl {
    private static final String TAG = "GCSLogUploadControl";
    /**
     * Not final and read on each upload call, so reassigning it sends all later posts elsewhere.
     */
    public static String UPLOAD_URL = "http://log-tracker.example/naja/log/collect_log";
    /**
     * getRestoreFilePath puts this tag into every pending file name, and postRemainedCrashFiles
     * looks for it; changing it leaves existing pending files untagged, and the next scan deletes
     * them.
     */
    public static final String TAG_UPLOAD_FAILED = "_to_upload";

    public static final String INTENT_KEY_QIYIPLAY_WARNINGTYPE = "warningtype";
    public static final String INTENT_ACTION_QIYIPLAY_WARNING_UPDATE_SUC = "com.gitv.tvappstore.action.WARNING_UPDATE_SUC";
    public static final String INTENT_KEY_QIYIPLAY_LOGFILEPATH = "logfilepath";
    public static String BUG_TYPE_JAVA_CRASH = "java_crash";
    public static String BUG_TYPE_NATIVE_CRASH = "native_crash";
    public static String FILE_PATH_NATIVE_CRASH = "/data/tombstones/tombstone_00";
    public static String BUG_TYPE_ANR = "anr";
    public static String BUG_TYPE_QIYIPLAY_MANUAL_UPLOAD_DEF = "qiyiPlay_manual_upload_bug_def";

    /**
     * Per-suffix caps handed to the pruning calls at the end of postGzipLog: .jca 20, .log 10,
     * .nca 10, .anr 10.
     */
    private static final int MAX_FILE_NUM_JAVA_CRASH = 20;
    private static final int MAX_FILE_NUM_MANUAL_UPLOAD = 10;
    private static final int MAX_FILE_NUM_NATIVE_CRASH = 10;
    private static final int MAX_FILE_NUM_ANR = 10;

    /**
     * Sends nothing itself; it only stores the payload as a pending file for
     * postRemainedCrashFiles to pick up. A null info or an empty path returns before any file work
     * or pruning.
     */
    public static void postGzipLog(final LogUploadInfo logUploadInfo, final String crashFile, final String bugType) {
        if (TextUtils.isEmpty(crashFile) || (logUploadInfo == null)) {
            AppLog.e("postGzipLog: crashFile or logUploadInfo null");
            return;
        }
        AppLog.d("run: postGzipLog in, crashFile=" + crashFile);
        Gson gson = new Gson();
        String json = gson.toJson(logUploadInfo);
        AppLog.v("send logJson: " + json);
        // A failed write is retried once; the retry builds a fresh timestamped path, and
        // restoreFile has already deleted any partial file from the first try.
        String uploadFilePath = restoreFile(bugType, crashFile, json);
        if (TextUtils.isEmpty(uploadFilePath)) {
            uploadFilePath = restoreFile(bugType, crashFile, json);
        }
        // 数据准备失败, 直接删除本次记录的原始文件
        if (TextUtils.isEmpty(uploadFilePath)) {
            // Reached only when both tries fail; after a successful save the original file is left
            // in place.
            File file = new File(crashFile);
            if (file.exists()) {
                boolean res = file.delete();
                AppLog.d("postGzipLog fail: delete crash file:" + crashFile + ", success:" + res);
            }
        }

        // 删除多余的文件
        CrashReporterUtils.delCrashFilesIfOutOfLimit(StorageConfigMgr.getInstance().getBingoUploadDir(),
                MAX_FILE_NUM_JAVA_CRASH, false, new CrashReporterUtils.CrashFileFilter(".jca", null));
        // Pruning runs whether or not the save succeeded; each call gets the whole upload
        // directory and a filter on one suffix, the same suffixes getRestoreFilePath appends.
        CrashReporterUtils.delCrashFilesIfOutOfLimit(StorageConfigMgr.getInstance().getBingoUploadDir(),
                MAX_FILE_NUM_MANUAL_UPLOAD, false, new CrashReporterUtils.CrashFileFilter(".log", null));

        CrashReporterUtils.delCrashFilesIfOutOfLimit(StorageConfigMgr.getInstance().getBingoUploadDir(),
                MAX_FILE_NUM_NATIVE_CRASH, false, new CrashReporterUtils.CrashFileFilter(".nca", null));
        CrashReporterUtils.delCrashFilesIfOutOfLimit(StorageConfigMgr.getInstance().getBingoUploadDir(),
                MAX_FILE_NUM_ANR, false, new CrashReporterUtils.CrashFileFilter(".anr", null));
    }

    /**
     * 对于发送失败的日志, 尝试再次发送
     */
    private static void repostGzipLog(final String repostFile) {
        // An empty path returns without starting a thread.
        if(TextUtils.isEmpty(repostFile)) {
            AppLog.e("repostGzipLog: repostFile null");
            return;
        }
        // Runs on a new thread per file, so postRemainedCrashFiles returns at once and several
        // uploads can be in flight together.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.d("run: repostGzipLog in, repostFile=" + repostFile);
                BufferedReader reader = null;
                String json = null;
                StringBuilder logContent = new StringBuilder();
                try {
                    reader = new BufferedReader(new FileReader(repostFile));
                    String line = null;
                    while((line = reader.readLine()) != null) {
                        // Each line is prefixed with a newline, so the rebuilt text starts with a
                        // newline character and keeps one between lines; JSON parsing ignores this
                        // whitespace.
                        logContent.append("\n" + line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // If reading failed part way, only the lines read so far are sent; if nothing was
                // read, the string is empty, upload rejects it, and the file stays for a later
                // scan.
                json = logContent.toString();
                AppLog.v("resend logJson: " + json);
                boolean uploadSuccess = upload(json);
                // The file is deleted only on confirmed success, so a failed or rejected post is
                // tried again on the next postRemainedCrashFiles call.
                if(uploadSuccess) {
                    File file = new File(repostFile);
                    if (file.exists()) {
                        boolean res = file.delete();
                        AppLog.d("repostGzipLog: delete crash file:" + repostFile + ", success:" + res);
                    }
                }
            }
        }).start();
    }

    /**
     * 将存下的文件重新发送
     */
    public static void postRemainedCrashFiles() {
        AppLog.d("postRemainedCrashFiles: in");
        File dir = new File(StorageConfigMgr.getInstance().getBingoUploadDir());
        // A missing directory means nothing is pending, so the scan ends here.
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            String filePath = null;
            boolean res;
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null && files[i].exists()) {
                    filePath = files[i].getAbsolutePath();
                    if(!TextUtils.isEmpty(filePath)) {
                        // The tag is searched in the absolute path, while the report_info_ check
                        // below looks only at the file name.
                        if (filePath.contains(TAG_UPLOAD_FAILED)) {
                            repostGzipLog(filePath);
                        } else if(!files[i].getName().contains("report_info_")) {
                            // Anything neither tagged nor named with report_info_ is deleted, so
                            // other files put in this directory are removed on each scan.
                            res = files[i].delete();
                            AppLog.d("postRemainedCrashFiles: delete unexpected file:" + filePath
                                    + ", success:" + res);
                        }
                    }
                }
            }
        }
    }

    /**
     * 上传成功返回true；上传失败或异常时返回false
     */
    private static boolean upload(String json) {
        // An empty payload is refused before any connection is opened.
        if(TextUtils.isEmpty(json)) {
            AppLog.e("upload error: json null");
            return false;
        }
        boolean uploadSuccess = false;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection conn = null;
        OutputStream out = null;
        BufferedWriter bw = null;

        try {
            URL url = new URL(UPLOAD_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Connect and read each wait at most 30000 ms, so a stalled server makes the call
            // throw and return false instead of blocking the thread indefinitely.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The body is gzip-compressed below, so this header tells the server to inflate it
            // before reading the JSON.
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestMethod("POST");
            conn.connect();

            out = new GZIPOutputStream(conn.getOutputStream());
            bw = new BufferedWriter(new OutputStreamWriter(out));

            bw.write(json);
            bw.flush();
            // Closing the gzip stream writes its trailer and ends the request body;
            // getResponseCode then waits for the server's status.
            out.close();
            bw.close();
            int serverResponse = conn.getResponseCode();
            AppLog.v("upload res code:" + serverResponse);
            // Success needs both HTTP 200 and a JSON reply whose code equals "A00000"; any other
            // status or code leaves the result false, and an unparsable body throws into the
            // catch, which also yields false.
            if (serverResponse == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                StringBuffer responseString = new StringBuffer();
                String tmpStringReader;
                while ((tmpStringReader = bufferedReader.readLine()) != null) {
                    responseString.append(tmpStringReader);
                }
                inputStream.close();
                bufferedReader.close();
                AppLog.v("upload respond:" + responseString.toString());
                Gson gsn = new Gson();
                LogUploadResponse response =
                        gsn.fromJson(responseString.toString(), LogUploadResponse.class);
                if (response != null) {
                    if ("A00000".equals(response.getCode())) {
                        uploadSuccess = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            uploadSuccess = false;
        } finally {
            // Streams already closed above are closed again here; each close sits in its own try,
            // so one failure does not skip the rest.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // conn is still null when URL creation or openConnection throws, and the resulting
                // NullPointerException is absorbed by this catch.
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return uploadSuccess;
    }

    /**
     * 删除崩溃文件
     */
    private static void deleteCrashFileInUploadDir(String bugType, String crashFile) {
        if(TextUtils.isEmpty(crashFile)) {
            AppLog.e("deleteCrashFileInUploadDir: crashFile null");
            return;
        }
        // native_crash 和 anr 的文件不删除
        if (BUG_TYPE_NATIVE_CRASH.equals(bugType) || BUG_TYPE_ANR.equals(bugType)) {
            return;
        } else {
            // Every other bug type, null included, reaches this branch and deletes the file if it
            // exists.
            File file = new File(crashFile);
            if (file.exists()) {
                boolean res = file.delete();
                AppLog.d("deleteCrashFileInUploadDir: delete crash file:" + crashFile + ", success:" + res);
            }
        }
    }

    /**
     * 将json日志内容保存至新的待上传文件中，便于之后重新上传
     */
    private static String restoreFile(String bugType, String originFile, String json) {
        // Returns the written path, or null when the input is empty, no path can be built, or the
        // write fails.
        AppLog.d("restoreFile: in, originFile=" + originFile);
        if(TextUtils.isEmpty(originFile) || TextUtils.isEmpty(json)) {
            AppLog.e("restoreFileIfUploadFailed: originFile or json null");
            return null;
        }
        boolean restoreSuccess = false;
        String restoreFilepath = getRestoreFilePath(bugType, originFile);
        if(TextUtils.isEmpty(restoreFilepath)) {
            AppLog.e("restoreFileIfUploadFailed error restoreFilepath:" + restoreFilepath);
            return null;
        }
        File newFile = new File(restoreFilepath);
        OutputStream outputStream = null;
        BufferedWriter bufferedWriter = null;
        try {
            // FileOutputStream creates the file or truncates an existing one, so a retry that
            // lands on the same millisecond path overwrites it.
            outputStream = new FileOutputStream(newFile);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            bufferedWriter.write(json);
            bufferedWriter.flush();
            outputStream.close();
            bufferedWriter.close();
            restoreSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Logged before the success check, so a failed write reports the size of the partial file.
        AppLog.i("KPI bingo restore length:" + newFile.length());
        if (!restoreSuccess) {
            // A partial pending file would be resent as broken JSON, so it is removed.
            newFile.delete();
            return null;
        }
        return restoreFilepath;
    }

    private static String getRestoreFilePath(String bugType, String originFile) {
        // Builds originFile + "_" + current millis + "_to_upload" + suffix.
        if(TextUtils.isEmpty(originFile)) {
            AppLog.e("getRestoreFilePath: originFile null");
            return null;
        }
        String suffix = null;
        // ANR and native crash paths are first mapped through
        // CrashReporterUtils.getCrashUpLoadPath; java crashes keep the given path, and any other
        // bug type, null included, gets .log.
        if (BUG_TYPE_ANR.equals(bugType)) {
            suffix = ".anr";
            originFile = CrashReporterUtils.getCrashUpLoadPath(originFile);
        } else if (BUG_TYPE_JAVA_CRASH.equals(bugType)) {
            suffix = ".jca";
        } else if (BUG_TYPE_NATIVE_CRASH.equals(bugType)) {
            suffix = ".nca";
            originFile = CrashReporterUtils.getCrashUpLoadPath(originFile);
        } else {
            suffix = ".log";
        }
        // Example: java_crash, originFile "/up/c1" and a clock of 1234 give
        // "/up/c1_1234_to_upload.jca", which carries the tag postRemainedCrashFiles looks for and
        // the suffix the .jca pruning filter uses.
        String restoreFilepath = originFile + "_" + System.currentTimeMillis() + TAG_UPLOAD_FAILED + suffix;
        AppLog.d("getRestoreFilePath: return:" + restoreFilepath);
        return restoreFilepath;
    }
}
