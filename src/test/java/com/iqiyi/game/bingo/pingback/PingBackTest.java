/*
 * Tests the pingback path, where BingoPingBack sends its parameters as a query to the mock
 * pingback server. A pingback that fails is kept in the PingBackFailureCacheBingo preferences
 * under today's date, with entries joined by ∑. The next successful send, or the next start,
 * resends each kept entry and keeps again those that fail. The remaining tests drive the Retrofit
 * API directly. They cover the multipart upload call and how ExceptionHandle turns each kind of
 * failure into the ResponeThrowable code and message that BaseSubscriber passes to onError.
 */
package com.iqiyi.game.bingo.pingback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.iqiyi.game.bingo.SdkHarness;
import com.iqiyi.game.bingo.crashreporter.JavaThreadCrashHandler;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class PingBackTest {
    /**
     * These are the expected ResponeThrowable messages. NETWORK covers HTTP, unknown-host,
     * connect-timeout and connection failures; BUSY covers parse errors, socket timeouts and
     * anything unknown.
     */
    private static final String NETWORK = "网络连接出现问题，请检查网络设置";
    private static final String BUSY = "系统繁忙，请稍后再试";

    @Rule
    public final SdkHarness harness = new SdkHarness();

    /**
     * Reads today's whole queue as one string, or null when nothing is queued for today.
     */
    private static String saved(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PingBackFailureCacheBingo", Context.MODE_PRIVATE);
        return sp.getString(DateUtil.getToday(), null);
    }

    /** Waits until today's queue holds an entry, or until it is cleared. */
    private static String awaitSaved(Context context, boolean queued) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String s = saved(context);
            if (queued ? s != null && !s.isEmpty() : s == null) {
                break;
            }
            Thread.sleep(100);
        }
        return saved(context);
    }

    @Test
    public void failedPingbacksAreQueuedAndResentAtNextStart() throws Exception {
        // The first pingback gets a 500, which makes it fail and be queued.
        harness.pingback.enqueue(new MockResponse().setResponseCode(500));
        Context context = SdkHarness.start("game");
        // Calling the crash handler directly sends a java_crash pingback without killing a thread.
        JavaThreadCrashHandler.getInstance().handleException(new IllegalStateException("x"));
        assertEquals("java_crash", harness.pingback.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("bug_type"));
        assertTrue(awaitSaved(context, true).contains("bug_type=java_crash"));

        HashMap<String, String> entry = new HashMap<>();
        // The value holds =, &, a space and the ∑ separator itself, so the assertions below show
        // the entry survives storing and resending intact. The null product_type comes back as an
        // empty string.
        entry.put("game_id", "a=b&c d∑");
        entry.put("product_type", null);
        // Stores the pingback without sending it, so it waits for the next start beside the failed
        // one.
        BingoPingBack.getInstance().addBasicCrashParams(context).addOtherParams(entry).savePingbackOnly();

        SdkHarness.newProcess();
        SdkHarness.start("game");

        // The failed crash pingback is resent first and the saved one second. The second request
        // carries only the two keys given in entry.
        HttpUrl first = harness.pingback.takeRequest(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("java_crash", first.queryParameter("bug_type"));
        assertEquals("game", first.queryParameter("product_type"));
        HttpUrl second = harness.pingback.takeRequest(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("a=b&c d∑", second.queryParameter("game_id"));
        assertEquals("", second.queryParameter("product_type"));
        assertEquals(2, second.querySize());
        // Once everything has been resent, today's queue is removed.
        assertNull(awaitSaved(context, false));
    }

    @Test
    public void aSuccessResendsEachQueuedPingbackAndRequeuesThoseThatFail() throws Exception {
        // Only the pingback with game_id new succeeds; every other request gets a 500.
        harness.pingback.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean fresh = "new".equals(request.getRequestUrl().queryParameter("game_id"));
                return fresh ? new MockResponse().setBody("{}") : new MockResponse().setResponseCode(500);
            }
        });
        Context context = SdkHarness.device();
        // These three are only saved, never sent, so the first request to reach the server is the
        // one for new.
        for (String id : new String[]{"a", "b", "c"}) {
            BingoPingBack.getInstance().addBasicCrashParams(context)
                    .addOtherParams(Collections.singletonMap("game_id", id)).savePingbackOnly();
        }

        BingoPingBack.getInstance().addBasicCrashParams(context)
                .addOtherParams(Collections.singletonMap("game_id", "new")).postPingBack();

        List<String> sent = new ArrayList<>();
        // The success of new triggers a resend of a, b and c. The four requests can arrive in any
        // order, so they are sorted before comparing.
        for (int i = 0; i < 4; i++) {
            sent.add(harness.pingback.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("game_id"));
        }
        Collections.sort(sent);
        assertEquals(Arrays.asList("a", "b", "c", "new"), sent);
        List<String> queued = new ArrayList<>();
        // The three failed resends are queued again one at a time, so the queue is polled for up
        // to ten seconds until all three are back.
        for (int i = 0; i < 100 && queued.size() < 3; i++) {
            Thread.sleep(100);
            // Each queued entry is its query string, so a lone game_id entry reads back as
            // game_id=a.
            queued = new ArrayList<>(Arrays.asList(saved(context).split("∑")));
        }
        Collections.sort(queued);
        assertEquals(Arrays.asList("game_id=a", "game_id=b", "game_id=c"), queued);
    }

    @Test
    public void uploadFilesPostsItsHeadersAndPartsAsMultipart() throws Exception {
        // Builds the API against the log server's root, so the relative path upload resolves to
        // /upload.
        BaseApiService api = new Retrofit.Builder().baseUrl(harness.log.url("/"))
                .addConverterFactory(GsonConverterFactory.create()).build().create(BaseApiService.class);

        // The header map, the filename argument and the part map must all show up in the recorded
        // request checked below.
        api.uploadFiles("upload", Collections.singletonMap("X-Game", "g1"), "crash.log",
                Collections.singletonMap("log", RequestBody.create(MediaType.parse("text/plain"), "boom"))).execute();

        RecordedRequest request = harness.log.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/upload", request.getPath());
        assertEquals("g1", request.getHeader("X-Game"));
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"filename\"") && body.contains("\"crash.log\"") && body.contains("boom"));
    }

    /**
     * Returns the ResponeThrowable given to onError, or null when onNext received a JSON object
     * instead. With no reply given, the pingback server is shut down so the call fails to connect.
     * The one-slot queue carries whichever callback fires over to the test thread.
     */
    private ExceptionHandle.ResponeThrowable failure(MockResponse reply) throws Exception {
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        if (reply != null) {
            harness.pingback.enqueue(reply);
        } else {
            harness.pingback.shutdown();
        }
        RetrofitClient.getInstance(BingoPingBack.POSTURLMSG).createBaseApi().get("yxfc", new HashMap<String, String>(),
                new BaseSubscriber<JSONObject>() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        result.add(e);
                    }

                    @Override
                    public void onNext(JSONObject json) {
                        result.add(json);
                    }
                });
        Object got = result.poll(10, TimeUnit.SECONDS);
        return got instanceof ExceptionHandle.ResponeThrowable ? (ExceptionHandle.ResponeThrowable) got : null;
    }

    private static void assertMapped(int code, String message, ExceptionHandle.ResponeThrowable e) {
        assertEquals(code, e.code);
        assertEquals(message, e.message);
    }

    @Test
    public void failuresReachOnErrorAsTheirKind() throws Exception {
        // An A00000 body parses and reaches onNext, so no error comes back.
        assertNull(failure(new MockResponse().setBody("{\"code\":\"A00000\"}")));
        assertMapped(ExceptionHandle.ERROR.HTTP_ERROR, NETWORK, failure(new MockResponse().setResponseCode(500)));
        assertMapped(ExceptionHandle.ERROR.PARSE_ERROR, BUSY, failure(new MockResponse().setBody("<html>busy</html>")));
        // Must stay last among the request cases, because failure(null) shuts the pingback server
        // down for the rest of the test.
        assertMapped(ExceptionHandle.ERROR.NETWORD_ERROR, NETWORK, failure(null));

        // These exceptions are mapped directly, with no request, to cover kinds the mock server
        // does not produce here.
        assertMapped(ExceptionHandle.ERROR.UNKNOWHOST_ERROR, NETWORK,
                ExceptionHandle.handleException(new UnknownHostException("pingback.example")));
        // Both timeouts share TIMEOUT_ERROR but differ in message: a socket timeout reads as BUSY
        // and a connect timeout as NETWORK.
        assertMapped(ExceptionHandle.ERROR.TIMEOUT_ERROR, BUSY, ExceptionHandle.handleException(new SocketTimeoutException()));
        assertMapped(ExceptionHandle.ERROR.TIMEOUT_ERROR, NETWORK, ExceptionHandle.handleException(new ConnectTimeoutException()));
        assertMapped(ExceptionHandle.ERROR.UNKNOWN, BUSY, ExceptionHandle.handleException(new IllegalStateException()));
    }
}
