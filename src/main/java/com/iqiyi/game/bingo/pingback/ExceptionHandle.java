/*
 * Converts any Throwable raised by a request into a ResponeThrowable that carries a numeric code
 * from ERROR and a Chinese user-facing message. handleException tests types in a fixed order and
 * the first match wins. The BaseSubscriber onError in BingoPingBack receives this type.
 */
package com.iqiyi.game.bingo.pingback;

import android.net.ParseException;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

public class ExceptionHandle {

    /**
     * These statuses appear only as case labels, and every one of them reaches the same default
     * branch.
     */
    private static final int UNAUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int NOT_FOUND = 404;
    private static final int REQUEST_TIMEOUT = 408;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int GATEWAY_TIMEOUT = 504;

    public static ResponeThrowable handleException(Throwable e) {
        ResponeThrowable ex;
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            ex = new ResponeThrowable(e, ERROR.HTTP_ERROR);
            // Every status, listed or not, gets the network message. The code stays HTTP_ERROR
            // (1003), and the HTTP status survives only in the wrapped cause.
            switch (httpException.code()) {
                case UNAUTHORIZED:
                case FORBIDDEN:
                case NOT_FOUND:
                case REQUEST_TIMEOUT:
                case GATEWAY_TIMEOUT:
                case INTERNAL_SERVER_ERROR:
                case BAD_GATEWAY:
                case SERVICE_UNAVAILABLE:
                default:
                    ex.message = "网络连接出现问题，请检查网络设置";
                    break;
            }
            return ex;
        } else if (e instanceof ServerException) {
            ServerException resultException = (ServerException) e;
            // Keeps the server's own code instead of an ERROR constant, but overwrites its
            // message.
            ex = new ResponeThrowable(resultException, resultException.code);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            // Gson, org.json and Android parse failures all map to PARSE_ERROR (1001).
            ex = new ResponeThrowable(e, ERROR.PARSE_ERROR);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        } else if (e instanceof ConnectException) {
            ex = new ResponeThrowable(e, ERROR.NETWORD_ERROR);
            ex.message = "网络连接出现问题，请检查网络设置";
            return ex;
        } else if (e instanceof SSLHandshakeException) {
            ex = new ResponeThrowable(e, ERROR.SSL_ERROR);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        } else if (e instanceof ConnectTimeoutException) {
            // Connect timeouts and socket timeouts (below) share TIMEOUT_ERROR (1006) but get
            // different messages: network versus busy.
            ex = new ResponeThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "网络连接出现问题，请检查网络设置";
            return ex;
        } else if (e instanceof SocketTimeoutException) {
            ex = new ResponeThrowable(e, ERROR.TIMEOUT_ERROR);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        } else if (e instanceof UnknownHostException) {
            ex = new ResponeThrowable(e, ERROR.UNKNOWHOST_ERROR);
            ex.message = "网络连接出现问题，请检查网络设置";
            return ex;
        } else if (e instanceof SSLPeerUnverifiedException) {    //证书验证失败
            ex = new ResponeThrowable(e, ERROR.SSL_PEER_UNVERIFIED_EXCEPTION);
            ex.message = "证书验证出现问题，请检查网络设置";
            return ex;
        } else {
            // Any type not matched above becomes UNKNOWN (1000) with the busy message.
            ex = new ResponeThrowable(e, ERROR.UNKNOWN);
            ex.message = "系统繁忙，请稍后再试";
            return ex;
        }
    }

    /**
     * 约定异常
     */
    public class ERROR {
        /**
         * 未知错误
         */
        public static final int UNKNOWN = 1000;
        /**
         * 解析错误
         */
        public static final int PARSE_ERROR = 1001;
        /**
         * 网络错误
         */
        public static final int NETWORD_ERROR = 1002;
        /**
         * 协议出错
         */
        public static final int HTTP_ERROR = 1003;

        /**
         * 证书出错
         */
        public static final int SSL_ERROR = 1005;
        /**
         * 连接超时
         */
        public static final int TIMEOUT_ERROR = 1006;
        /**
         * 不知服务器地址
         */
        public static final int UNKNOWHOST_ERROR = 1007;
        /**
         * 证书未通过验证
         */
        public static final int SSL_PEER_UNVERIFIED_EXCEPTION = 1008;

    }

    /**
     * An inner, non-static class, so creating one needs an enclosing ExceptionHandle. Its message
     * field is separate from Throwable's getMessage().
     */
    public class ServerException extends RuntimeException {
        public int code;
        public String message;
    }

    /**
     * Static, so it can be built without an ExceptionHandle. handleException overwrites message
     * after construction.
     */
    public static class ResponeThrowable extends Exception {
        public int code;
        public String message;

        public ResponeThrowable(Throwable throwable, int code) {
            super(throwable);
            this.code = code;
            // Starts as the cause's own message. A null throwable throws NullPointerException
            // here.
            this.message = throwable.getMessage();
        }
    }

}
