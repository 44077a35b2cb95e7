/*
 * Reads the signed-in user's ID from Preferences under key USER_ID, passing "" as the fallback
 * default.
 */
package com.garrebex.vlj_g_b1.login;

import android.content.Context;

import com.garrebex.vlj_common.util.Preferences;

/**
 * ログイン情報の補助。
 */
public class PasswordHelper {

    /**
     * 認証済みのユーザIDを返します。未認証の場合は空文字です。
     *
     * @param context コンテキスト
     * @return ユーザID
     */
    public static String getUserId(Context context) {
        return Preferences.getString("USER_ID", "");
    }
}
