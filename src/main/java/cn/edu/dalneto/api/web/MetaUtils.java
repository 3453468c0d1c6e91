/*
 * Reads settings from the app's manifest meta-data and package info, and the current user id from
 * the AppManager singleton. getValue and getVersionName print failures and return null or "1.0"
 * instead of throwing.
 */
package cn.edu.dalneto.api.web;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class MetaUtils {
    /**
     * Returns null when the singleton or its server is missing. Otherwise it returns the user id
     * held in memory.
     */
    public static String getUserId(){
        return AppManager.getInstance()==null||
                AppManager.getInstance().getWebApiServer()==null||
                AppManager.getInstance().getWebApiServer().getWebAuth()==null?null:
                AppManager.getInstance().getWebApiServer().getWebAuth().getUserId();
    }

    public static boolean needPay(Context context){
        return true;
    }

    public static String getWebApiRoot(Context context) {
        return getValue(context, "WebApiRoot");
    }

    public static String getWebRoot(Context context) {
        String str = getValue(context, "WebApiRoot");

        // Drops the last four characters, so "R/api/" becomes "R/". It throws if WebApiRoot is
        // missing or shorter than four characters.
        return str.substring(0, str.length() - 4);
    }

    public static String getAppId(Context context) {
        return getValue(context, "AppId");
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "1.0";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getValue(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // When the app has no meta-data bundle, the NullPointerException is caught here and
            // null is returned. A missing key also gives null.
            value = appInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
