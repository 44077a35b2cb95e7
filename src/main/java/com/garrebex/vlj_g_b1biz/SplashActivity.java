/*
 * Shows a splash layout and, after a 100 ms delay, runs a startup task; on success it creates a
 * database helper and starts a language sync task, which calls back into this activity through the
 * LangDatabaseCallback methods to open a writable database, run transactions, and read, insert or
 * update rows of the "lang" table. The closeDbAndRetry and closeDbAndInit callbacks close the
 * helper and call initAndFinish, which initializes the locale provider, makes sure an instance id
 * exists and keeps the splash up for at least two seconds before finishing. The database field is
 * shared by all the callbacks, and inTransaction records whether endDbTransaction may end a
 * transaction. If startup fails, a dialog closes the activity.
 */
package com.garrebex.vlj_g_b1biz;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import com.garrebex.vlj_common.connection.bean.LangListRequest;
import com.garrebex.vlj_common.lang.LangDatabaseCallback;
import com.garrebex.vlj_common.lang.LangSyncTask;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;
import com.garrebex.vlj_g_b1.startup.StartupTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.co.nttls.vlj.g.b2.R;

public class SplashActivity extends FragmentActivity implements LangDatabaseCallback, StartupTask.StartupCallback {
    /**
     * Wall-clock time set in scheduleLaunch; initAndFinish subtracts it to work out how much
     * longer the splash must stay up.
     */
    private long startTime = 0;

    /**
     * Created in onSuccess before the sync task starts; openWritableDatabase reads it, and the two
     * close callbacks close it and set it to null.
     */
    private GrammarDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Set only after a successful beginTransaction and cleared by endDbTransaction, so
     * endTransaction is never called without a matching begin.
     */
    private boolean inTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 存在群機能のアクティビティが既に存在している場合
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        //スプラッシュタイトルバー非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //スプラッシュを表示
        setContentView(R.layout.activity_splash);

        // 起動処理
        scheduleLaunch();
    }

    /**
     * 起動処理
     */
    private void scheduleLaunch() {
        startTime = new Date().getTime();
        // The Handler is created on the main thread, so the task runs there 100 ms later, after
        // the layout set in onCreate has had a chance to show.
        new Handler().postDelayed(new DelayedLaunchTask(), 100);
    }

    class DelayedLaunchTask implements Runnable {
        private DelayedLaunchTask() {
        }

        @Override
        public void run() {
            // TopActivity.isPromo is a compile-time false constant, so the StartupTask branch is
            // the one that runs.
            if( !TopActivity.isPromo ) {
                // The activity is passed twice; it implements StartupCallback, so onSuccess or
                // onFailure below receives the outcome.
                new StartupTask(SplashActivity.this, SplashActivity.this).execute();
            }
            else {
                // プロモはエラーチェックなし
                try { Thread.sleep(2000); } catch (Exception e) {}
                closeScreen();
            }
        }
    }

    /**
     * クローズ
     */
    private void closeScreen() {
        // Finishing returns control to TopActivity, which started this screen with request code 1
        // and continues in onActivityResult.
        finish();
    }

    /**
     * 初期化＆終了
     */
    private void initAndFinish() throws IOException {
        // データベースをopenしてく
        GrammarDatabaseHelper dbHelper2 = new GrammarDatabaseHelper(getApplicationContext(), "grammar_memorization.sqlite");
        // The database is not stored in a field; it is only handed to LocaleProvider.initialize.
        SQLiteDatabase db = dbHelper2.getReadableDatabase();

        LocaleProvider.initialize(getApplicationContext(), db);

        // instance idがまだない場合は新規作成
        String instanceId = Preferences.getString("AP_INSTANCE_ID", null);
        // isEmpty is true for both a missing (null) and an empty stored id, so either case gets a
        // fresh random UUID.
        if( TextUtils.isEmpty(instanceId) ) {
            Preferences.putString("AP_INSTANCE_ID", UUID.randomUUID().toString());
        }

        long endTime = new Date().getTime();
        long spentTime = endTime - startTime;

        // 処理に時間がかかった場合はそのまま終わる。
        if (2000 > spentTime) {
            try {
                Thread.sleep(2000 - spentTime);

                closeScreen();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            closeScreen();
        }
    }

    private void openWritableDatabase() throws IOException {
        try {
            // Any failure, including a null dbHelper before onSuccess has run, is rethrown as a
            // bare IOException with no cause.
            database = dbHelper.getWritableDatabase();
        } catch(Exception e) {
            throw new IOException();
        }
    }

    private boolean isDatabaseOpen() {
        return (database != null);
    }

    // StartupCallback

    @Override
    public void onSuccess() {
        // The helper has to exist before the sync task starts, because every database callback
        // opens the database through it.
        dbHelper = new GrammarDatabaseHelper(getApplicationContext(), "grammar_memorization.sqlite");

        LangSyncTask task = new LangSyncTask(this, this);
        task.execute();
    }

    @Override
    public void onFailure() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("エラーが発生したため、終了します。アプリを再インストールしてください。");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialogBuilder.show();
    }

    // LangDatabaseCallback
    @Override
    public void beginDbTransaction() throws IOException{
        // The database is opened only on the first call; later calls reuse the same instance.
        if( !isDatabaseOpen() ) {
            openWritableDatabase();
        }
        if( database != null ) {
            database.beginTransaction();
            inTransaction = true;
        }
    }
    @Override
    public void closeDatabase() {
        // The field keeps its reference after close, so isDatabaseOpen still returns true
        // afterwards.
        if( database != null ) {
            database.close();
        }
    }
    @Override
    public void markTransactionSuccessful() {
        if( database != null ) {
            database.setTransactionSuccessful();
        }
    }
    @Override
    public void endDbTransaction() {
        // Without a prior successful begin this does nothing, but the flag is reset in either
        // case.
        if( database != null  &&  inTransaction ) {
            database.endTransaction();
        }
        inTransaction = false;
    }
    @Override
    public void execRawSql(String sql) throws IOException {
        if( !isDatabaseOpen() ) {
            openWritableDatabase();
        }
        // If opening fails, openWritableDatabase throws first, so execSQL is never reached with a
        // null database.
        database.execSQL(sql);

    }
    @Override
    public List<LangListRequest> queryLangList() throws IOException {
        // Unlike the other callbacks, this one opens the database every time and replaces the
        // field.
        openWritableDatabase();

        List<LangListRequest> langList = new ArrayList<LangListRequest>();
        // Reads every column of every row; each row becomes a LangListRequest carrying lang_id and
        // version, and an empty table gives an empty list.
        Cursor cursor = database.query("lang", null, null, null, null, null, null);

        LangListRequest item = null;

        while(cursor.moveToNext()) {
            item = new LangListRequest();
            item.setLang_id(cursor.getString(cursor.getColumnIndex("lang_id")));
            item.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            langList.add(item);
        }

        if( cursor != null ) {
            cursor.close();
        }

        return langList;

    }
    @Override
    public void insertLangRow(ContentValues cv) throws IOException {
        if( !isDatabaseOpen() ) {
            openWritableDatabase();
        }
        database.insert("lang", null, cv);

    }
    @Override
    public void updateLangRows(ContentValues cv, String selection, String selectionArgs[]) throws IOException {
        if( !isDatabaseOpen() ) {
            openWritableDatabase();
        }
        database.update("lang", cv, selection, selectionArgs);

    }
    @Override
    public void closeDbAndRetry() {
        // Only the helper is released here; the database field keeps its value.
        if( dbHelper != null ) {
            dbHelper.close();
            dbHelper = null;
        }

        // initAndFinish opens its own helper; if it throws, the error is only printed and the
        // splash is not closed.
        try { initAndFinish(); } catch (IOException e) { e.printStackTrace(); }

    }
    @Override
    public void closeDbAndInit() {
        // Behaves the same as closeDbAndRetry.
        if( dbHelper != null ) {
            dbHelper.close();
            dbHelper = null;
        }

        try { initAndFinish(); } catch (IOException e) { e.printStackTrace(); }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // The back key is consumed, so the user cannot leave the splash screen while startup runs.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
