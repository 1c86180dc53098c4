/*
 * StorageConfigMgr.init finds a plain file where the bingo_report folder belongs and must leave a
 * folder in its place.
 */
package com.iqiyi.game.bingo.config;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iqiyi.game.bingo.SdkHarness;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageConfigMgrTest {

    @Test
    public void initReplacesAPlainFileWithTheUploadDir() throws Exception {
        SdkHarness.newProcess();
        Context context = SdkHarness.device();
        File dir = new File(context.getFilesDir(), "bingo_report");
        dir.getParentFile().mkdirs();
        // createNewFile has to succeed, so the test really starts from a file rather than an
        // existing folder.
        assertTrue(dir.createNewFile());

        StorageConfigMgr.getInstance().init(context);

        assertTrue(dir.isDirectory());
    }
}
