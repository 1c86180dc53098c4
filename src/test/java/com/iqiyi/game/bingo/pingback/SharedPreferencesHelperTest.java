/*
 * Checks SharedPreferencesHelper, which keeps one instance per preferences name and reads and
 * writes typed values in the file of that name. A later lookup by the same name reaches values
 * written earlier, and empty or null keys are ignored. The day, show-count and activity-record
 * helpers take a context plus a user or activity name, and treat missing or invalid input as no
 * record.
 */
package com.iqiyi.game.bingo.pingback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iqiyi.game.bingo.SdkHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Simulates a new process before each test, so instances and values from an earlier test
        // do not leak into this one.
        SdkHarness.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valuesComeBackThroughTheSameNamedHelper() {
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(context, "game");
        helper.putStringValue("s", "v");
        helper.putIntValue("i", 3);
        helper.putLongValue("l", 4L);
        helper.putBooleanValue("b", true);

        SharedPreferencesHelper again = SharedPreferencesHelper.getInstance(context, "game");
        // Asking again for the same name returns the very same object.
        assertSame(helper, again);
        assertEquals("v", again.getStringValue("s"));
        assertEquals(3, again.getIntValue("i"));
        assertEquals(4L, again.getLongValue("l"));
        assertTrue(again.getBooleanValue("b"));

        // Writing null for a string reads back as null, the same as a missing key.
        again.putStringValue("s", null);
        assertNull(again.getStringValue("s"));
        again.clear();
        // clear must empty the underlying game file, which is checked through the platform
        // preferences rather than through the helper.
        assertEquals(0, context.getSharedPreferences("game", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void emptyKeysAreIgnored() {
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(context, "game");
        // Both the empty and the null key are tried: writes are dropped, and reads give the type
        // defaults null, 0, 0 and false.
        for (String key : new String[]{"", null}) {
            helper.putStringValue(key, "v");
            helper.putIntValue(key, 1);
            helper.putLongValue(key, 1L);
            helper.putBooleanValue(key, true);
            assertNull(helper.getStringValue(key));
            assertEquals(0, helper.getIntValue(key));
            assertEquals(0L, helper.getLongValue(key));
            assertFalse(helper.getBooleanValue(key));
        }
        // The file is still empty, so no write with a bad key was stored under some other name.
        assertEquals(0, context.getSharedPreferences("game", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void dayAndShowRecords() {
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(context, "game");
        // Before any saveTimeAndUID for u1 it is another day; right after saving, it no longer is.
        assertTrue(helper.isAnotherDay(context, "u1"));
        helper.saveTimeAndUID(context, "u1");
        assertFalse(helper.isAnotherDay(context, "u1"));

        // Show times default to 0 for a user with none saved.
        assertEquals(0, helper.getShowTimes(context, "u1"));
        helper.saveShowTimes(context, "u1", 5);
        assertEquals(5, helper.getShowTimes(context, "u1"));

        assertFalse(SharedPreferencesHelper.getActivityShowRecord(context, "act"));
        SharedPreferencesHelper.saveActivityShowRecord(context, "act");
        assertTrue(SharedPreferencesHelper.getActivityShowRecord(context, "act"));
        // A null context or an empty name is ignored when saving and reads as false when loading.
        SharedPreferencesHelper.saveActivityShowRecord(null, "x");
        SharedPreferencesHelper.saveActivityShowRecord(context, "");
        assertFalse(SharedPreferencesHelper.getActivityShowRecord(null, "act"));
        assertFalse(SharedPreferencesHelper.getActivityShowRecord(context, ""));
        // An int written under num in a file named num still reads as no record, and no exception
        // escapes.
        context.getSharedPreferences("num", Context.MODE_PRIVATE).edit().putInt("num", 1).commit();
        assertFalse(SharedPreferencesHelper.getActivityShowRecord(context, "num"));
    }
}
