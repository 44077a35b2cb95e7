/*
 * Portal screen of the grammar app; it launches the splash screen for a result and then drives
 * first-run setup from that result. onActivityResult sets the auth host, resumes startup when the
 * agreement is already stored, wires the top-screen buttons through onFinishAuth, and may chain a
 * language dialog into the user agreement dialog, whose onAgree and onDisagree either continue
 * startup or close the screen. proceedWithStartup branches on the auth state to run a network auth
 * task or show a message. The static selectedLevel is shared by the class picker, the start button
 * and other screens. Developer buttons and a timed tap sequence round out the screen.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrebex.vlj_common.connection.AuthRequestTask;
import com.garrebex.vlj_common.connection.bean.ServerLoginBean;
import com.garrebex.vlj_common.dialog.MessageDialog;
import com.garrebex.vlj_common.dialog.UserAgreementDialogFragment;
import com.garrebex.vlj_common.listener.AgreementListener;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.AppInfo;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewPlus;
import com.garrebex.vlj_g_b1.bean.LanguageBean;
import com.garrebex.vlj_g_b1.bean.LevelBean;
import com.garrebex.vlj_g_b1.common.BaseTopActivity;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;
import com.garrebex.vlj_g_b1.database.LevelDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.UUID;

import jp.co.nttls.vlj.g.b2.R;

/**
 * ポータル画面
 */
public class TopActivity extends BaseTopActivity implements AgreementListener {

    /**
     * Log tag used by isSameUser.
     */
    private static final String TAG = "TopActivity";

    /** プロモーション用フラグ */
    public static final boolean isPromo = false;

    /** 選択中のクラス */
    public static LevelBean selectedLevel;

    public boolean isResumable = true;

    public static boolean flagReset;

    /** 言語選択時のリスナー*/
    private LanguageSelectDialog.OnLanguageSelectedListener agreementListener =
            new LanguageSelectDialog.OnLanguageSelectedListener() {
        // Runs once a language is chosen in the first-run dialog: it opens the user agreement
        // dialog with this activity as its listener, then calls onFinishAuth again so the labels
        // and click listeners are rebuilt with the new language.
        @Override
        public void onLanguageSelected(LanguageBean languageData) {
            UserAgreementDialogFragment dialog = UserAgreementDialogFragment.newInstance();
            dialog.setListener((AgreementListener) TopActivity.this);
            dialog.show(getSupportFragmentManager(), "UserAgreementDialog");
            onFinishAuth();
        }
    };

    @Override
    public void onAgree() {
        // Startup resumes here after agreement, with a null devkey, so AuthRequestTask is executed
        // with a null argument.
        proceedWithStartup(null);
    }


    /**
     * アプリケーションの署名をログに出力する
     * @param devkey 署名文字列（未使用）
     * @return 常に true
     */
    protected boolean isSameUser(String devkey){
        // Reads the first signing certificate of this package and logs it; any exception is
        // swallowed, the devkey argument is ignored, and the method returns true on every path.
        Log.d(TAG, "isApplicationValid");
        PackageManager pm = getPackageManager();
        Signature s = null;
        try {
            s = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            Log.d(TAG, s.toCharsString());
        } catch (Exception e1) {
        }
        return true;
    }

    @Override
    public void onDisagree() {
        // Declining the agreement closes the portal.
        finish();
    }

    @Override
    public void onFinishAuth() {
        // トップ画像表示設定
        ImageView topImage = (ImageView) findViewById(R.id.topImg);
        // isPromo is a compile-time constant, so only one of the two images is ever used in a
        // given build.
        topImage.setImageResource(isPromo ? R.drawable.img_top_group_pr
                : R.drawable.img_top_group);

        buttonFirst = (ImageButtonPlus) findViewById(R.id.startBtn);
        // 開始ボタン
        buttonFirst.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = null;
                if (!isPromo) {
                    // The level's flag decides the target: true opens the grammar menu, false
                    // opens grammar selection.
                    if (selectedLevel.flag) {
                        // フラグがオンの場合は文法講座メニューへ
                        intent = new Intent(TopActivity.this, GrammarMenuActivity.class);
                    } else {
                        // フラグがオフの場合は文法講座へ
                        intent = new Intent(TopActivity.this, GrammarSelectionActivity.class);
                    }
                } else {
                    intent = new Intent(TopActivity.this, GrammarSelectionActivity.class);
                }
                startActivity(intent);
            }
        });

        // 言語選択ダイアログを開くボタン設定
        labelFirst = (TextView) findViewById(R.id.jpnBtn);

        // EzoeshikiMenu ボタン表示設定
        labelSecond = (TextView) findViewById(R.id.ezoesikiMenuBtn);
        // Text comes from message key "40" and is set again after each language choice below.
        labelSecond.setText(lookupMessage("40"));
        SharedPreferences prefs = getSharedPreferences("grammer", MODE_PRIVATE);
        // Language label falls back to the default locale's display name when no choice was saved
        // in the "grammer" preferences.
        String lang = prefs.getString("select_lang_disp", LocaleProvider.getDefaultLocale().getDisplayName());
        labelFirst.setText(lang);
        labelFirst.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LanguageSelectDialog dialog = LanguageSelectDialog.newInstance();
                dialog.setListener(new LanguageSelectDialog.OnLanguageSelectedListener() {
                    public void onLanguageSelected(LanguageBean languageData) {
                        // The click gate is checked when a language is picked, not when the dialog
                        // opens, so a blocked pick leaves both labels unchanged.
                        if (allowClick() == false)
                            return;
                        labelFirst.setText(languageData.displayName);
                        labelSecond.setText(lookupMessage("40"));
                    }
                });
                dialog.show(getSupportFragmentManager(), "LanguageSelection");
            }
        });

        // EzoeshikiMenu ボタン
        labelSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(TopActivity.this, EzoeshikiMenuActivity.class);
                startActivity(intent);
            }
        });

        // 教室選択ボタン設定
        if (!isPromo) {
            labelThird = (TextViewPlus) findViewById(R.id.classesBtn);
            // An empty saved name means no class has been chosen yet; in that case selectedLevel
            // is left as it is.
            String className = Preferences.getString("SELECT_CLASS_CLASS_NAME", "");
            String classId = Preferences.getString("SELECT_CLASS_CLASS_ID", "");
            // Rebuilds selectedLevel from preferences only when nothing is selected yet or
            // AuthActivity reports changed levels; the flag is copied from the first database
            // level whose id contains the saved id, e.g. saved "b1" matches "g_b1", and stays at
            // its default if none matches.
            if(!TextUtils.isEmpty(className) &&
                    (selectedLevel == null || AuthActivity.levelsChanged)){

                selectedLevel = new LevelBean();
                selectedLevel.level_id = classId;
                selectedLevel.level_name = className;
                LevelDao dao = new LevelDao(TopActivity.this);

                for (LevelBean bean : dao.getLevelBeans()) {
                    if(bean.level_id.contains(classId)){
                        selectedLevel.flag = bean.flag;
                        break;
                    }
                }
                dao.close();

                if (AuthActivity.levelsChanged) {
                    // Clearing the flag keeps later onFinishAuth calls from overwriting a
                    // selection made in the class dialog.
                    AuthActivity.levelsChanged = false;
                }
            }
            // Shows the saved class name even when it is empty.
            labelThird.setText(className);
            labelThird.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (allowClick() == false)
                        return;

                    String lang = getStringPref("select_lang");

                    ClassSelectDialog dialog = ClassSelectDialog.newInstance(
                            selectedLevel == null ? classId : selectedLevel.level_id, lang);
                    dialog.setListener(new ClassSelectDialog.OnClassSelectedListener() {

                        public void onClassSelected(LevelBean levelData) {
                            selectedLevel = levelData;
                            // the lesson and grammar screens read the current level there
                            com.garrebex.vlj_g_b1biz.TopActivity.setCurrentLevel(levelData);
                            labelThird.setText(levelData.level_name);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "SelectionFragment");
                }
            });
        }
    }


    /**
     * 開始処理を継続する。
     * @param devkey 認証リクエストに渡す文字列
     */
    private void proceedWithStartup(String devkey) {
        // Stays null on every branch that returns early; only states 1 (offline, no diff), 2 and 3
        // reach showDialog.
        String message = null;
        // Recognised states are 1, 2, 3 and 1000; any other value ends startup silently.
        switch (getAuthState()) {
            case 1:
                // Online in state 1: builds the login bean and runs AuthRequestTask, passing this
                // activity in two argument positions along with appCode; the method returns
                // without showing a message.
                if (AppInfo.isNetworkConnected(getApplicationContext())) {
                    ServerLoginBean bean = createLoginBean();

                    AuthRequestTask mTask =
                            new AuthRequestTask(this, bean, this, appCode);
                    mTask.execute(devkey);
                    return;
                } else {
                    // Offline in state 1: if a diff download was done earlier, the dummy overlay
                    // is hidden and no message is shown; otherwise the same message as state 3 is
                    // used.
                    if (Preferences.getBoolean("isDiffDownloaded", false)) {
                        // 差分ダウンロード済みの場合はダミー画像を非表示にする
                        ImageView imgDummy = (ImageView) findViewById(R.id.topImgDummy);
                        imgDummy.setVisibility(View.GONE);
                        return;
                    }
                    message = getString(R.string.mid_00000013);
                }
                break;
            case 2:
                message = getString(R.string.mid_00000012);
                break;
            case 3:
                message = getString(R.string.mid_00000013);
                break;
            case 1000:
                // State 1000 shows message dialog 100, built with the same arguments as the one in
                // onActivityResult.
                MessageDialog aDialog = MessageDialog.newInstance(100,
                        lookupMessage("C42"),
                        lookupMessage("C43"), getString(R.string.mid_10000000),
                        2, lookupMessage("C27"),
                        null, false);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(aDialog, null);
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // has been saved, where a plain commit would throw.
                ft.commitAllowingStateLoss();
                return;
            default:
                return;
        }
        showDialog(false, message, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the splash screen started in onCreate, is handled.
        switch (requestCode) {
            case 1:
                // The auth host is set before startup, which may start the auth task.
                setAuthHost();

                // With the agreement already stored, startup continues now; otherwise it waits for
                // onAgree.
                if (Preferences.getBoolean("USER_AGREEMENT", false)) {
                    proceedWithStartup(null);
                }
                // Buttons are wired on every return from the splash screen, agreed or not.
                onFinishAuth();
                if (!isPromo) {
                    DialogFragment dialog;

                    // Three outcomes: the message dialog when the check returns false, nothing
                    // when the agreement is stored, or the first-run language dialog whose
                    // listener leads on to the agreement dialog.
                    if (!isSameUser("3082035b30820243a00302010202047cb9560e300d06092a864886f70d01010b0500305e310b3009060355040613024a50310e300c06035504081305546f6b796f31123010060355040713094d696e61746f2d6b75310f300d060355040a13064e5454434f4d310b3009060355040b13024143310d300b0603550403130441505446301e170d3133313030333131343033385a170d3431303231383131343033385a305e310b3009060355040613024a50310e300c06035504081305546f6b796f31123010060355040713094d696e61746f2d6b75310f300d060355040a13064e5454434f4d310b3009060355040b13024143310d300b060355040313044150544630820122300d06092a864886f70d01010105000382010f003082010a0282010100936523bd912b93808272ad95149cd68d894d42d8c5cce9282f20078bd8d8b606e66b31b019cef64569831b439e4a3b969ad4e4822aac5cc9f46392493cec58dc372a6f72441fe313f55d43f56ae850fbd8dafa50659ddf8c11a753db9385f84eac758827d6a5cbdb560dfdca5bbccb064f3dd26e2450b567fd5303cdf6563625bf6d811d9c6af9eb11cccc83545702dc8d98982346912f8987426ce13ee3ef19759a2882631e9b41144e7e190779829eb0fcb0b1d3604ab46e62615eb7b0624bb0ab98965efddd7cd635e5ba2988e5d4e25021cbc1c7c7021ff86b54f1c26b003db201c036e3ed8d28c5f516e25020cddcd7705b1fa78c967dd74eff4fb4877b0203010001a321301f301d0603551d0e04160414f8b139287cfa99d4b3379a984d0e0ceaf13e3e7f300d06092a864886f70d01010b0500038201010077982c6f76e6490971663db50495da4d1cb8a8edd7c2df7b7a882e49c8c2075c62e8a16e338dc10973d8d2e3ea96e4b2f821234280612d3ea53e8576459c6ded77485474f65f709a58c35e2581de7e2a1755fcfe4807a88a3a1ffb068ef12443ae155b56313c8e6bab44acd1231250f26d2b66539d0b271d57f33df80a852085fc6305bea6bc91a3ce91469eeab8d6c874bf81b9e645136a09629d87367c293f5a3036f8f4127dd1172443343ebb09614c4bff37117ea03da7ef57d3037863c53d0bad0b6104a3d8ed429286e071f90fb6724d2eb665bb02b0966dcbcc821a5f637461d40cee2cf637c89945239f89a40cfbfab2b3bcc4e075f0d598595a5aad")) {
                        dialog = MessageDialog.newInstance(100,
                                lookupMessage("C42"),
                                lookupMessage("C43"),
                                getString(R.string.mid_10000000),
                                2,
                                lookupMessage("C27"),
                                null, false);
                    } else if (Preferences.getBoolean("USER_AGREEMENT", false)) {
                        // 同意済みの場合ダイアログは表示しない
                        return;
                    } else {
                        LanguageSelectDialog lDialog =
                                LanguageSelectDialog.newInstance(null, false);
                        dialog = lDialog;
                        lDialog.setListener(agreementListener);
                    }
                    // Adds the chosen dialog with state loss allowed, for the same reason as in
                    // proceedWithStartup.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(dialog, null);
                    ft.commitAllowingStateLoss();
                }
                break;
            default:
        }
    }

    /** 開発用ボタン */
    public void onButton(View view) {
        // Developer helper: copies the app's database file to a fixed external-storage path,
        // transferring the whole file size in one FileChannel call; I/O errors are only printed.
        File fOrg = new File(getDatabasePath("grammar_memorization.sqlite").getAbsolutePath());
        File fDis = new File("/storage/sdcard0/grammar_memorization.sqlite");
        FileChannel fcOrg;
        FileChannel fcDis;
        try {
            FileInputStream fisOrg = new FileInputStream(fOrg);
            FileOutputStream fosDis = new FileOutputStream(fDis);
            fcOrg = fisOrg.getChannel();  // FileChannel の取得
            fcDis  = fosDis.getChannel(); // FileChannel の取得
            fcOrg.transferTo (0, fcOrg.size(), fcDis );
            fcOrg.close(); // Close
            fcDis.close();
            fisOrg.close(); // Close
            fosDis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appCode is set first because the auth task later receives it.
        appCode = "VLJGrammar";

        setContentView(isPromo ? R.layout.activity_top_promo : R.layout.activity_top);

        // When the launch flags say this activity was brought to front, this launch finishes
        // before the splash screen is started.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        ImageView imgDummy = (ImageView) findViewById(R.id.topImgDummy);
        // An empty listener makes the dummy image consume taps so views beneath it do not receive
        // them.
        imgDummy.setOnClickListener(new View.OnClickListener() {
            // タップを受け取るだけで何もしない
            public void onClick(View v) {
            }
        });

        Intent intent = new Intent(TopActivity.this,
                SplashActivity.class);
        // Request code 1 routes the splash result to the startup branch of onActivityResult.
        startActivityForResult(intent, 1);

        TextView textView = (TextView) findViewById(R.id.versionTextView);
        textView.setText("Ver. " + AppInfo.getVersionName(getApplicationContext()));
        // インスタンスIDが未設定なら生成する
        if (!isPromo) {
            // The instance id is created once as a random UUID and reused on later launches.
            String instanceId = Preferences.getString(
                            "AP_INSTANCE_ID", null);
            if (TextUtils.isEmpty(instanceId)) {
                Preferences.putString("AP_INSTANCE_ID",
                        UUID.randomUUID().toString());
            }
        } else {
            // プロモ時はダミー画像を非表示にする
            imgDummy.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // No extra work on resume.
        super.onResume();
    }

    /** 開発用ボタン */
    public void onTest(View view) {

        // Developer helper that opens the test file manager screen.
        startActivity(new Intent(TopActivity.this,
                TestFileManager.class));
    }

    /** 開発用ボタン */
    public void onTest2(View view) {
        GrammarDatabaseHelper dbHelper;
        try {
            // db を開く
            dbHelper = new GrammarDatabaseHelper(this, "grammar_memorization.sqlite");
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // Sets flag to 1 on every level whose id contains "b2"; that flag decides where the
            // start button goes. A toast reports success or failure.
            String sql = "update level set flag = 1 where level_id like '%b2%';";

            database.execSQL(sql);

            // db を閉じる
            database.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(TopActivity.this, "失敗", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(TopActivity.this, "成功", Toast.LENGTH_LONG).show();
    }

    /** 開発用ボタン */
    public void onButton4(View view) {
        GrammarDatabaseHelper dbHelper;
        try {
            // db を開く
            dbHelper = new GrammarDatabaseHelper(this, "grammar_memorization.sqlite");
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // Deletes every level whose id contains "b1", then reports the result by toast.
            String sql = "delete from level where level_id like '%b1%';";

            database.execSQL(sql);

            // db を閉じる
            database.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(TopActivity.this, "失敗", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(TopActivity.this, "成功", Toast.LENGTH_LONG).show();
    }

    /** 隠し機能用スレッド */
    private Thread secretThread = null;
    /** 隠し機能用文字列 */
    private StringBuilder secretInput = null;
    /** 隠し起動 */
    public void secret(View view) {
        // The first tap of a sequence starts a thread that schedules one message for 3000 ms
        // later; taps inside that window only append to the input.
        if (secretThread == null) {
            secretThread = new Thread(new Runnable() {
                public void run() {
                    Message message = secretHandler.obtainMessage();
                    final long SecretTime = SystemClock.uptimeMillis();
                    secretHandler.sendMessageAtTime(message, SecretTime + 3000);
                }
            });
            secretThread.start();
        }
        if (secretInput == null) {
            secretInput = new StringBuilder();
        }
        // Each tapped view id is appended as decimal digits with no separator, so the ids of a tap
        // sequence run together into one digit string.
        secretInput.append(String.valueOf(view.getId()));
    }

    /** 隠し機能用ハンドラ */
    final Handler secretHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The gathered digits must equal this fixed string exactly; a match outside promo
            // builds shows the mid_20000013 dialog.
            String answer = "2131165622213116571821311656212131165717";
            Logger.debug("answer : " + answer + " builder.toString() : "
                    + secretInput.toString());
            if (answer.equals(secretInput.toString()) && !isPromo) {
                String msg = getString(R.string.mid_20000013);
                showDialog(true, msg, false);
            }
            // Both are reset after every check, so the next tap starts a fresh window whether or
            // not the sequence matched.
            secretThread = null;
            secretInput = null;
        }
    };
}
