/*
 * Asks for the first listed runtime permission that is not yet granted, then finishes with a
 * result Intent describing one permission's state. The caller passes names in the "permissions"
 * extra, and each starts at state 1; a grant sets 0, and a "don't ask again" denial after an
 * earlier such denial sets 2, using a count kept in the "grammer" preferences.
 * requestNextPermission sends at most one request and onRequestPermissionsResult handles its
 * answer, so only one permission is ever asked per launch. Below Android 6.0 the activity returns
 * RESULT_OK at once with no extras.
 */
package com.garrebex.vlj_common.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.ArrayMap;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class PermissionActivity extends FragmentActivity {

    private ArrayList<String> permissionList;
    /**
     * States 1 pending, 0 granted, 2 denied repeatedly; returnResult reads index 0, which in an
     * ArrayMap is the key with the smallest hash, not necessarily the list's first name.
     */
    private ArrayMap<String, Integer> permissionStates;
    /**
     * Sent back under the "permisson_result" extra with the state codes above.
     */
    public static class PermissionResult implements Serializable {
        public String name;
        public int    status;
    }

    /**
     * 未処理のパーミッションを一つずつリクエストします。
     *
     * 許可済みのものは飛ばし、リクエスト中でなければ結果を返却します。
     *
     * @param recursive     falseの場合はリクエストせずに結果を返却します。
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestNextPermission(boolean recursive) {
        boolean requestSent = false;

        if (recursive) {
            for (String permission : permissionList) {
                // Already granted entries are marked 0 on the way; the loop stops at the first one
                // still needing a request.
                if (permissionStates.get(permission) == 1) {
                    // 許可がない場合
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 111 is the only one onRequestPermissionsResult handles.
                        requestPermissions(new String[]{permission}, 111);
                        requestSent = true;
                        break;
                    } else {
                        permissionStates.put(permission, 0);
                    }
                }
            }
        }

        if (requestSent) {
            return;
        }

        returnResult();
    }

    /**
     * 先頭のパーミッションの許可状態を呼び出し元に返却します。
     *
     * 許可されている場合はresult.status = 0
     * 許可がない場合はresult.status = 1
     * 拒否が繰り返された場合はresult.status = 2
     */
    private void returnResult() {
        Intent intent = new Intent();
        PermissionResult result = new PermissionResult();
        result.name = permissionStates.keyAt(0);
        result.status = permissionStates.get(result.name);

        intent.putExtra("permisson_result", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * このアプリのManifestから、TargetのSDKバージョンを取得します。
     *
     * @return バージョン
     */
    private int getTargetSdkVersion() {
        int version = -1;
        PackageManager pm = getPackageManager();

        try {
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
            version = ai.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // SDKバージョンが6.0未満の場合はインストール時に許可されているので、呼び出し元でresultを送る処理を実装すること
            setResult(RESULT_OK);
            finish();
            return;
        }

        // The extra must be present, since the list is iterated at once.
        permissionList = getIntent().getStringArrayListExtra("permissions");
        permissionStates = new ArrayMap<String, Integer>();

        for (String permission : permissionList) {
            // 1は許可が未だの状態をあらわす
            permissionStates.put(permission, 1);
        }

        requestNextPermission(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 111) {
            boolean removeKey = true;
            // Checks the live permission state rather than grantResults.
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // パーミッションが許可されなかった場合
                if (shouldShowRequestPermissionRationale(permissions[0])) {
                    Log.v("test","type1");
                    // 「今後この質問を表示しない」が選択されなかった場合
                    requestNextPermission(false);
                } else {
                    Log.v("test","type2");
                    // 「今後この質問を表示しない」が選択された場合
                    int targetApi = getTargetSdkVersion();
                    if (targetApi > 22) {
                        if (targetApi >= Build.VERSION_CODES.M) {
                            // 拒否回数を記録し、二回目以降は状態を2にする
                            String key = "permission_denied_count_of." + permissions[0];
                            SharedPreferences pref = getSharedPreferences("grammer", Context.MODE_PRIVATE);
                            int deniedCount = pref.getInt(key, 0);
                            if (deniedCount > 0) {
                                permissionStates.put(permissions[0], 2);
                            }
                            // Stops the increment from overflowing past Integer.MAX_VALUE.
                            if (deniedCount < Integer.MAX_VALUE) {
                                pref.edit().putInt(key, deniedCount + 1).commit();
                            }

                            requestNextPermission(false);

                            removeKey = false;
                        }
                    } else {
                        // targetSdkVersionが23未満の場合の処理
                        requestNextPermission(false);
                    }
                }
            } else {
                Log.v("test","type3");
                // パーミッションが許可された場合
                permissionStates.put(permissions[0], 0);
                requestNextPermission(false);
            }

            // Grant, rationale and low-target paths reset the count, so only repeated permanent
            // denials reach state 2.
            if (removeKey) {
                String key = "permission_denied_count_of." + permissions[0];
                SharedPreferences pref = getSharedPreferences("grammer", Context.MODE_PRIVATE);
                pref.edit().remove(key).commit();
            }
        }
    }
}
