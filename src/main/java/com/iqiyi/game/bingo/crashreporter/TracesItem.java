/*
 * Holds the attributes of one traced process (pid, app, stack and state) in a string-keyed map,
 * with typed getters and setters on top of it.
 */
package com.iqiyi.game.bingo.crashreporter;

import java.util.HashMap;
import java.util.Map;

public class TracesItem {

    public static final String PID = "PID";
    public static final String APP = "APP";
    public static final String STACK = "STACK";
    public static final String STATE = "STATE";

    /**
     * Unset keys read as null; the getters cast, so a value of another type stored under the same
     * key through setAttribute throws ClassCastException.
     */
    private Map<String, Object> mAttributes = new HashMap<String, Object>();

    public Integer getPid() {
        return (Integer) getAttribute(PID);
    }

    public void setPid(Integer pid) {
        setAttribute(PID, pid);
    }

    public String getState() {
        return (String) getAttribute(STATE);
    }

    public void setState(String state) {
        setAttribute(STATE, state);
    }

    public String getApp() {
        return (String) getAttribute(APP);
    }

    public void setApp(String app) {
        setAttribute(APP, app);
    }

    public String getStack() {
        return (String) getAttribute(STACK);
    }

    public void setStack(String stack) {
        setAttribute(STACK, stack);
    }

    /*---------------------------公用方法*/

    protected void setAttribute(String attribute, Object value) throws IllegalArgumentException {
        mAttributes.put(attribute, value);
    }

    protected Object getAttribute(String attribute) throws IllegalArgumentException {
        return mAttributes.get(attribute);
    }

}
