/*
 * Wraps Android SharedPreferences: one cached helper per file name, typed get and put methods that
 * ignore null or empty keys, and records kept in separate files named after a uid or activity id.
 * getInstance caches each helper in a static map, so every caller using the same name shares one
 * SharedPreferences and one Editor. Each put commits at once. The date methods store year, month
 * and day integers in the uid's file and compare against them.
 */
package com.iqiyi.game.bingo.pingback;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.HashMap;
import java.util.Map;

/**
 * Sp存储Helper
 */
public class SharedPreferencesHelper {

    //Sp文件名
    public static final String PREFERENCE_NAME = "SETTING";
    //存储Key
    public static final String UUID = "UUID";
    public static final String OPEN_UDID = "OPEN_UDID";
    public static final String RANDOM = "RANDOM";
    public static final String SIGN = "SIGN";

    public static final String IDVERIFY = "IDVERIFY";
    public static final String PHONE_VERIFY = "PHONE_VERIFY";

    //sp.edit()
    private SharedPreferences.Editor editor;
    //sp
    private SharedPreferences sp;

    private static SharedPreferencesHelperContainer spHelperContainer;
    //保存sp helper的方式，以sp为key
    public static class SharedPreferencesHelperContainer{
        /**
         * Static and process-wide; an entry is never removed once added.
         */
        public static Map<String, SharedPreferencesHelper> spHelperMap = new HashMap<>();
    }
    //用于存储helper
    public static SharedPreferencesHelper getInstance(Context context, String preference){
        // The first call for a name creates the helper with that context. Later calls return the
        // cached helper and ignore their context.
        if (!SharedPreferencesHelperContainer.spHelperMap.containsKey(preference))
            SharedPreferencesHelperContainer.spHelperMap.put(preference, new SharedPreferencesHelper(context, preference));
        return SharedPreferencesHelperContainer.spHelperMap.get(preference);
    }

    /**清除当前Sp存储的所有数据*/
    public void clear(){
        // Removes every key in this helper's file, not just one key, and commits.
        editor.clear().commit();
    }

    /**初始化，并默认存储到/data/data/app_pkg/shared_prefs下*/
    public SharedPreferencesHelper(Context context, String preference){
        sp = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        // One Editor is kept and reused by every put. Each commit writes synchronously, and its
        // boolean result is ignored.
        editor = sp.edit();
    }

    /**取值*/
    public String getStringValue(String key){
        // A null or "" key returns null without reading; a missing key also returns null.
        if(key==null||key.equals("")){
            return null;
        }else{
            return sp.getString(key, null);
        }
    }

    /**存值*/
    public void putStringValue(String key,String value){
        if(key==null||key.equals("")){
            return ;
        }else{
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**存值*/
    public void putIntValue(String key,int value){
        if(key==null||key.equals("")){
            return ;
        }else{
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**取值*/
    public int getIntValue(String key){
        // A missing key and a stored 0 both return 0.
        if(key==null||key.equals("")){
            return 0;
        }else{
            return sp.getInt(key, 0);
        }
    }

    /**存值*/
    public void putLongValue(String key,long value){
        if(key==null||key.equals("")){
            return ;
        }else{
            editor.putLong(key, value);
            editor.commit();
        }
    }

    /**取值*/
    public long getLongValue(String key){
        if(key==null||key.equals("")){
            return 0;
        }else{
            return sp.getLong(key, 0);
        }
    }

    /**存值*/
    public void putBooleanValue(String key,boolean value){
        // The same null-or-empty key rule as above, checked through TextUtils.isEmpty.
        if(TextUtils.isEmpty(key)){
            return ;
        }else{
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**取值*/
    public boolean getBooleanValue(String key){
        if(TextUtils.isEmpty(key)){
            return false;
        }else{
            return sp.getBoolean(key, false);
        }
    }


    // 判断当前日期是否大于uid上一次记录的日期
    public boolean isAnotherDay(Context mContext , String uid){
        Time time = new Time();
        time.setToNow();
        int year = time.year;
        int month = time.month + 1;//Time.month 从0开始
        int date = time.monthDay;

        // Reads a separate preferences file named by uid, not this helper's file.
        SharedPreferences mContextSharedPreferences = mContext.getSharedPreferences(uid, Context.MODE_PRIVATE);

        int oldYear = mContextSharedPreferences.getInt("year", 0);
        int oldMonth = mContextSharedPreferences.getInt("month", 0);
        int oldDate = mContextSharedPreferences.getInt("date",0);

        // A missing field reads as 0, so a uid with no saved record, such as on first run, counts
        // as a new day.
        if(oldYear ==0 || oldMonth ==0 || oldDate ==0){
            return true;
        }

        // Month and day are tested even when the stored year is later than the current one. A
        // later month returns true even when its day number is smaller than the stored day.
        if(oldYear < year){
            return true;
        }else if(oldMonth < month){
            return true;
        }else if(oldDate < date){
            return true;
        }
        return false;
    }

    // 把当前日期保存到uid对应的存储里
    public void saveTimeAndUID(Context mContext, String uid){
        Time time = new Time();
        time.setToNow();
        int year = time.year;
        // Stored as 1 to 12, the same scale isAnotherDay computes, so the two compare directly.
        int month = time.month + 1;//Time.month 从0开始
        int date = time.monthDay;

        SharedPreferences mContextSharedPreferences = mContext.getSharedPreferences(uid, Context.MODE_PRIVATE);

        SharedPreferences.Editor mEditor = mContextSharedPreferences.edit();
        mEditor.putInt("year", year);
        mEditor.putInt("month", month);
        mEditor.putInt("date", date);
        mEditor.commit();
    }


    // 存入活动页弹出的次数
    public void saveShowTimes(Context mContext, String uid ,int times){
        // The count is kept under "ActiveTimes" in the uid's own file and replaces any earlier
        // value.
        SharedPreferences mContextSharedPreferences = mContext.getSharedPreferences(uid, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mContextSharedPreferences.edit();
        mEditor.putInt("ActiveTimes", times);
        mEditor.commit();
    }
    /**
     * 取出活动页弹出的次数
     * @param mContext
     * @param uid
     * @return
     */
    public int getShowTimes(Context mContext, String uid){
        SharedPreferences mContextSharedPreferences = mContext.getSharedPreferences(uid, Context.MODE_PRIVATE);
        // Returns 0 when no count has been saved.
        return mContextSharedPreferences.getInt("ActiveTimes", 0);
    }

    public static void saveActivityShowRecord(Context context, String activity_id) {
        // A null context or empty id stores nothing. Both the file name and the key are the
        // activity id.
        if (null == context) return;
        if (TextUtils.isEmpty(activity_id))  return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(activity_id, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = sharedPreferences.edit();
        mEditor.putBoolean(activity_id, true);
        mEditor.commit();
    }

    public static boolean getActivityShowRecord(Context context, String activity_id) {
        if (null == context) return false;
        //活动ID检查
        if (TextUtils.isEmpty(activity_id)) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(activity_id, Context.MODE_PRIVATE);
        boolean isShow = false;
        // getBoolean throws ClassCastException if the key holds a non-boolean value, and that case
        // returns false.
        try {
            isShow = sharedPreferences.getBoolean(activity_id, false);
        } catch (Exception e) {
            isShow = false;
        }
        return isShow;
    }
}
