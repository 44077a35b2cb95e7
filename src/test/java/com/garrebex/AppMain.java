package com.garrebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * The app's start on this host (no emulator: Robolectric is the host). It starts the stand-in servers,
 * launches the edition's launcher TopActivity through the manifest's launch intent, lets the Splash that
 * the Top starts run to its end, hands its result back to the Top and prints what the Top screen shows.
 * Run: mvn -q test-compile exec:java -Dexec.args=biz (or b1). Ends with System.exit, since Robolectric
 * leaves a non-daemon thread running.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {
    private static HttpServer servers;

    public static void main(String[] args) {
        System.setProperty("app.edition", args.length > 0 ? args[0] : "biz");
        Result result = new JUnitCore().run(AppMain.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTestHeader() + ": " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity top = start(System.getProperty("app.edition", "biz"));
        System.out.println("APP START: " + top.getClass().getName() + " shows:");
        System.out.println(screenText(top.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("and over it a dialog:");
            System.out.println(screenText(dialog.getWindow().getDecorView()));
        }
    }

    /** The language server's own list (Japanese and English); a test may change it while the servers run. */
    public static final List<Map<String, Object>> LANGUAGES = new ArrayList<>();

    /** The folder whose files the content server serves under /content/. */
    public static File contentFolder;

    /** Starts the stand-ins once for this JVM. */
    public static synchronized void startServers() throws Exception {
        if (servers == null) {
            LANGUAGES.add(language("ja", "日本語", 1));
            LANGUAGES.add(language("en", "English", 2));
            contentFolder = Files.createTempDirectory("content").toFile();
            try {
                servers = StandIns.start(contentFolder, LANGUAGES);
            } catch (BindException e) {
                // another test JVM on this machine serves the stand-ins already
            }
        }
    }

    public static Map<String, Object> language(String id, String name, int sort) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("lang_id", id);
        row.put("version", 1);
        row.put("display_name", name);
        row.put("sort", sort);
        row.put("hidden", 0);
        return row;
    }

    /** Launches the edition ("biz" or "b1") as a home screen would, and returns its Top once the Splash has ended. */
    public static Activity start(String edition) throws Exception {
        CloseGuard.setEnabled(false); // the app leaves cursors open; keep the start's output to what it shows
        startServers();
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "com.garrebex." + ("biz".equals(edition) ? "vlj_g_b1biz" : "vlj_g_b1") + ".";
        Intent launch = null;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.startsWith(prefix)) {
                launch = new Intent(main).setClassName(app.getPackageName(), info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        if (launch == null) {
            throw new IllegalStateException("no launcher activity " + prefix + "* in the manifest");
        }
        Activity top = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        ShadowActivity.IntentForResult splashStart = shadowOf(top).getNextStartedActivityForResult();
        Activity splash = Robolectric.buildActivity(Class.forName(splashStart.intent.getComponent().getClassName())
                .asSubclass(Activity.class), splashStart.intent).setup().get();
        waitFor(splash::isFinishing, 60000);
        shadowOf(top).receiveResult(splashStart.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return top;
    }

    /** Runs the main looper (where AsyncTasks post their results) until the condition holds or the time is up. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the shown TextViews (and buttons) of a view tree, one a line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            out.append("  [").append(id).append("] ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
