/*
 * Holds one shared set of crash-report fields and turns them into a flat string map for upload.
 * Callers fetch the shared object with getInstance, fill it through chained setters that each
 * return that same object, then read it back. getCurParamMap builds a fresh map from the fields,
 * while addCurParams writes the fields into a map the caller supplies. Device model and OS version
 * are read from DeviceInfo once, when an object is created, and no setter here changes them.
 */
package com.iqiyi.game.bingo.generic;

import com.iqiyi.game.bingo.pingback.DeviceInfo;

import java.util.HashMap;

public class CrashReportParams {

    /**
     * Keys of the upload map; getCurParamMap and addCurParams write each field under its matching
     * key, so renaming a constant changes the key in every map they produce.
     */
    public static final String QIYI_ID = "qiyi_id";
    public static final String GAME_ID = "game_id";
    public static final String GAME_ID_2 = "game_id2";
    public static final String QD_SOURCE = "qd_source";
    public static final String SDK_VER = "sdk_ver";
    public static final String SDK_MVER = "sdk_mver";
    public static final String PRODUCT_TYPE = "product_type";
    public static final String BUG_TYPE = "bug_type";
    public static final String LOG_NAME = "log_name";
    public static final String TERMINAL = "terminal";
    public static final String YX_FUNC = "yx_func";
    public static final String DEVICETYPE = "devicetype";
    public static final String DEVICE_VER = "device_ver";

    private static CrashReportParams instance = null;

    /**
     * Created on the first call and reused afterwards, so every caller reads and changes the same
     * fields.
     */
    public static CrashReportParams getInstance() {
        if (instance == null) {
            instance = new CrashReportParams();
        }
        return instance;
    }


    /**
     * Reached from CrashReportParamsBuilder.build; it creates a separate object, not the one
     * getInstance returns.
     */
    @Deprecated
    public CrashReportParams(CrashReportParamsBuilder builder) {
        //Do Nothing
    }

    /**
     * Private, so outside code can reach an instance only through getInstance or the deprecated
     * builder constructor.
     */
    private CrashReportParams() {
        //Do Nothing
    }

    // process name when app running
    private String mProcessName;
    private String mPackageName;
    private String mAppVersion;

    private String crpo;
    private boolean mDisableNativeReport;

    protected static final String DEFAULT_STR = "";

    /**
     * Identifier fields start as the empty string, so the map carries "" rather than null until a
     * setter runs; a setter given null stores null.
     */
    private String qiyi_id = DEFAULT_STR;
    private String game_id = DEFAULT_STR;
    private String game_id2 = DEFAULT_STR;
    /**
     * terminal and yx_func have no setter here, so every map carries these initial values unless a
     * subclass assigns them.
     */
    protected String terminal = "1";
    protected String yx_func = "46";
    /**
     * Evaluated when the object is constructed, so the map reports the device and OS as read at
     * that moment.
     */
    protected String devicetype = DeviceInfo.getDevice();// 设备型号
    private String qd_source = DEFAULT_STR;
    private String sdk_ver = DEFAULT_STR;
    private String sdk_mver = DEFAULT_STR;
    protected String device_ver = DeviceInfo.getOSVersion();// 操作系统版本
    protected String bug_type = DEFAULT_STR;// 上报日志类型：java_crash、native_crash、anr
    protected String log_name = DEFAULT_STR;
    /**
     * Unlike the other strings this starts as null, so until setProduct_type runs the map holds a
     * null value under product_type.
     */
    private String product_type;
    /**
     * Entries build up across addExtendParams calls and nothing here removes them; only
     * getCurParamMap merges them into its output.
     */
    private HashMap<String, String> extendParams = new HashMap<>();

    public String getProcessName() {
        return mProcessName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getCrpo() {
        return crpo;
    }

    public boolean isNativeReportDisabled() {
        return mDisableNativeReport;
    }

    public String getQiyi_id() {
        return qiyi_id;
    }

    public String getGame_id() {
        return game_id;
    }

    public String getGame_id2() {
        return game_id2;
    }

    public String getQd_source() {
        return qd_source;
    }

    public String getSdk_ver() {
        return sdk_ver;
    }

    public String getSdk_mver() {
        return sdk_mver;
    }

    public String getProduct_type() {
        return product_type;
    }

    public String getBug_type() {
        return bug_type;
    }

    public String getLog_name() {
        return log_name;
    }

    /**
     * Builds a new map on every call, so a caller can modify it without touching this object. The
     * fixed keys go in first and extendParams last, so an extend entry with the same key wins:
     * adding {"terminal":"2"} makes the map report "2" instead of "1".
     */
    public HashMap<String, String> getCurParamMap() {
        HashMap<String, String> infos = new HashMap<>();
        infos.put(QIYI_ID, getQiyi_id());
        infos.put(GAME_ID, getGame_id());
        infos.put(GAME_ID_2, getGame_id2());
        infos.put(TERMINAL, terminal);
        infos.put(YX_FUNC, yx_func);
        infos.put(DEVICETYPE, devicetype);
        infos.put(CrashReportParams.QD_SOURCE, getQd_source());
        infos.put(CrashReportParams.SDK_VER, getSdk_ver());
        infos.put(CrashReportParams.SDK_MVER, getSdk_mver());
        infos.put(DEVICE_VER, device_ver);
        infos.put(BUG_TYPE, bug_type);
        infos.put(LOG_NAME, log_name);
        infos.put(CrashReportParams.PRODUCT_TYPE, getProduct_type());
        if(null != extendParams && !extendParams.isEmpty()) {
            infos.putAll(extendParams);
        }
        return infos;
    }


    /**
     * Writes the same fixed keys into the caller's map, replacing any values it already held under
     * them, but leaves extendParams out; a null map is ignored.
     */
    public void addCurParams(HashMap<String, String> infos) {
        if(null != infos) {
            infos.put(QIYI_ID, getQiyi_id());
            infos.put(GAME_ID, getGame_id());
            infos.put(GAME_ID_2, getGame_id2());
            infos.put(TERMINAL, terminal);
            infos.put(YX_FUNC, yx_func);
            infos.put(DEVICETYPE, devicetype);
            infos.put(CrashReportParams.QD_SOURCE, getQd_source());
            infos.put(CrashReportParams.SDK_VER, getSdk_ver());
            infos.put(CrashReportParams.SDK_MVER, getSdk_mver());
            infos.put(DEVICE_VER, device_ver);
            infos.put(BUG_TYPE, bug_type);
            infos.put(LOG_NAME, log_name);
            infos.put(CrashReportParams.PRODUCT_TYPE, getProduct_type());
        }



    }

    /**
     * Setters store the value as given, null included, and return this so calls can be chained on
     * the shared instance.
     */
    public CrashReportParams setProcessName(String mProcessName) {
        this.mProcessName = mProcessName;
        return this;
    }

    public CrashReportParams setPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
        return this;
    }

    public CrashReportParams setAppVersion(String mAppVersion) {
        this.mAppVersion = mAppVersion;
        return this;
    }

    public CrashReportParams setmDisableNativeReport(boolean mDisableNativeReport) {
        this.mDisableNativeReport = mDisableNativeReport;
        return this;
    }

    public CrashReportParams setQiyi_id(String qiyi_id) {
        this.qiyi_id = qiyi_id;
        return this;
    }

    public CrashReportParams setGame_id(String game_id) {
        this.game_id = game_id;
        return this;
    }

    public CrashReportParams setGame_id2(String game_id2) {
        this.game_id2 = game_id2;
        return this;
    }

    public CrashReportParams setQd_source(String qd_source) {
        this.qd_source = qd_source;
        return this;
    }

    public CrashReportParams setSdk_ver(String sdk_ver) {
        this.sdk_ver = sdk_ver;
        return this;
    }

    public CrashReportParams setSdk_mver(String sdk_mver) {
        this.sdk_mver = sdk_mver;
        return this;
    }

    public CrashReportParams setProduct_type(String product_type) {
        this.product_type = product_type;
        return this;
    }

    public CrashReportParams setBug_type(String bug_type) {
        this.bug_type = bug_type;
        return this;
    }

    public CrashReportParams setLog_name(String log_name) {
        this.log_name = log_name;
        return this;
    }

    /**
     * Copies the entries in, so later changes to the caller's map are not seen here; null or empty
     * input is skipped, and a repeated key replaces the earlier value.
     */
    public CrashReportParams addExtendParams(HashMap<String,String> params) {
        if(null != params && !params.isEmpty()) {
            extendParams.putAll(params);
        }
        return this;
    }
}
