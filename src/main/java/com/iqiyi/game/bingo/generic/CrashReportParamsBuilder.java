/*
 * Collects crash-report settings through chained setters, each returning the builder, with
 * matching getters to read them back. build passes the builder to the deprecated CrashReportParams
 * constructor and returns a new object that is separate from the one CrashReportParams.getInstance
 * hands out.
 */
package com.iqiyi.game.bingo.generic;

public class CrashReportParamsBuilder {
    // process name when app running
    private String mProcessName = "unknown";

    /**
     * Only string field here that starts as null, so getCrpo returns null until setCrpo runs.
     */
    private String crpo = null;
    private boolean mDisableNativeReport = false;

    /**
     * Identifier fields, product_type included, default to the empty string here, whereas
     * CrashReportParams starts its product_type at null.
     */
    private String qiyi_id = "";
    private String game_id = "";
    private String game_id2 = "";
    private String qd_source = "";
    private String sdk_ver = "";
    private String sdk_mver = "";
    private String product_type = "" ;

    public boolean isDisableNativeReport() {
        return mDisableNativeReport;
    }

    /**
     * The flag defaults to false, so it stays off unless this is called with true.
     */
    public CrashReportParamsBuilder disableNativeReport(boolean disable) {
        this.mDisableNativeReport = disable;
        return this;
    }

    public String getProcessName() {
        return mProcessName;
    }

    public String getCrpo() {
        return crpo;
    }

    public CrashReportParamsBuilder setCrpo(String crpo) {
        this.crpo = crpo;
        return this;
    }

    public CrashReportParamsBuilder setProcessName(String mProcessName) {
        this.mProcessName = mProcessName;
        return this;
    }

    public String getQiyi_id() {
        return qiyi_id;
    }

    public CrashReportParamsBuilder setQiyi_id(String qiyi_id) {
        this.qiyi_id = qiyi_id;
        return this;
    }

    public String getGame_id() {
        return game_id;
    }

    public CrashReportParamsBuilder setGame_id(String game_id) {
        this.game_id = game_id;
        return this;
    }

    public String getGame_id2() {
        return game_id2;
    }

    public CrashReportParamsBuilder setGame_id2(String game_id2) {
        this.game_id2 = game_id2;
        return this;
    }

    public String getQd_source() {
        return qd_source;
    }

    public CrashReportParamsBuilder setQd_source(String qd_source) {
        this.qd_source = qd_source;
        return this;
    }

    public String getSdk_ver() {
        return sdk_ver;
    }

    public CrashReportParamsBuilder setSdk_ver(String sdk_ver) {
        this.sdk_ver = sdk_ver;
        return this;
    }

    public String getSdk_mver() {
        return sdk_mver;
    }

    public CrashReportParamsBuilder setSdk_mver(String sdk_mver) {
        this.sdk_mver = sdk_mver;
        return this;
    }

    public String getProduct_type() {
        return product_type;
    }

    public CrashReportParamsBuilder setProduct_type(String product_type) {
        this.product_type = product_type;
        return this;
    }

    /**
     * The builder keeps its values after building, so repeated calls hand the same builder to a
     * new CrashReportParams each time.
     */
    public CrashReportParams build() {
        return new CrashReportParams(this);
    }
}
