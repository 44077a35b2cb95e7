/*
 * Runs once per process before any activity: it initializes Preferences, sets the Logger tag and,
 * in non-promo builds, loads localized strings from a bundled SQLite database through
 * LocaleProvider. The static instance is assigned only after this setup ends.
 */
package com.garrebex.vlj_g_b1;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;

public class MainApplication extends Application {

    private static MainApplication instance;
    private int launchCount = 0;

    @Override
    public void onCreate() {
    	super.onCreate();

    	launchCount = 0;

		Preferences.initialize(getApplicationContext());
		Logger.setTag("grammar");

		if ( !TopActivity.isPromo ) {
	    	GrammarDatabaseHelper helper = new GrammarDatabaseHelper( getApplicationContext(), "grammar_memorization.sqlite" );
			// The database is opened only for the duration of loadLocalization; afterwards both
			// the database and the helper are closed.
			SQLiteDatabase db = helper.getReadableDatabase();
			LocaleProvider.loadLocalization( getApplicationContext(), db );
			db.close();
			helper.close();
		}
    	// Assigned last, so the instance is set only after every initialization step has run.
    	instance = this;
    }



}
