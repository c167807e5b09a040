/*
 * Opens the tool-list panel, NPToolListActivity, and its tab fragments against a server reached
 * over HTTP. The tests check what each tab shows and how it copes with late replies, refreshes and
 * tab switches. setUp fills LoginManager2's static toolItems with one bean per tab type, and
 * openPanelOn moves the wanted type to the front so the panel opens on that tab. Helpers walk the
 * view tree to find texts, pagers and clickable views, and poll with the main looper idled until a
 * condition holds. Others use reflection to call a fragment's private request callback directly,
 * so a reply arrives at a moment the test chooses.
 */
package com.aldatia.toollist_three;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.aldatia.sdk.LoginJobsTest;
import com.aldatia.toollist_three.banner.BannerFragment;
import com.aldatia.toollist_three.main.NPToolListActivity;
import com.aldatia.toollist_three.model.ToolBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The tool-list panel and its tabs against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class ToolListPanelTest {

    /**
     * Tab types in the order setUp stores them. The first one is the tab the panel opens on unless
     * openPanelOn moves another type to the front.
     */
    static final String[] TYPES = {"Banner", "9sGroup", "Account", "9sCs", "VIP"};

    @Before
    public void setUp() {
        // These static settings outlive a test, so each test starts from the same values. Several
        // tests blank appId or appKey for a moment and then put them back.
        AuthHttpClient.appId = "YOUR_APP_ID";
        AuthHttpClient.appKey = "YOUR_API_KEY";
        // LoginManager2 switches that the panel reads: a bound member and "2" as the first
        // bookmark's Memo. The banner test below reads that Memo as banner type 2.
        LoginManager2.enabled = false;
        LoginManager2.bindSuccess = true;
        LoginManager2.firstMemo = "2";
        // The bookmarks as LoginManager2 stores them: Type in badge, Bookmark in name.
        List<ToolBean> items = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            ToolBean bean = new ToolBean();
            bean.setBadge(TYPES[i]);
            bean.setName("Tab " + TYPES[i]);
            // Each bean carries small icon bitmaps; toolBeanWithIconsSerializes relies on them to
            // show that a bean with icons survives serialization.
            bean.setIcon(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            bean.setHoverIcon(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            items.add(bean);
        }
        // A new list for every test, so the reordering done by openPanelOn never carries over to
        // the next test.
        LoginManager2.toolItems = items;
    }

    /**
     * Polls up to 200 times, 50 ms apart, for about ten seconds. The main looper is idled after
     * each sleep so that results posted from worker threads get handled. The final assert fails
     * the test when the condition never held.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /**
     * Collects the text of every TextView in depth-first order. Buttons and EditTexts are
     * TextViews, so their texts are included too.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * POSTs the body as UTF-8 and returns the whole response. The \A delimiter makes Scanner
     * return everything up to the end as one token.
     */
    static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        try (InputStream in = c.getInputStream()) { return new Scanner(in, "UTF-8").useDelimiter("\\A").next(); }
    }

    /**
     * Lowercase hex of the MD5 digest with two digits per byte, so a byte of 0x0a becomes "0a" and
     * not "a".
     */
    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** A new guest member on the stand-in server, stored as the logged-in user. */
    static String newMember(android.content.Context context) throws Exception {
        // The sign is the MD5 of the key, the package name and the app id joined in that order.
        // The reply's NPUID and NPGameUID are then saved as the stored account, so the panel's
        // later requests are made for this member.
        String pkg = context.getPackageName();
        JSONObject login = new JSONObject(post("http://api.gamesdk.example/api/MemberV3/MakeLogin",
                "AppID=YOUR_APP_ID&PackageName=" + pkg + "&Account=&Password=&sign=" + md5("YOUR_API_KEY" + pkg + "YOUR_APP_ID")));
        UserDataStore.saveAccountInfo(context, "", "", login.getString("NPUID"), login.getString("NPGameUID"), "", "", "[\"GooglePlay\"]", "");
        return login.getString("NPUID");
    }

    @Test
    public void panelOpensWithBookmarkTabsAndBannerRows() throws Exception {
        final NPToolListActivity activity = Robolectric.buildActivity(NPToolListActivity.class).setup().get();
        // The fragment is added after setup returns, so the test waits for it before reading index
        // 0.
        waitFor(() -> !activity.getFragmentManager().getFragments().isEmpty());
        Fragment shown = activity.getFragmentManager().getFragments().get(0);
        assertTrue(shown instanceof BannerFragment);
        // The tab key is the bookmark Type and the title its Bookmark.
        assertEquals("Tab 9sGroup", shown.getArguments().getString("9sGroup"));
        // Banner type 2 (the first bookmark's Memo): one dot per banner row of the server.
        final View root = shown.getView();
        // The pager and its adapter appear only once the server's reply is bound, hence the
        // chained null checks before reading the count.
        waitFor(() -> findPager(root) != null && findPager(root).getAdapter() != null && findPager(root).getAdapter().getCount() == 4);
    }

    /**
     * A depth-first search that returns the first ViewPager found, the root included, or null when
     * there is none.
     */
    static androidx.viewpager.widget.ViewPager findPager(View v) {
        if (v instanceof androidx.viewpager.widget.ViewPager) return (androidx.viewpager.widget.ViewPager) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                androidx.viewpager.widget.ViewPager p = findPager(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    /**
     * Collects every view that is an instance of type, subclasses and the root included, in
     * depth-first order.
     */
    static List<View> views(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Clicks the view showing text, or the nearest parent that takes clicks. */
    static void click(View root, String text) {
        // Only the first view whose text matches is clicked. The climb through parents assumes
        // that some ancestor has a click listener.
        for (View v : views(root, TextView.class, new ArrayList<>())) {
            if (!((TextView) v).getText().toString().equals(text)) continue;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            return;
        }
        throw new AssertionError("no view shows " + text);
    }

    static NPToolListActivity openPanelOn(String type) {
        // Moving the bean to index 0 makes the panel open on that tab. Breaking right after the
        // change stops the for-each loop before it goes on over the modified list.
        for (ToolBean bean : LoginManager2.toolItems)
            if (bean.getBadge().equals(type)) {
                // Reorders shared static state, which setUp rebuilds before every test.
                LoginManager2.toolItems.remove(bean);
                LoginManager2.toolItems.add(0, bean);
                break;
            }
        return Robolectric.buildActivity(NPToolListActivity.class).setup().get();
    }

    static View content(android.app.Activity activity) {
        // The activity's content frame, used as the root for all the view and text searches.
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void bannerLinkTypesOpenDialogAndBindingForm() throws Exception {
        final NPToolListActivity activity = openPanelOn("Banner");
        // A new guest member is stored so that link types needing a logged-in member have one.
        newMember(activity);
        waitFor(() -> findPager(content(activity)) != null && findPager(content(activity)).getAdapter() != null);
        androidx.viewpager.widget.ViewPager pager = findPager(content(activity));
        // Index 1 is LinkType 1: the browser confirm dialog.
        pager.getChildAt(0).performClick();
        // Idling lets the click's fragment transaction run, so the dialog fragment is already
        // added under the tag "TAG" when it is looked up.
        ShadowLooper.idleMainLooper();
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissing the dialog with the negative button leaves the panel in place for the next
        // banner.
        ShadowLooper.idleMainLooper();
        // Index 4 is LinkType 4: the pre-login modal, which for a member without a phone is the binding form.
        pager.setCurrentItem(3, false);
        // With no smooth scroll, the left edge of the current page equals the pager's scroll
        // offset.
        ShadowLooper.idleMainLooper();
        // The pager keeps neighbouring pages as children too, so only the child whose left edge
        // equals the scroll offset, the page for item 3, is clicked.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).performClick();
        // The binding form appears only after the member's state has been fetched, so the test
        // polls for its title.
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Bind your phone"));
    }

    @Test
    public void boardOpensSecondLayerAndGoesBack() throws Exception {
        final NPToolListActivity activity = openPanelOn("9sGroup");
        // Notice 2 opens a second layer whose entries, such as Notice 2-1, replace the first list.
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Notice 2"));
        click(content(activity), "Notice 2");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Notice 2-1"));
        // The back control is taken to be the last ImageButton in tree order.
        List<View> backs = views(content(activity), android.widget.ImageButton.class, new ArrayList<>());
        backs.get(backs.size() - 1).performClick();
        ShadowLooper.idleMainLooper();
        // Going back must remove the second layer and show the first list again.
        assertTrue(!texts(content(activity), new ArrayList<>()).contains("Notice 2-1"));
        assertTrue(texts(content(activity), new ArrayList<>()).contains("Notice 1"));
    }

    @Test
    public void bindingViewReportsBoundPhoneToTheGame() throws Exception {
        // A plain Activity hosts the view, so the binding form is tested apart from the panel.
        final android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        newMember(activity);
        // The lambdas can capture only effectively final locals, so they write into a list and an
        // array. The first callback records each report as "code msg", and the second keeps the
        // result code.
        final List<String> reported = new ArrayList<>();
        final int[] result = {-1};
        com.aldatia.toollist_three.vip.DataBindView bindView = new com.aldatia.toollist_three.vip.DataBindView(activity,
                android.content.res.Configuration.ORIENTATION_PORTRAIT, 720, 1280, "VIP data",
                (code, msg) -> reported.add(code + " " + msg), (code, msg) -> result[0] = code);
        activity.setContentView(bindView.getView());
        // Both fields, for the phone and for the code, must be built before text is typed into
        // them.
        waitFor(() -> views(content(activity), EditText.class, new ArrayList<>()).size() == 2);
        List<View> edits = views(content(activity), EditText.class, new ArrayList<>());
        ((EditText) edits.get(0)).setText("912345678");
        click(content(activity), "Send code");
        waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("Verification code sent"));
        // The code is the text after the last ": " of the toast, and it goes into the second
        // field. The only CheckBox is then ticked before Bind is clicked.
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        ((EditText) edits.get(1)).setText(toast.substring(toast.lastIndexOf(": ") + 2));
        ((android.widget.CheckBox) views(content(activity), android.widget.CheckBox.class, new ArrayList<>()).get(0)).setChecked(true);
        click(content(activity), "Bind");
        // Only the result is polled; the report is expected to be in the list already when 899
        // arrives.
        waitFor(() -> result[0] == 899);
        assertEquals("899 Phone bound", reported.get(0));
    }

    @Test
    public void webPasswordExpiresAfterItsCountdown() throws Exception {
        final NPToolListActivity activity = openPanelOn("Account");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Get web password"));
        final com.aldatia.toollist_three.banner.MemberLoginFragment member =
                (com.aldatia.toollist_three.banner.MemberLoginFragment) activity.getFragmentManager().getFragments().get(0);
        // A password recorded 179 s ago has one second left of its 180.
        UserDataStore.setLoginPassword(activity, "pw");
        UserDataStore.setLoginPasswordTime(activity, String.valueOf(System.currentTimeMillis() - 179000));
        // checkSession with the stored password is expected to start a countdown from the stored
        // time. Within the ten-second poll, the password is cleared and a text ending in "expired"
        // appears.
        member.checkSession("pw");
        waitFor(() -> UserDataStore.readLoginPassword(activity, false).isEmpty());
        assertTrue(texts(content(activity), new ArrayList<>()).stream().anyMatch(t -> t.endsWith("expired")));
    }

    @Test
    public void floatingButtonOpensThePanel() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        UserDataStore.setMonkeyPopup(activity, 1);
        // getInstance returns one shared button, which is why each test that uses it calls destroy
        // at the end.
        com.aldatia.toollist_three.floating.FloatingToolList button = com.aldatia.toollist_three.floating.FloatingToolList.getInstance();
        button.setFunctionList(null);
        button.setup(activity, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888), 300);
        button.show();
        // rootLayout is private and read by reflection, and the tap target is the child found
        // under id 106.
        java.lang.reflect.Field root = button.getClass().getDeclaredField("rootLayout");
        root.setAccessible(true);
        View tap = ((View) root.get(button)).findViewById(106);
        // A down followed by an up at the same point, 10 ms apart and with no move in between, is
        // expected to act as a tap that starts NPToolListActivity from the host activity.
        tap.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        tap.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(NPToolListActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        button.destroy();
    }

    @Test
    public void floatingButtonRestoredOnTheRightEdgeIsOnScreen() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        UserDataStore.setMonkeyPopup(activity, 1);
        // The side is set before setup because the position in layoutParams is read right after
        // setup. It is then reset to 0 so that later tests see the default.
        LoginManager2.floatingButtonSide = 1;
        com.aldatia.toollist_three.floating.FloatingToolList button = com.aldatia.toollist_three.floating.FloatingToolList.getInstance();
        button.setup(activity, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888), 300);
        java.lang.reflect.Field params = button.getClass().getDeclaredField("layoutParams");
        params.setAccessible(true);
        // x is read before show(), so the value checked is the one that setup restored.
        int x = ((android.view.WindowManager.LayoutParams) params.get(button)).x;
        LoginManager2.floatingButtonSide = 0;
        button.show();
        button.destroy();
        // The restored position must lie strictly inside the display width, so a button placed at
        // or past either edge fails.
        assertTrue(x > 0 && x < activity.getResources().getDisplayMetrics().widthPixels);
    }

    @Test
    public void bannerShowsASecondSpinnerWithoutThrowing() throws Exception {
        final NPToolListActivity activity = openPanelOn("Banner");
        waitFor(() -> !activity.getFragmentManager().getFragments().isEmpty());
        BannerFragment banner = (BannerFragment) activity.getFragmentManager().getFragments().get(0);
        // Two calls in a row must not throw and must leave a single spinner.
        banner.showProgress();
        banner.showProgress();
        assertEquals(1, views(banner.getView(), android.widget.ProgressBar.class, new ArrayList<>()).size());
    }

    @Test
    public void vipShownFirstWhileNotBoundLetsAnotherTabOpen() throws Exception {
        // While the member is not bound, the VIP tab is shown first, and tapping the banner button
        // must still switch to BannerFragment.
        LoginManager2.bindSuccess = false;
        final NPToolListActivity activity = openPanelOn("VIP");
        // bannerBtn is a private field, so it is reached by reflection.
        java.lang.reflect.Field banner = NPToolListActivity.class.getDeclaredField("bannerBtn");
        banner.setAccessible(true);
        ((View) banner.get(activity)).performClick();
        waitFor(() -> activity.getFragmentManager().getFragments().get(0) instanceof BannerFragment);
    }

    @Test
    public void vipTabShowsTheServerMenu() throws Exception {
        final NPToolListActivity activity = openPanelOn("VIP");
        // The four menu titles come from the server's reply, so the test waits for all of them.
        waitFor(() -> texts(content(activity), new ArrayList<>()).containsAll(java.util.Arrays.asList("VIP data", "VIP news", "Gift codes", "VIP store")));
    }

    @Test
    public void customerServiceFormRefusesAnEmptySubmit() throws Exception {
        final NPToolListActivity activity = openPanelOn("9sCs");
        // The uid is bound to a phone by the two binding calls. The code sent back is the text
        // after the last ": " of the reply's msg.
        String uid = newMember(activity);
        // The question types need a bound phone.
        String sms = new JSONObject(post("http://api.gameplatform.example/API/PhoneMemberBind/CheckVerifyCode", "UID=" + uid + "&PhoneNumber=886912")).getString("msg");
        post("http://api.gameplatform.example/API/PhoneMemberBind/BindPhoneAccount", "UID=" + uid + "&PhoneNumber=886912&Code=" + sms.substring(sms.lastIndexOf(": ") + 2));
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Ask a question"));
        click(content(activity), "Ask a question");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Payment"));
        click(content(activity), "Payment");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Submit"));
        // Submit with nothing filled in must be refused with one of the three prompts. Any of them
        // is accepted, since which one appears depends on the order in which the form checks its
        // fields.
        click(content(activity), "Submit");
        ShadowLooper.idleMainLooper();
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(toast, java.util.Arrays.asList("Enter the e-mail", "Choose the date", "Describe the problem").contains(toast));
    }

    /** Hands the fragment's request a reply as ToolListHttpClient does; client and callback name their fields. */
    static void reply(Object fragment, String client, String callback, int status, String data,
            com.aldatia.toollist_three.network.ApiEndpoint api) {
        // Reads the fragment's named client field and then that client's named callback field. It
        // calls onResult with the status, an empty second argument, the data and the endpoint's
        // code, so the reply arrives exactly when the test chooses.
        Object answer = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(fragment, client), callback);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(answer, "onResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, status),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, ""),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, data),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, api.getCode()));
    }

    /** Taps the tab whose button field is named, which destroys the view of the tab shown; replies not yet taken wait. */
    static void tapTab(NPToolListActivity activity, String button) throws Exception {
        java.lang.reflect.Field tab = NPToolListActivity.class.getDeclaredField(button);
        tab.setAccessible(true);
        ((View) tab.get(activity)).performClick();
        // Running the pending transactions now means the tab switch is complete before the caller
        // delivers a late reply.
        activity.getFragmentManager().executePendingTransactions();
    }

    /** A finger pulling the list down: the spinner shows and the list's listener is told. */
    static androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull(View root) {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout list = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                views(root, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class, new ArrayList<>()).get(0);
        // setRefreshing(true) does not notify the listener, so the private mListener is fetched
        // and called as a real pull would do.
        list.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(list, "mListener")).onRefresh();
        return list;
    }

    /** The board's and the VIP tab's list replies that come after the tab was left are dropped; taking one threw. */
    @Test
    public void repliesAfterLeavingTheTabAreDropped() throws Exception {
        // Each row gives the tab type, a text that shows its list has loaded, the fragment's
        // client field, its callback field and the endpoint of that callback.
        String[][] tabs = {{"9sGroup", "Notice 1", "dataManager", "announcementCallback", "GetAnnouncementListMainPage"},
                {"VIP", "VIP data", "vipService", "vipCallback", "GameToolsVVIPMainTitle"}};
        for (final String[] tab : tabs) {
            final NPToolListActivity activity = openPanelOn(tab[0]);
            waitFor(() -> texts(content(activity), new ArrayList<>()).contains(tab[1]));
            Fragment shown = activity.getFragmentManager().getFragments().get(0);
            tapTab(activity, "bannerBtn");
            // The reply goes to the fragment captured before the tab was left; the test passes
            // when delivering it does not throw.
            reply(shown, tab[2], tab[3], 1, "{}", com.aldatia.toollist_three.network.ApiEndpoint.valueOf(tab[4]));
        }
    }

    /** A pull whose request fails at once, as it does without an app id. */
    static androidx.swiperefreshlayout.widget.SwipeRefreshLayout failedPull(View root) {
        // The app id is blanked only around the pull, so only that request fails, and it is
        // restored before anything else is sent. Idling then lets the failure callback run.
        AuthHttpClient.appId = "";
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout list = pull(root);
        AuthHttpClient.appId = "YOUR_APP_ID";
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void boardRefreshThatFailsStopsItsSpinnerAndTheSubListStillOpens() throws Exception {
        final NPToolListActivity activity = openPanelOn("9sGroup");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Notice 2"));
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout list = failedPull(content(activity));
        // The spinner must stop after the failure, and the list must still react to taps.
        assertTrue(!list.isRefreshing());
        click(content(activity), "Notice 2");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Notice 2-1"));
    }

    @Test
    public void tabsLeftWhileRefreshingLoadAgainOnReturn() throws Exception {
        // Each row gives the tab type, the private field of the button that returns to it, and a
        // text its loaded list shows.
        String[][] tabs = {{"9sGroup", "boardBtn", "Notice 1"}, {"VIP", "vipBtn", "VIP data"}, {"9sCs", "suggestBtn", "Help center"}};
        for (final String[] tab : tabs) {
            final NPToolListActivity activity = openPanelOn(tab[0]);
            waitFor(() -> texts(content(activity), new ArrayList<>()).contains(tab[2]));
            pull(content(activity));
            tapTab(activity, "bannerBtn");
            // The refresh is answered while the tab is away.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            tapTab(activity, tab[1]);
            waitFor(() -> texts(content(activity), new ArrayList<>()).contains(tab[2]));
        }
    }

    @Test
    public void bannerLeftBeforeItsListArrivesShowsItOnceOnReturn() throws Exception {
        final NPToolListActivity activity = openPanelOn("Banner");
        // The banner tab is left at once, before its first list arrives.
        tapTab(activity, "boardBtn");
        // Back to the banners, which ask for their list again, and away before it arrives.
        tapTab(activity, "bannerBtn");
        tapTab(activity, "boardBtn");
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        tapTab(activity, "bannerBtn");
        waitFor(() -> findPager(content(activity)) != null && findPager(content(activity)).getAdapter() != null);
        // Two banner requests were made, yet the pager must hold the server's four rows only once.
        assertEquals(4, findPager(content(activity)).getAdapter().getCount());
    }

    @Test
    public void customerServiceRefreshThatFailsStopsItsSpinner() throws Exception {
        final NPToolListActivity activity = openPanelOn("9sCs");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Help center"));
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout list = failedPull(content(activity));
        assertTrue(!list.isRefreshing());
    }

    @Test
    public void vipRefreshThatFailsStopsItsSpinner() throws Exception {
        final NPToolListActivity activity = openPanelOn("VIP");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("VIP data"));
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout list = pull(content(activity));
        // The connection fails (-1000) before the refresh is answered.
        reply(activity.getFragmentManager().getFragments().get(0), "vipService", "vipCallback", -1000, "",
                com.aldatia.toollist_three.network.ApiEndpoint.GameToolsVVIPMainTitle);
        // The failed reply alone must stop the spinner.
        assertTrue(!list.isRefreshing());
    }

    @Test
    public void newWebPasswordOutlivesThePreviousCountdown() throws Exception {
        final NPToolListActivity activity = openPanelOn("Account");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Get web password"));
        final com.aldatia.toollist_three.banner.MemberLoginFragment member =
                (com.aldatia.toollist_three.banner.MemberLoginFragment) activity.getFragmentManager().getFragments().get(0);
        // The old password has one second left when a new one arrives half a second later.
        UserDataStore.setLoginPassword(activity, "pw");
        UserDataStore.setLoginPasswordTime(activity, String.valueOf(System.currentTimeMillis() - 179000));
        member.checkSession("pw");
        Thread.sleep(500);
        member.checkSession("pw2");
        // The old password had about one second left, and 0.5 s of it was already spent before the
        // second checkSession. These 30 rounds of 50 ms, 1.5 s in all, run past the moment the old
        // countdown would end, and the new password must survive it.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(!UserDataStore.readLoginPassword(activity, false).isEmpty());
    }

    @Test
    public void webPageFileChooserGetsThePickedPicture() throws Exception {
        final NPToolListActivity activity = openPanelOn("9sCs");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Help center"));
        // Help center opens a WebView, which is then taken as the first WebView in the content.
        click(content(activity), "Help center");
        android.webkit.WebView web = (android.webkit.WebView) views(content(activity), android.webkit.WebView.class, new ArrayList<>()).get(0);
        final List<android.net.Uri> picked = new ArrayList<>();
        // The chrome client's file chooser is called directly, with a callback that collects the
        // URIs it is given.
        org.robolectric.Shadows.shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked.addAll(java.util.Arrays.asList(uris)), null);
        android.net.Uri image = android.net.Uri.parse("content://media/external/images/media/1");
        // The activity that the chooser started for a result is answered with RESULT_OK and a
        // content URI of a picture.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new android.content.Intent().setData(image));
        // The callback must receive exactly the picked URI and nothing else.
        assertEquals(java.util.Arrays.asList(image), picked);
    }

    /** Banner Memo 1 with a list not in Index order: the large image shows its first entry, of link type 4, and is tapped. */
    static BannerFragment tapLargeBannerOfType4() throws Exception {
        LoginManager2.firstMemo = "1";
        // Without an app key the panel's own banner request fails at once, so only this list arrives.
        AuthHttpClient.appKey = "";
        final NPToolListActivity activity = openPanelOn("Banner");
        waitFor(() -> !activity.getFragmentManager().getFragments().isEmpty() && activity.getFragmentManager().getFragments().get(0).getView() != null);
        // The key is restored once the fragment's view exists, so the tap's own modal request is
        // sent with the key.
        AuthHttpClient.appKey = "YOUR_API_KEY";
        BannerFragment banner = (BannerFragment) activity.getFragmentManager().getFragments().get(0);
        // The entry with Index 2 and LinkType 4 is listed ahead of the one with Index 1.
        reply(banner, "toollistApi", "bannerCallback", 1, "{\"Data\":[{\"Index\":2,\"PicUrl\":\"\",\"Url\":\"\",\"LinkType\":4,\"PreAppID\":\"PRE1\"},"
                + "{\"Index\":1,\"PicUrl\":\"\",\"Url\":\"http://a\",\"LinkType\":1,\"PreAppID\":\"\"}]}",
                com.aldatia.toollist_three.network.ApiEndpoint.GetToollistBanner);
        ((View) org.robolectric.util.ReflectionHelpers.getField(banner, "bannerImage")).performClick();
        return banner;
    }

    @Test
    public void largeBannerAsksForItsOwnPreLoginModal() throws Exception {
        // The tap stores the entry's PreAppID, so the modal request is made for PRE1 and not for
        // an app id of the panel.
        assertEquals("PRE1", org.robolectric.util.ReflectionHelpers.getField(tapLargeBannerOfType4(), "preAppId"));
    }

    @Test
    public void largeBannerTakesTapsAgainAfterAPreLoginError() throws Exception {
        // No member is logged in, so the server answers the modal request with -2.
        final BannerFragment banner = tapLargeBannerOfType4();
        // progressBar becomes null once the error reply to the modal request has been handled. The
        // static clickable flag must then be true again, or every banner would ignore taps.
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(banner, "progressBar") == null);
        assertTrue(BannerFragment.clickable);
    }

    @Test
    public void toolBeanWithIconsSerializes() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Round-trips the first bean, icons included, through Java serialization; the name must
        // come back unchanged.
        new java.io.ObjectOutputStream(bytes).writeObject(LoginManager2.toolItems.get(0));
        ToolBean copy = (ToolBean) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Tab Banner", copy.getName());
    }

    @Test
    public void webPasswordClientOnADeviceWithoutWifiChecksMobile() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Wi-Fi info is removed, so isNetworkAvailable must look at the mobile network and report
        // true.
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
        // This is the AuthHttpClient of toollist_three.network, not the login client whose static
        // fields setUp sets.
        assertTrue(new com.aldatia.toollist_three.network.AuthHttpClient(activity).isNetworkAvailable());
    }

    @Test
    public void vipViewsBuiltTwiceShowOneTree() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.aldatia.toollist_three.vip.BindingView binding = new com.aldatia.toollist_three.vip.BindingView(activity, 1, 720, 1280, null, null);
        // After createView, the root must hold a single child, not a second copy of the tree.
        binding.createView(2, "", "");
        assertEquals(1, ((ViewGroup) binding.getView()).getChildCount());
        com.aldatia.toollist_three.vip.VipNewsView news = new com.aldatia.toollist_three.vip.VipNewsView(activity, 2, 1280, 720, "VIP news", null);
        news.createView(com.aldatia.toollist_three.network.VipPage.VIP_NEWS);
        // A second createView must replace the earlier tree rather than add to it.
        assertEquals(1, ((ViewGroup) news.createView(com.aldatia.toollist_three.network.VipPage.VIP_NEWS)).getChildCount());
    }

    @Test
    public void giftCodesTheServerRefusesStopTheSpinner() throws Exception {
        // No member is logged in, so the server answers the gift list with Status -2.
        final NPToolListActivity activity = openPanelOn("VIP");
        waitFor(() -> texts(content(activity), new ArrayList<>()).contains("Gift codes"));
        click(content(activity), "Gift codes");
        // Done once no ProgressBar is left in the content, which shows that the refusal removed
        // the spinner.
        waitFor(() -> views(content(activity), android.widget.ProgressBar.class, new ArrayList<>()).isEmpty());
    }
}
