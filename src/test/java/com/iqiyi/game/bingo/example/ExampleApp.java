/*
 * Robolectric runs the Game application below as the app under test. Its onCreate first fakes the
 * device details and points the SDK's two upload URLs at a local mock server, then sets the crash
 * report parameters, and only then initialises Bingo. The single test lets a worker thread die
 * from an uncaught exception and prints, in sorted order, what Bingo has left in its upload
 * directory.
 */
package com.iqiyi.game.bingo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.generic.CrashReportParams;
import com.iqiyi.game.bingo.logupload.LogUploadControl;
import com.iqiyi.game.bingo.pingback.BingoPingBack;

import java.io.File;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A game that starts Bingo, then loses a thread to an uncaught exception. Run it with
 * mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.Game.class)
public class ExampleApp {

    public static class Game extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Runs before Bingo.getInstance().init so that the installed package info and both
            // redirected URLs are already in place when the SDK starts.
            device();
            CrashReportParams.getInstance().setProduct_type("example_game").setGame_id("1001");
            Bingo.getInstance().init(this);
        }

        /** What a device gives and Robolectric doesn't: a signature, a versionName and the two servers. */
        private void device() {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                info.versionName = "1.0";
                info.signatures = new Signature[]{new Signature("0a1b2c3d")};
                // Reinstalls the package through the shadow package manager, which is how the
                // versionName and signature set above become visible to later getPackageInfo
                // calls.
                shadowOf(getPackageManager()).installPackage(info);
                MockWebServer server = new MockWebServer();
                QueueDispatcher replies = new QueueDispatcher();
                // Fail-fast mode answers every request with this body, so any number of pingbacks
                // and log posts get a reply without enqueuing each one.
                replies.setFailFast(new MockResponse().setBody("{\"code\":\"A00000\"}"));
                server.setDispatcher(replies);
                BingoPingBack.POSTURLMSG = server.url("/v5/yx/").toString();
                LogUploadControl.UPLOAD_URL = server.url("/naja/log/collect_log").toString();
            } catch (Exception e) {
                // Any failure here aborts application creation, and with it the test, rather than
                // letting Bingo start on an unprepared device.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void crashAThread() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("example crash");
        }, "game-worker");
        worker.start();
        // join returns only after the thread has died and its uncaught-exception handling has run
        // on it, so the listing below sees what the crash wrote.
        worker.join();

        File dir = new File(StorageConfigMgr.getInstance().getBingoUploadDir());
        String[] names = dir.list();
        Arrays.sort(names);
        System.out.println("Bingo upload directory " + dir + ":");
        for (String name : names) {
            System.out.println("  " + name);
        }
    }
}
