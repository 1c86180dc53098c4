/*
 * Holds seven string values for one record, all of them set together by the constructor and each
 * one readable and replaceable afterwards through its own getter and setter pair. The class checks
 * and converts nothing.
 */
package com.iqiyi.game.bingo;

public class PackageInfo {
    private String packageName;
    private String logname;
    private String bugType;
    /**
     * The only constructor assigns this field from its argument, so this "Game" value never
     * remains after construction, even when null is passed.
     */
    private String productType = "Game";
    private String uid;
    private String qpid;
    private String crashTime;

    public String getQpid() {
        return qpid;
    }

    public void setQpid(String qpid) {
        this.qpid = qpid;
    }

    public String getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(String crashTime) {
        this.crashTime = crashTime;
    }

    /**
     * Each argument is stored as given, null included, and there is no no-argument constructor.
     */
    public PackageInfo(String packageName, String logname, String bugType, String productType, String uid,
                       String qpid, String crashTime) {
        this.packageName = packageName;
        this.logname = logname;
        this.bugType = bugType;
        this.productType = productType;
        this.uid = uid;
        this.qpid = qpid;
        this.crashTime = crashTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLogname() {
        return logname;
    }

    public void setLogname(String logname) {
        this.logname = logname;
    }

    public String getBugType() {
        return bugType;
    }

    public void setBugType(String bugType) {
        this.bugType = bugType;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
