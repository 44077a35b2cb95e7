/*
 * Drives the biz Top through sign-in against a licence server that the test runs on a loopback
 * port, and checks what the app shows and keeps when sign-in fails. Each test starts its own
 * server in the @Before method and installs a process-wide ProxySelector that sends only requests
 * for "/auth" to it. The @After method puts the old selector back before stopping the server. The
 * helpers idle the main looper and poll ShadowDialog for the newest dialog, matching login dialogs
 * by the MID they show, so a test waits on the app's own threads instead of sleeping. Preferences
 * read after each step show what the app stored or cleared.
 */
package com.garrebex.vlj_common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_common.connection.AuthRequestTask;
import com.garrebex.vlj_common.connection.bean.ServerLoginBean;
import com.garrebex.vlj_common.util.DeviceUtils;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1biz.TopActivity;
import com.sun.net.httpserver.HttpServer;

import jp.co.nttls.vlj.g.b2.R;

import net.arnx.jsonic.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.LicenceServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Sign-in from the Top (biz edition, agreement given on an earlier start) against the refusing licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Idles the main looper first, so dialogs the app has posted are created and shown before the
     * newest one is taken.
     */
    private static Dialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The cast needs the id to name a TextView, or a subclass, in that dialog's layout; an id the
     * dialog lacks fails with a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for a login dialog whose tip is the MID. */
    private static Dialog loginDialog(String mid) throws InterruptedException {
        // Polls for up to 20000 ms until the newest dialog is showing, has the user id field and
        // shows the expected MID; an error dialog with the same MID does not match, because it has
        // no user id field.
        AppMain.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.loginUserEditText) != null
                    && mid.equals(text(d, R.id.midTextView));
        }, 20000);
        // Returns the newest dialog again, which is the matched one unless another dialog appeared
        // after the wait ended.
        return ShadowDialog.getLatestDialog();
    }

    private static void fillIn(Dialog login, String id, String password) {
        EditText passwordEdit = (EditText) login.findViewById(R.id.loginPassEditText);
        // The touch at (1, 1) is sent before any text is set, so whatever the field does on touch
        // happens before the password goes in; the refusal test later touches it again after
        // typing to check the text survives.
        passwordEdit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((EditText) login.findViewById(R.id.loginUserEditText)).setText(id);
        passwordEdit.setText(password);
    }

    private HttpServer licence;
    /**
     * The default ProxySelector found before route replaced it, put back after each test.
     */
    private ProxySelector savedProxies;

    /**
     * Routes the app's requests to one path of its own server address to a stand-in of the test; returns the
     * selector to put back. Another test JVM may hold, and stop, the shared stand-ins' port.
     */
    public static ProxySelector route(String path, HttpServer standIn) {
        // ProxySelector.setDefault is process-wide, so every URL connection the app opens goes
        // through the selector below until it is restored.
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only an exact path match goes through the proxy: "/auth" reaches the server,
                // while "/auth/" or "/garbled" get NO_PROXY and connect straight to the host in
                // their URL.
                return Collections.singletonList(path.equals(uri.getPath())
                        ? new Proxy(Proxy.Type.HTTP, standIn.getAddress()) : Proxy.NO_PROXY);
            }

            // Failures to reach the proxy are ignored here, so they surface only as the app's own
            // connection error.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The caller must hand this back to ProxySelector.setDefault when done, or later code
        // keeps routing "/auth" to a stopped server.
        return saved;
    }

    /** The app asks its own address (server_path), routed to a licence stand-in of this test. */
    @Before
    public void ownLicenceStandIn() throws Exception {
        // Port 0 lets the system pick a free loopback port and backlog 0 takes the system default,
        // so runs do not collide on a fixed port.
        licence = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        LicenceServer.register(licence);
        licence.start();
        // The route is by path, so the app keeps its configured server address and only its
        // "/auth" request is redirected.
        savedProxies = route("/auth", licence);
    }

    @After
    public void stopLicenceStandIn() {
        // The selector is restored before the server stops, so no "/auth" request is proxied to a
        // port that is already closed.
        ProxySelector.setDefault(savedProxies);
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        licence.stop(0);
    }

    private static TopActivity startAgreed() throws Exception {
        // Stored before the start, so the Top goes straight on to its sign-in check with the
        // agreement already given.
        Preferences.putBoolean("USER_AGREEMENT", true);
        return (TopActivity) AppMain.start("biz");
    }

    /**
     * Lowercase hex of the SHA-512 digest of the UTF-8 bytes: 64 digest bytes give 128 characters,
     * and %02x turns a byte of -1 into "ff" and 10 into "0a".
     */
    static String sha512(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void signInIsRefusedAndTopStaysLocked() throws Exception {
        TopActivity top = startAgreed();
        Dialog login = loginDialog("00000013");
        // The first login dialog of a fresh start shows MID 00000013 and offers Exit as its second
        // button.
        assertEquals("Sign in", text(login, R.id.titleTextView));
        assertEquals("Exit", text(login, R.id.button2));
        // The space and slash in the password show that it is hashed as typed, without trimming or
        // escaping.
        fillIn(login, "user01", "pass word/1");
        // touching the typed password again, e.g. to move the cursor, keeps it
        EditText password = (EditText) login.findViewById(R.id.loginPassEditText);
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("pass word/1", password.getText().toString());
        // Cleared just before the click, so the log holds only what this sign-in writes.
        ShadowLog.clear();
        login.findViewById(R.id.button1).performClick();

        // the stand-in answers st 1 / cd 3: licence cleared, the login dialog comes back with the refusal's MID
        Dialog refused = loginDialog("10000003");
        String request = null;
        // Keeps the last "request : " entry, the JSON body the app logged for this sign-in.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("request : ")) {
                request = item.msg.substring("request : ".length());
            }
        }
        Map<?, ?> sent = JSON.decode(request);
        assertEquals("user01", sent.get("uid"));
        // The app sends the SHA-512 hex of the password, not the password, so this compares with
        // the helper's hash of the same text.
        assertEquals(sha512("pass word/1"), sent.get("pwd"));
        // topImgDummy still visible means the Top stays covered and locked after the refusal.
        assertEquals(View.VISIBLE, top.findViewById(R.id.topImgDummy).getVisibility());
        // With a default of "", an absent key and an emptied one read the same, so these three
        // show that no session or user id is held after the refusal.
        assertEquals("", Preferences.getString("SESSION_ID", ""));
        assertEquals("", Preferences.getString("USER_ID", ""));
        assertEquals("", Preferences.getString("SUCCESS_USER_ID", ""));
        assertFalse(top.isFinishing());

        // the refused user may only leave: the second button closes the app
        refused.findViewById(R.id.button2).performClick();
        // The earlier isFinishing check was false, so it is this click that finishes the Top.
        assertTrue(top.isFinishing());
    }

    @Test
    public void loginErrorPaths() throws Exception {
        TopActivity top = startAgreed();
        Dialog login = loginDialog("00000013");
        View loginButton = login.findViewById(R.id.button1);
        EditText id = (EditText) login.findViewById(R.id.loginUserEditText);
        EditText password = (EditText) login.findViewById(R.id.loginPassEditText);
        // empty id or password: login disabled
        assertFalse(loginButton.isEnabled());
        id.setText("user01");
        assertFalse(loginButton.isEnabled());
        password.setText("pw");
        assertTrue(loginButton.isEnabled());
        // Clearing a field after both were filled disables the button again, so its state follows
        // every text change, not just the first.
        id.setText("");
        assertFalse(loginButton.isEnabled());

        // no network: cd 81, the offline message, then the login dialog again
        ConnectivityManager cm = (ConnectivityManager) top.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the connection can be put back at the end of this step, since the server cases
        // that follow need a network.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app reports the missing connection without sending a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        fillIn(login, "user01", "pw");
        loginButton.performClick();
        // latest() idles the looper, so the error dialog is already shown here without polling.
        Dialog error = latest();
        assertEquals("No network connection. Please check your connection.", text(error, R.id.messageTextView));
        assertEquals("MID:10000081", text(error, R.id.midTextView));
        // Confirming the error brings the login dialog back, now showing the error's MID.
        error.findViewById(R.id.button1).performClick();
        loginDialog("10000081");
        assertEquals(View.VISIBLE, top.findViewById(R.id.topImgDummy).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);

        // a server that answers an unreadable body or one without st (cd 101), or an HTTP error (cd 81 with the HTTP code)
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A second server on its own free port; none of its paths is "/auth", so the ProxySelector
        // lets these requests connect to it directly.
        server.createContext("/garbled", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with an exact content length: a well-formed HTTP reply whose body is not
            // JSON must still fail as an invalid reply.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/nost", exchange -> {
            // Valid JSON with cd and a session id but no st field, which the app must still reject
            // as an invalid reply.
            byte[] body = "{\"cd\":0,\"session_id\":\"s1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/broken", exchange -> {
            // A length of -1 sends no body, so the app gets only status 500, which the expected
            // message repeats.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Each row holds the path, the expected message, the MID text on the error dialog and
            // the MID the login dialog shows after it.
            String[][] cases = {
                {"/garbled", "The server did not send a valid reply. (code: 101)", "MID:10000101", "10000101"},
                {"/nost", "The server did not send a valid reply. (code: 101)", "MID:10000101", "10000101"},
                {"/broken", "Could not connect to the server. (code: 500)", "MID:10000081", "10000081"},
            };
            for (String[] c : cases) {
                ServerLoginBean bean = new ServerLoginBean();
                bean.setUid("user01");
                // The task is started directly with the full URL, so each case skips the login
                // dialog and reaches this server without the "/auth" route.
                new AuthRequestTask(top, bean, top, "VLJGrammar").execute(base + c[0]);
                // The wait keys on the message, so it matches only this case's error dialog, not
                // the login dialog or an earlier error.
                AppMain.waitFor(() -> {
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d.isShowing() && d.findViewById(R.id.messageTextView) != null
                            && c[1].equals(text(d, R.id.messageTextView));
                }, 20000);
                error = ShadowDialog.getLatestDialog();
                assertEquals(c[2], text(error, R.id.midTextView));
                error.findViewById(R.id.button1).performClick();
                loginDialog(c[3]);
            }
        } finally {
            // Stopped in finally, so a failing case does not leave the port bound.
            server.stop(0);
        }
        // After all three errors the Top is still locked and no session was stored, although
        // "/nost" sent a session id.
        assertEquals(View.VISIBLE, top.findViewById(R.id.topImgDummy).getVisibility());
        assertEquals("", Preferences.getString("SESSION_ID", ""));
    }

    @Test
    public void licenceStateFromStoredPeriods() throws Exception {
        TopActivity top = startAgreed();
        // Waits for the first login dialog, so the Top has finished starting before the stored
        // periods change under it.
        loginDialog("00000013");
        long now = System.currentTimeMillis();
        // One hour is 3,600,000 ms; every period below is set relative to now.
        long hour = 3600 * 1000L;

        // expired: login dialog, whose second button exits
        Preferences.putLong("VALID_PERIOD", now - 2 * hour);
        Preferences.putLong("GRACE_PERIOD", now - hour);
        // getAuthState reads the periods from Preferences on each call, so rewriting them is
        // enough to move between states without a restart.
        assertEquals(3, top.getAuthState());

        // grace: login dialog with the grace tip; without installed content the second button still exits
        Preferences.putLong("GRACE_PERIOD", now + hour);
        // The valid period is still two hours past but grace is now an hour ahead; onAgree runs
        // the check again and shows the login dialog with MID 00000012.
        assertEquals(2, top.getAuthState());
        top.onAgree();
        Dialog login = loginDialog("00000012");
        assertEquals("Exit", text(login, R.id.button2));
        // with installed content the second button only postpones (no unlock is tried here)
        Preferences.putBoolean("isDiffDownloaded", true);
        // With isDiffDownloaded set, the same check gives the same MID, but the second button
        // reads Later.
        top.onAgree();
        assertEquals("Later", text(loginDialog("00000012"), R.id.button2));

        // valid: the session is checked again with the server, whose refusal clears the periods
        Preferences.putLong("VALID_PERIOD", now + hour);
        // A stored session with a valid period still ahead makes the check ask the server over the
        // "/auth" route; the server's refusal brings the login dialog with MID 10000003.
        Preferences.putString("SESSION_ID", "s1");
        assertEquals(1, top.getAuthState());
        top.onAgree();
        loginDialog("10000003");
        // Defaults of -1 make these checks prove the periods were written as 0, not merely absent.
        assertEquals(0L, Preferences.getLong("VALID_PERIOD", -1));
        assertEquals(0L, Preferences.getLong("GRACE_PERIOD", -1));
        assertEquals(View.VISIBLE, top.findViewById(R.id.topImgDummy).getVisibility());

        // the device key stored at sign-in differs from this device's: session cleared, new instance id
        Settings.Secure.putString(top.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // A fixed ANDROID_ID keeps DeviceUtils.getDeviceKey returning the same key for the rest of
        // the test, so the stored key_id matches and the state is 1 again.
        Preferences.putString("key_id", DeviceUtils.getDeviceKey(top));
        Preferences.putLong("VALID_PERIOD", now + hour);
        assertEquals(1, top.getAuthState());
        // Any stored key other than this device's counts as a mismatch.
        Preferences.putString("key_id", "key-of-another-device");
        // Read before the check, so the instance id written during it can be compared with the old
        // one.
        String instanceId = Preferences.getString("AP_INSTANCE_ID", "");
        // On this path getAuthState also changes stored data: it empties the session, zeroes the
        // valid period and writes a new AP_INSTANCE_ID, as the next three checks show.
        assertEquals(1000, top.getAuthState());
        // The default here is null, so "" shows that the session id was written as an empty
        // string, not removed.
        assertEquals("", Preferences.getString("SESSION_ID", null));
        assertEquals(0L, Preferences.getLong("VALID_PERIOD", -1));
        assertNotEquals(instanceId, Preferences.getString("AP_INSTANCE_ID", ""));
        top.onAgree();
        // latest() idles the looper, so the error dialog that onAgree posts is the newest one.
        Dialog error = latest();
        assertEquals("Error", text(error, R.id.titleTextView));
        assertEquals("This app was not installed correctly. Please reinstall it from the store.", text(error, R.id.messageTextView));
        // The error dialog has a first button, and the Top behind it stays locked.
        assertNotNull(error.findViewById(R.id.button1));
        assertEquals(View.VISIBLE, top.findViewById(R.id.topImgDummy).getVisibility());
    }
}
