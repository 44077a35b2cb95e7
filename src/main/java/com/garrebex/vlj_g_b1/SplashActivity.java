/*
 * Splash screen that starts the app's startup work and stays visible for at least two seconds.
 * onCreate records the start time and, 100 ms later, runs StartupTask with this activity as its
 * callback. onSuccess waits out whatever remains of the two seconds and then finishes; in promo
 * mode it first makes sure an instance id is stored. onFailure shows an error dialog that finishes
 * the activity when the user taps OK.
 */
package com.garrebex.vlj_g_b1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.startup.StartupTask;

import java.util.Date;
import java.util.UUID;

import jp.co.nttls.vlj.g.b2.R;

public class SplashActivity extends FragmentActivity implements StartupTask.StartupCallback {

    // --------------------------------------------------------------
    // Instance fields
    // --------------------------------------------------------------

    private long m_startTime = 0;

    // --------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------

    /**
     * スプラッシュを閉じる.
     */
    private void closeSplash() {
        // Finishes this activity only; opening any next screen is left to other code.
        finish();
    }

    // --------------------------------------------------------------
    // Overriding methods
    // --------------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows BACK on both key-down and key-up, so the splash cannot be dismissed while
        // startup runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // --------------------------------------------------------------
    // ActivityCallback
    // --------------------------------------------------------------

    @Override
    public void onSuccess() {
        // Non-promo path: no instance id is created here.
        if(TopActivity.isPromo == false) {
            long nowTime = new Date().getTime();
            // Keeps the splash up for at least 2000 ms after onCreate: if startup finished after
            // 500 ms, the thread sleeps 1500 ms.
            if (nowTime - m_startTime < 2000) {
                try {
                    Thread.sleep(2000 - (nowTime - m_startTime));
                    closeSplash();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                closeSplash();
            }
        } else {
            // Generates a random UUID only when no instance id is stored yet, so the same id is
            // kept across launches.
            if(TextUtils.isEmpty(Preferences.getString("AP_INSTANCE_ID", null)))
                Preferences.putString("AP_INSTANCE_ID", UUID.randomUUID().toString());

            long nowTime = new Date().getTime();
            if (nowTime - m_startTime < 2000) {
                try {
                    Thread.sleep(2000 - (nowTime - m_startTime));
                    closeSplash();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                closeSplash();
            }
        }
    }

    @Override
    public void onFailure() {
        // Shows a fixed message whose OK button finishes the splash.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("エラーが発生したため、終了します。アプリを再インストールしてください。");
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        alertDialogBuilder.show();
    }

    // --------------------------------------------------------------
    // 各種ライフサイクル
    // --------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launch only brings an existing task to the front, this new splash closes at
        // once instead of running startup again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // Recorded before startup begins, so the two-second minimum counts from screen creation.
        m_startTime = new Date().getTime();
        // Defers startup by 100 ms after onCreate returns.
        new Handler().postDelayed(new DelayedStartTask(), 100);
    }

    /**
     * Passes this activity for both StartupTask constructor arguments; the activity implements
     * StartupCallback and receives onSuccess or onFailure.
     */
    class DelayedStartTask implements Runnable {
        @Override
        public void run() {
            /**
             * Start up initialization.
             */
            new StartupTask(SplashActivity.this, SplashActivity.this).execute();
        }
    }
}
