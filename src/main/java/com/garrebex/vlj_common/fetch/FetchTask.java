/*
 * Runs resetInitFlag on a background thread, then startLevelTask on the main thread once that has
 * returned, so the flag is always reset before the level task starts.
 */
package com.garrebex.vlj_common.fetch;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 利用者が替わった時に端末の学習データを取り直すタスク。
 * 初期化済みフラグを戻してから、呼び出し元の初期化タスクを開始させます。
 */
public class FetchTask extends AsyncTask<Void, Void, Void> {

    public interface FetchCallback {
        /** 初期化済みフラグを戻します。 */
        void resetInitFlag();

        /** データベースを初期化するタスクを開始します。 */
        void startLevelTask();
    }

    private FetchCallback callback;

    /**
     * @param context  呼び出し元の画面
     * @param callback コールバック
     */
    public FetchTask(Context context, FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs off the main thread, so the implementation must not touch views here.
        callback.resetInitFlag();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Not reached if resetInitFlag throws, since doInBackground then fails.
        callback.startLevelTask();
    }
}
