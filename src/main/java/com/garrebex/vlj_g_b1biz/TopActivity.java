/*
 * Main menu screen. onCreate chooses a layout, starts SplashActivity for result code 1 and makes
 * sure an instance id exists. When the splash returns, onActivityResult sets the auth host, starts
 * the login load if the user agreement was already accepted, and wires the buttons through
 * onFinishAuth. If the agreement has not been accepted, it shows a language dialog that leads to
 * the agreement dialog. The current level is static state, built from stored preferences and
 * LevelDao, and its flag decides which grammar screen the start button opens. Other view-click
 * handlers copy the database file to and from external storage, rewrite lesson labels, set level
 * flags, and collect a sequence of tapped view ids that is compared against a fixed string three
 * seconds after the first tap.
 */
package com.garrebex.vlj_g_b1biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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
import com.garrebex.vlj_g_b1.AuthActivity;
import com.garrebex.vlj_g_b1.ClassSelectDialog;
import com.garrebex.vlj_g_b1.EzoeshikiMenuActivity;
import com.garrebex.vlj_g_b1.GrammarMenuActivity;
import com.garrebex.vlj_g_b1.GrammarSelectionActivity;
import com.garrebex.vlj_g_b1.LanguageSelectDialog;
import com.garrebex.vlj_g_b1.TestFileManager;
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
 * メニュー画面
  */
public class TopActivity extends BaseTopActivity implements AgreementListener {
    private static final String TAG = TopActivity.class.getSimpleName();
    /**
     * A compile-time constant false, so every isPromo branch here and in SplashActivity takes the
     * non-promo path.
     */
    public static final boolean isPromo = false;
    public static boolean debugFlag = false;

    public boolean showStartButton = true;

    /**
     * Used on first run: after a language is picked, it shows the user agreement dialog with this
     * activity as listener, so onAgree or onDisagree follows, and then calls onFinishAuth to
     * refresh the buttons.
     */
    private LanguageSelectDialog.OnLanguageSelectedListener levelListener = new LanguageSelectDialog.OnLanguageSelectedListener() {
        @Override
        public void onLanguageSelected(LanguageBean language) {
            // User Agreement ダイアログ
            UserAgreementDialogFragment dialog = UserAgreementDialogFragment.newInstance();
            dialog.setListener(TopActivity.this);
            dialog.show(getSupportFragmentManager(), "UserAgreementDialog");

            onFinishAuth();
        }
    };

    /**
     * Static, so it is shared by getCurrentLevel, the start button and the class dialog across
     * instances; null means it is rebuilt from preferences on next use.
     */
    private static LevelBean currentLevel = null;
    // 登録するレッスンのテーブル
    private String[] lessonTables = {"training",    "training",     "lesson"};
    // レッスンカラム
    private String[] lessonColumns = {"training_name", "training_name_e", "lesson_no"};

    /**
     * While non-null, a tap window is open; secretHandler clears it together with secretBuilder
     * when the window ends.
     */
    private Thread secretThread = null;
    private StringBuilder secretBuilder = null;

    private boolean agreementShown;

    private ImageView dummyImage;

    /**
     * Runs on the main thread once per tap window, three seconds after its first tap. It compares
     * the concatenated view ids with a fixed string, shows a dialog on a match, and always clears
     * both fields so the next tap starts a new window.
     */
    final Handler secretHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("answer : 2131165622213116571821311656212131165717 builder.toString() : " + secretBuilder.toString());

            String answer = "2131165622213116571821311656212131165717";
            if (answer.equals(secretBuilder.toString())){
                showDialog(true, getString(R.string.mid_20000013), false);
            }

            secretThread = null;
            secretBuilder = null;
        }
    };

    public static LevelBean getCurrentLevel(Context context) {
        // Loaded lazily on first request and then cached until it is replaced or set to null.
        if (currentLevel == null) {
            loadCurrentLevel(context);
        }
        return currentLevel;
    }

    public static void setCurrentLevel(LevelBean levelBean) {
        currentLevel = levelBean;
    }

    private static void loadCurrentLevel(Context context) {
        // Both keys default to an empty string when no class has been chosen.
        String classTitle = Preferences.getString("SELECT_CLASS_CLASS_NAME", "");
        String classId = Preferences.getString("SELECT_CLASS_CLASS_ID", "");

        currentLevel = new LevelBean();
        currentLevel.level_id = classId;
        currentLevel.level_name = classTitle;
        LevelDao levelDao = new LevelDao(context);
        // Matching is by substring: the first level whose id contains classId supplies the flag.
        // With an empty classId, contains("") is true for every id, so the first level's flag is
        // taken.
        for (LevelBean level : levelDao.getLevelBeans()) {
            if (level.level_id.contains(classId)) {
                currentLevel.flag = level.flag;
                break;
            }
        }
        levelDao.close();
    }

    private void proceedWithLoad(String sessionId) {
        int loginPolicyResult = getAuthState();

        String message = null;
        switch (loginPolicyResult) {
            // With a network connection, an auth request is sent and no dialog is shown. Without
            // one, a stored isDiffDownloaded flag hides the dummy image; otherwise the code falls
            // through to the mid_00000013 dialog.
            case 1:
                if( AppInfo.isNetworkAvailable(getApplicationContext()) ) {
                    ServerLoginBean request = createLoginBean();
                    AuthRequestTask authRequestTask = new AuthRequestTask(this, request, this, appCode);
                    authRequestTask.execute(sessionId);
                    return;
                }

                if (Preferences.getBoolean("isDiffDownloaded", false)) {
                    dummyImage = (ImageView) findViewById(R.id.topImgDummy);
                    dummyImage.setVisibility(View.GONE);
                    return;
                }

                message = getString(R.string.mid_00000013);
                break;

            case 2:
                message = getString(R.string.mid_00000012);
                break;

            case 3:
                message = getString(R.string.mid_00000013);
                break;

            case 1000:
                // This is the same MessageDialog that onActivityResult can show;
                // commitAllowingStateLoss lets the commit go through even after the activity's
                // state has been saved.
                MessageDialog md = MessageDialog.newInstance(100, lookupMessage("C42"), lookupMessage("C43"), getString(R.string.mid_10000000),
                        2, lookupMessage("C27"), null, false);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(md, null);
                ft.commitAllowingStateLoss();
                return;

            // Any other auth state returns without showing a dialog.
            default:
                return;
        }
        // Only cases 1 (offline and not downloaded), 2 and 3 reach this point, each with its own
        // message.
        showDialog(false, message, false);
    }

    /**
     * Retry load
     */
    @Override
    public void onAgree() {
        // A null session id is passed, just as in onActivityResult.
        String sessionId = null;
        proceedWithLoad(sessionId);
    }

    protected boolean isSameUser(String responseInstId) {
        // Returns true whatever the argument is, so onActivityResult always takes the agreement
        // branch.
        return true;
    }

    @Override
    public void onDisagree() {
        // Declining the agreement closes the menu.
        finish();
    }

    @Override
    public void onFinishAuth() {
        // 画像
        ImageView image = (ImageView) findViewById(R.id.topImg);
        if (isPromo) {
            image.setImageResource(R.drawable.img_top_group_pr);
        } else {
            image.setImageResource(R.drawable.img_top_group);
        }

        // 開始ボタン
        buttonFirst = (ImageButtonPlus) findViewById(R.id.startBtn);
        buttonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                if (!isPromo) {
                    // Loads the level if none is cached; its flag then chooses GrammarMenuActivity
                    // (true) or GrammarSelectionActivity (false).
                    if (currentLevel == null) {
                        loadCurrentLevel(getApplicationContext());
                    }
                    if (currentLevel.flag) {
                        intent = new Intent(TopActivity.this, GrammarMenuActivity.class);
                    } else {
                        intent = new Intent(TopActivity.this, GrammarSelectionActivity.class);
                    }
                } else {
                    intent = new Intent(TopActivity.this, GrammarSelectionActivity.class);
                }

                startActivity(intent);
            }
        });

        // 言語ボタン
        labelFirst = (TextView) findViewById(R.id.jpnBtn);

        // Ezoeshikiメニューボタン
        labelSecond = (TextView) findViewById(R.id.ezoesikiMenuBtn);
        labelSecond.setText(lookupMessage("40"));

        SharedPreferences sharedPreferences = getSharedPreferences("grammer", Activity.MODE_PRIVATE);
        // A stored display name wins; the current locale's display name is used only when the key
        // is missing.
        String language = sharedPreferences.getString("select_lang_disp", LocaleProvider.getCurrentLanguage().getDisplayName());

        labelFirst.setText(language);

        labelFirst.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                LanguageSelectDialog dialog = LanguageSelectDialog.newInstance();
                dialog.setListener(new LanguageSelectDialog.OnLanguageSelectedListener() {
                    @Override
                    public void onLanguageSelected(LanguageBean language) {
                        // When allowClick() returns false, the selection is ignored and neither
                        // label changes.
                        if (!allowClick()) {
                            return;
                        }
                        labelFirst.setText(language.displayName);

                        // Ezoeshikiメニューボタンの文字を更新
                        labelSecond.setText(lookupMessage("40"));
                    }
                });
                dialog.show(getSupportFragmentManager(), "LanguageSelection");
            }
        });

        labelSecond.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TopActivity.this, EzoeshikiMenuActivity.class);
                startActivity(intent);
            }
        });

        if (!isPromo) {
            // クラス選択ボタン
            labelThird = (TextViewPlus) findViewById(R.id.classesBtn);

            String select_class_class_name = Preferences.getString("SELECT_CLASS_CLASS_NAME", "");
            String select_class_class_id = Preferences.getString("SELECT_CLASS_CLASS_ID", "");

            // The level is rebuilt only when a class name is stored and either nothing is cached
            // or AuthActivity.levelsChanged is set; that flag is then cleared so the cached level
            // is reused next time.
            if (!TextUtils.isEmpty(select_class_class_name)) {
                if (currentLevel == null || AuthActivity.levelsChanged) {
                    currentLevel = new LevelBean();
                    currentLevel.level_id = select_class_class_id;
                    currentLevel.level_name = select_class_class_name;
                    LevelDao levelDao = new LevelDao(TopActivity.this);
                    for (LevelBean level : levelDao.getLevelBeans()) {
                        // Uses the same substring rule as loadCurrentLevel, taking the first level
                        // whose id contains the stored class id.
                        if (level.level_id.contains(select_class_class_id)) {
                            currentLevel.flag = level.flag;
                            break;
                        }
                    }
                    levelDao.close();
                    if (AuthActivity.levelsChanged) {
                        AuthActivity.levelsChanged = false;
                    }
                }
            }

            // The label is set from the preference even when it is empty.
            labelThird.setText(select_class_class_name);

            labelThird.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!allowClick()) {
                        return;
                    }

                    String lang_id = TopActivity.this.getStringPref("select_lang");
                    // getCurrentLevel loads the level from preferences if none is cached yet.
                    String class_id = getCurrentLevel(TopActivity.this).level_id;
                    ClassSelectDialog dialog = ClassSelectDialog.newInstance(class_id, lang_id);
                    dialog.setListener(new ClassSelectDialog.OnClassSelectedListener() {
                        @Override
                        public void onClassSelected(LevelBean newLevel) {
                            // Replaces the shared static level in memory only; nothing is written
                            // to preferences here.
                            currentLevel = newLevel;
                            labelThird.setText(currentLevel.level_name);
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "SelectionFragment");
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the startActivityForResult call in onCreate, so this runs when
        // the splash finishes.
        if (requestCode == 1) {
            setAuthHost();
            // The login load starts here only when the agreement was accepted before; otherwise
            // the agreement flow below handles it.
            if (Preferences.getBoolean("USER_AGREEMENT", false)) {
                String sessionId = null;
                proceedWithLoad(sessionId);
            }

            // The buttons are wired again each time the splash returns.
            onFinishAuth();

            if (!isPromo) {
                // A fixed hex string passed only to isSameUser, which ignores its argument.
                String cert = "308202e4308201cc020101300d06092a864886f70d010105050030373116301406035504030c0d416e64726f69642044656275673110300e060355040a0c07416e64726f6964310b30090603550406130255533020170d3233303430373034323832325a180f32303533303333303034323832325a30373116301406035504030c0d416e64726f69642044656275673110300e060355040a0c07416e64726f6964310b300906035504061302555330820122300d06092a864886f70d01010105000382010f003082010a0282010100900c872b23fb6522fbfbe693ab7107a8fdf63891f753fa38a54cf3dbcabb03559b764c9e3300ccef60bb502779d8ac8c402d3826bcd3b7fd91e9fe7583965e80aafe5b8d31e773a4fd1e1b20118eace0b1314949658bfa0627e903d9992015d13acbf17b8dcb29136d81ded0e6e8dce756cac7bf1dbb16c73737b73b2cbcfe46a67d456f444f2f3d07faa997609244a0a9d4f9813d71bbad3019d7876437a7cbbc07de793289e5a2521c48c4438b46decd0897786ca9a7bbaab745f152dc526656765d0818cb704e0da7a3be22580d721cd309c4111293bdf0a443ee500eba447614e9f2ca62683f1664628931482de29877a5f7257145581065dfbc93f392d10203010001300d06092a864886f70d010105050003820101008dd65c6deda3c105a47d21c18bd56cca20564170355f49d74d2e317381071f8fe9b65dbc834648a4decbfcbc0fc34361c5bac99a8a8cbe3bc8e0de51dc120d3a9430dd68301c5b0b6a101140e21cbe598912618a475023bb973a65367edc7a0a8db05bbd05b7948b86b5b89b04fd606f1c5230edc4e40a3b8f40bd279972a86d07a646452bd80a737b7ca0a71673d4d1e9755f129f687bbbd6a3ae59113f7d464cc4f1255575ba0943bdbb1d0982e6b3def3c8bda5b8ba23148e1abfd52554a28a1a76466d8b60078be73dbff2f15a84ead6ae03256e8b998ed6950ab286ad39a57749f091411c3e49047f59338e780cba72cbc29721131e99365af317504f3b";
                agreementShown = isSameUser(cert);

                DialogFragment fragment;

                if (!agreementShown) {
                    fragment = MessageDialog.newInstance(100, lookupMessage("C42"), lookupMessage("C43"), getString(R.string.mid_10000000),
                            2, lookupMessage("C27"), null, false);
                } else {
                    // With the agreement already accepted, nothing more is shown; otherwise the
                    // language dialog appears, and its listener shows the agreement dialog.
                    boolean userAgreement = Preferences.getBoolean("USER_AGREEMENT", false);
                    if (userAgreement) {
                        return;
                    }

                    // 利用規約未同意の場合）言語選択ダイアログ
                    LanguageSelectDialog dialog = LanguageSelectDialog.newInstance(null, false);
                    dialog.setListener(levelListener);

                    fragment = dialog;
                }

                // commitAllowingStateLoss lets the dialog be added even if the activity's state
                // was already saved, where a plain commit would throw IllegalStateException.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(fragment, null);
                ft.commitAllowingStateLoss();
           }
        }
    }

    public void onButton(View v) {
        // Copies the private database file byte for byte to grammar_memorization2.sqlite at the
        // root of external storage, then asks the media scanner to index the copy.
        String data = getDatabasePath("grammar_memorization.sqlite").getAbsolutePath();

        String backup = Environment.getExternalStorageDirectory().getPath() + "/grammar_memorization2.sqlite";

        File currentDB = new File(data);
        File backUpDB = new File(backup);

        try {
            FileInputStream instream = new FileInputStream(currentDB);
            FileOutputStream outStream = new FileOutputStream(backUpDB);

            FileChannel inChannel = instream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Transfers the whole file, from offset 0 to its current size, in a single call.
            inChannel.transferTo(0, inChannel.size(), outChannel);

            inChannel.close();
            outChannel.close();

            instream.close();
            outStream.close();
            MediaScannerConnection.scanFile(getApplicationContext(),new String[] { backUpDB.getAbsolutePath() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onButton2(View v) {
        // Works in the opposite direction: the private database file is overwritten from a fixed
        // path whose file name has no "2", so it does not read back the copy made by onButton.
        String data = getDatabasePath("grammar_memorization.sqlite").getAbsolutePath();

        String backup = "/storage/sdcard0/grammar_memorization.sqlite";

        File backUpDB = new File(backup);
        File currentDB = new File(data);

        try {
            FileInputStream instream = new FileInputStream(backUpDB);
            FileOutputStream outStream = new FileOutputStream(currentDB);

            FileChannel inChannel = instream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            inChannel.close();
            outChannel.close();

            instream.close();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onButtonChangeLesson(View v) {
        // レッスン表記を置換する
        GrammarDatabaseHelper dbHelper = new GrammarDatabaseHelper(this, "grammar_memorization.sqlite");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (int i = 0; i < lessonTables.length; i++) {
            // Example: with the stored label "AL", the first pass runs update training set
            // training_name = REPLACE(training_name, 'AL', 'Lesson'); the same is then done for
            // training_name_e and lesson.lesson_no. Both strings are passed as bind arguments.
            db.execSQL(String.format("update %1$s set %2$s = REPLACE(%3$s, ?, ?);",
                    lessonTables[i], lessonColumns[i], lessonColumns[i]),
                    new Object[]{Preferences.getString("lesson_label", "AL"), "Lesson"}
            );
        }

        db.close();
        dbHelper.close();

        // After this, a second call replaces "Lesson" with "Lesson" and changes nothing.
        Preferences.putString("lesson_label", "Lesson");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appCode is handed to AuthRequestTask in proceedWithLoad.
        appCode = "VLJGrammar";

        // Promo版の場合はプロモ用レイアウト
        if (isPromo) {
            setContentView(R.layout.activity_top_promo);
        } else {
            setContentView(R.layout.activity_top);
        }

        // 存在群機能のアクティビティが既に存在している場合
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Finishing before the splash is launched stops a copy that was brought to front from
            // starting another splash.
            finish();
            return;
        }

        dummyImage = (ImageView) findViewById(R.id.topImgDummy);
        // Setting a listener makes the image clickable, so it consumes the taps that land on it
        // until proceedWithLoad hides it.
        dummyImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        Intent intent = new Intent(this, SplashActivity.class);
        // Request code 1 routes the splash's return to onActivityResult.
        startActivityForResult(intent, 1);

        TextView textView = (TextView) findViewById(R.id.versionTextView);
        textView.setText("Ver. " + AppInfo.getVersionName(getApplicationContext()));

        // Promo版以外はインスタンスIDがなければ新規作成
        if (!isPromo) {
            // SplashActivity.initAndFinish runs the same check; whichever runs first creates the
            // id, and the other keeps it.
            String instanceId = Preferences.getString("AP_INSTANCE_ID", null);
            if( TextUtils.isEmpty(instanceId) ) {
                Preferences.putString("AP_INSTANCE_ID", UUID.randomUUID().toString());
            }
        }
    }

    public void onInputFiles(View view) {
        // 選択チャプターをクリア
        Preferences.putString("SELECT_CHAPTER_ID", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onTest(View view) {
        startActivity(new Intent(this, TestFileManager.class));
    }

    public void onTest2(View view) {
        try {
            GrammarDatabaseHelper dbHelper2 = new GrammarDatabaseHelper(this, "grammar_memorization.sqlite");
            SQLiteDatabase is = dbHelper2.getWritableDatabase();
            // Sets flag to 1 on every level whose id contains "b2"; a toast then reports success,
            // or failure if any exception was thrown.
            is.execSQL("update level set flag = 1 where level_id like '%b2%';");
            is.close();
            dbHelper2.close();
            Toast.makeText(this, "成功", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "失敗", Toast.LENGTH_LONG).show();
        }
    }

    public void secret(View view) {
        // The first tap of a window starts a thread that posts one message three seconds later;
        // taps in the meantime only append their ids.
        if (secretThread == null) {
            secretThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    Message message = secretHandler.obtainMessage();

                    long when = SystemClock.uptimeMillis();
                    // The time is on the uptime clock, and secretHandler was created on the main
                    // thread, so the message is handled there.
                    secretHandler.sendMessageAtTime(message, when + 3000);
                }
            });
            secretThread.start();
        }

        if(secretBuilder == null) {
            secretBuilder = new StringBuilder();
        }
        // Each tapped view's numeric id is appended with no separator, so both the order and the
        // number of taps affect the result.
        secretBuilder.append(String.valueOf(view.getId()));
    }
}
