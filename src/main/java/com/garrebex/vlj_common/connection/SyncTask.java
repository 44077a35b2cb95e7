/*
 * Saves the personal word, word and training lists from an authentication result through a
 * caller-supplied callback, on a background thread behind a progress dialog. AsyncTask runs
 * onPreExecute on the UI thread first, and it sizes and shows the dialog. doInBackground then
 * saves every item inside one beginBatch/commitBatch/endBatch bracket. onPostExecute removes the
 * dialog and calls onSyncComplete. The dialog field is shared by these stages and is set only in
 * onPreExecute.
 */
package com.garrebex.vlj_common.connection;

import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;

import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.MyWordList;
import com.garrebex.vlj_common.connection.bean.TrainingList;
import com.garrebex.vlj_common.connection.bean.WordList;
import com.garrebex.vlj_common.dialog.ProgressDialogFragment;
import com.garrebex.vlj_common.activity.CommonAuthActivity;

import java.util.ArrayList;

public class SyncTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Storage side of the sync: beginBatch once, one save call per item, commitBatch only if no
     * save threw, and endBatch in every case.
     */
    public interface SyncCallback {
        boolean saveMyWord(MyWordList list);
        boolean saveWord(WordList list);
        boolean saveTraining(TrainingList list);
        boolean beginBatch();
        boolean commitBatch();
        boolean endBatch();
        void onSyncComplete();
    }

    private CommonAuthActivity activity;
    private AuthResultBean authResult;
    private SyncCallback callback;
    /**
     * Created in onPreExecute, which runs before doInBackground, so doInBackground can update it
     * without a null check.
     */
    private ProgressDialogFragment progressDialog;

    public SyncTask(CommonAuthActivity activity, AuthResultBean authResult, SyncCallback callback) {
        this.activity = activity;
        this.authResult = authResult;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        ArrayList<WordList> word_list = authResult.getWord_list();
        ArrayList<MyWordList> my_word_list = authResult.getMy_word_list();
        ArrayList<TrainingList> training_list =  authResult.getTraining_list();

        try {
            // Signal start of batch operation
            callback.beginBatch();

            // One counter runs across all three loops, so progress climbs from 1 to the total
            // instead of restarting for each list.
            int taskProgress = 1;
            for(MyWordList list : my_word_list) {
                callback.saveMyWord(list);
                progressDialog.setProgress(taskProgress, taskProgress);
                taskProgress++;
            }

            for(WordList list : word_list) {
                callback.saveWord(list);
                progressDialog.setProgress(taskProgress, taskProgress);
                taskProgress++;
            }

            for(TrainingList list : training_list) {
                callback.saveTraining(list);
                progressDialog.setProgress(taskProgress, taskProgress);
                taskProgress++;
            }

            callback.commitBatch();
        } catch(Exception e) {
            return false;
        } finally {
            // Signal end of operation
            callback.endBatch();
        }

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

        this.callback.onSyncComplete();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ArrayList<WordList> word_list = authResult.getWord_list();
        ArrayList<MyWordList> my_word_list = authResult.getMy_word_list();
        ArrayList<TrainingList> training_list =  authResult.getTraining_list();

        // Total number of items to save; for example 3 words, 2 personal words and 1 training
        // entry give 6.
        int syncCount = word_list.size() + my_word_list.size() + training_list.size();

        progressDialog = ProgressDialogFragment.newInstance(activity.lookupMessage("C41"), syncCount);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(progressDialog, null);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state; the change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }
}
