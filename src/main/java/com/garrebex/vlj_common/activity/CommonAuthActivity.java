/*
 * Runs the login and content-preparation flow for an activity. A login request goes out through
 * AuthRequestTask. On success, the session, user settings and device key are stored. Any pending
 * learning data is then offered for sync, and new diff archives are fetched, verified by
 * DiffVerifyTask and unzipped by UnzipTask before subclass hooks take over. Each asynchronous step
 * reports back through the callback interfaces this class implements, and most decision or failure
 * points show a MessageDialog whose code returns through onOkClicked or onCancelClicked to pick
 * the next step. The pending-login fields live from onLogin until savePreferences clears them,
 * authResult holds the latest successful response for every later step, and getAuthState judges
 * validity from stored period timestamps and a saved device key.
 */
package com.garrebex.vlj_common.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garrebex.vlj_common.auth.AuthHost;
import com.garrebex.vlj_common.connection.AuthRequestTask;
import com.garrebex.vlj_common.connection.DiffDownloadTask;
import com.garrebex.vlj_common.connection.DiffVerifyTask;
import com.garrebex.vlj_common.connection.SyncTask;
import com.garrebex.vlj_common.connection.UnzipTask;
import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.DiffUrl;
import com.garrebex.vlj_common.connection.bean.LevelResponse;
import com.garrebex.vlj_common.connection.bean.ServerLoginBean;
import com.garrebex.vlj_common.dialog.DiffUpdateDialog;
import com.garrebex.vlj_common.dialog.LoginDialog;
import com.garrebex.vlj_common.dialog.MessageDialog;
import com.garrebex.vlj_common.fetch.FetchTask;
import com.garrebex.vlj_common.listener.ResultListener;
import com.garrebex.vlj_common.util.AppInfo;
import com.garrebex.vlj_common.util.DeviceUtils;
import com.garrebex.vlj_common.util.FormatUtils;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.nttls.vlj.g.b2.R;

public abstract class CommonAuthActivity extends CommonActivity implements DiffUpdateDialog.DiffUpdateListener, LoginDialog.LoginListener, MessageDialog.MessageListener, AuthRequestTask.AuthCallback, DiffVerifyTask.VerifyCallback, DiffDownloadTask.DownloadCallback, UnzipTask.UnzipCallback, SyncTask.SyncCallback, ResultListener, FetchTask.FetchCallback {

    /**
     * Sent with each AuthRequestTask in sendLoginRequest and stays "test" unless a subclass
     * assigns it; it is separate from getAppCode(), which only builds the link URIs in onNTT and
     * onSNG.
     */
    protected String appCode = "test";
    /**
     * Must be assigned by a subclass before onAuthTypeSelected receives a type other than 1, 2 or
     * 3, because that path hides it.
     */
    protected ImageView logoView;
    protected AuthHost loginCallback;

    /**
     * Pending login values set by onLogin, sent by sendLoginRequest and persisted then cleared by
     * savePreferences; a non-empty userId tells onSuccess that the result came from a user login,
     * so settings must be saved.
     */
    protected String userId;
    protected boolean savePassword;
    /**
     * Set only when sendLoginRequest sees a different user; savePreferences stores it as
     * AP_INSTANCE_ID only when non-empty and then clears it.
     */
    private String instanceId;

    /**
     * Holds the SHA-512 hex of a freshly typed password or the stored PWD value, never the typed
     * text; passwordSize is the typed length or stored PWD_SIZE, not the hash length.
     */
    protected String password;
    protected int passwordSize;

    /**
     * Last value from getAuthState (1, 2, 3 or 1000), or 10 when showDialog is asked for an
     * initial auth, and forced to 3 there when no diff data has been downloaded before it is
     * handed to LoginDialog.
     */
    protected int authStatus;
    /**
     * Cached copy of the isDiffDownloaded preference, refreshed in downloadDiffs and showDialog;
     * it picks the close label of the 1010 error dialogs and whether cancelling them continues or
     * finishes.
     */
    private boolean diffDownloaded;
    /**
     * Set true only by onSyncComplete and reset by handleAuthSuccess; it is passed on to
     * continueAuth so a subclass can tell a post-sync download apart.
     */
    private boolean forceDownload;
    /**
     * Latest successful response, set in onSuccess; checkWordList, downloadDiffs and the dialog
     * handlers all read it, so none of them may run before onSuccess has stored a result.
     */
    protected AuthResultBean authResult = null;
    /**
     * Replaced by getDiffVersions() on every filterNewDiffs call; maps a level id to the content
     * version already applied.
     */
    private Map<String, Integer> contentVersions = new HashMap<String, Integer>();

    /**
     * 認証成功時に返却結果のセッションIDを保存する処理を行います。
     */
    private void saveSession() {
        // With no session ID in the response nothing is written, so any earlier session and its
        // periods stay in place.
        String  session_id  = authResult.getSession_id();

        if (!TextUtils.isEmpty(session_id)) {
            // getAuthState compares these with Date.getTime(), so they are read as
            // epoch-millisecond deadlines.
            long valid_period = authResult.getValid_period();
            long grace_period = authResult.getGrace_period();
            Preferences.putString("SESSION_ID", session_id);
            Preferences.putLong("VALID_PERIOD", valid_period);
            Preferences.putLong("GRACE_PERIOD", grace_period);
        }
    }

    /**
     * 認証成功時の処理を行います。
     */
    private void handleAuthSuccess() {
        // Clears the flag that onSyncComplete sets, so a fresh login never reaches continueAuth as
        // a post-sync download.
        forceDownload = false;

        // ログイン済みユーザIDを更新
        Preferences.putString("SUCCESS_USER_ID", Preferences.getString("USER_ID", ""));

        // Records the current device key; getAuthState later wipes the session whenever
        // isKeyMatched finds a different key.
        Preferences.putString("key_id", DeviceUtils.getDeviceKey(this));

        ArrayList<LevelResponse> levels = authResult.getLevel_list();
        if (levels != null) {//一覧データを含んだ場合
            applyLevels(levels);
        }
        checkWordList();
    }

    /**
     * ユーザ設定(ユーザID・パスワード)を保存します。
     */
    private void savePreferences() {
        Preferences.putString("USER_ID", userId);
        // Stored credentials are replaced after success only; the cleared fields below mean a
        // later success callback cannot save them twice.
        int pwd_size = Preferences.getInt("PWD_SIZE", 0);
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < pwd_size; i++) {
            pwd.append("@");
        }

        // Without savePassword both the stored hash and length are cleared, and these are exactly
        // the values onLogin reads back when updatePassword is false.
        if (savePassword) {
            Preferences.putInt("PWD_SIZE", passwordSize);
            Preferences.putString("PWD", password);
        } else {
            Preferences.putInt("PWD_SIZE", 0);
            Preferences.putString("PWD", "");
        }
        Preferences.putBoolean("save_password", savePassword);
        // An empty instanceId means sendLoginRequest saw the same user, so the stored
        // AP_INSTANCE_ID is left as it was.
        if (!TextUtils.isEmpty(instanceId)) {
            Preferences.putString("AP_INSTANCE_ID", instanceId);
        }

        userId = null;
        password = null;
        savePassword = false;
        passwordSize = 0;
        instanceId = null;
    }

    /**
     * 学習データが含まれる場合は同期確認ダイアログを表示し、含まれない場合は差分ダウンロードへ進みます。
     */
    private void checkWordList() {
        // All three lists must be non-null; only when every one is empty does the flow skip the
        // prompt. Dialog 1000 sends OK to SyncTask and cancel straight to downloadDiffs.
        if (authResult.getWord_list().isEmpty()
            && authResult.getMy_word_list().isEmpty()
            && authResult.getTraining_list().isEmpty()) {
            downloadDiffs();
        } else {
            MessageDialog dialog = MessageDialog.newInstance(1000,
                                                                lookupMessage("C16"),
                                                                lookupMessage("C17"),
                                                                getString(R.string.mid_10001000),
                                                                0,
                                                                lookupMessage("C18"),
                                                                lookupMessage("C19"),
                                                                true);
            // commitAllowingStateLoss lets the dialog be added from an asynchronous callback even
            // after the activity state has been saved, at the cost of the dialog being lost on
            // restore.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * 差分ダウンロードを行います。
     */
    private void downloadDiffs() {
        // Re-read here because onUnzipSuccess may have set the preference since the field was last
        // loaded.
        diffDownloaded = Preferences.getBoolean("isDiffDownloaded", false);

        List<DiffUrl> diff_urls = authResult.getDiffurl_list();
        // No diff list means nothing to fetch, so control passes straight to the subclass with the
        // current forceDownload value.
        if (diff_urls == null || diff_urls.size() == 0) {
            continueAuth(authResult, forceDownload);
        } else {
            // ダウンロードファイルの差分を比較
            ArrayList<DiffUrl> download_list = filterNewDiffs(diff_urls);

            // The filtered list is attached to authResult, the object the later tasks and
            // callbacks receive.
            authResult.setDownloadList(download_list);

            //  ダウンロードするファイルがあればダイアログ表示
            if (download_list.size() == 0) {
                new DiffVerifyTask(this, authResult, this).execute();
            } else {
                String chunk_size = formatDownloadSize(download_list);

                DiffUpdateDialog   dialog  = DiffUpdateDialog.newInstance(chunk_size, getString(R.string.mid_00000020), diffDownloaded);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Sums getFilesize over every entry and formats the total, e.g. 2,000,000 + 500,000 gives
     * 2,500,000 bytes before FormatUtils turns it into display text.
     */
    private String formatDownloadSize(ArrayList<DiffUrl> download_list) {
        long chunk_size = 0;
        for (DiffUrl d : download_list) {
            chunk_size += d.getFilesize();
        }
        return FormatUtils.formatFileSize(chunk_size);
    }

    /**
     * 差分データの処理に失敗した場合に再接続ダイアログを表示します。
     *
     * @param result
     * @param messageId   表示するメッセージ
     */
    private void showAuthDialog(AuthResultBean result, String messageId) {
        // C12 is the close label once diff data exists and C11 otherwise, matching onCancelClicked
        // for 1010, which continues only when diffDownloaded is true and else finishes.
        String close = diffDownloaded ? lookupMessage("C12") : lookupMessage("C11");

        // Code 1010 routes OK to restartAuth when online or to onDownloadFailed when offline.
        MessageDialog dialog = MessageDialog.newInstance(1010,
                lookupMessage("C39"),
                lookupMessage("C37"),
                messageId,
                1,
                lookupMessage("C27"),
                close,
                true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 前回認証したユーザと、今回認証したユーザが同じであるかチェックします。
     */
    private boolean isSameUser(String userId) {
        // With no SUCCESS_USER_ID stored the default is userId itself, so a first login counts as
        // the same user; userId must not be null.
        return userId.equals(Preferences.getString("SUCCESS_USER_ID", userId));
    }

    /**
     * 自動ログインの処理を行います。
     *
     * @param forceLogin  差分データがダウンロード済みで認証が有効な場合に自動ログインを省略するならtrue
     * @return 自動ログインを処理した場合はtrue
     */
    private boolean autoLogin(boolean forceLogin) {
        // 自動ログイン
        ActivityInfo activityInfo;
        try {
            // Reads meta-data from this activity's manifest entry; any missing piece returns false
            // so showDialog falls back to the login dialog.
            activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Bundle meta_data = activityInfo.metaData;
        if (meta_data == null) {
            return false;
        }
        // The manifest supplies an already hashed LoginHash plus the original length, which is why
        // they are written to PWD and PWD_SIZE rather than passed to onLogin as a password.
        String id = meta_data.getString("LoginId");
        String pw = meta_data.getString("LoginHash");
        int length = meta_data.getInt("LoginPasswordLength", 0);

        if (id != null && pw != null && length > 0) {
            // 差分データがダウンロード済み、かつ認証が期限切れでない場合にはリターンする
            if (forceLogin) {
                // With forceLogin, the login is skipped while still returning true only when diff
                // data exists and the state is not 3; getAuthState runs only when the flag is set
                // and may reset the session on a key mismatch, returning 1000, which also skips.
                if (!Preferences.getBoolean("isDiffDownloaded", false) || getAuthState() == 3) {
                    // 認証していない場合
                } else {
                    // 認証済みの場合
                    return true;
                }
            }

            Preferences.putString("PWD", pw);
            Preferences.putInt("PWD_SIZE", length);
            // The password argument is empty because updatePassword false makes onLogin read the
            // PWD and PWD_SIZE values just stored.
            onLogin(id, "", true, false);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Hashes the platform-default-charset bytes and returns 128 lowercase hex characters, two per
     * digest byte; %02x on a negative byte gives its unsigned form, e.g. -1 becomes ff. An
     * unavailable algorithm yields an empty string.
     */
    private String sha512Hex(String pwd) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(pwd.getBytes());
            byte[] hash = digest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return "";
        }
    }

    private void showDownloadError(AuthResultBean auth_result) {
        // Same layout and code as showAuthDialog with the download message, so OK and cancel share
        // the 1010 handling.
        String close = diffDownloaded ? lookupMessage("C12") : lookupMessage("C11");
        MessageDialog   dialog = MessageDialog.newInstance(1010,
                lookupMessage("C39"),
                lookupMessage("C37"),
                getString(R.string.mid_10001012),
                1,
                lookupMessage("C27"),
                close,
                true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Subclasses map the short keys such as C4 and C27 to display text; every dialog label and
     * body here comes from it.
     */
    public abstract String lookupMessage(String key);

    /**
     * 認証状態に応じた処理を行います。
     * 1・2の場合は確認ダイアログ、3の場合は終了、それ以外は認証状態を再判定します。
     */
    @Override
    public void onAuthTypeSelected(int type) {
        // Dialog 1001 sends OK to onSyncReady.
        if (type == 1 || type == 2) {
            MessageDialog dialog = MessageDialog.newInstance(1001,
                    lookupMessage("C4"),
                    lookupMessage("C38"),
                    getString(R.string.mid_10001001),
                    1,
                    lookupMessage("C27"),
                    null,
                    true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            transaction.commitAllowingStateLoss();
        } else if (type == 3) {
            finish();
        } else {
            logoView.setVisibility(View.GONE);
            // The returned state is discarded; the call still matters because it wipes the stored
            // session when the device key has changed.
            getAuthState();
        }
    }

    /**
     * エラーコードに応じたエラーダイアログを表示します。
     */
    @Override
    public void onError(int error_code, String result, String display_string_id) {
        // エラーダイアログを表示

        String message_id = null;
        String detail_messsage_id = null;
        String display_string = null;
        String error_label = null;
        boolean login_request = false;
        int button_type = 0;

        // Each case fills the dialog fields; any code not listed returns without showing anything.
        switch (error_code) {
        case 1:
            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C28");
            message_id = getString(R.string.mid_10000001);
            display_string = lookupMessage("C27");
            button_type = 0;
            login_request = false;
            break;

        case 2:
            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C29");
            message_id = getString(R.string.mid_10000002);
            display_string = lookupMessage("C27");
            button_type = 0;
            login_request = true;
            break;

        // Code 3 zeroes both periods so getAuthState yields 3 (or 1000), then opens the login
        // dialog directly with forceLogin false instead of a message dialog.
        case 3:
            Preferences.putLong("VALID_PERIOD", 0L);
            Preferences.putLong("GRACE_PERIOD", 0L);
            authStatus = getAuthState();

            showDialog(false, getString(R.string.mid_10000003), false);
            return;

        // Codes 4 and 5 also expire the stored periods, while 6, 7 and the later codes only
        // refresh authStatus.
        case 4:
            Preferences.putLong("VALID_PERIOD", 0L);
            Preferences.putLong("GRACE_PERIOD", 0L);
            authStatus = getAuthState();
            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C30");
            message_id = getString(R.string.mid_10000004);
            display_string = lookupMessage("C27");
            button_type = 1;
            login_request = true;
            break;

        case 5:
            Preferences.putLong("VALID_PERIOD", 0L);
            Preferences.putLong("GRACE_PERIOD", 0L);
            authStatus = getAuthState();
            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C31");
            message_id = getString(R.string.mid_10000005);
            display_string = lookupMessage("C27");
            button_type = 1;
            login_request = true;
            break;

        case 6:
            authStatus = getAuthState();
            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C32");
            message_id = getString(R.string.mid_10000006);
            display_string = lookupMessage("C27");
            button_type = 1;
            login_request = true;
            break;

        case 7:
            authStatus = getAuthState();
            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C33");
            message_id = getString(R.string.mid_10000007);
            display_string = lookupMessage("C27");
            button_type = 1;
            login_request = true;
            break;

        case 90: {
            authStatus = getAuthState();

            // An empty display_string_id falls back to the numeric code, e.g. 90 replaces XXX in
            // the C34 text.
            String error_code_str_id = TextUtils.isEmpty(display_string_id) ? String.valueOf(error_code) : display_string_id;

            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C34").replaceAll("XXX", error_code_str_id);
            message_id = getString(R.string.mid_10000090);
            display_string = lookupMessage("C27");
            button_type = 2;
            login_request = true;
            break;
        }

        case 101: {
            authStatus = getAuthState();

            String error_gateway_str_id = TextUtils.isEmpty(display_string_id) ? String.valueOf(error_code) : display_string_id;

            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C35").replaceAll("XXX", error_gateway_str_id);
            message_id = getString(R.string.mid_10000101);
            display_string = lookupMessage("C27");
            button_type = 2;
            login_request = true;
            break;
        }

        case 99: {
            authStatus = getAuthState();

            String error_gateway_str_id = TextUtils.isEmpty(display_string_id) ? String.valueOf(error_code) : display_string_id;

            error_label = lookupMessage("C4");
            detail_messsage_id = lookupMessage("C36").replaceAll("XXX", error_gateway_str_id);
            message_id = getString(R.string.mid_10000099);
            display_string = lookupMessage("C27");
            button_type = 2;
            login_request = true;
            break;
        }

        case 81: {
            authStatus = getAuthState();

            // The network state is refreshed first so the offline text C50 is picked when the
            // connection is gone; otherwise display_string_id is put into C40.
            AppInfo.refreshNetworkState(getApplicationContext());
            if (AppInfo.isNetworkConnected(getApplicationContext())) {
                error_label = lookupMessage("C4");
                detail_messsage_id = lookupMessage("C40").replaceAll("XXX", display_string_id);
            } else {
                error_label        = lookupMessage("C4");
                detail_messsage_id = lookupMessage("C50");
            }

            message_id     = getString(R.string.mid_10000081);
            display_string = lookupMessage("C27");
            button_type    = 1;
            login_request  = true;
            break;
        }

        default:
            return;
        }

        // The dialog reports its code back through onOkClicked: 1 goes to onLevelsReady, 2
        // finishes the activity, and 4 to 7, 81, 90, 99 and 101 reopen the login dialog with the
        // matching message.
        MessageDialog dialog = MessageDialog.newInstance(error_code,
                error_label,
                detail_messsage_id,
                message_id,
                button_type,
                display_string,
                null,
                login_request);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Called for OK on dialog 1010 and from onDismissed while online.
     */
    protected abstract void restartAuth(AuthResultBean authResult);

    /**
     * Called whenever the diff stage ends or is skipped: no diff list, unzip success,
     * onUpdate(true), or cancel of dialog 1010 after earlier downloads.
     */
    protected abstract void continueAuth(AuthResultBean authResult, boolean forceDownload);

    @Override
    public void onLogin(String userId, String password, boolean savePassword, boolean updatePassword) {
        // Offline, nothing is stored and error 81 with id "200" is raised instead of a request.
        if (AppInfo.isNetworkConnected(getApplicationContext())) {
            // Networkに接続されている
            this.userId = userId;

            int    length = 0;
            String passwd = null;
            // A freshly typed password is hashed and its text length kept; otherwise the saved
            // hash and length are reused, as autoLogin relies on.
            if (updatePassword) {
                passwd = sha512Hex(password);
                length = password.length();
            } else {
                passwd = Preferences.getString("PWD", "");
                length = Preferences.getInt("PWD_SIZE", 0);
            }
            this.password = passwd;
            this.passwordSize = length;
            this.savePassword = savePassword;

            sendLoginRequest();
        } else {
            // Networkに接続されてない
            onError(81, "", "200");
        }
    }

    /**
     * Receives the level list of a successful response before checkWordList runs.
     */
    protected abstract void applyLevels(List<LevelResponse> levels);

    /**
     * ログインダイアログを表示します。
     *
     * @param  needInitialAuth   初回認証かどうか
     * @param  tips              ログインダイアログに表示するTipsメッセージ
     * @param  forceLogin        自動ログインに渡す指定
     */
    protected void showDialog(boolean needInitialAuth, String tips, boolean forceLogin) {
        // Manifest-driven auto-login takes precedence; when it runs or is skipped as already
        // authenticated, no login dialog appears.
        if (autoLogin(forceLogin)) {
            return;
        }

        // 10 marks an initial auth; otherwise the current state is used, and getAuthState may
        // reset the session on a key mismatch.
        this.authStatus = !needInitialAuth ? getAuthState() : 10;

        diffDownloaded = Preferences.getBoolean("isDiffDownloaded", false);
        // Without downloaded diff data the dialog always gets state 3, whatever the session
        // periods say.
        if (!diffDownloaded) {
            authStatus = 3;
        }

        LoginDialog dialog = LoginDialog.newInstance(authStatus, needInitialAuth, tips);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 新規ダウンロードが必要なファイルを返却します。
     */
    protected ArrayList<DiffUrl> filterNewDiffs(List<DiffUrl> diff_urls) {
        ArrayList<DiffUrl> download_list  = new ArrayList<DiffUrl>();
        contentVersions = getDiffVersions();

        // A level absent from contentVersions counts as version 0; e.g. stored 3 and offered 4
        // qualifies, offered 3 does not.
        for (DiffUrl diff : diff_urls) {
            int update_version_no = 0;
            if (contentVersions.containsKey(diff.getLevel_id())) {
                update_version_no = contentVersions.get(diff.getLevel_id());
            }
            if (diff.getContent_version() > update_version_no) {
                // An archive already present under files/zip is not fetched again, even when its
                // version is newer.
                File file = new File(getFilesDir(), "zip/" + diff.getFilename());
                if (!file.exists()) {
                    download_list.add(diff);
                }
            }
        }

        return download_list;
    }

    @Override
    public void onOkClicked(int resultCode) {
        String message;
        // Routes each dialog code to its next step; unknown codes do nothing.
        switch (resultCode) {
        case 1:
            onLevelsReady();
            break;

        case 2:
            finish();
            break;

        case 4:
            showDialog(false, getString(R.string.mid_10000004), true);
            break;

        case 5:
            showDialog(false, getString(R.string.mid_10000005), true);
            break;

        case 6:
            showDialog(false, getString(R.string.mid_10000006), true);
            break;

        case 7:
            showDialog(false, getString(R.string.mid_10000007), true);
            break;

        case 101:
            message = getString(R.string.mid_10000101);
            showDialog(false, message, true);
            break;

        case 99:
            message = getString(R.string.mid_10000099);
            showDialog(false, message, true);
            break;

        case 81:
            message = getString(R.string.mid_10000081);
            showDialog(false, message, true);
            break;

        case 90:
            message = getString(R.string.mid_10000090);
            showDialog(false, message, true);
            break;

        case 100:
            onLevelsReady();
            break;

        case 1000:
            new SyncTask(this, authResult, this).execute();     // 同期処理を行う
            break;

        // 2000 is the different-user prompt from onSuccess; OK goes to onWordsReady, while cancel
        // reopens the login dialog.
        case 2000:
            onWordsReady();
            break;

        case 1001:
            onSyncReady();
            break;

        // Same routing as onDismissed: restart online, otherwise the offline download error.
        case 1010:
            if (AppInfo.isNetworkConnected(getApplicationContext())) {
                restartAuth(authResult);
            } else {
                onDownloadFailed(authResult);
            }
            break;

        // 5000 is the offline download error; OK restarts from downloadDiffs, which re-filters the
        // diff list held in authResult.
        case 5000:
            downloadDiffs();        // ダウンロードから再開する
            break;

        default:
            break;
        }
    }

    @Override
    public void onCancelClicked(int resultCode) {
        String message;
        switch (resultCode) {
        // Cancel on the learning-data prompt skips the sync and goes straight to the diff stage.
        case 1000:
            downloadDiffs();
            break;

        case 1010:
            if (diffDownloaded) {
                continueAuth(authResult, forceDownload);
            } else {
                finish();
            }
            break;

        case 2000:        // ログインダイアログを表示
            message = getString(R.string.mid_10002000);
            showDialog(false, message, true);
            break;

        default:
            break;
        }
    }

    @Override
    public void onSuccess(AuthResultBean authResult) {
        this.authResult = authResult;       // 後続処理のために結果を保存

        AppInfo.reset();

        // ログイン済みユーザがある場合
        if (!TextUtils.isEmpty(userId)) {
            // 前回のユーザと今のユーザが違う場合
            if (!isSameUser(userId)) {
                // Settings and session stay unsaved while this dialog is open; the next step
                // depends on the choice returned under code 2000.
                MessageDialog   dialog = MessageDialog.newInstance(2000,
                                                                    lookupMessage("C4"),
                                                                    lookupMessage("C44"),
                                                                    getString(R.string.mid_10002000),
                                                                    1,
                                                                    lookupMessage("C18"),
                                                                    lookupMessage("C19"),
                                                                    true);
                FragmentTransaction   transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
                return;
            }

            // ユーザ設定を保存
            saveSession();
            savePreferences();
        } else {
            // Without a pending user login only the session is stored, leaving the saved
            // credentials untouched.
            saveSession();
        }

        // 認証成功時の処理を行う
        handleAuthSuccess();
    }

    @Override
    public void onUpdate(boolean forceUpdate) {
        // true continues with the current result and flag; false ends the activity.
        if (forceUpdate) {
            continueAuth(authResult, forceDownload);
        } else {
            finish();
        }
    }

    @Override
    public void onDownloadSuccess(AuthResultBean result) {
        Logger.e("Downloading success.");
        // Verification runs on the result the download step hands back, not on the stored field.
        new DiffVerifyTask(this, result, this).execute();
    }

    @Override
    public void onDownloadFailed(AuthResultBean result) {
        Logger.e("Downloading failed.");

        // The network state is refreshed first, so an offline failure shows dialog 5000 (retry
        // from downloadDiffs) and an online one the 1010 error.
        AppInfo.refreshNetworkState(getApplicationContext());
        if (AppInfo.isNetworkConnected(getApplicationContext())) {
            // Networkに接続されている
            showDownloadError(result);
        } else {
            // Networkに接続されてない
            MessageDialog   dialog = MessageDialog.newInstance(5000,
                                                                lookupMessage("C4"),
                                                                lookupMessage("C50"),
                                                                getString(R.string.mid_10000081),
                                                                1,
                                                                lookupMessage("C27"),
                                                                null,
                                                                true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onVerified(AuthResultBean authResult) {
        Logger.e("check success.");
        new UnzipTask(this, authResult, this).execute();
    }

    @Override
    public void onVerifyFailed(AuthResultBean result) {
        Logger.e("check failure.");
        showAuthDialog(result, getString(R.string.mid_10001010));
    }

    @Override
    public void onUnzipSuccess(AuthResultBean authResult) {
        Logger.e("unzip success.");
        // The flag persists across launches; showDialog and autoLogin read it to decide whether
        // content already exists.
        Preferences.putBoolean("isDiffDownloaded", true);

        continueAuth(authResult, forceDownload);
    }

    /**
     * Returns level id to applied content version; read afresh by every filterNewDiffs call.
     */
    protected abstract  Map<String, Integer>        getDiffVersions();

    @Override
    public void onUnzipFailure(AuthResultBean authResult) {
        Logger.e("unzip failure.");
        showAuthDialog(authResult, getString(R.string.mid_10001011));
    }

    /**
     * ログインを要求するためのリクエストデータを設定します。
     */
    protected abstract ServerLoginBean createLoginBean();

    protected abstract void onLevelsReady();

    protected abstract void onWordsReady();

    protected abstract void onSyncReady();

    public abstract void onFinishAuth();

    @Override
    public void onDismissed() {
        // Same routing as OK on dialog 1010: restart online, otherwise the offline download error
        // path.
        if (AppInfo.isNetworkConnected(getApplicationContext())) {
            // Networkに接続されている
            restartAuth(authResult);
        } else {
            // Networkに接続されてない
            onDownloadFailed(authResult);
        }
    }

    @Override
    public void onNoResponse() {
        // showDialog recomputes authStatus anyway unless auto-login handles the login.
        authStatus = getAuthState();
        showDialog(false, getString(R.string.mid_10000081), false);   // ログインダイアログを表示
    }

    public void onNTT(View view) {
        // Opens the provider page for this app's code in a browser, using the _en path when
        // isJapanese() is false.
        Uri    uri    = Uri.parse("http://ap1.app-server.example/service/app/" + getAppCode() + (isJapanese() ? "/link_provider" : "/link_provider_en"));
        Logger.d("uri", "uri : " + uri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onSNG(View view) {
        // Same as onNTT but for the partner page.
        Uri    uri    = Uri.parse("http://ap1.app-server.example/service/app/" + getAppCode() + (isJapanese() ? "/link_partner" : "/link_partner_en"));
        Logger.d("uri", "uri : " + uri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * 現在時刻と保存されているセッション情報からユーザの認証状態を判定します。
     *
     * @return 1: 有効期限内、2: 猶予期限内、3: 期限切れ、1000: 鍵の不一致により認証状態をリセット
     */
    protected int getAuthState() {
        // A saved key that no longer matches this device wipes the session, zeroes both periods,
        // issues a new AP_INSTANCE_ID and returns 1000 before time is checked; with no saved key
        // the check is skipped.
        if (!TextUtils.isEmpty(Preferences.getString("key_id", ""))) {
            if (!isKeyMatched()) {
                Preferences.putString("SESSION_ID", "");
                Preferences.putLong("VALID_PERIOD", 0L);
                Preferences.putLong("GRACE_PERIOD", 0L);
                Preferences.putString("AP_INSTANCE_ID", UUID.randomUUID().toString());
                return 1000;
            }
        }

        long        valid_period    = Preferences.getLong("VALID_PERIOD", 0L);
        long        grace_period    = Preferences.getLong("GRACE_PERIOD", 0L);
        Date        now             = new Date();
        long        current_time    = now.getTime();
        int         status          = 3;

        // Comparisons are strict, e.g. valid 1,000 and grace 2,000: time 500 gives 1, 1,500 gives
        // 2, 2,000 gives 3; zeroed periods always give 3.
        if (current_time < valid_period) {
            status = 1;
        } else if (current_time < grace_period) {
            status = 2;
        } else {
            status = 3;
        }

        return status;
    }

    @Override
    public void onSyncComplete() {
        // Marks the coming diff stage as post-sync so continueAuth receives true.
        forceDownload = true;
        downloadDiffs();
    }

    @Override
    public void handleFailure() {
    }

    @Override
    public void handleSuccess() {
        // ユーザ設定を保存
        savePreferences();
        saveSession();

        // 認証成功時の処理を行う
        handleAuthSuccess();
    }

    public AuthHost getLoginCallback() {
        return loginCallback;
    }

    /**
     * ログイン時に保存されている鍵とデバイスの鍵を比較して問題なければtrue
     *
     * @return   鍵の有効性
     */
    public boolean isKeyMatched() {
        // getAuthState calls this only when a key has been saved.
        return DeviceUtils.getDeviceKey(this).equals(Preferences.getString("key_id", ""));
    }

    /**
     * ログインリクエストを行います。
     */
    private void sendLoginRequest() {
        ServerLoginBean data = createLoginBean();

        data.setUid(userId);
        data.setPwd(password);
        // The session ID is always sent empty, so each request authenticates with the user ID and
        // the password hash.
        data.setSession_id("");
        if (!isSameUser(userId)) {     // 違うユーザの場合、インスタンスIDを作りなおす。
            // For a different user the four lists go out empty along with a new instance ID, which
            // savePreferences stores only after success.
            data.setLevel_list(new ArrayList<>());
            data.setMy_word_list(new ArrayList<>());
            data.setTraining_list(new ArrayList<>());
            data.setWord_list(new ArrayList<>());
            instanceId = UUID.randomUUID().toString();
            data.setInstance_id(instanceId);
        }
        // Uses the appCode field, not getAppCode(); the outcome returns through the AuthCallback
        // methods this class implements.
        AuthRequestTask task = new AuthRequestTask(this, data, this, appCode);
        task.execute();
    }

    /**
     * Chooses between the Japanese and _en link paths in onNTT and onSNG.
     */
    protected abstract boolean isJapanese();

    /**
     * アプリ毎に割り振られるアプリコードを返します。
     *
     * @return String   アプリコード
     */
    protected abstract String getAppCode();
}
