/*
 * Downloads each entry of the result bean's download list, one after another, into the app's
 * files/zip directory, which is the same directory DiffVerifyTask checks. A progress dialog shows
 * the bytes received for the current file and the file's index. onPreExecute must run first
 * because it fills downloadList, which downloadFiles iterates. The first failure stops the loop,
 * removes the partly written file and reports onDownloadFailed; files finished before it stay on
 * disk.
 */
package com.garrebex.vlj_common.connection;

import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;

import com.garrebex.vlj_common.dialog.ProgressDialogFragment;
import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.DiffUrl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class DiffDownloadTask extends AsyncTask<Void, Void, Boolean> {

    public interface DownloadCallback {
        void onDownloadSuccess(AuthResultBean resultBean);

        void onDownloadFailed(AuthResultBean resultBean);
    }

    private CommonAuthActivity activity;
    private AuthResultBean resultBean;
    private ProgressDialogFragment progress;
    private DownloadCallback callback;
    private ArrayList<DiffUrl> downloadList;

    public DiffDownloadTask(CommonAuthActivity activity, AuthResultBean resultBean,
            Map<String, Integer> diffResultMap, DownloadCallback callback) {
        this.activity = activity;
        this.resultBean = resultBean;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // ダウンロードリスト取得
        downloadList = resultBean.getDownloadList();
        // An empty list skips the dialog, so progress stays null; downloadFiles then loops zero
        // times and reports success, and the null check in onPostExecute skips the removal.
        if (downloadList.size() == 0) {
            return;
        }
        // プログレスダイアログ準備
        // 一つ目のファイルのサイズをプログレスに渡す
        long filesize = 0l;
        for (DiffUrl diffUrl : downloadList) {
            filesize += diffUrl.getFilesize();
        }
        String msg = activity.lookupMessage("C23");
        // The dialog starts sized by the number of files and the first file's byte size;
        // downloadFiles resets the maximum for each file.
        progress = ProgressDialogFragment.newInstance(msg, downloadList.size(),
                (int)downloadList.get(0).getFilesize());
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(progress, null);
        ft.commitAllowingStateLoss();
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        return downloadFiles(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (progress != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(progress);
            ft.commitAllowingStateLoss();
        }
        if (result) {
            callback.onDownloadSuccess(resultBean);
        } else {
            callback.onDownloadFailed(resultBean);
        }
    }

    protected Boolean downloadFiles(Void... params) {
        InputStream input;
        FileOutputStream output = null;

        URL url;
        HttpURLConnection connection = null;
        File downloadFile;
        // 1-based index of the file in progress, passed as the second setProgress argument; it
        // advances only after a file has been written completely.
        int downloadCount = 1;
        for (DiffUrl diffUrl : downloadList) {
            try {
                progress.setMax((int)diffUrl.getFilesize());
                progress.setProgress(0, downloadCount);
                url = new URL(diffUrl.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // タイムアウト 5秒
                connection.setConnectTimeout(5000);
                connection.connect();
                // ダウンロード可否判定
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK &&
                        connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("" + connection.getResponseCode());
                }

                // ファイルオブジェクト生成
                downloadFile = resolveDownloadFile(diffUrl.getFilename());
                // Any earlier copy with this name is removed before writing starts.
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(downloadFile);
                // Reads in 100 KiB chunks. total counts only the bytes of this file, so the bar
                // starts again at zero for each file.
                byte data[] = new byte[100 * 1024];
                long total = 0l;
                int count;
                count = input.read(data);
                while (count != -1) {
                    output.write(data, 0, count);
                    total += count;
                    progress.setProgress((int) total, downloadCount);
                    count = input.read(data);
                }
                output.close();
                input.close();
                downloadCount++;
            } catch (Exception e) {
                e.printStackTrace();
                // The name is resolved again here because downloadFile may still hold the previous
                // file's object. A name that fails resolution never had a file written, so there
                // is nothing to delete.
                try {
                    downloadFile = resolveDownloadFile(diffUrl.getFilename());
                    if (downloadFile.exists()) {
                        // ダウンロード半ばでの例外時は削除
                        downloadFile.delete();
                    }
                } catch (IOException ignored) {
                    // zipフォルダ外を指すファイル名は対象外
                }
                // Returning from inside the loop abandons the remaining entries; the finally block
                // still runs first.
                return false;
            } finally {
                // 例外時もファイルを閉じて接続を切る（受信ストリームも切断で閉じる）
                try {
                    // output can also be left over from an earlier iteration, where it is already
                    // closed; closing a FileOutputStream a second time has no effect.
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return true;
    }

    /**
     * Resolves the name under files/zip and rejects any name whose canonical path leaves that
     * directory. For example, "a.zip" resolves to files/zip/a.zip and passes, while "../b.zip"
     * resolves to files/b.zip and throws.
     */
    private File resolveDownloadFile(String filename) throws IOException {
        File baseDir = new File(activity.getFilesDir() + "/zip");
        File file = new File(baseDir, filename);
        // The trailing separator keeps a sibling directory such as files/zip2 from matching the
        // files/zip prefix.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("invalid filename: " + filename);
        }
        return file;
    }
}
