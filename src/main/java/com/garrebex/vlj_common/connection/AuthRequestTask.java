/*
 * Runs one login request off the UI thread. onPreExecute shows a three-step progress dialog,
 * doInBackground picks the server address, encodes the login bean as JSON and posts it through
 * fetchAuthResult and postJson, and onPostExecute removes the dialog and passes the result to
 * exactly one AuthCallback method. The server address and user agent are static fields: the
 * constructor and doInBackground write them and the static postJson reads them, so the most recent
 * writer decides them for every instance. JSON and I/O failures are not thrown to the caller; they
 * are turned into an AuthResultBean with st 1, a cd code and, for transport errors, a statusCode.
 */
package com.garrebex.vlj_common.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.garrebex.vlj_common.dialog.ProgressDialogFragment;
import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.ServerLoginBean;
import com.garrebex.vlj_common.util.AppInfo;
import com.garrebex.vlj_common.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.nttls.vlj.g.b2.R;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class AuthRequestTask extends AsyncTask<String, Void, AuthResultBean> {

    /**
     * Set again on every doInBackground call and read by postJson; being static, it is shared by
     * all instances.
     */
    private static String serverAddress = null;
    private static String userAgent = null;

    /**
     * Called on the UI thread: onSuccess when st is 0, onError with cd, msg and statusCode for any
     * other st, and onNoResponse when the result is null.
     */
    public interface AuthCallback {
        void onSuccess(AuthResultBean authResultBean);
        void onNoResponse();
        void onError(int errorCode, String message, String statusCode);
    }

    private CommonAuthActivity activity;
    private ProgressDialogFragment progress;
    private ServerLoginBean loginBean;
    private AuthCallback callback;

    public AuthRequestTask(CommonAuthActivity activity, ServerLoginBean loginBean, AuthCallback callback,
                           String ua) {
        this.activity = activity;
        this.loginBean = loginBean;
        this.callback = callback;
        // Writes the shared static, so constructing another task changes the User-Agent header
        // sent by any task that has not yet posted.
        AuthRequestTask.userAgent = ua;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // プログレス準備
        String msg = activity.lookupMessage("C15");
        // The maximum of 3 matches the three setProgress steps made in doInBackground.
        progress = ProgressDialogFragment.newInstance(msg, 3);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(progress, null);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected AuthResultBean doInBackground(String... params) {
        AuthResultBean authResultBean;
        try {
            // params[0] overrides the address only when it is present and non-empty; a null array,
            // an empty array or an empty first string all fall back to R.string.server_path.
            if (params == null) {
                serverAddress = activity.getString(R.string.server_path);
            } else if (params.length == 0) {
                serverAddress =  activity.getString(R.string.server_path);
            } else {
                serverAddress = params[0];
            }
            if (TextUtils.isEmpty(serverAddress)) {
                serverAddress = activity.getString(R.string.server_path);
            }
            // With no network no request is made, and the result is cd 81 with statusCode "100".
            // That is the same cd an I/O failure gets, so the statusCode is what tells them apart.
            if (AppInfo.isNetworkAvailable(activity)) {
                String request = JSON.encode(loginBean);
                Logger.log("request : " + request);
                progress.setProgress(1, 1);
                authResultBean = fetchAuthResult(activity, request);
                progress.setProgress(2, 2);
                // An st of -1 in the reply is treated like an unreadable response and replaced
                // with cd 101 and st 1.
                if (authResultBean != null && authResultBean.getSt() == -1) {
                    AuthResultBean errorResultBean = new AuthResultBean();
                    errorResultBean.setCd(101);
                    errorResultBean.setMsg("レスポンスパラメータ不正");
                    errorResultBean.setSt(1);
                    return errorResultBean;
                }
                progress.setProgress(3, 3);
            } else {
                AuthResultBean errorResultBean = new AuthResultBean();
                errorResultBean.setCd(81);
                errorResultBean.setMsg("タイムアウト");
                errorResultBean.setStatusCode("100");
                errorResultBean.setSt(1);
                return errorResultBean;
            }
        } catch (JSONException e) {
            AuthResultBean errorResultBean = new AuthResultBean();
            errorResultBean.setCd(101);
            errorResultBean.setMsg("レスポンスパラメータ不正");
            errorResultBean.setSt(1);
            return errorResultBean;
        } catch (IOException e) {
            AuthResultBean errorResultBean = new AuthResultBean();
            errorResultBean.setCd(81);
            errorResultBean.setMsg("タイムアウト");
            errorResultBean.setStatusCode(e.getMessage());
            errorResultBean.setSt(1);
            return errorResultBean;
        }
        return authResultBean;
    }

    @Override
    protected void onPostExecute(AuthResultBean authResultBean) {
        super.onPostExecute(authResultBean);
        if (progress != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(progress);
            ft.commitAllowingStateLoss();
        }
        // レスポンス存在判定
        if (authResultBean != null) {
            // 0 is the only success value; every other st, including the substitute beans built in
            // doInBackground, goes to onError.
            if (authResultBean.getSt() == 0) {
                callback.onSuccess(authResultBean);
            } else {
                int code = authResultBean.getCd();
                String message = authResultBean.getMsg();
                callback.onError(code, message, authResultBean.getStatusCode());
            }
        } else {
            callback.onNoResponse();
        }
    }

    /**
     * 認証APIアクセス
     *
     * @param context         コンテキスト
     * @param loginParamsJson JSON文字列
     * @return 認証結果
     * @throws IOException 通信エラー発生時
     */
    private static AuthResultBean fetchAuthResult(Context context, final String loginParamsJson)
            throws IOException {

        AuthResultBean authResultBean;

        // WebAPIから取得
        String response = postJson(context, loginParamsJson);

        // An empty 200 body is not decoded and gives the same cd 101 bean as a malformed reply. A
        // non-empty body has every "[[" and "]]" collapsed first, so {"a":[[1,2]]} is decoded as
        // {"a":[1,2]}; this also applies inside string values.
        if (response.length() != 0) {
            // JSON文字列取得成功時
            // 二重の角括弧を一重に置換
            response = response.replace("[[","[").replace("]]","]");
            Logger.debug("test", "response : " + response);
            response = unescapeSlashes(response);
            // JSON.decode can throw JSONException, which is unchecked, passes up through this
            // method and becomes cd 101 in doInBackground.
            authResultBean = JSON.decode(response, AuthResultBean.class);
        } else {
            authResultBean = new AuthResultBean();
            authResultBean.setCd(101);
            authResultBean.setMsg("レスポンスパラメータ不正");
            authResultBean.setSt(1);
        }

        return authResultBean;
    }

    /**
     * JSONデータをサーバへPOST送信し、レスポンスを返す
     *
     * @param context コンテキスト
     * @param json    送信するJSON
     * @return レスポンス
     */
    private static String postJson(Context context, final String json) throws IOException {
        // Stays -1 until getResponseCode returns, which is how the catch below tells a connect or
        // write failure apart from an HTTP status error.
        int responseCode = -1;
        StringBuilder readString = new StringBuilder();

        try {
            Logger.debug("test", "mServerAddress : " + serverAddress);
            URL u = new URL(serverAddress);
            HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
            httpConn.setRequestProperty("User-Agent", userAgent);
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");

            // 5秒間、接続がなければタイムアウト
            httpConn.setConnectTimeout(5 * 1000);
            // 5秒間、データーの読み込みがなければタイムアウト
            httpConn.setReadTimeout(5 * 1000);
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            // The body is sent as UTF-8, the same charset used to read the reply.
            os.write(escapeSlashes(json).getBytes("UTF-8"));
            os.flush();
            os.close();

            responseCode = httpConn.getResponseCode();
            Logger.debug("vlj", "responseCode : " + responseCode);
            // Only 200 is read; any other status, including other 2xx codes, is thrown with the
            // status as the message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
                final StringBuilder stringBuilder = new StringBuilder();

                String str;
                // readLine drops the line breaks, so a multi-line body is joined into one line;
                // for JSON outside string values those breaks are only whitespace.
                while ((str = br.readLine()) != null) {
                    stringBuilder.append(str);
                }
                // 読み取り
                readString.append(stringBuilder.toString());
                br.close();
                httpConn.disconnect();
            } else {
                throw new IOException(String.valueOf(responseCode));
            }
        } catch (IOException e) {
            // 接続時または読み込み時のエラーは101
            if (responseCode == -1 || responseCode == HttpURLConnection.HTTP_OK) {
                throw new IOException("101");
            } else {
                throw new IOException(String.valueOf(responseCode));
            }
        }

        return readString.toString();
    }

    private static String unescapeSlashes(final String json) {
        return json.replaceAll("\\/", "/");
    }

    private static String escapeSlashes(final String json) {
        return json.replaceAll("/", "\\/");
    }
}
