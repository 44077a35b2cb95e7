/*
 * Installs downloaded, password-protected level archives into the app's files directory behind a
 * progress dialog. For each diff entry of the auth result, doInBackground extracts the archive
 * under files/zip. It copies the images, sounds, movies and html folders into same-named folders
 * under the files directory and hands order.txt to the callback line by line. It then reports the
 * level and records first-version levels in preferences. onPreExecute must run first because it
 * creates the dialog the background loop updates, and onPostExecute removes it and reports success
 * or failure.
 */
package com.garrebex.vlj_common.connection;

import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.DiffUrl;
import com.garrebex.vlj_common.connection.bean.LevelResponse;
import com.garrebex.vlj_common.dialog.ProgressDialogFragment;
import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class UnzipTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * For an archive with order.txt, openOrderFile, handleOrderLine per line and onOrderRead are
     * called in that order. clearLevel and then commitLevel follow even when reading fails.
     */
    public interface UnzipCallback {
        // Called after the files of a level were installed
        boolean onLevelUnzipped(String levelName, String levelId, int contentVersion);

        // Called when all levels were installed
        void onUnzipSuccess(AuthResultBean result);

        // Called when installing a level failed
        void onUnzipFailure(AuthResultBean result);

        // Called before order.txt is read
        boolean openOrderFile();

        // Called for each line of order.txt; false marks an invalid line
        boolean handleOrderLine(String content);

        // Called when we finished reading order.txt
        void onOrderRead();

        // Called after reading order.txt, also when reading failed
        void clearLevel();

        // Commit the loaded order (order.txt)
        boolean commitLevel();
    }

    private CommonAuthActivity activity;
    private AuthResultBean authResult;
    private UnzipCallback listener;
    /**
     * Created on the UI thread in onPreExecute; doInBackground updates it without a null check, so
     * it relies on that order.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Maps level id to level name, filled once in the constructor; a repeated id keeps the last
     * name, and an id absent from the level list looks up as null.
     */
    private HashMap<String, String> levelNames;

    public UnzipTask(CommonAuthActivity activity, AuthResultBean authResult, UnzipCallback listener) {
        this.activity = activity;
        this.authResult = authResult;
        this.listener = listener;
        ArrayList<LevelResponse> levels = authResult.getLevel_list();

        levelNames = new HashMap<>();
        for(LevelResponse response : levels) {
            levelNames.put(response.getLevel_id(), response.getLevel_name());
        }
    }

    /**
     * Deletes everything below folderFile depth first, emptying each subfolder before deleting it
     * because File.delete removes only empty directories. folderFile itself is kept. listFiles
     * returns null when folderFile is not a readable directory, so callers must pass an existing
     * directory.
     */
    private void clearDirectory(File folderFile) {
        File[] content = folderFile.listFiles();
        for(File entry : content) {
            if(entry.isDirectory()) {
                clearDirectory(entry);
            }
            entry.delete();
        }
    }

    /**
     * Compares canonical paths, which resolve '..' segments and symbolic links. The appended
     * separator keeps a sibling such as zip2 from passing as inside zip. For example, a file name
     * of ../x.zip resolves to files/x.zip and returns false.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Used after a failure to remove the extraction folder with whatever it still holds, together
     * with the downloaded archive.
     */
    private void cleanUp(File unzipFolderFile, File zipFile) {
        clearDirectory(unzipFolderFile);
        unzipFolderFile.delete();
        zipFile.delete();
    }

    // Utility method to handle mundane file copy
    private void copyFile(File inputFile, File outputFile) throws IOException {
        // The input stream is opened before the try, so if opening fails there is nothing to close
        // yet.
        InputStream in = new FileInputStream(inputFile);
        OutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);

            // Copies in 4096-byte chunks until read returns -1; FileOutputStream replaces any
            // existing file at outputFile.
            byte[] buf = new byte[4096];
            int len;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both files are closed when a read or write fails too.
            in.close();
            if (out != null) {
                out.close();
            }
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int fileCountMax;
        int fileCount;

        // Unzip each file in base folder
        int taskProgress = 1;
        // taskProgress numbers archives from 1 and goes with every progress update for the current
        // archive; it advances only after an archive is fully installed.
        for (DiffUrl url : authResult.getDiffurl_list()) {
            try {
                // clear zip folder except for the files just downloaded
                File file = new File(activity.getFilesDir() + "/zip");
                // Only directories are deleted, which keeps the downloaded zip files and removes
                // folders left by earlier extractions, so the folder found after extraction is the
                // new one. If files/zip is missing, listFiles returns null and the loop throws,
                // ending the task with false.
                File[] list = file.listFiles();
                for (File f : list) {
                    // if it is folder, clear old content
                    if (f.isDirectory()) {
                        clearDirectory(f);
                        f.delete();
                    }
                }

                // Resets the per-archive file count shown in the dialog.
                progressDialog.setProgress(0, taskProgress);

                Logger.debug(url.getFilename() + " を解凍中...");
                // tmpFile is the downloaded archive named by the diff entry; it is deleted after a
                // successful install, or by cleanUp on failure.
                File tmpFile = new File(activity.getFilesDir() + "/zip", url.getFilename());
                // Rejects archive names that resolve outside files/zip before zip4j opens them.
                if (!isInsideFolder(new File(activity.getFilesDir() + "/zip"), tmpFile)) {
                    throw new IOException("Invalid file name: " + url.getFilename());
                }
                net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(tmpFile);
                zipFile.setPassword(url.getPass());

                String path = activity.getFilesDir() + "/zip/";
                zipFile.extractAll(path);

                // Go through the folders to locate the folder created at time of unzipping
                File unzipFolderFile = new File(path);
                // Takes the first directory under files/zip. If the archive has no top-level
                // folder, unzipFolderFile stays as files/zip itself.
                for(File f : unzipFolderFile.listFiles()) {
                    if(f.isDirectory()) {
                        unzipFolderFile = f;
                        break;
                    }
                }

                Logger.debug("unzipFolder.exists() : "
                        +unzipFolderFile.getAbsolutePath() + " : " + unzipFolderFile.exists());

                // count the files extracted from the zip
                fileCountMax = 0;
                // The maximum is the sum of the four media folders' file counts plus one for
                // order.txt; for example 10 images, 3 sounds, no movies, 2 html files and
                // order.txt give 16. A missing extraction folder becomes an exception, so the
                // outer handler returns false.
                if (unzipFolderFile.exists()) {
                    try {
                        if (unzipFolderFile.isDirectory()) {
                            File unzipImagesFolder = new File(unzipFolderFile, "images");
                            // If images folder exists, get the file count
                            if (unzipImagesFolder.exists()) {
                                fileCountMax += unzipImagesFolder.listFiles().length;
                                Logger.error("fileCountMax : images : " + fileCountMax);
                            }

                            // If sounds folder exists, get the file count
                            File unzipSoundsFolder = new File(unzipFolderFile, "sounds");
                            if (unzipSoundsFolder.exists()) {
                                fileCountMax += unzipSoundsFolder.listFiles().length;
                                Logger.error("fileCountMax : sounds : " + fileCountMax);
                            }

                            // If movies folder exists, get the file count
                            File unzipMoviesFolder = new File(unzipFolderFile, "movies");
                            if (unzipMoviesFolder.exists()) {
                                fileCountMax += unzipMoviesFolder.listFiles().length;
                                Logger.error("fileCountMax : movies : " + fileCountMax);
                            }

                            // If html folder exists, get the file count
                            File unzipHtmlFolder = new File(unzipFolderFile, "html");
                            if (unzipHtmlFolder.exists()) {
                                fileCountMax += unzipHtmlFolder.listFiles().length;
                                Logger.error("fileCountMax : html : " + fileCountMax);
                            }

                            // If order.txt exists, increase the file count by 1
                            File unzipOrderFile = new File(unzipFolderFile, "order.txt");
                            if (unzipOrderFile.exists()) {
                                fileCountMax += 1;
                                Logger.error("fileCountMax : order : " + fileCountMax);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        // Runs even when counting throws, so the maximum is whatever had been
                        // counted by then.
                        progressDialog.setMax(fileCountMax);
                        Logger.error("fileCountMax : Total : " + fileCountMax);
                    }
                } else {
                    // unzipFolder.exists()=false
                    throw new NullPointerException();
                }

                // Copy the files from the unzip directory into the app's files directory
                fileCount = 0;
                // Each file goes to files/<folder>/ under its own name; that destination folder
                // must already exist or FileOutputStream throws. The file is counted, the progress
                // updated, and the source deleted so its folder can be removed once empty. Media
                // folders come before order.txt, so order lines are handled only after every file
                // is copied.
                try {
                    if (unzipFolderFile.isDirectory()) {
                        File unzipImagesFolder = new File(unzipFolderFile, "images");

                        // If images folder exists, copy the images
                        if (unzipImagesFolder.exists()) {
                            for (File imageFile : unzipImagesFolder.listFiles()) {
                                File imgFile =  new  File(activity.getFilesDir() + "/images/" + imageFile.getName());
                                Logger.debug("image.exists() : "+imageFile.getAbsolutePath()+" : "+imageFile.exists());
                                copyFile(imageFile, imgFile);
                                fileCount++;
                                progressDialog.setProgress(fileCount, taskProgress);

                                // delete the copied file from the unzip folder
                                imageFile.delete();
                            }

                            Logger.error("fileCount : images : " + fileCount);
                            // Succeeds only because every file in the folder was deleted right
                            // after copying.
                            unzipImagesFolder.delete();
                        }

                        // If sounds folder exists, copy the sounds
                        File unzipSoundsFolder = new File(unzipFolderFile, "sounds");
                        if (unzipSoundsFolder.exists()) {
                            for (File soundFile : unzipSoundsFolder.listFiles()) {
                                // copying sound from the unzip folder => app files dir, sounds folder
                                File destSoundFile = new File(activity.getFilesDir() + "/sounds/" + soundFile.getName());
                                copyFile(soundFile, destSoundFile);
                                fileCount++;
                                progressDialog.setProgress(fileCount, taskProgress);
                                soundFile.delete();
                            }

                            Logger.error("fileCount : sounds : " + fileCount);
                            unzipSoundsFolder.delete();
                        }

                        // If movie folder exists, copy the movies
                        File unzipMoviesFolder = new File(unzipFolderFile, "movies");
                        if (unzipMoviesFolder.exists()) {
                            for (File movieFile : unzipMoviesFolder.listFiles()) {
                                File movFile =  new  File(activity.getFilesDir() + "/movies/" + movieFile.getName());
                                Logger.debug("movie.exists() : " + movieFile.getAbsolutePath() + " : " + movieFile.exists());
                                copyFile(movieFile, movFile);
                                fileCount++;
                                progressDialog.setProgress(fileCount, taskProgress);
                                movieFile.delete();
                            }

                            Logger.error("fileCount : movies : " + fileCount);
                            unzipMoviesFolder.delete();
                        }

                        // If html folder exists, copy the html files
                        File unzipHtmlFolder = new File(unzipFolderFile, "html");
                        if (unzipHtmlFolder.exists()) {
                            for (File htmlFile : unzipHtmlFolder.listFiles()) {
                                File destHtmlFile =  new  File(activity.getFilesDir() + "/html/" + htmlFile.getName());
                                Logger.debug("html.exists() : " + htmlFile.getAbsolutePath() + " : " + htmlFile.exists());
                                copyFile(htmlFile, destHtmlFile);
                                fileCount++;
                                progressDialog.setProgress(fileCount, taskProgress);
                                htmlFile.delete();
                            }

                            Logger.error("fileCount : html : " + fileCount);
                            unzipHtmlFolder.delete();
                        }

                        // If order.txt exists, proceed to read the order
                        File unzipOrderFile = new File(unzipFolderFile, "order.txt");
                        if (unzipOrderFile.exists()) {
                            BufferedReader reader = new BufferedReader(new FileReader(unzipOrderFile));
                            // Let the listener prepare before we start reading
                            listener.openOrderFile();
                            try {
                                // Read line by line reporting to the listener
                                String line;
                                // Reading stops at end of file or at the first empty line; any
                                // lines after an empty line are ignored.
                                while ((line = reader.readLine()) != null && !TextUtils.isEmpty(line)) {
                                    // A rejected line removes the extraction and the archive and
                                    // aborts this archive; the exception then travels up to the
                                    // outer handler.
                                    if (!listener.handleOrderLine(line)) {
                                        Logger.debug("error : line : "+line);
                                        cleanUp(unzipFolderFile, tmpFile);
                                        throw new Exception();
                                    }
                                }
                                listener.onOrderRead();
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw e;
                            } finally {
                                // Runs on success and failure alike, so clearLevel and then
                                // commitLevel are called whenever reading has started. After that
                                // the reader is closed and order.txt counts as one file.
                                listener.clearLevel();

                                // Commit the order list
                                listener.commitLevel();

                                reader.close();
                                fileCount++;
                                progressDialog.setProgress(fileCount, taskProgress);
                            }
                            Logger.error("fileCount : order : " + fileCount);
                            unzipOrderFile.delete();
                        }
                    }
                    // File.delete removes only an empty directory, so anything extracted outside
                    // the four folders and order.txt keeps the folder here until the next
                    // archive's clearing step.
                    unzipFolderFile.delete();
                    tmpFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    cleanUp(unzipFolderFile, tmpFile);
                    throw e;
                } finally {
                    Logger.error("fileCount : Total : " + fileCount);
                }
                // The name comes from the constructor's map and is null for an id missing from the
                // level list.
                listener.onLevelUnzipped(levelNames.get(url.getLevel_id()), url.getLevel_id(), url.getContent_version());

                // Append the new level to the stored new class ids and names
                if(url.getContent_version() == 1) {
                    // Ids and names are kept as parallel comma-joined strings, each entry prefixed
                    // with a comma. Starting from an empty value, ids 5 then 7 give ,5 and then
                    // ,5,7.
                    String savedLevels = Preferences.getString("SP_KEY_NEW_CLASS_ID", "");
                    String savedNames = Preferences.getString("SP_KEY_NEW_CLASS_NAME", "");

                    if(savedLevels.length() != 1) {
                        savedLevels += ("," + url.getLevel_id());
                        savedNames += ("," + levelNames.get(url.getLevel_id()));

                        Preferences.putString("SP_KEY_NEW_CLASS_ID", savedLevels);
                        Preferences.putString("SP_KEY_NEW_CLASS_NAME", savedNames);
                    }
                }

                tmpFile.delete();
                taskProgress++;
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        }

        // Reached only when every archive installed; an empty diff list returns true at once.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if(progressDialog != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(progressDialog);
            transaction.commitAllowingStateLoss();
        }

        // Both outcomes pass back the same authResult given to the constructor.
        if(success) {
            listener.onUnzipSuccess(authResult);
        } else {
            listener.onUnzipFailure(authResult);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is created with one step per archive in the diff list.
        progressDialog = ProgressDialogFragment.newInstance(activity.lookupMessage("C25"), authResult.getDiffurl_list().size());
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(progressDialog, null);
        transaction.commitAllowingStateLoss();
    }
}
