/*
 * Checks how CrashReportParams builds its parameter maps from a fresh singleton holding game_id
 * g1, bug_type anr and product_type game. The tests compare the thirteen base keys with the extend
 * parameters added on top. getCurParamMap returns the base keys with the extend keys written last,
 * while addCurParams copies only the base keys into a caller's map.
 */
package com.iqiyi.game.bingo.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.iqiyi.game.bingo.SdkHarness;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportParamsTest {
    private CrashReportParams params;

    @Before
    public void setUp() throws Exception {
        // Resets the singleton, so extend parameters added by one test do not carry into the next.
        SdkHarness.newProcess();
        params = CrashReportParams.getInstance().setGame_id("g1").setBug_type("anr").setProduct_type("game");
    }

    private static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void curParamMapIsFreshWithExtendParamsLast() {
        params.addExtendParams(map("bug_type", "custom", "channel", "store"));

        // Changing the returned map must not reach the next call, which shows that each call
        // builds a new map.
        HashMap<String, String> first = params.getCurParamMap();
        first.put("game_id", "changed");
        HashMap<String, String> infos = params.getCurParamMap();

        assertNotSame(first, infos);
        assertEquals("g1", infos.get("game_id"));
        // The extend value custom wins over the base bug_type anr because extend keys are written
        // last. The 13 base keys plus the new channel key give 14.
        assertEquals("custom", infos.get("bug_type"));
        assertEquals("store", infos.get("channel"));
        assertEquals("game", infos.get("product_type"));
        assertEquals(14, infos.size());
    }

    @Test
    public void addCurParamsWritesBaseKeysOnly() {
        params.addExtendParams(map("channel", "store"));
        HashMap<String, String> infos = map("game_id", "old", "mine", "kept");

        // The caller's game_id is overwritten and its own key mine survives, so 13 base keys plus
        // mine give 14, with the extend key channel left out. The null map passed next must be
        // accepted without an exception.
        params.addCurParams(infos);
        params.addCurParams(null);

        assertEquals("g1", infos.get("game_id"));
        assertEquals("kept", infos.get("mine"));
        assertEquals("46", infos.get("yx_func"));
        assertEquals(null, infos.get("channel"));
        assertEquals(14, infos.size());
    }

    @Test
    public void addExtendParamsIgnoresEmptyAndReplacesRepeatedKeys() {
        // Null and empty maps add nothing, so the count stays at the 13 base keys.
        params.addExtendParams(null).addExtendParams(new HashMap<String, String>());
        assertEquals(13, params.getCurParamMap().size());

        params.addExtendParams(map("channel", "store")).addExtendParams(map("channel", "web"));
        assertEquals("web", params.getCurParamMap().get("channel"));
    }
}
