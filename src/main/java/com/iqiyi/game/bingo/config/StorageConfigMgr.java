/*
 * Resolves where report files are kept on disk, using one lazily created instance shared by the
 * process. Call init before any path getter, because every getter reads the application context
 * that init stores. init also makes sure the upload directory under the internal files directory
 * exists as a directory.
 */
package com.iqiyi.game.bingo.config;

import android.content.Context;

import java.io.File;

public class StorageConfigMgr {
    private static StorageConfigMgr instance = null;

    public static final String REPORT_INFO_BASETAG  = "report_info_";

    protected static final String CRASH_DIR = "bingo_report";

    protected boolean bNeedBackupToExternal = false;
    private Context mContext;

    public static final String FILE_POSTFIX_JAVA_CRASH = ".jca";
    public static final String FILE_POSTFIX_MANUAL_UPLOAD = ".log";
    public static final String FILE_POSTFIX_NATIVE_CRASH = ".nca";
    public static final String FILE_POSTFIX_ANR = ".anr";

    /**
     * Synchronized so that two threads making the first call at the same time still end up with a
     * single instance.
     */
    public static synchronized StorageConfigMgr getInstance() {
        if ( instance == null ){
            instance = new StorageConfigMgr();
        }
        return instance;
    }

    private StorageConfigMgr(){
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();

        String crashDir = getBingoUploadDir();
        // 创建日志存放目录，不存在则新建，如果is.file，则删除并新建
        File crashDirFile = new File(crashDir);
        // A plain file that holds the directory's name is deleted first, because mkdirs cannot
        // create a directory over it. Errors are only printed, so init still returns normally.
        if (!crashDirFile.exists() || !crashDirFile.isDirectory()) {
            try {
                if (crashDirFile.isFile()) {
                    crashDirFile.delete();
                }
                crashDirFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取本地日志FilesDir地址
     * @return FilesDir 地址
     */
    public String getBingoMainDir(){
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * 在需要备份到外存时，外存地址的 CRASH_DIR 目录
     * @return 外存备份地址
     */
    public String getBingoBackupDir(){
        return mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + CRASH_DIR;
    }

    /**
     * 获取 FilesDir CRASH_DIR 地址
     * @return FilesDir 崩溃日志目录
     */
    public String getBingoUploadDir(){
        // Goes through the singleton, which is this same object, and joins the files directory
        // with CRASH_DIR. AnrHandler writes its reports and its per-day count files here.
        return StorageConfigMgr.getInstance().getBingoMainDir() + File.separator + CRASH_DIR;
    }

    public boolean needBackupToExternal() {
        return bNeedBackupToExternal;
    }
}
