package com.garrebex.vlj_common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state and version of the app.
 * The last network state read is kept until refreshNetworkState reads it again or reset clears it.
 */
public final class AppInfo {

    private static NetworkInfo networkInfo;

    private AppInfo() {
    }

    /** Reads the active network of the device again. */
    public static synchronized void refreshNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when the device has a connected network now. */
    public static synchronized boolean isNetworkConnected(Context context) {
        refreshNetworkState(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /** Forgets the network state read last. */
    public static synchronized void reset() {
        networkInfo = null;
    }

    /** versionCode of the app (sent to the auth server as "version"). */
    public static int getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** versionName of the app (shown as "Ver. x"). */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
