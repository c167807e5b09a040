/*
 * Runs MainActivity's login flows against the app's server, with each test in a fresh application
 * that first waits out work left by the previous test. Helpers read Unity's side from
 * UnityPlayer.messages (index 1 is the method, index 2 the JSON payload) and press buttons in the
 * newest dialog by their text. await is the main sync point: it finds an OnLoginResult by Code and
 * then waits until no request is in flight, so the next step does not start while the app is still
 * busy.
 */
package com.aldatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.FacebookLoginDialog;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The login jobs through MainActivity, against the stand-in server; Unity's side read from UnityPlayer.messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewProcess.class)
public class LoginJobsTest {

    /** MyApplication in a new process: LoginManager2 (a process-wide singleton) and AuthHttpClient's request flag start anew for each test. */
    public static class NewProcess extends MyApplication {
        @Override
        public void onCreate() {
            // The earlier test's threads and queued main-thread messages are dealt with before
            // anything in this process starts.
            endEarlierProcess();
            try {
                // The singleton and the flag are reset before super.onCreate, so whatever the base
                // class starts finds no instance and no request marked in flight.
                Field instance = LoginManager2.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
                AuthHttpClient.requestInProgress = false;
            } catch (ReflectiveOperationException e) {
                // A missing field means the reset cannot happen, so the test run stops here
                // instead of going on with shared state.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /** Android's own Application in a new process, for the tests of parts that don't need the SDK started. */
    public static class NewBareProcess extends Application {
        @Override
        public void onCreate() {
            endEarlierProcess();
            super.onCreate();
        }
    }

    /**
     * Robolectric runs every test in one process: the work an earlier test left running (the app's threads: new Thread, an executor's
     * pool, AsyncTask; an HTTP request waiting for its answer included) ends first, and what it posted to the main thread is dropped.
     */
    static void endEarlierProcess() {
        // Waits up to 300 rounds of 50 ms, about 15 s; if work is still running after that,
        // startup goes ahead anyway.
        for (int i = 0; i < 300 && earlierWorkRunning(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }

    private static boolean earlierWorkRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            // Matches the default names of new Thread(), Executors' default thread factory and
            // AsyncTask. Only RUNNABLE counts: a thread blocked in a socket read reports RUNNABLE,
            // while an idle pool worker waiting for work does not.
            if (t.getState() == Thread.State.RUNNABLE && (name.startsWith("Thread-") || name.startsWith("pool-") || name.startsWith("AsyncTask"))) return true;
        }
        return false;
    }

    private Application app;

    @Before
    public void setUp() {
        app = privacyAccepted();
    }

    /** The app with privacy accepted and terms version current, so the start goes straight to login; no message to Unity yet. */
    static Application privacyAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        // Privacy status 1 and terms version "1" are the values start treats as accepted and
        // current.
        UserDataStore.setPrivacyStatus(app, 1);
        UserDataStore.setMemberVersion(app, "1");
        // Messages from earlier tests are dropped so the finders below see only this test's.
        UnityPlayer.messages.clear();
        return app;
    }

    /**
     * The first OnLoginResult payload whose Code is code, waiting up to 10 s for it and then for the requests that follow
     * it (while one is in flight the app drops new ones, and a later test's app would see it in flight).
     */
    static JSONObject await(int code) throws Exception {
        // 200 rounds of 50 ms, so null comes back after about 10 s without a match.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            JSONObject found = find(code);
            if (found != null) {
                // Waiting until no request is in flight lets follow-up requests finish, which the
                // app would otherwise refuse for the next step or the next test.
                quiet();
                return found;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Waits until no request of the app's has been in flight for a second. */
    private static void quiet() throws InterruptedException {
        // The count goes back to 0 whenever the flag is seen set, so the loop ends only after 20
        // clear checks in a row, about 1 s.
        for (int quiet = 0; quiet < 20; quiet = AuthHttpClient.requestInProgress ? 0 : quiet + 1) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static JSONObject find(int code) throws Exception {
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                // Returns the earliest matching result; a stale one from earlier in the same test
                // wins, which is why tests clear the messages before waiting for a repeat of the
                // same code.
                if (m[1].equals("OnLoginResult") && new JSONObject(m[2]).getInt("Code") == code) return new JSONObject(m[2]);
            }
        }
        return null;
    }

    private static int loginResults() {
        int n = 0;
        synchronized (UnityPlayer.messages) {
            // Counts every OnLoginResult whatever its Code.
            for (String[] m : UnityPlayer.messages) if (m[1].equals("OnLoginResult")) n++;
        }
        return n;
    }

    private static JSONObject lastLoginResult() throws Exception {
        JSONObject last = null;
        synchronized (UnityPlayer.messages) {
            // The list is walked forward and each match replaces the previous one, so the newest
            // payload is returned.
            for (String[] m : UnityPlayer.messages) if (m[1].equals("OnLoginResult")) last = new JSONObject(m[2]);
        }
        return last;
    }

    private static List<Button> buttons(View v, List<Button> out) {
        // Collects every Button depth-first, hidden ones included; click() filters by visibility.
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static List<Button> dialogButtons() {
        ShadowLooper.idleMainLooper();
        // Idles first so a dialog that has just been posted is already shown, and asserts that a
        // latest dialog exists and is showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return buttons(d.getWindow().getDecorView(), new ArrayList<Button>());
    }

    private static void click(String text) {
        for (Button b : dialogButtons()) {
            // Presses the first visible button whose text is exactly the given string, then idles
            // so its effects run before the next step.
            if (b.getVisibility() == View.VISIBLE && text.contentEquals(b.getText())) {
                b.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static String dialogText() {
        StringBuilder s = new StringBuilder();
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog the result is "", so the polling loops below simply keep waiting.
        if (d != null) collect(d.getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void collect(View v, StringBuilder s) {
        // Texts are joined with '|', so contains() checks look for a phrase inside one view's
        // text.
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
        }
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLogsInAsNewGuest() throws Exception {
        start();
        JSONObject result = await(1);
        assertNotNull(result);
        assertFalse(result.getString("NPGameUID").isEmpty());
        assertFalse(result.getString("Token").isEmpty());
        // The NPGameUID sent to Unity must equal the one stored, read back decoded.
        assertEquals(UserDataStore.readGameUid(app, true), result.getString("NPGameUID"));
    }

    @Test
    public void risenTermsVersionIsAcceptedThenLogsIn() throws Exception {
        // Version "0" is below the current "1", so start shows the terms update before it logs in.
        UserDataStore.setMemberVersion(app, "0");
        start();
        for (int i = 0; i < 200 && !dialogText().contains("Terms of service updated"); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        click("Accept");

        assertNotNull(await(1));
        // Accepting raises the stored version to "1".
        assertEquals("1", UserDataStore.readMemberVersion(app, true));
    }

    /** The first start's privacy dialog, turned with the screen, keeps its texts and buttons: accepting it logs in and leaves no dialog open. */
    @Test
    public void privacyDialogTurnedWithTheScreenStillLogsIn() throws Exception {
        // Privacy status 0 makes the first-start dialog appear.
        UserDataStore.setPrivacyStatus(app, 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 200 && !dialogText().contains("I have read and agree"); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        // recreate() runs the activity through a configuration change, like turning the screen.
        main.recreate();
        // Waits until the app has no request in flight after the recreate.
        quiet();
        ArrayList<View> checkbox = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(checkbox, "I have read and agree", View.FIND_VIEWS_WITH_TEXT);
        ((View) checkbox.get(0).getParent()).performClick();
        click("Accept");
        assertNotNull(await(1));
        // Every dialog shown during the test, including the one from before the recreate, must be
        // closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void refusedLoginShowsFailureThenMinusOne() throws Exception {
        // An account the server does not know, so the stored login is refused.
        UserDataStore.saveAccountInfo(app, "", "ALDATIA", "1", "1", "nobody", "secret", "[]", "");
        start();
        for (int i = 0; i < 200 && !dialogText().contains("Login failed"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(dialogText().contains("Login failed"));
        // Code -1 is sent only after the failure dialog's OK is pressed.
        click("OK");
        assertNotNull(await(-1));
    }

    @Test
    public void refreshIsSilentAndShowLoginResendsTheLogin() throws Exception {
        MainActivity main = start();
        JSONObject first = await(1);
        assertNotNull(first);

        // A refresh changes mNPToken but must not send a second OnLoginResult.
        main.RefreshToken();
        Field token = MainActivity.class.getDeclaredField("mNPToken");
        token.setAccessible(true);
        for (int i = 0; i < 200 && first.getString("Token").equals(token.get(main)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(first.getString("Token").equals(token.get(main)));
        assertEquals(1, loginResults());

        // ShowLogin(false) sends the stored result again at once without a dialog, so there are
        // two results and the second equals the first.
        main.ShowLogin(false);
        ShadowLooper.idleMainLooper();
        assertEquals(2, loginResults());
        assertEquals(first.toString(), lastLoginResult().toString());
    }

    @Test
    public void showLoginWithRefreshLogsInAsAnotherGuest() throws Exception {
        MainActivity main = start();
        JSONObject first = await(1);
        assertNotNull(first);
        UnityPlayer.messages.clear();

        // ShowLogin(true) shows the login dialog, and the Guest button makes a new guest with a
        // different NPGameUID.
        main.ShowLogin(true);
        click("Guest");

        JSONObject second = await(1);
        assertNotNull(second);
        assertFalse(first.getString("NPGameUID").equals(second.getString("NPGameUID")));
    }

    @Test
    public void transferIssuesACodeFromTheServer() throws Exception {
        MainActivity main = start();
        assertNotNull(await(1));

        // Issue code and then Confirm ask the server for a transfer code.
        main.TransferAccount("u1", "7");
        click("Issue code");
        click("Confirm");
        // Waits up to 10 s for the code to be stored.
        for (int i = 0; i < 200 && UserDataStore.readToken(app, false).isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String code = UserDataStore.readToken(app, true);
        // A transfer code is 12 characters long, and the dialog must show the same code.
        assertEquals(12, code.length());
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText().contains(code));
    }

    @Test
    public void storedFacebookIdLogsIn() throws Exception {
        // A stored Facebook id is enough for start to log in without any dialog.
        UserDataStore.saveFacebookInfo(app, "fb-4711", "Fay", "", "", "", "true", "");
        start();
        JSONObject result = await(1);
        assertNotNull(result);
        assertFalse(result.getString("NPGameUID").isEmpty());
    }

    @Test
    public void facebookDialogUnlinksTheLoggedInAccount() throws Exception {
        MainActivity main = start();
        assertNotNull(await(1));
        // A current Facebook token is set so the dialog opens in its logged-in state.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", Long.MAX_VALUE));
        FacebookLoginDialog dialog = new FacebookLoginDialog();
        dialog.show(main.getFragmentManager(), "fb");
        ShadowLooper.idleMainLooper();

        // The button is found by resource name, since no generated id class is referenced here.
        dialog.getView().findViewById(main.getResources().getIdentifier("login_button2", "id", main.getPackageName())).performClick();

        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void staleTransferCodeIsShownUntilItExpires() throws Exception {
        MainActivity main = start();
        assertNotNull(await(1));
        // a code issued 177 s ago: three seconds of its three minutes left
        UserDataStore.saveLoginToken(app, String.valueOf(System.currentTimeMillis() - 177000L), "ABCDEFGHJKLM");

        main.TransferAccount("u1", "7");
        click("Issue code");
        click("Confirm");
        // The dialog text is the failure message, so a failure shows what was on screen.
        assertTrue(dialogText(), dialogText().contains("ABCDEFGHJKLM"));
        // Waits up to 160 rounds of 50 ms, about 8 s, which covers the 3 s left.
        for (int i = 0; i < 160 && !dialogText().contains("expired"); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }

        assertTrue(dialogText().contains("The transfer code has expired."));
        // Expiry also clears the stored code.
        assertEquals("", UserDataStore.readToken(app, false));
    }

    @Test
    public void signOutReportsSuccess() throws Exception {
        MainActivity main = start();
        assertNotNull(await(1));

        main.SignOutCurrentAccount(false);
        // Sign out is confirmed in its dialog; Code 0 follows and the stored game uid is cleared.
        click("Sign out");

        JSONObject result = await(0);
        assertNotNull(result);
        assertEquals("", UserDataStore.readGameUid(app, false));
    }

    @Test
    public void guestBindsToGoogleThroughTheSignIn() throws Exception {
        MainActivity main = start();
        assertNotNull(await(1));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // The Play Store package is installed before Bind is pressed.
        Shadows.shadowOf(app.getPackageManager()).installPackage(store);

        main.ShowSwitchAndBindDialog();
        click("Bind");
        click("Continue");
        // the account picker answers with the device's account
        pick(main);

        // Code 24 is the value ResultCode.fromCode maps to BindindSuccess.
        JSONObject result = await(24);
        assertNotNull(result);
        assertEquals("Binding", result.getString("LoginType"));
    }

    @Test
    public void closingSwitchAndBindSendsMinus26() throws Exception {
        MainActivity main = start();
        assertNotNull(await(1));

        main.ShowSwitchAndBindDialog();
        // The second button in tree order is the one that closes the dialog.
        dialogButtons().get(1).performClick();

        JSONObject result = await(-26);
        assertNotNull(result);
        // This payload uses the key "info" in lower case.
        assertEquals("Switch Failed", result.getString("info"));
    }

    /** The account picker, once the app opens it, answers with the device's account last added. */
    private static void pick(MainActivity main) throws InterruptedException {
        ShadowActivity.IntentForResult picker;
        // The picker is assigned in the loop condition, so it holds the last lookup when the loop
        // ends; at most 200 rounds of 50 ms.
        for (int i = 0; (picker = Shadows.shadowOf(main).getNextStartedActivityForResult()) == null && i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Answers with the picker's own intent as the result data.
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picker.intent);
    }

    /** The player switches to the device's Google account name: the switch's OnLoginResult. */
    private JSONObject switchTo(MainActivity main, String name) throws Exception {
        // The account is added first, so the picker answers with it.
        GoogleSignIn.addAccount(app, name);
        main.ShowSwitchAndBindDialog();
        click("Switch");
        pick(main);
        // Code 25 is the switch's result.
        return await(25);
    }

    @Test
    public void switchToAGoogleAccountAnotherMemberBoundLogsInAsThatMember() throws Exception {
        // The Play Store package is installed before start, where the Google login is used.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        Shadows.shadowOf(app.getPackageManager()).installPackage(store);
        // member B logs in with the device's Google account b, then the player switches to a new account a (member A)
        GoogleSignIn.addAccount(app, "b");
        MainActivity main = start();
        // Answers the account picker with b at start.
        pick(main);
        JSONObject b = await(1);
        assertNotNull(b);
        JSONObject a = switchTo(main, "a");
        assertNotNull(a);
        // Without this clear, await(25) would return the switch to a again, since await returns
        // the first match.
        UnityPlayer.messages.clear();

        JSONObject result = switchTo(main, "b");
        assertNotNull(result);
        assertEquals("Switch", result.getString("LoginType"));
        assertFalse(a.getString("NPGameUID").equals(b.getString("NPGameUID")));
        // Switching back to b must return b's member id with a new token, not a's.
        assertEquals(b.getString("NPGameUID"), result.getString("NPGameUID"));
        assertFalse(result.getString("Token").isEmpty());
        assertFalse(result.getString("Token").equals(a.getString("Token")));
    }
}
