/*
 * Runs the grammar app's side of authentication: it builds the login request from stored
 * credentials, the local level table and the training records, then applies the server's answer to
 * the local database and preferences. A batch of server-sent SQL runs on one shared writable
 * database inside a single transaction. beginBatch or openOrderFile must come first, then
 * handleOrderLine and saveTraining, then onOrderRead or commitBatch to mark success, and endBatch
 * or commitLevel to end the transaction and close everything. After authentication, continueAuth
 * reconciles the training history and the selected class and chapters, and shows any server
 * notices in a dialog.
 */
package com.garrebex.vlj_g_b1;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.bean.Level;
import com.garrebex.vlj_common.callback.ActivityCallback;
import com.garrebex.vlj_common.connection.DiffDownloadTask;
import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.DiffUrl;
import com.garrebex.vlj_common.connection.bean.Information;
import com.garrebex.vlj_common.connection.bean.LevelRequest;
import com.garrebex.vlj_common.connection.bean.LevelResponse;
import com.garrebex.vlj_common.connection.bean.MyWordList;
import com.garrebex.vlj_common.connection.bean.ServerLoginBean;
import com.garrebex.vlj_common.connection.bean.TrainingList;
import com.garrebex.vlj_common.connection.bean.WordList;
import com.garrebex.vlj_common.dialog.InformationListDialog;
import com.garrebex.vlj_common.fetch.FetchTask;
import com.garrebex.vlj_common.util.AppInfo;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewPlus;
import com.garrebex.vlj_g_b1.bean.ChapterBean;
import com.garrebex.vlj_g_b1.bean.LevelBean;
import com.garrebex.vlj_g_b1.database.ChapterDao;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;
import com.garrebex.vlj_g_b1.database.LevelDao;
import com.garrebex.vlj_g_b1.startup.StartupTask;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

/**
 * ＜概要＞
 * 認証処理を担当します。
 */
public abstract class AuthActivity extends CommonAuthActivity implements ActivityCallback {

	/**
	 * These four controls are made unclickable while the information dialog is open, and
	 * onInformationDismissed makes them clickable again.
	 */
	protected ImageButtonPlus buttonFirst;
	protected TextView labelSecond;
	protected TextViewPlus labelThird;
	protected TextView labelFirst;
	/**
	 * Static flag set when a level row changes or a new class is chosen; it also makes applyLevels
	 * overwrite the saved class selection.
	 */
	public static boolean levelsChanged;
	/**
	 * Shared by the batch methods, saveTraining and onLevelUnzipped; commitLevel sets it back to
	 * null.
	 */
	private SQLiteDatabase database;
	private GrammarDatabaseHelper grammarDbHelper;

	@Override 
	public boolean openOrderFile() {
		this.grammarDbHelper = new GrammarDatabaseHelper(getApplicationContext(), "grammar_memorization.sqlite");
		this.database = grammarDbHelper.getWritableDatabase();
		
		// This transaction stays open across all later handleOrderLine and saveTraining calls
		// until commitLevel ends it.
		database.beginTransaction();
		return true;
	}

	@Override
	public boolean beginBatch() {
		openOrderFile();
		return true;
	}

	@Override
	public boolean handleOrderLine(String orderString) {
		try{
			// Each line is one complete SQL statement; a failing statement returns false but
			// leaves the transaction open, so the caller decides whether to go on.
			database.execSQL(orderString);
		}catch(SQLException sql){
			return false;
		}
		return true;
	}

	@Override
	public void onOrderRead() {
		// Marking success here means the later endTransaction in commitLevel commits instead of
		// rolling back.
		this.database.setTransactionSuccessful();
	}

	@Override
	public boolean commitBatch() {
		// Returns false when no batch was opened.
		if(database != null){
			this.database.setTransactionSuccessful();
		}else{
			return false;
		}
		return true;
	}

	@Override
	public boolean endBatch() {
		// Ending the batch closes the database and helper, so a new batch must call beginBatch
		// again.
		commitLevel();
		return true;
	}

	/**
	 * Starts the DiffDownloadTask for the diffs returned by the server.
	 */
	@Override
	protected void restartAuth(AuthResultBean authResult) {
		// Maps each local level_id to its content_version; e.g. a level "x-1" at version 4 gives
		// {"x-1"=4}, which DiffDownloadTask receives with the filtered diff URLs.
		Map<String, Integer> diffVersions = getDiffVersions();
		ArrayList<DiffUrl> diffUrls = filterNewDiffs(authResult.getDiffurl_list());
		authResult.setDownloadList(diffUrls);
		
		new DiffDownloadTask(this, authResult, diffVersions, this).execute();
	}
	
	@Override
	protected ServerLoginBean createLoginBean() {
		String userid = Preferences.getString("USER_ID", "");
		String pwd = Preferences.getString("PWD", "");

		ServerLoginBean serverLoginBean = new ServerLoginBean();
		serverLoginBean.setUid(userid);
		serverLoginBean.setPwd(pwd);
		// The request also carries the level versions and training records read below; any
		// preference not yet stored is sent as an empty string.
		serverLoginBean.setType(1);
		serverLoginBean.setVersion(AppInfo.getAppVersion(this));
		serverLoginBean.setInstance_id(Preferences.getString("AP_INSTANCE_ID", ""));
		serverLoginBean.setSession_id(Preferences.getString("SESSION_ID", ""));

		LevelDao levelDao = new LevelDao(this);
		// Each DAO is closed right after its read, so no connection stays open while the request
		// is sent.
		ArrayList<LevelRequest> levels = levelDao.getLevelRequests();
		levelDao.close();

		TrainingDatabase2 trainingDb = new TrainingDatabase2(this);
		ArrayList<TrainingList> training = trainingDb.getTrainingList();
		trainingDb.close();

		serverLoginBean.setLevel_list(levels);
		serverLoginBean.setTraining_list(training);

		return serverLoginBean;
	}
	
	@Override
	protected Map<String, Integer> getDiffVersions() {
		LevelDao levelDao = new LevelDao(this);
		ArrayList<Level> levels = levelDao.getLevels();
		Map<String, Integer> diffVersions = new HashMap<String, Integer>();
		for (Level level : levels) {
			diffVersions.put(level.getLevel_id(), level.getContent_version());
		}
		levelDao.close();
		return diffVersions;
	}
	
	/**
	 * Handles the authentication result: shows the server information,
	 * restores the chapter and class selection and stores the training records.
	 */
	@Override
	protected void continueAuth(AuthResultBean result, boolean needUpdate) {
		// Copied before the preferences are changed, so the notices shown at the end are the ones
		// the server sent.
		ArrayList<Information> infos = new ArrayList<Information>(result.getInfo_list());
		//Without a selected chapter, select all chapters of the selected class
		if(Preferences.getString("SELECT_CHAPTER_ID", null) == null){
			// Runs only when no chapter selection is stored; if the class id is empty too, nothing
			// is stored and the check repeats at the next login.
			ChapterDao chapterDao = new ChapterDao(this);
			String level_id = Preferences.getString("SELECT_CLASS_CLASS_ID", null);
			if(!TextUtils.isEmpty(level_id)){
				ArrayList<ChapterBean> chapters = chapterDao.queryChaptersByLevel(level_id);
				List<String> ids = new ArrayList<String>();
				for(ChapterBean chapter: chapters){
					ids.add(String.valueOf(chapter.id));
				}
				// Stores the chapter ids as a comma list, e.g. chapters 3 and 4 give "3,4".
				Preferences.putString("SELECT_CHAPTER_ID", TextUtils.join(",", ids));
			}
			
		}
		TrainingDatabase2 trainingDb = new TrainingDatabase2(this);
		// The local history is always cleared, but only refilled from the server list when
		// needUpdate is true, so otherwise it stays empty.
		trainingDb.clearHistory();
		if (needUpdate) {
			for (TrainingList training : result.getTraining_list()) {
				trainingDb.insertTraining(training.getTraining_lesson_id(), training.getTraining_id(), training.getTraining_learned());
			}
		}
		String newClassIdText = Preferences.getString("SP_KEY_NEW_CLASS_ID", "");
		LevelDao levelDao = new LevelDao(this);
		ArrayList<LevelBean> levels = levelDao.getLevelBeans();
		levelDao.close();
		if (!TextUtils.isEmpty(newClassIdText)) {
			//Convert comma separated string of IDs to list
			final List<String> newClassIDs = Arrays.asList(newClassIdText.split(","));
			// Picks, from the comma-separated new class ids, the matching level with the highest
			// version and stores its base name and id as the selected class.
			String newLevelID="";
			//Holds the highest version of all matching levels
			int versionOfBestMatch = Integer.MIN_VALUE;
			// Start from the current selection so it stays unchanged when no id matches a level.
			String bestVariantName = Preferences.getString("SELECT_CLASS_CLASS_NAME", "");
			String bestLevelID = Preferences.getString("SELECT_CLASS_CLASS_ID", "");
			for(int j = 0; j < newClassIDs.size(); j++){
				newLevelID = newClassIDs.get(j);
				// Ids that start with "gra_" and contain "common" are never chosen as the class.
				if(newLevelID.startsWith("gra_") && newLevelID.contains("common")){
					continue;
				}
				for(LevelBean level: levels) {
					// Only the first level with an equal id is looked at.
					if(level.level_id.equals(newLevelID)) {
						String[] levelNameAndVersion = level.level_name.split(",");
						int versionFromLevelName = 0;
						// The version is the part after the first comma in level_name, or 0 if
						// there is none; e.g. "V-2,3" gives 3.
						if(levelNameAndVersion.length >= 2){
							versionFromLevelName = Integer.valueOf(levelNameAndVersion[1]);
						}
						// A strictly greater version replaces the best match, so on ties the
						// earlier id wins; the MIN_VALUE start lets even version 0 win the first
						// time.
						if(versionOfBestMatch < versionFromLevelName){
							// Keeps only the part before the first hyphen: name "V-2,3" gives "V",
							// and id "x-2" gives "x".
							bestVariantName = levelNameAndVersion[0].split("-")[0];
							bestLevelID = newLevelID.split("-")[0];
							versionOfBestMatch = versionFromLevelName;
						}
						break;
					}
				}
			}
			Preferences.putString("SELECT_CLASS_CLASS_NAME", bestVariantName);
			Preferences.putString("SELECT_CLASS_CLASS_ID", bestLevelID);
			// Clearing these keys makes the next login take the else branch unless the server
			// stores new ids again.
			Preferences.putString("SP_KEY_NEW_CLASS_ID", "");
			Preferences.putString("SP_KEY_NEW_CLASS_NAME", "");
			levelsChanged = true;
		} else {
			//Restore the class name of the selected class
			String selectedLevelID = Preferences.getString("SELECT_CLASS_CLASS_ID", "");
			for (LevelBean level : levels) {
				// Levels are compared by their base id, the part before the first hyphen, because
				// the stored class id is saved in that short form.
				if (level.level_id.split("-")[0].equals(selectedLevelID)) {
					Preferences.putString("SELECT_CLASS_CLASS_NAME", level.level_name.split(",")[0].split("-")[0]);
					break;
				}
			}
		}
		
		// Hides the placeholder image that onWordsReady shows before fetching.
		trainingDb.close();
		((ImageView)findViewById(R.id.topImgDummy)).setVisibility(View.GONE);
		onFinishAuth();
		if (!infos.isEmpty()) {
			// Blocks taps on the screen behind the notice dialog until it is dismissed.
			labelFirst.setClickable(false);
			buttonFirst.setClickable(false);
			labelSecond.setClickable(false);
			labelThird.setClickable(false);
			
			InformationListDialog newFragment = InformationListDialog
					.newInstance(infos);
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			ft.add(newFragment, null);
			// Allowing state loss lets the dialog be added even if the activity's state was
			// already saved, where a plain commit would throw.
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * 指定されたレベル情報をDBに保存します。
	 */
	@Override
	protected void applyLevels(List<LevelResponse> levels)  {
		LevelDao levelDao = new LevelDao(this);
		String variantName = "";
		String levelID = "";
		String levelName = "";
		String savedLevelName = "";
		savedLevelName = Preferences.getString("SELECT_CLASS_CLASS_NAME", "");
		// Every level is written to the database; a true result from updateLevel marks the levels
		// as changed.
		for (LevelResponse level : levels) {
			if (levelDao.updateLevel(level.getLevel_id(), level.getLevel_name(),
					level.getContent_version())) {
				levelsChanged = true;
			}
			
			// Name and id are overwritten on each pass, so the last level that passes this test is
			// the one later stored as the selection.
			if (!level.getLevel_id().startsWith("gra_") || !level.getLevel_id().contains("common")) {
				levelName = level.getLevel_name();
				levelID = level.getLevel_id();
			}
		}
		// Keeps only the part before the first hyphen, e.g. "V-2" gives "V"; with an empty list
		// both values stay empty strings.
		variantName = levelName.split("-")[0];
		levelID = levelID.split("-")[0];
		// The stored selection is only replaced when none is saved yet or some level changed.
		if(TextUtils.isEmpty(savedLevelName) || levelsChanged) {
			Preferences.putString("SELECT_CLASS_CLASS_NAME", variantName);
			Preferences.putString("SELECT_CLASS_CLASS_ID", levelID);
		}
		levelDao.close();
	}
	
	/**
	 * 指定された単語情報をDBに保存します。 単語は使用しないので常に成功のみ返す。
	 */
	@Override
	public boolean saveWord(WordList words) {
		// Word data is not stored here, and the result is always true.
		return true;
	}
	/**
	 * 指定された練習情報をDBに保存します。
	 */
	@Override
	public boolean saveTraining(TrainingList training) {
		try {
			// Writes into the open batch transaction, so the record is only kept if the batch is
			// later marked successful.
			grammarDbHelper.insertTrainingRecord(getApplicationContext(), training, this.database);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * 指定された苦手マイ単語情報をDBに保存します。 マイワードは使用しないので常に成功のみ返す。
	 */
	@Override
	public boolean saveMyWord(MyWordList myWordList) {
		return true;
	}
	
	@Override
	public void startLevelTask() {
		// StartupTask gets this activity as its callback.
		new StartupTask(this, this).execute();
	}
	
	@Override
	protected void onLevelsReady() {
		// Opens the store page named in app_store_path in whatever app handles ACTION_VIEW.
		Uri addr = Uri.parse(getApplicationContext().getString(R.string.app_store_path));
		startActivity(new Intent(Intent.ACTION_VIEW, addr));
	}

	@Override
	protected void onWordsReady() {
		((ImageView)findViewById(R.id.topImgDummy)).setVisibility(View.VISIBLE);
		new FetchTask(this, this).execute();
	}

	@Override
	public void resetInitFlag() {
		Preferences.putBoolean("INIT", false);
	}
	
	@Override
	public boolean onLevelUnzipped(String levelName, String levelId, int version) {
		// Reopens the helper and database if a batch already closed them, so this also works
		// outside a batch.
		if(grammarDbHelper == null){
			grammarDbHelper = new GrammarDatabaseHelper(getApplicationContext(), "grammar_memorization.sqlite");
		}
		if(database == null || !database.isOpen()){
			this.database = grammarDbHelper.getWritableDatabase();
		}
		
		// Looks up the level by id to choose between inserting a new row and updating the version
		// of an existing one.
		Cursor cursor = this.database.query("level", null, "level_id = ?", new String[]{levelId},null,null,null);
		
		if (cursor.getCount() == 0) {
			try {
				database.beginTransaction();
				
				ContentValues values = new ContentValues();
				values.put("level_id", levelId);
				values.put("level_name", levelName);
				// A new row gets id, name and version, while an existing row only gets its
				// contents_version changed and keeps its name.
				values.put("contents_version", version);
				
				this.database.insert("level",null,values);
				
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
		} else {
			try {
				database.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("contents_version", version);
				this.database.update("level", values, "level_id = ?", new String[]{levelId});
			
				// Each branch has its own transaction; an exception is only printed, and
				// endTransaction without success rolls that write back.
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
		}
		// The result is true even when the insert or update failed.
		cursor.close();
		return true;
	}

	@Override
	public void onInformationDismissed() {
		labelFirst.setClickable(true);
		buttonFirst.setClickable(true);
		labelSecond.setClickable(true);
		labelThird.setClickable(true);
	}		
	
	/**
	 * @return true if the process was successful, otherwise false.
	 */
	@Override
	public boolean commitLevel() {
		try{
			// Commits if the transaction was marked successful, otherwise rolls back; then
			// releases both objects so the next batch opens fresh ones.
			database.endTransaction();
			database.close();
			grammarDbHelper.close();
			database = null;
			grammarDbHelper = null;
		}catch(Exception e){
			// Any exception is caught here, including the one raised when no batch was open, so
			// the caller only sees false.
			Logger.error("AuthActivity#close", e);
		
			return false;
		}
		return true;
	}

	/**
	 * No action is taken here.
	 */
	@Override
	public void clearLevel() {
	}
	
	
}
