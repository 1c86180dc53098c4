/*
 * crashPingback builds the request on the shared BingoPingBack: the basic crash fields first, then
 * the caller's params, then the post. getInstance lazily creates one controller under a class
 * lock.
 */
package com.iqiyi.game.bingo.pingback;

import android.content.Context;

import java.util.Map;

public class PingBackController {
    private static PingBackController instance;

    public static synchronized PingBackController getInstance() {
        if (instance == null) {
            instance = new PingBackController();
        }
        return instance;
    }

    /**
     * Sends one crash's report parameters as a pingback.
     */
    public void crashPingback(Context context, Map<String, String> params) {
        BingoPingBack.getInstance().addBasicCrashParams(context).addOtherParams(params).postPingBack();
    }
}
