/*
 * Polls the ANR trace file's modification time on its own thread to notice a dump being written,
 * and reports it once writing has stopped. run first checks that the file exists and can be read,
 * and reports either failure through the callback instead of polling. In the loop, a changed time
 * raises loop and polls again after 800 ms. The first unchanged poll after one or more changes
 * calls onANR with the trace file and clears the count. With no change at all, the next poll comes
 * 3 s later. trySleep stores the latest time as the baseline for the next comparison.
 */
package com.iqiyi.game.bingo.crashreporter;

import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.File;

final class ANRLoopRunnable implements Runnable {
    /**
     * Modification time seen at the previous poll; each poll compares against it, and trySleep
     * replaces it.
     */
    private long lastModified;
    /**
     * Number of polls in a row that found the time changed; an unchanged poll while this is
     * positive means writing has stopped.
     */
    private int loop = 0;
    private IDetectCallback mIDetectCallback;

    public ANRLoopRunnable(IDetectCallback callback) {
        mIDetectCallback = callback;
    }

    @Override
    public void run() {
        // A missing or unreadable file is reported once and run returns, so the thread ends
        // without ever polling.
        if (mIDetectCallback == null) return;
        //file not exist
        if (!exists()) {
            mIDetectCallback.onFileNotExist();
            return;
        }
        //can not read
        if (!canRead()) {
            mIDetectCallback.onFileCannotRead();
            return;
        }
        lastModified = lastModified();
        while (!interrupted()) {
            long last = lastModified();
            // Example in ms: the baseline is 1000 and a poll sees 1500, so loop becomes 1 and the
            // next poll is 800 ms later. That poll sees 1500 again, so onANR fires and loop
            // returns to 0.
            if (last != lastModified) {
                loop++;
                AppLog.fw("last != lastModified" + loop);
                trySleep(last, 800);
            } else if (loop > 0) {
                AppLog.fw("loop > 0");
                // The trace file is fetched again here; if it is null, no callback is made, but
                // loop is still reset.
                File logFile = Bingo.getInstance().getTraceFile();
                if(logFile != null) {
                    mIDetectCallback.onANR(logFile, true, System.currentTimeMillis());
                }
                loop = 0;
                trySleep(last, 1000);
            } else {
                trySleep(last, 3000);
            }
        }

    }

    private  void trySleep(long last, long sleepTime) {
        lastModified = last;
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {

        }
    }

    private long lastModified() {
        // Returns 0 when there is no file, so a file that disappears or reappears also counts as a
        // change.
        long time= 0;
        File localFile = Bingo.getInstance().getTraceFile();
        if (localFile != null && localFile.exists()) {
            time = localFile.lastModified();
        }
        return time;
    }

    private boolean canRead() {
        boolean readFlag = false;
        File localFile = Bingo.getInstance().getTraceFile();
        if (localFile != null && localFile.exists()) {
            readFlag = localFile.canRead();
            AppLog.fw("can read anr file?"+readFlag);
        }
        return readFlag;
    }

    private boolean exists() {
        File localFile = Bingo.getInstance().getTraceFile();
        boolean fileExist = (localFile != null && localFile.exists());
        AppLog.d("anr file exist?"+fileExist);
        return fileExist;
    }

    /**
     * Always false, and the class is final, so the loop keeps running for the whole life of the
     * thread.
     */
    protected boolean interrupted(){
        return false;
    }
}
