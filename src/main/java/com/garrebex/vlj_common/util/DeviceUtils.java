package com.garrebex.vlj_common.util;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device binding of the licence: a key that stays the same on one device (and app signing key)
 * and differs on another one.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Lowercase SHA-256 hex of ANDROID_ID and the package name. An empty string when the device
     * has no ANDROID_ID.
     */
    public static String getDeviceKey(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.length() == 0) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((androidId + ":" + context.getPackageName()).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return androidId;
        } catch (UnsupportedEncodingException e) {
            return androidId;
        }
    }
}
