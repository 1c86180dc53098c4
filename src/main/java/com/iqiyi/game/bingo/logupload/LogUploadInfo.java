/*
 * A plain holder whose setters each return this, so a report can be built in one chained
 * expression. It has no getters; Gson reads the fields directly and names each JSON key after its
 * field.
 */
package com.iqiyi.game.bingo.logupload;

/**
 * One crash log as it is posted to the log server; LogUploadControl turns it into JSON with Gson.
 */
public class LogUploadInfo {
    /**
     * Each field name is a JSON key, so renaming one changes what the server receives; the tests
     * read bugType, productType, productName, logName and logContent by these names.
     */
    private String bugType;
    private String productType;
    private String productVersion;
    private String sn;
    private String sdkVersion;
    private String sdkMVersion;
    private String romVersion;
    private String macAddress;
    private String timeStamp;
    private String productName;
    private String productId;
    /**
     * In the tests, logContent is the .jca log's text with a newline in front and its final
     * newline removed.
     */
    private String logName;
    private String logContent;

    public LogUploadInfo setBugType(String bugType) {
        this.bugType = bugType;
        return this;
    }

    public LogUploadInfo setProductType(String productType) {
        this.productType = productType;
        return this;
    }

    public LogUploadInfo setProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    /**
     * The setter is setSN but the field is sn, and Gson writes the key from the field, as sn.
     */
    public LogUploadInfo setSN(String sn) {
        this.sn = sn;
        return this;
    }

    public LogUploadInfo setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public LogUploadInfo setSdkMVersion(String sdkMVersion) {
        this.sdkMVersion = sdkMVersion;
        return this;
    }

    public LogUploadInfo setRomVersion(String romVersion) {
        this.romVersion = romVersion;
        return this;
    }

    public LogUploadInfo setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public LogUploadInfo setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public LogUploadInfo setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public LogUploadInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public LogUploadInfo setLogName(String logName) {
        this.logName = logName;
        return this;
    }

    public LogUploadInfo setLogContent(String logContent) {
        this.logContent = logContent;
        return this;
    }
}
