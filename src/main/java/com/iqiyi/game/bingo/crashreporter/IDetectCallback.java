package com.iqiyi.game.bingo.crashreporter;

import java.io.File;

/**
 * Reports the result of checking an ANR file: it is missing, unreadable, or found along with the
 * time it was found.
 */
public interface IDetectCallback {
    void onFileNotExist();
    void onFileCannotRead();
    void onANR(File anrFile, boolean success, long time);
}
