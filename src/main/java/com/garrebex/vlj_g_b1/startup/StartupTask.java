/*
 * Runs first-launch and upgrade setup off the main thread, then reports the result to whichever
 * callback the constructor received. onPreExecute may show a spinner. doInBackground creates the
 * content folders, unpacks html.zip once, builds the databases on first run, replaces the grammar
 * database when the stored DBVersion is below 30320, and ensures an instance id exists.
 * onPostExecute removes the spinner, closes the training database helper and calls success or
 * failure. Preferences flags record finished steps so later launches skip them.
 */
package com.garrebex.vlj_g_b1.startup;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.garrebex.vlj_common.callback.ResultHandler;
import com.garrebex.vlj_common.dialog.SpinnerDialogFragment;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.TopActivity;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StartupTask extends AsyncTask<Void, Void, Boolean> {
    private final static String TAG = "a";

    private AssetManager assets;
    private FragmentActivity activity;
    private TrainingDatabase2 databaseHelper;
    private SpinnerDialogFragment loadingDialog;

    /**
     * Only one of listener and resultHandler is set, depending on the constructor used; onResult
     * checks listener first.
     */
    private StartupCallback listener = null;
    private ResultHandler resultHandler = null;

    public StartupTask(final FragmentActivity parent, final ResultHandler resultHandler) {
        activity = parent;
        this.resultHandler = resultHandler;
    }

    public StartupTask(final FragmentActivity parent, final StartupCallback callback) {
        activity = parent;
        listener = callback;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        Log.d(TAG, "doInBackground");
        assets = activity.getResources().getAssets();
        // In the promotional build, an html_version below 3 clears html_move so the bundled HTML
        // is unpacked again. For example, a stored version of 2 forces a re-extract, which then
        // records 3.
        if (TopActivity.isPromo) {
            if (3 > Preferences.getInt("html_version", 0)) {
                Preferences.putBoolean("html_move", false);
            }
        }
        // Each folder under app storage is created only when absent; mkdirs also creates any
        // missing parent.
        final File zipdir = new File(activity.getFilesDir(), "/zip");
        Log.d(TAG, zipdir.getAbsolutePath());
        if (!zipdir.exists()) {
            zipdir.mkdirs();
        }

        final File images = new File(activity.getFilesDir(), "/images");
        if (!images.exists()) {
            images.mkdirs();
        }
        final File sounds = new File(activity.getFilesDir(), "/sounds");
        if (!sounds.exists()) {
            sounds.mkdirs();
        }

        final File movies = new File(activity.getFilesDir(), "/movies");
        if (!movies.exists()) {
            movies.mkdirs();
        }
        final File html = new File(activity.getFilesDir(), "/html");
        Log.d(TAG, html.getAbsolutePath());
        if (!html.exists()) {
            html.mkdirs();
        }

        boolean startupIsSuccess = true;

        try {
            // html_move records a completed unpack, so extraction runs once unless cleared above.
            if (!Preferences.getBoolean("html_move", false)) {
                final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(assets.open("html.zip")));
                ZipEntry entry;
                int input;
                while ((entry = zis.getNextEntry()) != null) {
                    final File destinationDir = activity.getFilesDir();
                    //問題のあるzipファイル
                    //../../../../data/data/com.garrebex.vlj_g_b1/files/a.txt
                    File destinationFile = new File(destinationDir, entry.getName());
                    // Each entry's canonical target must lie under the files directory. A name
                    // that climbs out with ../ raises SecurityException, which is not an
                    // IOException and so propagates out of doInBackground.
                    String destPath = destinationFile.getCanonicalPath();
                    Log.d(TAG, "canonicalPath : " + destPath);
                    Log.d(TAG, "DIR : " + destinationDir.getCanonicalPath());
                    if (!destPath.startsWith(destinationDir.getCanonicalPath())) {
                        throw new SecurityException("Zipファイルに脆弱性が含まれている可能性があります");
                    }
                    Log.d(TAG, activity.getFilesDir() + "/" + entry.getName());
                    final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(activity.getFilesDir() + "/" + entry.getName()));
                    // Bytes are copied one at a time through the buffered stream until the current
                    // entry ends.
                    while ((input = zis.read()) != -1) {
                        bos.write(input);
                    }
                    bos.close();
                }
                zis.closeEntry();
                zis.close();
                // The flag and version are stored only after every entry was written. An
                // IOException skips them, so extraction is tried again on the next launch.
                Preferences.putBoolean("html_move", true);
                if (TopActivity.isPromo) {
                    Preferences.putInt("html_version", 3);
                }
            }

        } catch (final IOException e) {
            e.printStackTrace();
        }
        // INIT marks completed first-run database setup. Any exception resets it so the next
        // launch retries, but the task's result stays successful.
        if (!Preferences.getBoolean("INIT", false)) {
            try {
                activity.getDatabasePath("grammarbiz.sqlite").delete();

                // migrateDatabase gets true when the task was built with a StartupCallback and
                // false when it was built with a ResultHandler.
                if (resultHandler == null) {
                    GrammarDatabaseHelper.migrateDatabase(activity, true);
                }
                else {
                    GrammarDatabaseHelper.migrateDatabase(activity, false);
                }

                // The helper is kept in a field so onResult can close it after setup.
                databaseHelper = new TrainingDatabase2(activity);
                databaseHelper.initialize();

                Preferences.putBoolean("INIT", true);

            } catch (final Exception e) {
                Preferences.putBoolean("INIT", false);
            }
        }

        //バージョンが変わったらデーターベースを入れ替える
        if (30320 > Preferences.getInt("DBVersion", 0)) {
            try {
                // An exception here is the only thing that makes the task report failure.
                activity.getDatabasePath(GrammarDatabaseHelper.databaseFileName).delete();

                GrammarDatabaseHelper.migrateDatabase(activity, true);

            } catch (final Exception e) {
                startupIsSuccess = false;
            }
        }

        final String uid = Preferences.getString("AP_INSTANCE_ID", null);
        // A random UUID is stored as the instance id only when none is stored or the stored value
        // is empty.
        if (TextUtils.isEmpty(uid)) {
            Preferences.putString("AP_INSTANCE_ID", UUID.randomUUID().toString());
        }

        return startupIsSuccess;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        onResult(result);
    }

    /**
     * Removes the spinner if one was added, ignoring any error from the fragment transaction. It
     * then closes the training helper only if the INIT step created it, and calls exactly one
     * success or failure method.
     */
    protected void onResult(final Boolean result) {
        super.onPostExecute(result);

        try {
            if (loadingDialog != null) {
                final FragmentTransaction tran = activity.getSupportFragmentManager().beginTransaction();
                tran.remove(loadingDialog);
                tran.commitAllowingStateLoss();
            }
        } catch (final Exception ignored) {
        }

        if (null != databaseHelper) {
            databaseHelper.close();
        }

        if (listener != null) {
            // The Boolean is unboxed here; doInBackground always returns a non-null value.
            if (result) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        } else {
            if (result) {
                resultHandler.handleSuccess();
                } else {
                resultHandler.handleFailure();
                }

        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The spinner appears only outside the promotional build, and only while the HTML still
        // needs unpacking. commitAllowingStateLoss lets the transaction proceed even after the
        // activity has saved its state.
        if (!TopActivity.isPromo) {
                if (Preferences.getBoolean("html_move", false) == false) {
                    try {
                        loadingDialog = SpinnerDialogFragment.newInstance("Initializing...");
                        final FragmentTransaction tran = activity.getSupportFragmentManager().beginTransaction();
                        tran.add(loadingDialog, null);
                        tran.commitAllowingStateLoss();
                    } catch (final Exception ignored) {

                    }
                }
        }
    }

    /**
     * Callback for the second constructor; AsyncTask calls onPostExecute on the main thread, so
     * exactly one of these methods runs there once the task ends.
     */
    public interface StartupCallback {

        void onSuccess();

        void onFailure();
    }
}
