/*
 * A JUnit rule that gives each test a fresh SDK. before resets singletons and static caches by
 * reflection and points the pingback and log-upload URLs at two MockWebServers that answer
 * success. after deletes what write created and shuts both servers down. The static helpers
 * install a package with a versionName and a signature, start the SDK, list the upload folder, and
 * poll for files written on background threads.
 */
package com.iqiyi.game.bingo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.crashreporter.AnrHandler;
import com.iqiyi.game.bingo.crashreporter.JavaThreadCrashHandler;
import com.iqiyi.game.bingo.generic.CrashReportParams;
import com.iqiyi.game.bingo.logupload.LogUploadControl;
import com.iqiyi.game.bingo.pingback.BingoPingBack;
import com.iqiyi.game.bingo.pingback.SharedPreferencesHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Test rule: each test on a fresh process state, with both servers pointed at MockWebServer. It
 * starts the SDK as a game does, and writes the device files that the SDK reads.
 */
public final class SdkHarness extends ExternalResource {
    /**
     * Captured when the class loads, before any test installs a crash handler, so newProcess can
     * put the JVM's own handler back.
     */
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    public final MockWebServer pingback = new MockWebServer();
    public final MockWebServer log = new MockWebServer();
    /**
     * Files and folders made by write, in creation order, so removeCreated can delete them in
     * reverse.
     */
    private final List<File> created = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        newProcess();
        servers();
    }

    @Override
    protected void after() {
        removeCreated();
        try {
            pingback.shutdown();
            log.shutdown();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every singleton, as a new process start would. */
    public static void newProcess() throws Exception {
        // Field names are looked up by reflection, so renaming a field in the SDK breaks these
        // lines when the tests run, not when they compile.
        clear(Bingo.class, "mInstance");
        clear(JavaThreadCrashHandler.class, "instance");
        clear(AnrHandler.class, "instance");
        clear(NativeCrashHandler.class, "instance");
        clear(StorageConfigMgr.class, "instance");
        clear(CrashReportParams.class, "instance");
        clear(BingoPingBack.class, "bingoPingBack");
        Field loaded = BingoPingBack.class.getDeclaredField("isFirstPBFailure");
        loaded.setAccessible(true);
        loaded.set(null, false);
        // Cached preference helpers are dropped too, so a restarted SDK builds new helpers instead
        // of reusing the old ones.
        SharedPreferencesHelper.SharedPreferencesHelperContainer.spHelperMap.clear();
        // Without this, the next start would find the previous start's handler installed and pass
        // crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Gives the app the signature and versionName that a device's PackageInfo has. */
    public static Context device() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A copy with this versionName and one signature replaces the installed package. BingoTest
        // expects the 2.0.1, and JavaCrashTest expects the signature's hashCode in the log.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.versionName = "2.0.1";
        info.signatures = new Signature[]{new Signature("0a1b2c3d")};
        shadowOf(context.getPackageManager()).installPackage(info);
        return context;
    }

    /** Points both servers at MockWebServers, which answer success unless told otherwise. */
    private void servers() {
        // setFailFast answers with this response whenever the queue is empty, which it always is
        // here, so any number of requests get success.
        QueueDispatcher ok = new QueueDispatcher();
        ok.setFailFast(new MockResponse().setBody("{}"));
        pingback.setDispatcher(ok);
        QueueDispatcher accepted = new QueueDispatcher();
        accepted.setFailFast(new MockResponse().setBody("{\"code\":\"A00000\"}"));
        log.setDispatcher(accepted);
        // The SDK's static URL fields are overwritten so that all traffic reaches the local
        // servers. The SDK adds its own endpoint after /v5/yx/, which JavaCrashTest sees as
        // /v5/yx/yxfc.
        BingoPingBack.POSTURLMSG = pingback.url("/v5/yx/").toString();
        LogUploadControl.UPLOAD_URL = log.url("/naja/log/collect_log").toString();
    }

    /** Sets the product type and starts the SDK, as a game does. */
    public static Context start(String productType) throws Exception {
        Context context = device();
        // A null product type is allowed here; JavaCrashTest uses it to show that no pending
        // upload file is written.
        CrashReportParams.getInstance().setProduct_type(productType).setGame_id("g1");
        Bingo.getInstance().init(context);
        return context;
    }

    public static File uploadDir() {
        return new File(StorageConfigMgr.getInstance().getBingoUploadDir());
    }

    /**
     * Sorted, so results don't depend on File.list order; a folder that doesn't exist gives an
     * empty list.
     */
    public static List<String> names(File dir) {
        String[] names = dir.list();
        List<String> list = new ArrayList<>();
        if (names != null) {
            Collections.addAll(list, names);
            Collections.sort(list);
        }
        return list;
    }

    /** Lets a thread die of an uncaught exception, as a game's would. */
    public static void crashThread(String message) throws InterruptedException {
        // The exception reaches the default uncaught-exception handler without failing the test
        // thread. join returns only after that handler has run, since the dying thread runs it
        // before it ends.
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.start();
        t.join();
    }

    /** Writes a device file, remembering the folders and file it made. */
    public File write(String path, String text) throws IOException {
        File file = new File(path);
        List<File> dirs = new ArrayList<>();
        // Missing parent folders are collected outermost first, so they are recorded before the
        // file and deleted after it.
        for (File d = file.getParentFile(); d != null && !d.exists(); d = d.getParentFile()) {
            dirs.add(0, d);
        }
        created.addAll(dirs);
        file.getParentFile().mkdirs();
        // A file that already existed is overwritten but not recorded, so removeCreated leaves it
        // in place.
        if (!file.exists()) {
            created.add(file);
        }
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /** Removes what write made, innermost first. */
    public void removeCreated() {
        // Reverse order deletes the file before its folders. File.delete fails on a folder that
        // isn't empty, so a folder that gained other files stays.
        for (int i = created.size() - 1; i >= 0; i--) {
            created.get(i).delete();
        }
        created.clear();
    }

    /** The pending upload files of a type (".jca", ...), or of all types for "". */
    public static List<String> pending(String type) {
        List<String> list = new ArrayList<>();
        for (String name : names(uploadDir())) {
            // The name must end in the type and also contain "_to_upload" plus the type, as in
            // x.jca_123_to_upload.jca. With "", every name containing "_to_upload" matches.
            if (name.endsWith(type) && name.contains("_to_upload" + type)) {
                list.add(name);
            }
        }
        return list;
    }

    /** Waits up to ten seconds for a file whose name holds the part. */
    public static File await(File dir, String part) throws InterruptedException {
        // 100 rounds of 100 ms. Polling is needed because pending files and ANR logs appear from
        // other threads; the method returns null on timeout.
        for (int i = 0; i < 100; i++) {
            for (String name : names(dir)) {
                if (name.contains(part)) {
                    return new File(dir, name);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
