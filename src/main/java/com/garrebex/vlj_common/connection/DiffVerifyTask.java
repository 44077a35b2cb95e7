/*
 * Checks the zip files in files/zip against the result bean's diffurl list on a background thread
 * and reports onVerified or onVerifyFailed. verifyFiles first requires the .zip names on disk to
 * match the requested names, and clears the directory or deletes stray files when they differ. It
 * then compares each requested file's MD5 with its expected hash. Any failed check returns false
 * at once, so later files are not examined.
 */
package com.garrebex.vlj_common.connection;

import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.garrebex.vlj_common.dialog.ProgressDialogFragment;
import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.DiffUrl;
import com.garrebex.vlj_common.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DiffVerifyTask extends AsyncTask<Void, Void, Boolean> {

    public interface VerifyCallback {
        void onVerified(AuthResultBean resultBean);

        void onVerifyFailed(AuthResultBean resultBean);
    }

    private CommonAuthActivity activity;
    private AuthResultBean resultBean;
    private ProgressDialogFragment progress;
    private VerifyCallback callback;

    public DiffVerifyTask(CommonAuthActivity activity, AuthResultBean resultBean, VerifyCallback callback) {
        this.activity = activity;
        this.resultBean = resultBean;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        String msg = activity.lookupMessage("C24");
        progress = ProgressDialogFragment.newInstance(msg, resultBean.getDiffurl_list().size());
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(progress, null);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return verifyFiles(params);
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
            callback.onVerified(resultBean);
        } else {
            callback.onVerifyFailed(resultBean);
        }
    }

    protected Boolean verifyFiles(Void... params) {

        int verifyCount = 1;
        List<DiffUrl> diffUrlList = resultBean.getDiffurl_list();
        File basePath = new File(activity.getFilesDir() + "/zip");
        List<File> fileList = new ArrayList<>();
        // Only regular files ending in .zip are counted; subdirectories and other files are
        // ignored here, but clearDownloadDir removes them.
        for (File f : basePath.listFiles()) {
            if (f.isFile() && f.getName().endsWith(".zip")) {
                fileList.add(f);
            }
        }

        boolean isClear = true;
        // Example: if a.zip and b.zip are requested and only a.zip is present, the check fails
        // here and the directory is emptied.
        if (fileList.size() != diffUrlList.size()) {
            // 要求するzipの数と実際にある数が異なる場合は削除
            clearDownloadDir(basePath);
            return false;
        }

        // 要求されたファイルセットが実際にあるかチェック
        ArrayList<String> requestedFileNamesList = new ArrayList<>();
        ArrayList<String> actualFileNamesList = new ArrayList<>();

        for (DiffUrl diffUrl : diffUrlList) {
            requestedFileNamesList.add(diffUrl.getFilename());
        }

        for (File f : fileList) {
            actualFileNamesList.add(f.getName());
        }

        // A requested name that is missing on disk empties the whole directory. With equal counts
        // this catches a request for a.zip and b.zip when a.zip and c.zip are present.
        for (String name : requestedFileNamesList) {
            if (!actualFileNamesList.contains(name)) {
                clearDownloadDir(basePath);
                isClear = false;
            }
        }

        // Reached only when every requested name exists. An extra name can then remain only if the
        // request list repeats a name, and only that extra file is deleted.
        if (isClear) {
            for (String name : actualFileNamesList) {
                if (!requestedFileNamesList.contains(name)) {
                    File f = new File(basePath, name);
                    f.delete();
                    isClear = false;
                }
            }
        }

        if (!isClear) {
            return false;
        }
        for (DiffUrl diffUrl : diffUrlList) {
            // Both arguments are the 1-based count, so the bar shows the index of the file being
            // hashed.
            progress.setProgress(verifyCount, verifyCount);
            File file = new File(activity.getFilesDir() + "/zip", diffUrl.getFilename());
            // 要求されたファイルが存在しなければ失敗
            if (!file.exists()) {
                return false;
            }
            try {
                // Guava's HashCode.toString gives lowercase hex and TextUtils.equals is
                // case-sensitive, so the expected hash must also be lowercase hex to match.
                String codeStr = Files
                        .hash(file, Hashing.md5()).toString();
                if (!TextUtils.equals(codeStr, diffUrl.getHash())) {
                    // ハッシュ値が異なる場合は削除
                    file.delete();
                    Logger.log("hashCheckError diffUrl.getFilename() : " + diffUrl.getFilename());
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            verifyCount++;
        }

        return true;
    }

    private void clearDownloadDir(File dir) {
        deleteRecursively(dir);
    }

    /**
     * Deletes the contents depth-first but not dir itself, so files/zip remains as an empty
     * directory.
     */
    private void deleteRecursively(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) deleteRecursively(f);
            f.delete();
        }
    }
}
