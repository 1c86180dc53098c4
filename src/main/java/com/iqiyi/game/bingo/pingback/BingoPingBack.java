/*
 * Builds a parameter map for one pingback, sends it through RetrofitClient, and keeps unsent maps
 * in a queue that is persisted to SharedPreferences under the key for today's date. A caller takes
 * the singleton and calls addBasicCrashParams first, because it sets the context and creates the
 * map that addOtherParams writes into. It then calls postPingBack or savePingbackOnly. The static
 * linkedList is the queue; when it is empty, it is loaded once per process from the stored string.
 * A failed send appends the map that was sent; a successful send resends the queued maps and
 * rewrites the stored copy.
 */
package com.iqiyi.game.bingo.pingback;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.game.bingo.utils.AppLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class BingoPingBack {
    //pingback 上报地址
    public static String POSTURLMSG = "http://pingback.example/v5/yx/";
    public static String POST_YXFC = "yxfc";

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static BingoPingBack bingoPingBack;
    /**
     * The pingback being built; resendPreviousPingback and the success loop also replace it with
     * maps taken from the queue.
     */
    private Map<String, String> map = null;
    private static LinkedList<Map<String, String>> linkedList = null;
    /**
     * Name of the preferences file; inside it, each day's queue is stored under the key
     * DateUtil.getToday().
     */
    private final String SP_PING_BACK_FAILURE_CACHE = "PingBackFailureCacheBingo";

    /**
     * Static, so once a load has been attempted, no later instance or call reloads the stored
     * queue in this process.
     */
    private static boolean isFirstPBFailure = false;
    private Context context;


    private BingoPingBack() {
        super();
        linkedList = new LinkedList<Map<String, String>>();
    }

    public static BingoPingBack getInstance() {
        if (null == bingoPingBack) {
            bingoPingBack = new BingoPingBack();
        }
        return bingoPingBack;
    }

    /**
     * Must run before addOtherParams. Without a context, queued maps stay in memory only and are
     * not written to preferences.
     */
    public BingoPingBack addBasicCrashParams(Context context) {
        this.context = context;
        map = new HashMap<String, String>();
        return this;
    }

    /**
     * A null or empty argument is skipped. Keys already in the map are overwritten by the new
     * values.
     */
    public BingoPingBack addOtherParams(Map<String, String> otherParams) {
        if (null != otherParams && !otherParams.isEmpty()) {
            map.putAll(otherParams);
        }
        return this;
    }

    /**
     * 只存储pingback，仅仅banner活动调用
     * 内部会把当前pingback数据保存起来，下次POST的时候会先发送之前错误的数据到服务器
     * 不改变原地址
     */
    public void savePingbackOnly() {
        AppLog.d("savePingback data");
        // The stored queue is loaded before appending, so the rewrite below keeps entries saved by
        // earlier runs.
        tryGetFailureLinkedList();
        if (linkedList != null) {
            linkedList.add(map);
            if (null == context) {
                AppLog.e("savePingbackOnly null context!");
                return;
            }
            SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE).putStringValue(DateUtil.getToday(), savePBFailureURL(linkedList));
        }
    }

    /**
     * 重新发送上一条pingback，仅仅banner活动调用
     */
    public void resendPreviousPingback() {
        tryGetFailureLinkedList();
        if (linkedList != null && linkedList.size() > 0) {
            // The queue head becomes the current map. The send is asynchronous, so the removal
            // below runs before its result arrives, and a failure later appends the same map again
            // at the tail.
            map = linkedList.get(0);
            postPingBack();
            linkedList.remove(map);
            map.get("");
            if (null == context) {
                return;
            }
            SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE).putStringValue(DateUtil.getToday(), savePBFailureURL(linkedList));
        }
    }

    /**
     * Loads only if no load has happened yet and the queue is empty. With a null context the flag
     * stays false, so a later call that has a context can still load.
     */
    protected void tryGetFailureLinkedList() {
        if (!isFirstPBFailure && linkedList.size() == 0) {
            if (null != context) {
                getFailureLinkedList(context);
            }
        }
    }

    /**
     * Sends the current map to POST_YXFC under POSTURLMSG. A failure queues the map that was sent.
     */
    public void postPingBack() {

        tryGetFailureLinkedList();
        // Captured because the map field can be replaced before the response arrives, so onError
        // queues the map that was actually sent.
        final Map<String, String> sentMap = map;

        RetrofitClient.getInstance(POSTURLMSG).createBaseApi().get(
                POST_YXFC,
                map,
                new BaseSubscriber<JSONObject>() {

                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        AppLog.d("send pingback failed:" + e.toString());
                        if (null != e) {
                            e.printStackTrace();
                        }
                        if (linkedList != null) {
                            // The failed map goes to the tail, and the whole queue is then written
                            // back for today.
                            linkedList.add(sentMap);
                            if (null == context) {
                                return;
                            }
                            SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE).putStringValue(DateUtil.getToday(), savePBFailureURL(linkedList));
                        }
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        AppLog.d("send pingback success:" + jsonObject);
                        // After a success, the entries queued at that moment are sent again from
                        // the head and removed, and the saved copy is rewritten after each removal.
                        if (linkedList != null && linkedList.size() > 0) {
                            // The size is read once. For example, with 3 queued maps, i runs from
                            // 0 to 2 and each pass takes the current head, so the three go out in
                            // queue order.
                            int size = linkedList.size();
                            for (int i = 0; i < size; i++) {
                                map = linkedList.get(0);
                                postPingBack();
                                linkedList.remove(map);
                                if (null == context) {
                                    // With no context, only the first queued map is resent and
                                    // removed before returning.
                                    return;
                                }
                                SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE).putStringValue(DateUtil.getToday(), savePBFailureURL(linkedList));
                            }
                        } else {
                            // Clears the whole preferences file, including keys for other days.
                            SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE).clear();
                        }

                    }
                });
    }

    /**
     * Joins the serialized maps with "∑". Two maps A and B give "A∑B", and an empty or null list
     * gives "", which is stored as the value.
     */
    private String savePBFailureURL(LinkedList<Map<String, String>> linkedList) {
        StringBuffer stringBuffer = new StringBuffer();
        if (linkedList != null && linkedList.size() > 0) {
            for (int i = 0; i < linkedList.size(); i++) {
                stringBuffer.append(StringUtil.transMapToString(linkedList.get(i)));
                if (i != (linkedList.size() - 1)) {
                    stringBuffer.append("∑");
                }
            }
            return stringBuffer.toString();
        } else {
            return "";
        }
    }

    /**
     * Splits today's stored string on "∑"; null or empty gives an empty list. A serialized map
     * containing "∑" would be split into two entries.
     */
    private LinkedList getPBFailureURL(Context context) {
        String urls = SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE).getStringValue(DateUtil.getToday());
        LinkedList<String> urlList = new LinkedList<String>();
        if (!TextUtils.isEmpty(urls) && urls.length() > 0) {
            String[] url = urls.split("∑");
            if (url.length > 0) {
                for (String string : url) {
                    urlList.add(string);
                }
            }
        }
        return urlList;
    }

    public void getFailureLinkedList(Context context) {
        LinkedList<String> linkedListStr = getPBFailureURL(context);
        // The flag is set even when nothing was stored, and parsed maps are appended after
        // whatever the queue already holds.
        isFirstPBFailure = true;
        if (linkedListStr != null && linkedListStr.size() > 0) {
            for (int i = 0; i < linkedListStr.size(); i++) {
                Map<String, String> map = StringUtil.transStringToMap(linkedListStr.get(i));
                linkedList.add(map);
            }
        }
    }

}
