/*
 * Drives sign-in, account binding and switching, account transfer and the floating tool list for a
 * host app, all through one shared instance. init registers lifecycle callbacks. When the entry
 * activity is created, create builds the Google sign-in client and registers every response
 * callback on one shared AuthHttpClient; when it starts, launchLoginFlow checks the network and
 * asks for maintenance status. That answer passes through privacy or membership consent, runtime
 * permissions and an optional maintenance dialog before beginLogin picks QA, Google, Facebook or
 * guest login. Server replies come back through the registered callbacks, which save account data
 * with UserDataStore, drive the PromptDialog step flows and report to the host through
 * dispatchEvent, which buffers events in StateHolder until setLoginListener is called. Many static
 * and instance fields are shared between these callbacks, so create must have set activity and the
 * client before any request or sign-in call.
 */
package com.aldatia.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.AsyncImageLoader;
import com.aldatia.toollist_three.network.BannerSizer;
import android.app.DialogFragment;
import com.aldatia.common.MembershipDialogFragment;
import com.aldatia.common.PermissionDialogFragment;
import com.aldatia.common.StateHolder;
import com.aldatia.niceplaygb.LoadingDialog;
import com.aldatia.toollist_three.floating.FloatingToolList;
import com.aldatia.toollist_three.model.ToolBean;
import com.aldatia.toollist_three.network.BirthdayGiftDialog;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateFormat;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.aldatia.analytics.EventTracker;
import com.aldatia.asniceplayfcmclient.FirebaseTopic;
import com.aldatia.common.DebugLog;
import com.aldatia.common.PrivacyDialogFragment;
import com.aldatia.common.SessionState;
import com.aldatia.toollist_three.main.NPToolListActivity;
import com.aldatia.toollist_three.network.ConfirmDialog;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.StatusCallback;
import com.aldatia.vip.ApiAction;
import com.aldatia.vip.GoldVipDialog;
import com.aldatia.vip.SdkState;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONObject;
import org.json.JSONArray;

public class LoginManager2 {
    /**
     * Shared instance created lazily by getInstance. setLoginListener stores a listener only once
     * it exists, and launchLoginFlow writes the current activity through it.
     */
    private static LoginManager2 instance;

    /**
     * Set together with serverId by onLoginCallback.
     */
    public static String roleId = "";
    public static String roleName = "";
    public static int bindState;
    public static int loginState;
    public static int accountState;
    public static boolean isSdkReady;
    private static boolean callbacksRegistered;
    public static String extraKey = "";
    public static String extraValue = "";
    public static List<ToolBean> toolList;
    /**
     * Close-button and banner bitmaps decoded from drawables by handleResponse and queryVip before
     * each bookmark load and handed to npToolList.setup. The image listener opens the tool list
     * only once closeButtonBitmap is non-null.
     */
    public static Bitmap closeButtonBitmap;
    public static Bitmap bannerBitmap;
    public static String userId = "";
    public static String userToken = "";
    public static int loginType;
    public static int platformType;
    /**
     * Set by create to one tenth of the screen height in pixels, for example 2400 / 10 = 240, and
     * passed as the last argument of npToolList.setup in openToolList.
     */
    public static int loginResultCode;
    public static String accountName = "";
    public static String accountType = "";
    public static String serverId = "";

    /**
     * Language id from 0 to 4: 0 is en-US and the default, 1 zh-TW, 2 zh-CN, 3 ko-KR, 4 ja-JP. A
     * value of -1 means none was chosen yet, and initLanguage then falls back to defaultLanguage.
     * init fills it from the device locale, and applyLanguage overwrites it.
     */
    private int language = -1;
    /**
     * Language id whose notification topic is currently subscribed. setFirebaseTopicLanguage sets
     * it, and onBindResult compares against it to unsubscribe the old topic before subscribing the
     * new one. Its starting value of -1 maps to en-US in those switches.
     */
    private int fcmLanguage = -1;

    /**
     * Host listener for every dispatchEvent call. While it is null, events are buffered in
     * StateHolder and replayed by setLoginListener.
     */
    LoginManager2.EventListener authListener = null;
    /**
     * Set by startLogin. handleWebAccountLogin reports success through it, and the failure path in
     * setupWebLoginListener checks it for null first.
     */
    LoginManager2.ResultListener resultListener = null;

    /**
     * Players client built for the signed-in Google account in onGoogleConnected. clearGamesClient
     * drops it after every sign-out attempt.
     */
    private PlayersClient gamesClient;
    private CallbackManager fbCallbackManager = null;
    /**
     * Built in create with the default games sign-in options. signInSilently, signOutGoogle,
     * startSignInIntent and the Google logout all call it, so they need create to have run first.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Request code of the interactive Google sign-in. It is static, so changeState replaces it for
     * every caller, and handleSignInResult ignores results that carry any other code.
     */
    private static int googleSignInRequestCode = 9001;
    private static int facebookRequestCode = 5001;
    /**
     * Request code of runtime permission requests. handlePermissionResult ignores results that
     * carry any other code.
     */
    public static int permissionRequestCode = 9002;

    /**
     * Current activity used for dialogs, UserDataStore reads and requests. create, startLogin and
     * launchLoginFlow set it.
     */
    private Activity activity;
    /**
     * One HTTP client shared by every response callback. Whichever setup method runs first creates
     * it, and each later one only adds its own callback to it.
     */
    AuthHttpClient apiClient = null;
    private StateHolder loginModel = null;

    /**
     * Google player id from the last successful getCurrentPlayer. It is sent as the open id of
     * OpenIDLogin, switch and bind requests and stored by handleLoginResult.
     */
    private String googleId = "";
    private String displayName = "";

    /**
     * Target of a pending Google bind, filled when a bind sign-in connects. sendBindRequest
     * refuses with event -21 unless both this and bindPlatform are non-empty.
     */
    private String bindAccountId = "";
    private String bindPlatform = "";
    /**
     * Transfer token the user typed at step 4, kept so the confirm button of step 8 can send it
     * with UseAccountMigrate.
     */
    private String enteredTransferToken = "";
    /**
     * Compared with the activity's full class name in isMainActivity. When it is non-empty, only
     * that exact class counts as the entry activity; otherwise the launcher-category test decides.
     */
    private String appVersion = "";
    private String accountData = "";
    private String tokenData = "";

    /**
     * Transfer dialog, created anew by setUserInfo and reconfigured in place by
     * notifyStateWithExtras for each step.
     */
    private PromptDialog accountTransferDialog = null;          // 帳號轉移
    /**
     * Switch/bind dialog, created anew by setSwitchEnabled and reconfigured in place by
     * notifyState. The OpenID and sign-in callbacks that dismiss it read this field directly.
     */
    private PromptDialog switchBindDialog = null;               // 切換綁定
    private PromptDialog loadingDialog = null;
    /**
     * Created lazily on the UI thread by the login-failure and guest-block paths, and set back to
     * null whenever it is closed, so the next failure builds a fresh one.
     */
    private PromptDialog errorDialog = null;                    // 連線失敗
    private PromptDialog logoutDialog = null;
    /**
     * Relogin choice built by onDestroy. checkNetworkBeforeLogin skips while it is showing, and
     * showNetworkErrorDialog dismisses it.
     */
    private PromptDialog confirmDialog = null;
    /**
     * Maintenance notice whose button starts beginLogin. create and detachActivity dismiss it and
     * drop it.
     */
    private MessageDialog maintainDialog = null;
    private BaseNiceDialog webViewHelper = null;
    private DialogFragment cacheStore = null;
    private PermissionDialogFragment permissionDialog = null;
    /**
     * Starts as an empty string. setUserInfo replaces it with role JSON, and
     * requestAccountTransferToken sends whatever it holds as the game role info.
     */
    private String gameRoleInfo = "";
    /**
     * Set by markActivityStarted when the entry activity pauses, and cleared at the end of
     * launchLoginFlow's posted task. requestAccountTransferToken reads it to choose between
     * requesting a new token and showing the expired screen.
     */
    public boolean activityStarted = false;
    private boolean isFirstLaunch = true;

    /**
     * True while a Google sign-in was started to switch accounts. onGoogleConnected then sends
     * switch queries instead of a login, and switch results or a cancelled sign-in clear it.
     */
    private boolean googleSignInPending = false;
    /**
     * True while a Google sign-in was started to bind the account. onGoogleConnected then sends
     * QueryOpenID instead of a login.
     */
    private boolean bindPending = false;
    /**
     * Loop flag of the transfer countdown thread. The thread sets it when it starts and runs while
     * it stays true. Closing or leaving step 5, expiry and attachActivity clear it.
     */
    private boolean activityPaused = true;
    private boolean isStopped = false;
    private boolean isPaused = false;
    /**
     * 0 for landscape and 1 for portrait, set by updateBannerSize. showMaintainDialog uses it for
     * the dialog orientation and its button size.
     */
    private int layoutType = 0;
    private static int pendingAction = 0;
    /**
     * Gates requestToolListState after an ordinary sign-in success in handleLoginResult.
     */
    private boolean isTouchEnabled = true;

    /**
     * Banner size from BannerSizer, with width first for the current orientation.
     * showMaintainDialog sizes its dialog and buttons from these values.
     */
    private int bannerWidth;
    private int bannerHeight;
    private String googleAppId = "";

    /**
     * Created once by setupImageListener. handleBookmarkResponse queues icon downloads on it, and
     * results come back to the listener set there.
     */
    private AsyncImageLoader imageLoader = null;
    private MembershipDialogFragment membershipDialog;

    /**
     * Every created activity in creation order, removed again on destroy. getActivity returns the
     * last one. The list is wrapped with Collections.synchronizedList.
     */
    private List<Activity> activityStack = Collections.synchronizedList(new LinkedList<Activity>());
    private WelcomeToast welcomeToast = null;
    private BirthdayGiftDialog birthdayGiftDialog = null;
    private FloatingToolList npToolList = null;
    /**
     * Feature names that handleToolListState enabled ("Toollist", "Chatroom"), passed to the
     * floating tool list each time it opens.
     */
    private List<String> functionList = null;
    int loginRetry = 0;
    /**
     * Facebook app id, open id and name sent with FBLogin, FBSwitch and FBBinding. beginLogin and
     * refreshToken reload them from resources and UserDataStore.
     */
    private String facebookAppId = "";
    private String facebookOpenId = "";
    private String facebookName = "";
    /**
     * Set by queryVip so that the finished bookmark load opens NPToolListActivity instead of the
     * floating list. It is cleared once that happens or when a bookmark load fails, and queryVip
     * does nothing while it is set.
     */
    private boolean toolListPageRequested = false;
    private Bundle extras = null;
    FacebookLoginDialog facebookLoginDialog = null;
    /**
     * Maintenance status, title and announcement from handleSwitchQuery. They are kept so the
     * consent and permission steps can hand them to handleMaintainStatus later.
     */
    private Bundle maintainBundle = null;
    /**
     * Loading dialog shown by queryVip. It is dismissed when the tool list page opens or when a
     * bookmark load fails.
     */
    private LoadingDialog alertDialog = null;
    /**
     * ShowVIPModal and ShowVVIPModal from handleToolListState. checkBirthdaySerial with a
     * VipCallback reads them to decide which VIP checks run.
     */
    private int showVipModal = 0;
    private int showVvipModal = 0;
    /**
     * BannerStatus from handleToolListState. A value of 1 also opens the "Toollist" class after
     * the tool list shows.
     */
    private int bannerStatus = 0;
    /**
     * Set by onActivityStop and cleared after each parsed login. When finishedFlag is also set, a
     * successful login shows the informal sign-in dialog instead of the usual success event.
     */
    private boolean isLoginVisible = false;
    /**
     * Set when getCurrentPlayer fails after a Google sign-in. handleLoginResult reads it and
     * clears it.
     */
    private boolean finishedFlag = false;
    /**
     * Used by handlePermissionResult. True means no still-denied permission would show a
     * rationale, which selects the exit-or-settings dialog.
     */
    private boolean isRefreshing = false;
    /**
     * Permissions that requestMissingPermissions checks. While it is null, the runtime permission
     * step is skipped.
     */
    private String[] requiredPermissions = null;
    /**
     * Required permissions not yet granted. requestMissingPermissions rebuilds it and
     * handlePermissionResult trims it as grants arrive.
     */
    private List<String> deniedPermissions = null;
    /**
     * Used as the message text of the first permission dialog.
     */
    private String currentNickname = "";
    /**
     * Set when a runtime permission request is sent and cleared in handlePermissionResult. While
     * it is set, requestMissingPermissions returns at once, so no second request goes out before
     * the first is answered.
     */
    private boolean isNetworkAvailable = false;
    /**
     * Set by setSwitchEnabled. After a successful account switch, handleLoginResult restarts the
     * app through refresh only when it is true.
     */
    private boolean forceLogin = true;
    /**
     * Remaining minutes and seconds, written by the countdown thread before each message 888 and
     * read by the handler on its looper.
     */
    private long countdownMinutes;
    private long countdownSeconds;

    /**
     * SDKLog value from the maintenance response.
     */
    public static int sdkLogSwitch = -1;
    public static int pendingResultCode = -1;
    /**
     * Number of the transfer step currently shown, matching the notifyStateWithExtras state, or 0
     * when the dialog is closed. The countdown thread and launchLoginFlow test it for 5.
     */
    public static int loginStep;
    public static boolean isLoginSuccess;
    public static boolean isBindSuccess = true;

    /**
     * Filled from classNames before the "Toollist" class is started, when bannerStatus is 1.
     */
    private Class<?>  activityClass = null;

    /**
     * Tag passed as the first dispatchEvent argument for most login events.
     */
    private final String loginTag = "AldaTiaLogin";
    public final String googleSwitchTag = "NPGoogleSwitch";
    public final String facebookSwitchTag = "NPFBSwitch";
    public final String informalLoginTag = "NPInformalLogin";
    /**
     * Language id that initLanguage uses when there is no stored language and the language field
     * is negative.
     */
    private int defaultLanguage = 0;

    /**
     * Maps feature names to activity class names. Only "Toollist" is looked up here, for the
     * banner activity. The map is wrapped unmodifiable.
     */
    public static final Map<String, String> classNames;
    static
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Toollist", "com.aldatia.toollist_three.main.NPToolListActivity");
        map.put("Chatroom", "com.aldatia.chat_three.NPChatActivity");
        classNames = Collections.unmodifiableMap(map);
    }

    /*
    Activity Lifecycle
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Each callback logs and then filters with isEntryActivity. The paused, stopped, resumed
        // and started callbacks test the top of activityStack rather than the activity passed in,
        // so another activity above the entry activity makes them return early.
        @Override
        public void onActivityPaused(Activity ac) {
            Log.i("NPGameLog", "onPause");

            if (!isEntryActivity(getActivity())) {return;}

            // Records that the entry activity has paused; requestAccountTransferToken reads the
            // flag later.
            markActivityStarted(ac);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("NPGameLog", "onStop");
            if (!isEntryActivity(getActivity())) {return;}
            // Dismisses the loading, error and cache dialogs on the UI thread and ends the
            // transfer countdown.
            attachActivity(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i("NPGameLog", "onActivitySaveInstanceState");
            if (!isEntryActivity(activity)) {return;}
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("NPGameLog", "onDestroy");
            // Removal comes before the entry test, so every destroyed activity leaves the stack,
            // not only the entry one.
            if (activityStack.contains(activity)) { popActivity(activity); }
            if (!isEntryActivity(activity)) {return;}
            // Dismisses the welcome toast, floating tool list and maintenance dialog of the
            // destroyed entry activity.
            detachActivity(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Runs for every created activity, before it is pushed on the stack.
            clearLocalData(activity);

            Log.i("NPGameLog", "onCreate");
            Log.i("NPGameLog", "ClassName : " + activity.getLocalClassName());
            Log.i("NPGameLog", "SDK_VERSION : npplaygamesdkV3_1.8.53");

            // Pushed before the entry test so getActivity sees every activity. create gets an
            // empty app id and key here, which keeps the values that init set.
            pushActivity(activity);
            if (!isEntryActivity(activity)) { return; }
            create(activity, "", "", savedInstanceState);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("NPGameLog", "onResume");
            if (!isEntryActivity(getActivity())) {return;}
            bindActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("NPGameLog", "onStart");
            Log.i("NPGameLog", "Activity : " + activity);
            // Language setup runs for every started activity, before the entry filter.
            initLanguage(activity);
            if (!isEntryActivity(getActivity())) {return;}
            // Empty strings and a null bundle keep the app keys and endpoints already configured,
            // so this call only starts the network check and the maintenance request.
            launchLoginFlow(activity, "", "", null);
        }
    };

    /**
     * eventType carries the tag (loginTag, googleSwitchTag, facebookSwitchTag or
     * informalLoginTag). requestCode carries the numeric result, such as 1 for sign-in, 24 for
     * binding or -26 when the switch dialog closes.
     */
    public interface EventListener {
        void onResult(String eventType, int requestCode, String message, Bundle data);
    }

    public interface ResultListener {
        void onResult(int requestCode, String message, Bundle data);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this instance. The
     * countdown thread sends what 888 so that updateCountdown changes the dialog on that looper,
     * not on the worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 888) {
                updateCountdown(countdownMinutes, countdownSeconds);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens this app's details page in system settings. It is reached from the permission dialog
     * when no denied permission may be asked again.
     */
    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + AndroidUtils.getPackageName(activity));
        i.setData(uri);
        activity.startActivity(i);
    }

    /**
     * Sends BindingOpenID only when the bind target and the stored account and uid are all
     * non-empty. Its result reaches setupOpenIdListener, which shows state 6 or 7.
     */
    private void sendBindRequest() {
        if (bindAccountId.compareTo("") != 0 && bindPlatform.compareTo("") != 0 && UserDataStore.readAccount(activity, false).compareTo("") != 0 && UserDataStore.readUid(activity, false).compareTo("") != 0) {
            sendLoginRequest(RequestType.BindingOpenID, bindAccountId, bindPlatform, UserDataStore.readAccount(activity, true), "", UserDataStore.readUid(activity, true), "");
        } else {
            // 帳號綁定異常
            dispatchEvent(loginTag, -21, "綁定錯誤", null);
        }
    }

    /**
     * Shows the connection warning on the UI thread. Both buttons dismiss it, wait one second on
     * the UI thread and call checkNetworkBeforeLogin again, so the retry repeats until the network
     * is back.
     */
    private void showNetworkErrorDialog() {
        activity.runOnUiThread(new Runnable(){
            public void run(){
                if (errorDialog == null) {
                    // The dialog instance is reused; only its settings and listeners are replaced
                    // on each call.
                    errorDialog = new PromptDialog(activity, 300, 150, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                }
                errorDialog.setSize(300, 150).setGravity(Gravity.CENTER).setMode(1).setTitle(AndroidUtils.getString(activity, "warning")).setMessage(AndroidUtils.getString(activity, "network_error")).setOnCloseClickListener(
                        new PromptDialog.OnCloseClickListener(){
                            @Override
                            public void onCloseClick(View v1) {
                                errorDialog.dismiss();
                                activity.runOnUiThread(new Runnable(){
                                    public void run(){
                                        try {
                                            Thread.sleep(1000);
                                        }catch (Exception ex) {
                                            Log.d("NPGameLog", ex.toString());
                                        }
                                        checkNetworkBeforeLogin(activity);
                                    }
                                });
                            }
                        }
                ).setOnPrimaryClickListener(
                        new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View v) {
                                errorDialog.dismiss();
                                activity.runOnUiThread(new Runnable(){
                                    public void run(){
                                        try {
                                            Thread.sleep(1000);
                                        }catch (Exception ex) {
                                            Log.d("NPGameLog", ex.toString());
                                        }
                                        checkNetworkBeforeLogin(activity);
                                    }
                                });
                            }
                        }
                );
                errorDialog.show();
            }
        });

        // These dismissals run at once on the calling thread, while the warning itself is posted.
        // Open switch or transfer dialogs also report -26 or -35 as closed.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        if (switchBindDialog != null && switchBindDialog.isShowing()) {
            switchBindDialog.dismiss();
            dispatchEvent(loginTag, -26, "SwitchBindDialogClose", null);
        }

        if (accountTransferDialog != null && accountTransferDialog.isShowing()) {
            accountTransferDialog.dismiss();
            loginStep = 0;
            dispatchEvent(loginTag, -35, "AccountTransferDialogClose", null);
        }
    }

    /**
     * Logs the INIT analytics event, maps the language id to a tag and asks the server for
     * maintenance status. The answer arrives in the callback set by setupHelmetListener.
     */
    private void requestMaintainStatus() {
        String response = "INIT";
        // trackEvent always receives "INIT"; the local is reused for the language tag
        // afterwards.
        trackEvent(response, "");

        // Same id-to-tag mapping as setFirebaseTopicLanguage. Ids outside 1 to 4, including 0 and
        // -1, send en-US.
        switch (language) {
            case 1: {
                response = "zh-TW";
                break;
            }
            case 2: {
                response = "zh-CN";
                break;
            }
            case 3: {
                response = "ko-KR";
                break;
            }
            case 4: {
                response = "ja-JP";
                break;
            }
            default: {
                response = "en-US";
                break;
            }
        }

        // An answer other than 1 goes straight to beginLogin. An answer of 1 goes through
        // handleSwitchQuery and the consent steps.
        apiClient.requestMaintainStatus(response);
    }

    /**
     * BannerSizer gets the long side before the short side. Example: a 1080 x 1920 portrait screen
     * calls computeSizes("", 1920, 1080) and takes bannershortside as width and bannerlongside as
     * height, with layoutType 1. A 1920 x 1080 landscape screen takes the long side as width, with
     * layoutType 0.
     */
    private void updateBannerSize() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int h = dm.heightPixels;
        int w = dm.widthPixels;
        Bundle result;
        if (h > w) {
            result = BannerSizer.computeSizes("", h, w);
            bannerWidth = result.getInt("bannershortside");
            Log.d("NPGameLog", "直的helmetWidth = " + bannerWidth);
            bannerHeight = result.getInt("bannerlongside");
            Log.d("NPGameLog", "直的helmetHeight = " + bannerHeight);
            layoutType = 1;
        } else {
            result = BannerSizer.computeSizes("", w, h);
            bannerWidth = result.getInt("bannerlongside");
            Log.d("NPGameLog", "橫的helmetWidth = " + bannerWidth);
            bannerHeight = result.getInt("bannershortside");
            Log.d("NPGameLog", "橫的helmetHeight = " + bannerHeight);
            layoutType = 0;
        }
    }

    /**
     * The answer reaches setupToolListListener, which hands it to handleToolListState. Without a
     * client, only a log line is written.
     */
    private void requestToolListState() {
        if (apiClient != null) {
            apiClient.requestToolListState();
        } else {
            Log.i("NPGameLog", "authhttpclient null");
        }
    }

    /**
     * The answer is handed to handleBookmarkResponse, which fills toolItems and starts icon
     * downloads.
     */
    private void requestToolListBookmark() {
        if (apiClient != null) {
            apiClient.requestToolListBookmark();
        } else {
            Log.i("NPGameLog", "authhttpclient null");
        }
    }

    /**
     * Posts to the UI thread. Nothing happens while npToolList is null; handleResponse creates it.
     */
    private void openToolList() {
        activity.runOnUiThread(new Runnable(){
            public void run(){
                Log.i("AuthLocalCache", "showToolListButton()");
                if (npToolList != null) {
                    if (extras != null) {
                        npToolList.setExtras(extras);
                    }
                    npToolList.setFunctionList(functionList);
                    npToolList.setup(activity, closeButtonBitmap, bannerBitmap, loginResultCode);
                    npToolList.show();
                }
            }
        });
    }

    /**
     *  Get current device screen height in pixels
     */
    private int getScreenHeight() {
        // Reads the default display's metrics. create divides the height by 10 for
        // loginResultCode.
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    private boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Both a token object and a non-empty value from getToken() are needed to count as logged in.
        boolean isLoggedIn = (accessToken != null) && !accessToken.getToken().isEmpty();
        return isLoggedIn;
    }

    /**
     * Calls the Facebook LoginManager only when a non-empty access token exists.
     */
    private void logOutFacebook() {
        if (isFacebookLoggedIn()) {
            Log.i("TAG_FB", "isLoggedIn() = " + isFacebookLoggedIn());
            LoginManager.getInstance().logOut() ;
        }
    }

    /**
     * Returns false only when the stored privacy status is non-empty and parses to a non-zero int.
     * Example: "1" returns false, while "0" or "" returns true. A non-numeric value makes
     * Integer.parseInt throw to the caller, where handleSwitchQuery's catch ends the flow.
     */
    private Boolean isAutoLoginDisabled() {
        String result = UserDataStore.readPrivacyStatus(activity, true);
        if (!result.equals("") && result.length() != 0 && Integer.parseInt(result) != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the "app_id" string resource into googleAppId, which is used only for logging here.
     */
    private void loadGoogleAppId() {
        try {
            // If the lookup throws, the exception is only logged and googleAppId keeps its
            // previous value.
            googleAppId = AndroidUtils.getString(activity, "app_id");
            Log.i("NPGameLog", "google app_id = " + googleAppId);
        } catch (Exception e) {
            Log.d("NPGameLog", "Exception : " + e.toString());
        }
    }

    private int getLanguageId(Locale locale) {
        // Both an exact Locale match and a substring match are accepted, so a script-tagged locale
        // such as zh-Hant-TW, whose toString is "zh_TW_#Hant", still maps to 1. These ids must
        // stay in step with the switch in requestMaintainStatus.
        if ( locale.equals(Locale.TAIWAN) || locale.toString().contains("zh_TW") ) {
            return 1;
        } else if ( locale.equals(Locale.CHINA) || locale.toString().contains("zh_CN") ) {
            return 2;
        } else if ( locale.equals(Locale.KOREA) || locale.toString().contains("ko_KR") ) {
            return 3;
        } else if ( locale.equals(Locale.JAPAN) || locale.toString().contains("ja_JP")) {
            return 4;
        } else {
            // Any other locale, such as fr_FR or zh_HK, maps to 0.
            return 0;
        }
    }

    /**
     * Lazily created. The lifecycle callbacks and all response callbacks act on this one object.
     */
    public static LoginManager2 getInstance() {
        Log.i("NPGameLog", "getInstance()");
        if (instance == null) {
            instance = new LoginManager2();
        }
        return instance;
    }

    /**
     * Configures the switch/bind dialog for the given state; status is appended to some messages.
     */
    private void notifyState( int state, int status){

        // Reconfigures the switch/bind dialog for one screen. Callers show it themselves
        // (setSwitchEnabled), or it is already showing. Screens 1, 5 and 8 form the switch path
        // for accounts bound to Google Play or Facebook, and 11, 12 and 13 the bind path for other
        // accounts. Screens 2, 3, 4, 6, 7, 9 and 10 show results, and 7, 9 and 10 append status in
        // parentheses.
        switch(state){
            // Menu for bound accounts: the left button switches and the right button goes to bind
            // screen 5. Back and close report -26.
            case 1:{
                final int width = 300;
                final int height = 200;
                switchBindDialog.setSize(width, height).setMode(2)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_switch_dialog_description"))
                        .setLeftButton(AndroidUtils.getString(activity, "bind_switch_dialog_button1"), 0)
                        .setRightButton(AndroidUtils.getString(activity, "bind_switch_dialog_button2"), 0)
                        .setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {
                            @Override
                            public void onLeftClick(View view) {
                                ReceiptVerifyTask.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "Switching");
                                if(isGooglePlayInstalled()){
                                    // checkBoundPlatform returns -1 when the stored list cannot be
                                    // parsed, so that case also lands on screen 8.
                                    if(checkBoundPlatform("GooglePlay") == 1 || checkBoundPlatform("FB") == 1){
                                        if(isSignedIn())
                                            signOutGoogle();
                                        // The flag is set before signInSilently() runs, so anything
                                        // signInSilently reads sees it set. Signing out comes first and
                                        // is skipped when no one is signed in.
                                        googleSignInPending = true;
                                        signInSilently();
                                    }else{
                                        notifyState(8, 0);
                                    }
                                }else{
                                    // Without the Play Store app installed, switching stops at
                                    // screen 3.
                                    notifyState(3, 0);
                                }
                            }
                        })
                        .setOnRightClickListener(new PromptDialog.OnRightClickListener() {
                            @Override
                            public void onRightClick(View view) {
                                notifyState(5, 0);
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onBackClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // Result screen shown when the account is already bound to Google Play.
            case 2:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title_fail"))
                        .setMessage(AndroidUtils.getString(activity, "bind_switch_dialog_prompt2"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
                ReceiptVerifyTask.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "The current game account is tied to a Google Account.");
            }
            break;
            // Result screen for devices without the Play Store app.
            case 3:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_switch_dialog_prompt1"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
                ReceiptVerifyTask.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "Device No Google Service");
            }
            break;
            // Bind failure screen. It signs out of Google first when an account is signed in.
            case 4:{
                if(isSignedIn()) signOutGoogle();
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title_fail"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt_fail"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // Bind confirmation reached from screen 1. An account already bound to Google Play
            // goes to 2. Otherwise, with the Play Store app installed, a bind sign-in starts; with
            // neither condition met, the click does nothing.
            case 5:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(-1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt1"))
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                ReceiptVerifyTask.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "Binding");
                                if(checkBoundPlatform("GooglePlay") == 1){
                                    notifyState(2, 0);
                                }else if(isGooglePlayInstalled()) {
                                    if(isSignedIn())
                                        signOutGoogle();
                                    // Must be set before signInSilently so that onGoogleConnected
                                    // takes the bind branch and sends QueryOpenID.
                                    bindPending = true;
                                    signInSilently();
                                }
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onBackClick(View view) {
                                notifyState(1, 0);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // Bind success screen, shown by setupOpenIdListener after BindingOpenID returns 1.
            case 6:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setGravity(Gravity.CENTER).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title_success"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt_success"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // BindingOpenID failure screen; status is the server result code, shown for example as
            // "(-115)". It signs out of Google first.
            case 7: {
                if (isSignedIn()) signOutGoogle();
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setGravity(Gravity.CENTER).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt4") + "(" + status + ")")
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // Warning for accounts bound to neither platform. The left button signs out and starts
            // a switch sign-in anyway, the right button closes, and back returns to screen 1.
            case 8:{
                final int width = 300;
                final int height = 240;
                switchBindDialog.setSize(width, height).setMode(2)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "switch_dialog_prompt1"))
                        .setLeftButton(AndroidUtils.getString(activity, "bind_switch_dialog_button3"), 0)
                        .setRightButton(AndroidUtils.getString(activity, "bind_switch_dialog_button5"), 0)
                        .setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {
                            @Override
                            public void onLeftClick(View view) {
                                if(isSignedIn()) {
                                    Log.d("NPGameLog","isSignedIn");
                                    signOutGoogle();
                                }
                                googleSignInPending = true;
                                signInSilently();
                            }
                        })
                        .setOnRightClickListener(new PromptDialog.OnRightClickListener() {
                            @Override
                            public void onRightClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onBackClick(View view) {
                                notifyState(1, 0);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
                ReceiptVerifyTask.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "No Google account bound, if you switch to another Google account now all your progress will be lost. Suggest: Tap cancel, then bind your account to a Google account before switching.");
            }
            break;
            // QueryOpenID failure screen with the result code appended. It signs out of Google
            // first.
            case 9: {
                if (isSignedIn()) signOutGoogle();
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setGravity(Gravity.CENTER).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt5") + "(" + status + ")")
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // SwitchOpenID failure screen. Unlike the other screens, closing it reports -25
            // "switch account error" instead of -26.
            case 10:{
                if(isSignedIn()) signOutGoogle();
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setGravity(Gravity.CENTER).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "switch_dialog_prompt2") + "(" + status + ")")
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -25, "switch account error", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -25, "switch account error", null);
                            }
                        });
            }
            break;
            // Entry screen for accounts bound to neither platform, opened by setSwitchEnabled. Its
            // primary button leads to screen 12.
            case 11:{
                final int width = 300;
                final int height = 180;
                switchBindDialog.setSize(width, height).setMode(-2)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt0"))
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                notifyState(12, 0);
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onBackClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // Same bind logic as screen 5, except that an existing Google Play binding leads to 13
            // and back returns to 11.
            case 12:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(-1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt1"))
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                if(checkBoundPlatform("GooglePlay") == 1){
                                    notifyState(13, 0);

                                }else if(isGooglePlayInstalled()) {
                                    if(isSignedIn())
                                        signOutGoogle();
                                    bindPending = true;
                                    signInSilently();
                                }
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onBackClick(View view) {
                                notifyState(11, 0);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // Already-bound screen on the bind path.
            case 13:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_switch_dialog_prompt2"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onCloseClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onPrimaryClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
        }

    }

	public static String groupLogDate = "";
	private String roleUserLevel;
	private String roleUserId;
	public static String privacyPolicyUrl = "";

	/**
	 * Reconfigures the account transfer dialog for one step and records that step in loginStep.
	 * State 1 offers exporting a token (2) or entering one (4). State 2 requests a token, which
	 * arrives as state 5 with a three-minute countdown. State 4 takes a typed token and queries
	 * it; the server's replies map to 7 through 11 and 13. State 8 confirms the found role and
	 * sends UseAccountMigrate, and 12 reports success. Every close resets loginStep to 0 and
	 * reports -35, except state 12, which reports 35 with dataBundle.
	 */
	private void notifyStateWithExtras(int state, int errorCode, final Bundle dataBundle) {
		switch (state) {
		case 1: // switch 1

			accountTransferDialog.setSize(300, 200)
					.setMode(2)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_description"))
					.setLeftButton(AndroidUtils.getString(activity,"transfer_dialog_button1"), View.VISIBLE)
					.setRightButton(AndroidUtils.getString(activity,"transfer_dialog_button2"), View.VISIBLE)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onLeftClick(View view) {
							notifyStateWithExtras(2, 0, null);
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onRightClick(View view) {
							notifyStateWithExtras(4, 0, null);
						}
					})
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onBackClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			// loginStep is set after the listeners are attached; the countdown thread and
			// launchLoginFlow read it.
			loginStep = 1;
			ReceiptVerifyTask.sendLogAsync(activity, "Auth", "switchTransferCustomDialog", "UserAction", "Log",
					"Transfering");
			break;
		case 2: // step 1

			accountTransferDialog.setSize(300, 190)
					.setMode(2)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt1"))
					.setLeftButton(AndroidUtils.getString(activity,"transfer_dialog_button3"), View.GONE)
					.setRightButton(AndroidUtils.getString(activity,"transfer_dialog_button4"), View.GONE)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onLeftClick(View view) {
							notifyStateWithExtras(3, 0, null);
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onRightClick(View view) {
							// requestAccountTransferToken either sends GetAccTransferToken or,
							// when a recent token is stored, shows state 5 at once.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									requestAccountTransferToken();
								}
							});
						}
					})
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onBackClick(View view) {
							notifyStateWithExtras(1, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 2;
			break;
		case 3: // step 2

			accountTransferDialog.setSize(300, 250)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt2"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 3;
			break;
		case 4: // step 3 input account token

			accountTransferDialog.setSize(300, 325)
					.setMode(3)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt3"))
					.setHint(AndroidUtils.getString(activity,"transfer_dialog_ps1"))
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onBackClick(View view) {
							notifyStateWithExtras(1, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnInputConfirmListener(new PromptDialog.OnInputConfirmListener() {
						@Override
						public void onInputConfirm(View view, String transferTokenInput) {
							// Kept so the confirm button of state 8 can send the same token.
							enteredTransferToken = transferTokenInput;
							// TransferTokenQuery is sent with the stored Google open id. Without
							// one, state 14 is shown and nothing is sent.
							if(UserDataStore.readOpenId(activity,false).compareTo("") != 0 && UserDataStore.readOpenId(activity,false).length() != 0)
							{
								sendTransferTokenQuery(transferTokenInput);
							}else{
								notifyStateWithExtras(14, 0, null);
							}
						}
					});
			loginStep = 4;
			break;
		case 5: // step 4 token with countdown

			// Shows the token that handleTransferTokenResponse saved in the input box.
			accountTransferDialog.setSize(300, 310)
					.setMode(4)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt4"))
					.setInputText(UserDataStore.readToken(activity,true))
					.setHint(AndroidUtils.getString(activity,"transfer_dialog_ps2"))
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onBackClick(View view) {
							notifyStateWithExtras(2, 0, null);
							// Clearing the flag ends the countdown thread at its next loop check;
							// going back to state 2 also changes loginStep.
							activityPaused = false;
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							activityPaused = false;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 5;
			// Starts one countdown thread each time state 5 is entered. It ends when
			// activityPaused turns false or loginStep leaves 5, and it posts to handler instead of
			// changing the dialog itself.
			new Thread(new Runnable() {

				@Override
				public void run() {
					activityPaused = true;

					String dateString;
					long lastReceiveTime;

					// Set countdown timer reference, a period of 3 minutes.
					dateString = UserDataStore.readLoginTime(activity,true);
					// The stored value is the epoch-millisecond time that
					// handleTransferTokenResponse saved together with the token.
					lastReceiveTime = Long.parseLong(dateString);
					// For example, a time saved 45 seconds ago gives 135, which is posted as 2
					// minutes and 15 seconds. A time saved more than 3 minutes ago gives 0, which expires.
					long countdownSecond = Math.max(0, 180 - ((System.currentTimeMillis() - lastReceiveTime) / 1000));

					// Each pass posts the remaining time and sleeps one second. Example: 135 posts
					// 2 minutes 15 seconds, then 134, and so on. When 0 is posted, updateCountdown
					// clears the tokens, shows state 6 and clears activityPaused, which ends the
					// loop.
					while (activityPaused) {
						if (loginStep == 5) {
							// Remaining minutes and seconds, shown by the handler.
							countdownMinutes = countdownSecond / 60;
							countdownSeconds = countdownSecond % 60;
							Message message = new Message();
							message.what = 888;
							handler.sendMessage(message);
							countdownSecond--;
						} else {
							// The dialog has moved to another step, so the loop ends.
							activityPaused = false;
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt also ends the countdown.
							activityPaused = false;
							e.printStackTrace();
						}
					}
				}
			}).start();
			break;
		case 6: // step 5

			accountTransferDialog.setSize(300, 250)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt5"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 6;
			break;
		case 7: // step 6

			accountTransferDialog.setSize(300, 210)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt6"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 7;
			break;
		case 8: // step 7

			accountTransferDialog.setSize(300, 250)
					.setMode(2)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setLeftButton(AndroidUtils.getString(activity,"transfer_dialog_button6"), View.VISIBLE)
					.setRightButton(AndroidUtils.getString(activity,"transfer_dialog_button7"), View.VISIBLE)
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt7_1") + roleUserId
							+ AndroidUtils.getString(activity,"transfer_dialog_prompt7_2") + roleUserLevel)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onLeftClick(View view) {
							sendLoginRequest(RequestType.UseAccountMigrate, UserDataStore.readOpenId(activity,true),
									"GooglePlay", "", "", "",  UserDataStore.readGameUid(activity,true), enteredTransferToken);
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onRightClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onBackClick(View view) {
							notifyStateWithExtras(4, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 8;
			break;
		case 9: // step 8

			accountTransferDialog.setSize(300, 220)
					.setMode(5)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt8"))
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onBackClick(View view) {
							notifyStateWithExtras(4, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 9;
			break;
		case 10: // step 9

			accountTransferDialog.setSize(300, 200)
					.setMode(5)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt9"))
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onBackClick(View view) {
							notifyStateWithExtras(4, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});

			loginStep = 10;
			break;
		case 11: // step 10

			accountTransferDialog.setSize(300, 210)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt10"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 11;
			break;
		case 12: // step 11

			accountTransferDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt11"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", 35,
									"Account transfer success", dataBundle);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", 35,
									"Account transfer success", dataBundle);
						}
					});
			loginStep = 12;
			break;
		case 13: // step 12

			accountTransferDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt12") + "(" + errorCode + ")")
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 13;
			break;
		case 14:
			accountTransferDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt16"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 14;
			break;
		case 15:
			accountTransferDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt17"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 15;
			break;
		}
	}

	/**
	 * Does nothing when errorDialog is null, so callers create it first on the UI thread. State 0
	 * is a failed login with errorCode in parentheses, 1 is the login-expired prompt and 2 is an
	 * exit confirmation. States 1 and 2 are non-cancelable and lead to each other through their
	 * left buttons.
	 */
	private void notifyError(final int state, int errorCode, final String action) {
		if (errorDialog == null) {
			return;
		}
		switch (state) {
		case 0: // login failed
			errorDialog.setSize(300, 150)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"login_fail_title"))
					.setMessage(AndroidUtils.getString(activity,"login_fail") + "(" + errorCode + ")")
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onCloseClick(View view) {
							errorDialog.dismiss();
							// The dialog is dropped so the next failure builds a fresh one.
							// Closing reports -1 with action, the error name that
							// setupLoginListener chose.
							errorDialog = null;
							dispatchEvent("AldaTiaLogin", -1, action, null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onPrimaryClick(View view) {
							errorDialog.dismiss();
							errorDialog = null;
							dispatchEvent("AldaTiaLogin", -1, action, null);
						}
					});
			ReceiptVerifyTask.sendLogAsync(activity, "Auth", "showLoginCustomDialog", "UserAction", "Log",
					"login fail");
			break;
		case 1: // login expired
			errorDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(10)
					.setDialogCancelable(false)
					.setTitle(AndroidUtils.getString(activity,"np_login_expired_title"))
					.setMessage(AndroidUtils.getString(activity,"np_login_expired"))
					.setLeftButton(AndroidUtils.getString(activity, "bind_switch_dialog_button5"), 9)
					.setRightButton(AndroidUtils.getString(activity, "bind_switch_dialog_button4"), 9)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onLeftClick(View view) {
							notifyError(2, 1, "");
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onRightClick(View view) {
							// Retry: signs out of Google and starts silent sign-in, which falls
							// back to the interactive sign-in if it fails.
							errorDialog.dismiss();
							errorDialog = null;
							signOutGoogle();
							signInSilently();
						}
					});
			ReceiptVerifyTask.sendLogAsync(activity, "Auth", "showLoginCustomDialog", "UserAction", "Log",
					"login expired");
			break;
		case 2: // exit confirmation
			errorDialog.setSize(300, 150)
					.setGravity(Gravity.CENTER)
					.setMode(10)
					.setDialogCancelable(false)
					.setTitle(AndroidUtils.getString(activity,"np_login_expired_title"))
					.setMessage(AndroidUtils.getString(activity,"np_login_exit"))
					.setLeftButton(AndroidUtils.getString(activity,"np_login_back"), 9)
					.setRightButton(AndroidUtils.getString(activity, "bind_switch_dialog_button4"), 9)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onLeftClick(View view) {
							notifyError(1, 1, "");
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onRightClick(View view) {
							errorDialog.dismiss();
							errorDialog = null;
							// Ends the process; no further callbacks run.
							System.exit(0);
						}
					});
			break;
		}

		// Any open switch or transfer dialog is closed, and reported as -26 or -35, while the
		// error shows.
		if (switchBindDialog != null && switchBindDialog.isShowing()) {
			switchBindDialog.dismiss();
			dispatchEvent("AldaTiaLogin", -26,
					"SwitchBindDialogClose", null);
		}
		if (accountTransferDialog != null && accountTransferDialog.isShowing()) {
			accountTransferDialog.dismiss();
			loginStep = 0;
			dispatchEvent("AldaTiaLogin", -35,
					"AccountTransferDialogClose", null);
		}
	}

	/**
	 * Shows the informal sign-in notice used when a login completes after the entry activity was
	 * stopped. Both buttons report 45 under informalLoginTag with the login bundle.
	 */
	private void sendResult(final int errorCode, final Bundle bundle) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final PromptDialog dialog = new PromptDialog(activity, 300, 200, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.setSize(300, 170)
						.setGravity(Gravity.CENTER)
						.setMode(1)
						.setTitle("")
						.setMessage(AndroidUtils.getString(activity,"np_informallogin_toast"))
						.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

							@Override
							public void onCloseClick(View view) {
								dialog.dismiss();
								dispatchEvent("NPInformalLogin", 45,
										"informal sign in success", bundle);
							}
						})
						.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

							@Override
							public void onPrimaryClick(View view) {
								dialog.dismiss();
								dispatchEvent("NPInformalLogin", 45,
										"informal sign in success", bundle);
							}
						});
				dialog.show();
				ReceiptVerifyTask.sendLogAsync(activity, "Auth", "informalLoginDialog", "UserAction", "Log",
						"Not logged in with original account, please restart game");
			}
		});
	}

	private void showPermissionDialog(int buttonNum, String message, String buttonLeftText, String buttonRightText,
							 PermissionDialogFragment.OnPrimaryClickListener primaryListener,
							 PermissionDialogFragment.OnSecondaryClickListener secondaryListener, int dialogHeightDp) {
		// Only one permission dialog exists at a time: a showing one is dismissed and a new
		// fragment replaces it.
		if (permissionDialog != null && permissionDialog.getDialog() != null && permissionDialog.getDialog().isShowing()) {
			permissionDialog.getDialog().dismiss();
		}
		permissionDialog = null;
		permissionDialog = PermissionDialogFragment.newInstance();
		// dialogHeightDp sets the fragment height: 160 for the first request and 130 for the
		// follow-ups.
		permissionDialog.setHeightDp(dialogHeightDp);
		permissionDialog.setButtonCount(buttonNum);
		permissionDialog.setContentText(message);
		permissionDialog.setFirstText(buttonLeftText);
		permissionDialog.setSecondText(buttonRightText);
		if (primaryListener != null) permissionDialog.setPrimaryListener(primaryListener);
		if (secondaryListener != null) permissionDialog.setSecondaryListener(secondaryListener);
		// Null listeners are skipped, so a one-button dialog can pass null for the secondary one.
		permissionDialog.show(activity.getFragmentManager(), "dialog");
	}

	/**
	 * Runs on the handler's looper. Example: minute 2 and second 15 show prompt13 + 2 + prompt14 +
	 * 15 + prompt15; minute 0 and second 40 show prompt13 + 40 + prompt15. When both are 0, the
	 * tokens are cleared, state 6 is shown and the thread ends. Nothing happens while
	 * accountTransferDialog is null.
	 */
	private void updateCountdown(long minute, long second) {
		if (accountTransferDialog != null) {
			if (minute != 0) {
				accountTransferDialog.setPrompt(AndroidUtils.getString(activity,"transfer_dialog_prompt13") + minute
						+ AndroidUtils.getString(activity,"transfer_dialog_prompt14") + second
						+ AndroidUtils.getString(activity,"transfer_dialog_prompt15"));
			} else if (second != 0) {
				accountTransferDialog.setPrompt(AndroidUtils.getString(activity,"transfer_dialog_prompt13") + second
						+ AndroidUtils.getString(activity,"transfer_dialog_prompt15"));
			} else {
				UserDataStore.clearLoginTokens(activity);
				notifyStateWithExtras(6, 0, null);
				activityPaused = false;
			}
		}
	}

	/**
	 * Opens WebViewActivity with the address under the "url" extra, as a new task, with request
	 * code 553.
	 */
	private void openWebPage(Activity act, String url) {

		Intent intent = new Intent();
		intent.setClass(act.getApplicationContext(), WebViewActivity.class);
		intent.putExtra("url", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivityForResult(intent, 553);
	}
    private static LoginManager2 instance1;
    public static String sharedText = "";
    public static String extraText = "";
    public static String serviceTermsUrl = "";
    public static String auxText = "";

    public static interface ResultCallback {
        public void onResult(int code, String message, Bundle bundle);
    }

    /**
     * Called after a silent or interactive Google sign-in succeeds. It loads the current player
     * asynchronously. On success it reports 10 with the display name and icon URI, stores the
     * player id in googleId, and then continues a switch, continues a bind or sends OpenIDLogin.
     * On failure it sets finishedFlag, signs out and tries silent sign-in again.
     */
    private void onGoogleConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d("NPGameLog", "onConnected(): connected to Google APIs");

        gamesClient = Games.getPlayersClient(activity, googleSignInAccount);

        gamesClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (task.isSuccessful()) {

                    try {

                        displayName = task.getResult().getDisplayName();
                        Bundle bundle = new Bundle();
                        bundle.putString(ProfileKey.DISPLAYNAME.toString(),
                                displayName);
                        bundle.putString(ProfileKey.ICONIMAGEURL.toString(),
                                task.getResult().getIconImageUri().toString());
                        // The event goes out before googleId is assigned, so a listener that
                        // reacts at once still sees the previous id.
                        dispatchEvent("AldaTiaLogin", 10, "Google Play Sign in Success", bundle);
                        googleId = task.getResult().getPlayerId();

                        GamesClient aGamesClient = Games.getGamesClient(
                                activity,
                                GoogleSignIn.getLastSignedInAccount(activity)
                        );

                        // set the greeting pop-up position
                        aGamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        // Games popups are drawn over the activity's decor view, at top center.
                        aGamesClient.setViewForPopups(activity.getWindow().getDecorView());

                    } catch (Exception e) {
                        Log.d("NPGameLog", "getCurrentPlayer Exception "
                                + e.toString());
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(
                                        activity,
                                        AndroidUtils.getString(activity, "np_login_fail_toast"),
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        // No login request follows an exception here; the user sees only the
                        // failure toast.
                        return;
                    }

                    // Switch flow. An empty stored auth position asks the server with
                    // QuerySwitchOpenID. A GOOGLE position with the same player id has nothing to
                    // switch. A GOOGLE position with another id, or a ALDATIA position, sends
                    // SwitchOpenID.
                    if (googleSignInPending) {

                        String log;
                        boolean ret = true;
                        String position = UserDataStore.readAuthPosition(activity, false);
                        if(position.compareTo("")==0 || position.length() == 0)
                        {
                            sendLoginRequest(
                                    RequestType.QuerySwitchOpenID,
                                    googleId, "GooglePlay", "", "");
                            log = "isSwitchAccount = true , "
                                    + RequestType.QuerySwitchOpenID
                                    .toString();

                        }
                        else if(UserDataStore.readAuthPosition(activity, true).compareTo(ProfileKey.GOOGLE.toString())==0)
                        {
                            if(googleId.equalsIgnoreCase(UserDataStore.readOpenId(activity, true)))
                            {
                                log = "isSwitchAccount = true , "
                                        + "switch same account no action";
                                // Same account: the switch dialog closes and -26 is reported.
                                // Setting ret to false also suppresses the log below.
                                switchBindDialog.dismiss();
                                googleSignInPending = false;
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                                ret = false;
                            }
                            else
                            {
                                sendLoginRequest(
                                        RequestType.SwitchOpenID,
                                        googleId, "GooglePlay", "", ""
                                );
                                log = "isSwitchAccount = true , "
                                        + RequestType.SwitchOpenID.toString()
                                        + "from another google";
                            }
                        }
                        else if(UserDataStore.readAuthPosition(activity, true).compareTo(ProfileKey.ALDATIA.toString())==0)
                        {
                            sendLoginRequest(
                                    RequestType.SwitchOpenID,
                                    googleId, "GooglePlay", "", ""
                            );
                            log = "isSwitchAccount = true , "
                                    + RequestType.SwitchOpenID.toString()
                                    + "from another guest";
                        }
                        else
                        {
                            log = "isSwitchAccount = true , "
                                    + "local have AuthPosition but not both Google and AldaTia";
                            // This branch only clears googleSignInPending. The switch dialog stays as
                            // it is, no event is sent, and the log below is still sent.
                            googleSignInPending = false;
                            Log.d("test", UserDataStore.readAuthPosition(activity, true));
                        }

                        if(ret)
                            ReceiptVerifyTask.sendLogAsync(
                                    activity, "Auth", "onConnected", "UserAction",
                                    "Log", log);
                    } else if (bindPending) {
                        String log = "isBindAccount = true , "
                                + RequestType.QueryOpenID.toString();

                        // Records the bind target for sendBindRequest, which runs once QueryOpenID
                        // returns 3.
                        bindAccountId = googleId;
                        bindPlatform = "GooglePlay";
                        sendLoginRequest(
                                RequestType.QueryOpenID,
                                bindAccountId, bindPlatform, "", "");
                        // prepareResources is called only from API 24 (Build.VERSION_CODES.N) up.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ResourceHelper.prepareResources(activity);
                        }
                        ReceiptVerifyTask.sendLogAsync(activity, "Auth",
                                "onConnected", "UserAction", "Log", log);
                    } else {
                        // Ordinary sign-in. The answer reaches setupLoginListener and then
                        // handleLoginResult.
                        sendLoginRequest(
                                RequestType.OpenIDLogin, googleId,
                                "GooglePlay", "", "");
                    }

                } else {
                    Log.d("NPGameLog", "getCurrentPlayer error");
                    if (task.getException() != null) {
                        ReceiptVerifyTask.sendLogAsync(activity, "Google Auth",
                                "onConnected", "", "Exception", task.getException()
                                        .toString());
                        Log.d("NPGameLog",
                                "getCurrentPlayer Error Exception " + task.getException());
                    }
                    // Marks that this sign-in hit a player error; handleLoginResult reads the flag
                    // together with isLoginVisible.
                    finishedFlag = true;
                    signOutGoogle();
                    signInSilently();
                }

            }

        });
    }

    /**
     * Each overload fills the next missing argument with "" and forwards, ending in the
     * eleven-argument form. Every overload from seven arguments up returns at once while
     * AuthHttpClient.requestInProgress is set, so a request made while another is running is
     * dropped, not queued.
     */
    private void sendLoginRequest(RequestType requestType, String openId,
                                  String openIdChannel, String account, String password) {
        sendLoginRequest(requestType, openId, openIdChannel, account, password, "", "");
    }

    private void sendLoginRequest(RequestType requestType, String openId,
                                  String openIdChannel, String account, String password, String npuid, String transferToken) {
        if(AuthHttpClient.requestInProgress) {
            return;
        }

        sendLoginRequest(requestType, openId, openIdChannel, account, password, npuid, "", transferToken);
    }

    private void sendLoginRequest(
            RequestType requestType, String openId,
            String openIdChannel, String account, String password, String npuid, String gameUid, String transferToken
    ) {
        if(AuthHttpClient.requestInProgress) {
            return;
        }

        sendLoginRequest(requestType, openId, openIdChannel, account, password, npuid, gameUid, transferToken, "");
    }

    private void sendLoginRequest(
            RequestType requestType, String openId, String openIdChannel,
            String account, String password, String npuid, String gameUid, String transferToken, String gameRoleInfo
    ) {
        if(AuthHttpClient.requestInProgress) {
            return;
        }

        sendLoginRequest(requestType, openId, openIdChannel, account, password, npuid, gameUid, transferToken, gameRoleInfo, "", "");
    }

    private void sendLoginRequest(
            RequestType requestType, String openId, String openIdChannel,
            String account, String password, String npuid, String gameUid, String transferToken, String gameRoleInfo,
            String fbAppId, String fbUserId) {
        if(AuthHttpClient.requestInProgress) {
            return;
        }

        // A GuestLogin while the stored auth position is GOOGLE sends nothing. It shows the
        // login-expired dialog instead, whose buttons retry the Google sign-in or lead to the exit
        // prompt.
        if(requestType == RequestType.GuestLogin) {
            if(UserDataStore.readAuthPosition(activity, true).equalsIgnoreCase(ProfileKey.GOOGLE.toString())) {
                // notifyError does nothing without a dialog, so a new one is built and shown on
                // the UI thread first.
                if (errorDialog == null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            errorDialog = new PromptDialog(activity, 300, 150, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                            notifyError(1, 1, "");
                            errorDialog.show();
                        }
                    });
                } else {
                    notifyError(1, 1, "");
                }
                return;
            }

            ReceiptVerifyTask.sendLogAsync(activity, "GuestLogin", "aldaTiaApiConnection", "Local AuthPosition = " + UserDataStore.readAuthPosition(activity, true), "Log", "訪客登入");
        }

        // Every request type goes out through this single call.
        apiClient.sendAuthRequest(activity, requestType, openId, openIdChannel, account, password, npuid, gameUid, transferToken, gameRoleInfo, fbAppId, fbUserId);
    }

    /**
     * Shows a non-cancelable confirmation before logout. The message depends on requestType, and
     * the unbound-guest text gets a taller dialog of height 250. switching is passed to
     * setSwitching, which restarts the app when it is true.
     */
    private void showLogoutDialog(final RequestType requestType, final boolean switching) {
        int height = 150;
        String message = "";
        switch(requestType) {
            case GoogleLogout:
                message = AndroidUtils.getString(activity, "np_logout_confirm_message");
                break;
            case FBLogout:
                message = AndroidUtils.getString(activity, "np_logout_fb_confirm_message");
                break;
            default:
                message = AndroidUtils.getString(activity, "np_logout_no_bind_confirm_message");
                height = 250;
        }

        logoutDialog = new PromptDialog(activity, 350, height, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        logoutDialog
                .setGravity(Gravity.CENTER)
                .setMode(10)
                .setDialogCancelable(false)
                .setTitle(AndroidUtils.getString(activity, "np_logout_confirm_title"))
                .setMessage(message)
                .setLeftButton(AndroidUtils.getString(activity, "np_logout_cancel"), 10)
                .setRightButton(AndroidUtils.getString(activity, "np_logout_confirm"), 10)
                .setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {
                    @Override
                    public void onLeftClick(View v) {
                        logoutDialog.dismiss();
                    }
                })
                .setOnRightClickListener(new PromptDialog.OnRightClickListener() {
                    @Override
                    public void onRightClick(View v) {
                        logoutDialog.dismiss();
                        switch(requestType) {
                            case GoogleLogout:
                                // Google logout waits for signOut. setSwitching runs only on
                                // success, while the games client is dropped either way.
                                googleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            Log.d("NPGameLog", "signOut(): success");
                                            setSwitching(switching);
                                        } else {
                                            Log.d("NPGameLog", task.getException().toString());

                                        }

                                        clearGamesClient();
                                    }
                                });
                                break;
                            case FBLogout:
                                // No break follows, so a Facebook logout also runs setSwitching
                                // from the default branch.
                                logOutFacebook();
                            default:
                                setSwitching(switching);
                                break;
                        }
                    }
                })
        ;
        logoutDialog.show();
    }

    /**
     * Turns the six-page VIP JSON into dialog arguments. A missing page, a missing key or an empty
     * array throws, and the catch reports -100 instead of showing anything. On success the
     * callback gets 10 before the dialog shows and -1 when it is dismissed.
     */
    private void showVipDialog(String result, final int localVipStatus, final int screenDirection, final GoldVipDialog.VipCallback callback) {
        JSONObject vipJson = null;
        try {
            vipJson = new JSONObject(result);
            JSONArray vipFirstPage = vipJson.getJSONArray("Page1"),
                    vipSecondPage = vipJson.getJSONArray("Page2"),
                    vipThirdPage = vipJson.getJSONArray("Page3"),
                    vipFourthPage = vipJson.getJSONArray("Page4"),
                    vipFifthPage = vipJson.getJSONArray("Page5"),
                    vipSixthPage = vipJson.getJSONArray("Page6");
            JSONArray areaCodeJson = vipJson.getJSONArray("AreaCode"),
                    ageJson = vipJson.getJSONArray("AgeRange");

            // Every value is taken from element 0 of its page array.
            final Bundle args = new Bundle();
            args.putString("areaCode", areaCodeJson.toString());
            args.putString("ageRange", ageJson.toString());

            //First dialog
            args.putString("firstTitle", vipFirstPage.getJSONObject(0).getString("BigTitle"));
            args.putString("verificationBtnTxt", vipFirstPage.getJSONObject(0).getString("ButtonText1"));
            args.putString("imageURL", vipFirstPage.getJSONObject(0).getString("EventBNUrl"));
            args.putString("checkBoxTxt", vipFirstPage.getJSONObject(0).getString("CheckText"));

            //Second dialog
            args.putString("secondTitle", vipSecondPage.getJSONObject(0).getString("BigTitle"));
            args.putString("secondContentTitle", vipSecondPage.getJSONObject(0).getString("MainTitle"));
            args.putString("secondPhoneTitle", vipSecondPage.getJSONObject(0).getString("SubTitle1"));
            args.putString("phoneBtnTxt", vipSecondPage.getJSONObject(0).getString("ButtonText1_1"));
            args.putString("secondSmsTitle", vipSecondPage.getJSONObject(0).getString("SubTitle2"));
            args.putString("verificationPhoneBtnTxt", vipSecondPage.getJSONObject(0).getString("ButtonText2_1"));
            args.putString("TextBox_Placeholder1", vipSecondPage.getJSONObject(0).getString("TextBox_Placeholder1"));
            args.putString("TextBox_Placeholder2", vipSecondPage.getJSONObject(0).getString("TextBox_Placeholder2"));
            args.putString("ButtonText3", vipSecondPage.getJSONObject(0).getString("ButtonText3"));
            args.putString("ButtonText2_2", vipSecondPage.getJSONObject(0).getString("ButtonText2_2"));
            args.putString("ButtonText2_3", vipSecondPage.getJSONObject(0).getString("ButtonText2_3"));
            args.putString("ButtonText1_3", vipSecondPage.getJSONObject(0).getString("ButtonText1_3"));

            //Third dialog
            args.putString("thirdContentTitle", vipThirdPage.getJSONObject(0).getString("BigTitle"));
            args.putString("thirdContentTitle", vipThirdPage.getJSONObject(0).getString("MainTitle"));
            args.putString("thirdLineHint", vipThirdPage.getJSONObject(0).getString("TextBox_Placeholder1"));
            args.putString("thirdLineRemind", vipThirdPage.getJSONObject(0).getString("SubTitle1"));
            args.putString("thirdRemainTitle", vipThirdPage.getJSONObject(0).getString("SubTitle2"));
            args.putString("thirdRemainTxt", vipThirdPage.getJSONObject(0).getString("Note"));
            args.putString("sendDataBtnTxt", vipThirdPage.getJSONObject(0).getString("ButtonText1"));
            args.putString("CommunicationSoftWare", vipThirdPage.getJSONObject(0).getString("CommunicationSoftWare"));

            //Fourth dialog
            args.putString("fourthContentTitle", vipFourthPage.getJSONObject(0).getString("BigTitle"));
            args.putString("fourthContentTitle", vipFourthPage.getJSONObject(0).getString("MainTitle"));
            args.putString("fourthGiftTxt", vipFourthPage.getJSONObject(0).getString("SubTitle1"));
            args.putString("fourthCloseBtnTxt", vipFourthPage.getJSONObject(0).getString("ButtonText1"));
            args.putString("EventBNUrl", vipFourthPage.getJSONObject(0).getString("EventBNUrl"));
            args.putString("GiftName", vipFourthPage.getJSONObject(0).getString("GiftName"));

            //Fifth dialog
            args.putString("fifthContentTitle", vipFifthPage.getJSONObject(0).getString("BigTitle"));
            args.putString("fifthMailTxt", vipFifthPage.getJSONObject(0).getString("CommunicationSoftWare"));
            args.putString("fifthNicknameTxt", vipFifthPage.getJSONObject(0).getString("MainTitle"));
            args.putString("fifthBirthTxt", vipFifthPage.getJSONObject(0).getString("SubTitle1"));
            args.putString("fifthMrCbxTxt", vipFifthPage.getJSONObject(0).getString("ButtonText1_1"));
            args.putString("fifthMissCbxTxt", vipFifthPage.getJSONObject(0).getString("ButtonText1_2"));
            args.putString("fifthAgeAboveSpnTxt", vipFifthPage.getJSONObject(0).getString("ButtonText1_3"));
            args.putString("fifthAgeTxt", vipFifthPage.getJSONObject(0).getString("SubTitle2"));
            args.putString("fifthMonthTxt", vipFifthPage.getJSONObject(0).getString("ButtonText2_1"));
            args.putString("fifthDayTxt", vipFifthPage.getJSONObject(0).getString("ButtonText2_2"));
            args.putString("fifthAgeBelowSpnTxt", vipFifthPage.getJSONObject(0).getString("ButtonText2_3"));
            args.putString("fifthCheckTxt", vipFifthPage.getJSONObject(0).getString("CheckText"));
            args.putString("fifthBindinggift_1", vipFifthPage.getJSONObject(0).getString("TextBox_Placeholder1"));
            args.putString("fifthBindinggift_2", vipFifthPage.getJSONObject(0).getString("TextBox_Placeholder2"));
            args.putString("fifthPrivacyPermission_1", vipFifthPage.getJSONObject(0).getString("ButtonText3_1"));
            args.putString("fifthPrivacyPermission_2", vipFifthPage.getJSONObject(0).getString("ButtonText3_2"));
            args.putString("fifthPrivacyPermission_3", vipFifthPage.getJSONObject(0).getString("ButtonText3_3"));
            args.putString("fifthPrivacyPermission_4", vipFifthPage.getJSONObject(0).getString("ButtonText3_4"));
            args.putString("fifthPrivacyPermission_5", vipFifthPage.getJSONObject(0).getString("ButtonText3_5"));

            //sixth dialog
            args.putString("sixthContentTitle", vipSixthPage.getJSONObject(0).getString("BigTitle"));
            args.putString("sixthCaptionTxt_1", vipSixthPage.getJSONObject(0).getString("MainTitle"));
            args.putString("sixthCaptionTxt_2", vipSixthPage.getJSONObject(0).getString("SubTitle1"));
            args.putString("sixthGiftTxt", vipSixthPage.getJSONObject(0).getString("ButtonText1"));
            args.putString("sixthLineTxt", vipSixthPage.getJSONObject(0).getString("SubTitle2"));
            args.putString("sixthCopyBtn", vipSixthPage.getJSONObject(0).getString("ButtonText2"));


            // The dialog is built on the UI thread, since this method runs on the SdkState
            // response thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(10, "Show VIP dialog");
                    GoldVipDialog goldDialog = new GoldVipDialog(activity, 0, false, args, screenDirection, android.R.style.Theme_Holo_Dialog_MinWidth, callback);

                    goldDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            callback.onResult(-1, "close VIP Dialog");
                        }
                    });

                    goldDialog.show();
                }
            });
        }
        catch(Exception e){
            Log.i("VIPClient", e.toString());
            callback.onResult(-100, "Data read error");
        }
    }

    /**
     * Reads ResultObj.Obj and copies BirthdayText1 to 9 into the arguments, renaming 3, 6, 7, 8
     * and 9. A missing key reports -100. screenDirection is passed on to the dialog.
     */
    private void showBirthdayGiftDialog(String result, final int status, final int screenDirection, final BirthdayGiftDialog.ResultListener listener) {
        JSONObject birthdayJson = null;
        try {
            birthdayJson = new JSONObject(result);
            JSONObject resultObjJ = birthdayJson.getJSONObject("ResultObj");

            JSONObject objJ = resultObjJ.getJSONObject("Obj");

            final Bundle args = new Bundle();
            args.putString("BirthdayText1", objJ.getString("BirthdayText1"));
            args.putString("BirthdayText2", objJ.getString("BirthdayText2"));
            args.putString("GiftTitle", objJ.getString("BirthdayText3"));
            args.putString("BirthdayText4", objJ.getString("BirthdayText4"));
            args.putString("BirthdayText5", objJ.getString("BirthdayText5"));
            args.putString("copy", objJ.getString("BirthdayText6"));
            args.putString("Gift", objJ.getString("BirthdayText7"));
            args.putString("Checknotshow", objJ.getString("BirthdayText8"));
            args.putString("GiftName", objJ.getString("BirthdayText9"));


            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(10, "Show Birthday Gift dialog");

                    // Only one birthday dialog exists at a time: an existing one is dismissed and
                    // replaced.
                    if(birthdayGiftDialog!=null){
                        if(birthdayGiftDialog.isShowing())
                            birthdayGiftDialog.dismiss();
                        birthdayGiftDialog = null;
                    }
                    birthdayGiftDialog = new BirthdayGiftDialog(activity, 1, false, args, screenDirection, android.R.style.Theme_Holo_Dialog_MinWidth, listener);
                    birthdayGiftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            listener.onResult(-1, "close Birthday Gift Dialog");
                        }
                    });

                    birthdayGiftDialog.show();
                }
            });
        } catch (Exception e) {
            Log.i("VIPClient", e.toString());
            listener.onResult(-100, "Data read error");
        }
    }

    /**
     * With a listener, the event goes straight through. Without one, the first bundle is stored as
     * it is and later bundles are merged into it key by key, while code, data and message are
     * overwritten, so only the latest event's values survive. Example: event 10 with a display
     * name, then event 1 with a token, leave a bundle holding both keys and code 1.
     */
    private void dispatchEvent(String message, int code, String data, Bundle bundle) {
        if (authListener != null) {
            authListener.onResult(message, code, data, bundle);
        } else {
            if (StateHolder.pendingBundle == null) {

                StateHolder.pendingBundle = bundle;

            } else {

                if (bundle != null && !bundle.isEmpty()) {

                    Set keys = bundle.keySet();
                    Iterator iterator = keys.iterator();

                    while (iterator.hasNext()) {

                        final String key = iterator.next().toString();
                        // Only IsGooglePlayBinding is copied as a boolean; every other key is
                        // copied through getString.
                        if (key.compareTo(ProfileKey.IsGooglePlayBinding
                                .toString()) == 0) {
                            StateHolder.pendingBundle.putBoolean(key,
                                    bundle.getBoolean(key));
                        } else {
                            StateHolder.pendingBundle.putString(key,
                                    bundle.getString(key));
                        }
                    }
                }
            }
            StateHolder.pendingCode = code;
            StateHolder.pendingData = data;
            StateHolder.pendingMessage = message;
        }
    }

    /**
     * Shows the updated member terms after MemberVersion went up. Nothing happens while one is
     * already showing.
     */
    private void showMembershipAlertDialog(String message, Bundle memberInfo, final String version) {
        Log.d("NPGameLog", "showMemberShipAlertDialog");
        Resources resource = activity.getResources();

        if (membershipDialog != null && membershipDialog.getDialog() != null && membershipDialog.getDialog().isShowing()) {
            return;
        }

        membershipDialog = MembershipDialogFragment.newInstance();

        BitmapDrawable shieldImage = new BitmapDrawable(resource,
                BitmapFactory.decodeResource(resource, ResourceHelper.getDrawableId(activity, "shield"))
        );

        membershipDialog.setIcon(shieldImage);

        // An empty message falls back to the static serviceTermsUrl.
        if (message.equals("") || (message.length() == 0)) {
            membershipDialog.setMemberUrl(serviceTermsUrl);
        } else {
            membershipDialog.setMemberUrl(message);
        }

        membershipDialog.setMembershipTitle(AndroidUtils.getString(activity, "np_membership_dialog_title"));
        membershipDialog.setToastText(AndroidUtils.getString(activity, "np_membership_dialog_toast"));
        membershipDialog.setLeftText(AndroidUtils.getString(activity, "np_membership_dialog_btn2"));
        membershipDialog.setRightText(AndroidUtils.getString(activity, "np_membership_dialog_btn1"));

        membershipDialog.setRightListener(new MembershipDialogFragment.OnRightClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting saves the new version, so isVersionChanged returns false next time,
                // and moves on to the permission step.
                UserDataStore.setMemberVersion(activity, version);
                requestMissingPermissions();
                ResourceHelper.prepareResources(activity);
            }
        });

        membershipDialog.setLeftListener(new MembershipDialogFragment.OnLeftClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only shows a toast; the dialog and the login flow stay where they are.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, membershipDialog.toastText, Toast.LENGTH_SHORT).show();
                        Log.d("NPGameLog", membershipDialog.toastText);
                    }
                });
            }
        });

        membershipDialog.show(activity.getFragmentManager(), "dialog");
    }

    public static int loginStatus;
    public static boolean bindSuccess;
    public static boolean enabled = true;
    public static String vipLogDate = "";
    public static List<ToolBean> toolItems;
    public static String memberUpdateTermsUrl = "";
    public static String firstMemo = "";
    private JSONArray imageJsonArray;
    private LruCache<String, Bitmap> mImageLruCache;
    private PrivacyDialogFragment privacyDialog;

    /**
     * Shows the privacy and service terms as HTML links. Nothing happens while one is already
     * showing.
     */
    private void showPrivacyDialog(final String policyUrl, final String serviceUrl, final Bundle query, final String memberVersion){
        if(privacyDialog != null && privacyDialog.getDialog() != null && privacyDialog.getDialog().isShowing()){
            return;
        }
        final String html = AndroidUtils.getString(activity, "np_privacy_dialog_content1") +
                "<a href=\"" + serviceUrl + "\">" + AndroidUtils.getString(activity, "np_privacy_service") + "</a>" +
                AndroidUtils.getString(activity, "np_privacy_dialog_content2") +
                "<a href=\"" + policyUrl + "\">" + AndroidUtils.getString(activity, "np_privacy_privacy") + "</a>" +
                AndroidUtils.getString(activity, "np_privacy_dialog_content3");

        privacyDialog = PrivacyDialogFragment.newInstance();
        privacyDialog.setTopImage(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, "np_privacy"))));
        privacyDialog.setCheckboxImages(new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, "vipcheckbox"))), new BitmapDrawable(activity.getResources(), BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, "vipcheckbox_tick"))));
        privacyDialog.setContentHtml(Html.fromHtml(html));
        privacyDialog.setTitle(AndroidUtils.getString(activity, "np_private_dialog_title"));
        privacyDialog.setContentText(AndroidUtils.getString(activity, "np_private_dialog_content"));
        privacyDialog.setCheckboxText(AndroidUtils.getString(activity, "np_private_dialog_checkbox"));
        privacyDialog.setSecondButtonText(AndroidUtils.getString(activity, "np_provicy_dialog_btn2"));
        privacyDialog.setFirstButtonText(AndroidUtils.getString(activity, "np_provicy_dialog_btn1"));
        privacyDialog.setOnDialogButtonListener(new PrivacyDialogFragment.OnDialogButtonListener() {
            @Override
            public void onButtonClick(View v, int which) {
                // -1: declined, 1: accepted
                if(which == -1){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, AndroidUtils.getString(activity, "np_provicy_dialog_toast2"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }else if(which == 1){
                    // Accepting stores privacy status 1, so isAutoLoginDisabled returns false from
                    // then on and later starts check the member version instead.
                    UserDataStore.setPrivacyStatus(activity, 1);
                    UserDataStore.setMemberVersion(activity, memberVersion);
                    requestMissingPermissions();
                }
            }
        });
        privacyDialog.setOnCancelListener(new PrivacyDialogFragment.OnViewClickListener() {
            @Override
            public void onViewClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, AndroidUtils.getString(activity, "np_provicy_dialog_toast"), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        privacyDialog.show(activity.getFragmentManager(), "dialog");
    }

    /**
     * Sets the static enabled flag.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Parses a Facebook bind, switch or login response and reports it. type is the request value
     * passed from setupFacebookListener: 15 sends binding success (24), 16 switch success (25) and
     * 17 sign-in success (1). A parse error is only logged, and no event is sent.
     */
    private void handleFacebookResult(String data, int type) {
        try {
            String GooglePlayBinding = "";

            DebugLog.info("NPGameLog", "Data received");
            JSONObject result1 = new JSONObject(data);
            // Status is parsed only so that a non-numeric value ends in the catch; the number
            // itself is not kept.
            Integer.parseInt(result1.getString("Status"));
            String ID = result1.getString("Account");
            String NPUID = result1.getString("NPUID");
            String NPGameUID = result1.getString("NPGameUID");
            Log.d("NPGameLog", "gameUID : " + NPGameUID);
            // The token is also stored in AuthHttpClient.fallbackUrl.
            String token = AuthHttpClient.fallbackUrl = result1.getString("Token");
            boolean IsGooglePlayBinding = false;
            boolean IsFacebookBinding = false;

            boolean isNull = result1.isNull("BindingOpenIDArray");
            if (!isNull) {
                GooglePlayBinding = result1.getString("BindingOpenIDArray");
                JSONArray arrays = new JSONArray(GooglePlayBinding);
                for (int i = 0; i < arrays.length(); i++) {
                    if (arrays.getString(i).compareTo("GooglePlay") == 0) {
                        IsGooglePlayBinding = true;
                    }
                    if (arrays.getString(i).compareTo("FB") == 0) {
                        IsFacebookBinding = true;
                    }
                }
            }
            Bundle extra = new Bundle();
            extra.putString(ProfileKey.NPGameUid.toString(), NPGameUID);
            extra.putString(ProfileKey.TOKEN.toString(), token);
            extra.putBoolean(ProfileKey.IsGooglePlayBinding.toString(), IsGooglePlayBinding);
            extra.putBoolean(ProfileKey.IsFacebookBinding.toString(), IsFacebookBinding);
            switch (type) {
                case 15:
                    dispatchEvent("AldaTiaLogin", 24, "binding successful", extra);
                    UserDataStore.saveFacebookInfo(activity, facebookOpenId, facebookName, NPUID, NPGameUID, ID, "true", GooglePlayBinding);
                    if (facebookLoginDialog != null)
                        facebookLoginDialog.dismiss();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, AndroidUtils.getString(activity, "bind_dialog_prompt3"), Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                case 16:
                    // A switch drops every stored account, token and Facebook record before saving
                    // the new Facebook identity.
                    if (isSignedIn()) {
                        signOutGoogle();
                    }
                    UserDataStore.clearUserData(activity);
                    UserDataStore.clearLoginTokens(activity);
                    UserDataStore.clearFacebookInfo(activity);
                    UserDataStore.saveFacebookInfo(activity, facebookOpenId, facebookName, NPUID, NPGameUID, ID, "true", GooglePlayBinding);
                    dispatchEvent("NPFBSwitch", 25, "switch account successful", extra);
                    if (facebookLoginDialog != null)
                        facebookLoginDialog.dismiss();
                    break;
                case 17:
                    dispatchEvent("AldaTiaLogin", 1, "aldatia sign in successful", extra);
                    UserDataStore.saveFacebookInfo(activity, facebookOpenId, facebookName, NPUID, NPGameUID, ID, "true", GooglePlayBinding);
                    // Only the plain Facebook sign-in goes on to the tool-list state request and
                    // the welcome toast.
                    requestToolListState();
                    welcomeToast = WelcomeToast.show(activity, facebookName);
                    welcomeToast.display();
                    break;
                default:
                    break;
            }
            // Analytics run for every type, including ones the switch above ignores.
            trackEvent("GAME_LOGIN", NPGameUID);
            trackFirstLaunchInfo(NPGameUID);
        } catch (Exception ex) {
            Log.i("AuthClient", ex.toString());
        }
    }

    /**
     * Reads Data[0] into the Gold VIP dialog arguments; a parse error reports -100. type is passed
     * to the dialog as its screen direction.
     */
    private void showGoldVipDialog(String result, int requestCode, int type, final GoldVipDialog.VipCallback callback) {
        try {
            JSONObject result1 = new JSONObject(result);
            JSONArray dataArray = result1.getJSONArray("Data");
            final Bundle extras = new Bundle();
            extras.putString("firstTitle", dataArray.getJSONObject(0).getString("BigTitle"));
            extras.putString("verificationBtnTxt", dataArray.getJSONObject(0).getString("ButtonText1"));
            extras.putString("checkBoxTxt", dataArray.getJSONObject(0).getString("CheckText"));
            extras.putString("imageURL", dataArray.getJSONObject(0).getString("EventBNUrl"));
            extras.putString("webURL", dataArray.getJSONObject(0).getString("WebURL"));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(10, "Show Gold VIP dialog");
                    boolean isBinding = false;
                    final GoldVipDialog dialog = new GoldVipDialog(activity, 1, isBinding, extras, type, android.R.style.Theme_Holo_Dialog_MinWidth, callback);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            callback.onResult(-1, "close Gold VIP Dialog");
                        }
                    });
                    dialog.show();
                }
            });
        } catch (Exception ex) {
            Log.i("VIPClient", ex.toString());
            callback.onResult(-100, "Data read error");
        }
    }

    /**
     * Catches both a missing class and a failed class definition, so optional modules such as
     * FirebaseTopic can be absent without an error.
     */
    private boolean isClassPresent(String classPath) {
        try {
            Class.forName(classPath);
            return true;
        } catch (ClassNotFoundException ex) {
            Log.d("ClassNotFound", classPath + " " + ex.toString());
        } catch (NoClassDefFoundError ex2) {
            Log.d("NoClassDef", classPath + " " + ex2.toString());
        }
        return false;
    }

    /**
     * GameRoleInfo is itself a JSON string, so it is parsed a second time. Example:
     * {"GameRoleInfo":"{\"userID\":\"42\",\"userLevel\":\"7\"}"} sets roleUserId to 42 and
     * roleUserLevel to 7, which state 8 puts into its message.
     */
    private void handleGameRoleInfo(String data) {
        try {
            JSONObject result1 = new JSONObject(data);
            JSONObject array = new JSONObject(result1.getString("GameRoleInfo"));
            roleUserId = array.getString("userID");
            roleUserLevel = array.getString("userLevel");
            // Runs on the callback's thread, not through runOnUiThread.
            notifyStateWithExtras(8, 0, null);
        } catch (Exception ex) {
            Log.i("NPGameLog", ex.toString());

        }
    }

    /**
     * Turns the bookmark response into ToolBean entries appended to toolItems. Icons come from the
     * cache or from local drawables, or are queued on imageLoader. When nothing is queued, the
     * tool list opens here; otherwise setupImageListener opens it after the last download. Any
     * exception dismisses the loading dialog and clears toolListPageRequested.
     */
    private void handleBookmarkResponse(String data, int type) {
        try {
            if (mImageLruCache == null) {
                // cache sized in KB: an eighth of the maximum heap
                int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
                // Example: a 256 MB heap gives 262144 KB, so the cache holds 32768 KB of bitmaps.
                int cacheSize = maxMemory / 8;
                mImageLruCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        // Bitmaps are counted in KB: a 512 x 512 ARGB_8888 bitmap of 1048576 bytes
                        // counts as 1024.
                        return value.getByteCount() / 1024;
                    }
                };
            }

            JSONObject result = new JSONObject(data);
            // The status is read only so that a missing key ends in the catch.
            result.getInt("Status");
            JSONArray dataArray = result.getJSONArray("Data");
            Bitmap icon = null;
            Bitmap hoverIcon = null;
            imageJsonArray = null;
            imageJsonArray = new JSONArray();
            int n = 0;
            for (int i = 0; i < dataArray.length(); i++) {
                ToolBean item = new ToolBean();
                JSONObject object = dataArray.getJSONObject(i);
                // Entries with Status 0 are skipped. n counts only kept entries, so ImageIndex
                // matches the entry's position in toolItems when the list was emptied first.
                // Example: statuses 1, 0, 1 put the entries from i 0 and i 2 at positions 0 and 1.
                if (object.getInt("Status") != 0) {
                    item.setId(object.getInt("ID"));
                    item.setName(object.getString("Bookmark"));
                    item.setOrder(object.getInt("Status"));
                    item.setCategory(object.getString("Memo"));
                    String log = object.getString("Logdate");
                    item.setTag(log);
                    String Type = object.getString("Type");
                    item.setBadge(Type);
                    item.setHint(object.getString("WebViewURL"));
                    Log.d("memohttp", "Memo" + object.getString("Memo"));
                    // Taken only from the first entry, and only when that entry is kept.
                    if (i == 0) firstMemo = object.getString("Memo");
                    String iconName = "";
                    String hoverIconName = "";

                    // Type selects the local fallback drawables. An unknown Type leaves both names
                    // empty. For 9sGroup and VIP, Logdate is also copied into groupLogDate or
                    // vipLogDate.
                    if (Type.compareTo("Banner") == 0) {
                        iconName = "tab1";
                        hoverIconName = "tab1r";
                    } else if (Type.compareTo("9sGroup") == 0) {
                        iconName = "tab2";
                        hoverIconName = "tab2r";
                        groupLogDate = log;
                        Log.i("abc", "9sGroup logdate = " + groupLogDate);
                    } else if (Type.compareTo("Account") == 0) {
                        iconName = "tab3";
                        hoverIconName = "tab3r";
                    } else if (Type.compareTo("9sCs") == 0) {
                        iconName = "tab4";
                        hoverIconName = "tab4r";
                    } else if (Type.compareTo("VIP") == 0) {
                        iconName = "tab5";
                        hoverIconName = "tab5r";
                        vipLogDate = log;
                        Log.i("abc", "9sVIP logdate = " + vipLogDate);
                    }
                    // images missing from the cache are queued for download
                    if (object.isNull("PicUrlRelease")) {
                       {
                            Log.d("NPGameLog", "toollist loading localdata PicUrlRelease");
                            item.setLabel("");
                            icon = BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, iconName));
                            item.setIcon(icon);
                        }
                    } else {
                        // The URL is kept in the label, which setupImageListener later uses as the
                        // cache key. ImageType 0 marks the normal icon.
                        if (mImageLruCache.get(object.getString("PicUrlRelease")) == null) {
                            item.setLabel(object.getString("PicUrlRelease"));
                            JSONObject imageJson = new JSONObject();
                            imageJson.put("ImageIndex", n);
                            imageJson.put("ImageType", 0);
                            imageJson.put("ImageUrl", object.getString("PicUrlRelease"));
                            imageJsonArray.put(imageJson);
                        } else {
                            Log.i("AuthClient1", "mImageLruCache PicUrlRelease");
                            item.setLabel(object.getString("PicUrlRelease"));
                            icon = mImageLruCache.get(object.getString("PicUrlRelease"));
                            item.setIcon(icon);
                        }
                    }
                    if (object.isNull("PicUrlPressed")) {
                      {
                            Log.d("NPGameLog", "toollist loading localdata PicUrlPressed");
                            item.setLink("");
                            hoverIcon = BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, hoverIconName));
                            item.setHoverIcon(hoverIcon);
                        }
                    } else {
                        // Same handling for the pressed icon: link holds the URL and ImageType 1
                        // marks it.
                        if (mImageLruCache.get(object.getString("PicUrlPressed")) == null) {
                            item.setLink(object.getString("PicUrlPressed"));
                            JSONObject imageJson = new JSONObject();
                            imageJson.put("ImageIndex", n);
                            imageJson.put("ImageType", 1);
                            imageJson.put("ImageUrl", object.getString("PicUrlPressed"));
                            imageJsonArray.put(imageJson);
                        } else {
                            Log.i("AuthClient1", "mImageLruCache PicUrlPressed");
                            item.setLink(object.getString("PicUrlPressed"));
                            hoverIcon = mImageLruCache.get(object.getString("PicUrlPressed"));
                            item.setHoverIcon(hoverIcon);
                        }
                    }
                    toolItems.add(item);
                    n++;
                }
            }
            // Each queued entry starts one download; the tool list opens later from the image
            // listener.
            if (imageJsonArray.length() > 0) {
                Log.i("AuthClient1", "imageJsonArray " + imageJsonArray.length());
                for (int i = 0; i < imageJsonArray.length(); i++) {
                    final JSONObject jsonObject = imageJsonArray.getJSONObject(i);
                    final int imageIndex = jsonObject.getInt("ImageIndex");
                    final int imageType = jsonObject.getInt("ImageType");
                    final String imageUrl = jsonObject.getString("ImageUrl");
                    imageLoader.loadImage(imageIndex, imageType, imageUrl);
                    DebugLog.info("NPGameLog","i  " + i);
                }
            } else {
                // If toolListPageRequested is set, the tool list activity opens directly and the flag is
                // reset so this happens once.
                if (toolListPageRequested) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    Intent intent = new Intent(activity, NPToolListActivity.class);
                    activity.startActivity(intent);
                    toolListPageRequested = false;
                } else {
                    openToolList();
                }
                // bannerStatus comes from handleToolListState. A value of 1 also opens the class
                // mapped to "Toollist", with the stored extras and a custom transition.
                if (bannerStatus == 1) {
                    try {
                        activityClass = Class.forName(classNames.get("Toollist"));
                    } catch (ClassNotFoundException e) {
                        Log.d("intentClass", "intentClass null");
                        e.printStackTrace();
                    }
                    final Intent intent2 = new Intent(activity, activityClass);
                    if (extras != null) {
                        intent2.putExtras(extras);
                    }
                    activity.startActivity(intent2);
                    activity.overridePendingTransition(AndroidUtils.getAnimId(activity, "anim_enter"), AndroidUtils.getAnimId(activity, "anim_out"));
                }

            }
        } catch (Exception ex3) {

            // A failure closes the loading dialog and clears the request flag, so queryVip can run
            // again.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            toolListPageRequested = false;
            ex3.printStackTrace();
            Log.i("NPGameLog", ex3.toString());
        }
    }

    /**
     * Only INIT and GAME_LOGIN log an analytics event; other names are only written to the system
     * log. The GAME_LOGIN bundle carries an empty server id and the game uid.
     */
    private void trackEvent(String eventName, String alternateUID) {
        EventTracker tracker = new EventTracker(activity);
        Bundle bundle = new Bundle();
        if (eventName.equals("INIT")) {
            tracker.logEvent("EventInit");
        } else if (eventName.equals("GAME_LOGIN")) {
            try {
                bundle.putString("ServerID", "");
                bundle.putString("UID", alternateUID);
                tracker.logEventWithBundle("EventGameLogin", bundle);
            } catch (Exception ex) {
                ReceiptVerifyTask.sendLogAsync(activity, "EVENT_Login_error","aldaTiaApiConnection","Local AuthPosition = "+UserDataStore.readAuthPosition(activity,true),"Log",ex.toString());
            }
        }
        Log.d("NPGameLog", "EVENT_NAME = " + eventName);
    }

    /**
     * Passes the returned account and password to resultListener with code 1. A parse error is
     * only logged, and the listener is not told.
     */
    private void handleWebAccountLogin(String result) {
        try {
            JSONObject object = new JSONObject(result);
            String account = object.getString("Account");
            String Password = object.getString("Password");
            Bundle extra = new Bundle();
            extra.putString("Account", account);
            extra.putString("PassWord", Password);
            resultListener.onResult(1, "GetWebAccountLogin Success", extra);
        } catch (Exception ex) {
            Log.d("NPGameLog", ex.toString());
        }
    }

    /**
     * Reads the first Data entry. The getString calls whose results are dropped still require
     * those keys, so a missing key ends in the catch and skips the rest. Status 1 sends QueryVIP,
     * whose answer reaches handleResponse and then the bookmark request.
     */
    private void handleToolListState(String data, int type) {
        try {
            JSONObject result = new JSONObject(data);
            JSONArray dataArray = result.getJSONArray("Data");
            JSONObject jsonObject = dataArray.getJSONObject(0);
            jsonObject.getString("Color");
            int status = jsonObject.getInt("Status");
            jsonObject.getString("ToolListVersion");

            jsonObject.getString("AppID");
            jsonObject.getString("PackageName");
            jsonObject.getString("OSType");
            jsonObject.getString("Language");
            jsonObject.getString("PicUrl");
            bannerStatus = jsonObject.getInt("BannerStatus");
            showVipModal = jsonObject.getInt("ShowVIPModal");
            showVvipModal = jsonObject.getInt("ShowVVIPModal");
            Log.d("BannerStatus", "BannerStatus = " + bannerStatus);

            if (!jsonObject.isNull("TimeZone")) {
                jsonObject.getInt("TimeZone");
            }
            // FunctionName is optional. When present, only its first object is read, and each flag
            // of 1 adds that feature name. Example: {"Toollist":1,"Chatroom":0} gives
            // ["Toollist"].
            boolean FunctionName = jsonObject.isNull("FunctionName");
            JSONObject functionObject = null;
            if (!FunctionName) {
                functionObject = jsonObject.getJSONArray("FunctionName").getJSONObject(0);
            }
            if (functionObject != null) {
                Log.d("NPGameLog","JSONObject = "+functionObject);
                functionList = null;
                functionList = new ArrayList<String>();
                if (functionObject.getInt("Toollist") == 1)
                    functionList.add("Toollist");
                if (functionObject.getInt("Chatroom") == 1)
                    functionList.add("Chatroom");
                Log.d("NPGameLog", "toollistFunctionList = " + functionList);
            }
            Log.d("NPGameLog", "ToolList status = " + status);
            if (status == 1) {
                sendLoginRequest(RequestType.QueryVIP, "", "", "", "", "", UserDataStore.readGameUid(activity, true), "");
            }
        } catch (Exception e) {
            Log.i("AuthClient", e.toString());
        }
    }

    /**
     * Last step before login: MaintainStatus 1 shows the maintenance dialog (its button starts
     * the login), any other status starts the login at once.
     */
    private void handleMaintainStatus(int status, String title, String announcement) {
        if (status == 1) {
            showMaintainDialog(title, announcement);
        } else {
            beginLogin(activity);
        }
    }

    /**
     * Builds a new maintenance dialog on the UI thread, sized to the banner. Example: landscape
     * with bannerWidth 1200 gives buttons of 1200*8/12 = 800 by 1200*3/42 = 85. Portrait with 900
     * gives 900*4/5 = 720 by 900*3/31 = 87.
     */
    private void showMaintainDialog(final String title, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("NPGameLog", "showMaintainCustomDialog");
                maintainDialog = new MessageDialog(activity, 300, 200, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                String title2 = title;
                int buttonWidth = 100;
                int buttonHeight = 50;

                // An empty title falls back to the maintain_dialog_title resource.
                if (title2.compareTo("") == 0) {
                    title2 = AndroidUtils.getString(activity, "maintain_dialog_title");
                }
                if (layoutType == 0) {
                    buttonWidth = bannerWidth * 8 / 12;
                    buttonHeight = bannerWidth * 3 / 42;
                } else if (layoutType == 1) {
                    buttonWidth = bannerWidth * 4 / 5;
                    buttonHeight = bannerWidth * 3 / 31;
                }
                Log.d("NPGameLog", "1width = " + bannerWidth);
                Log.d("NPGameLog", "height = " + bannerHeight);
                maintainDialog.setSize(bannerWidth, bannerHeight).
                        setButtonSize(buttonWidth, buttonHeight).
                        setOrientation(layoutType).
                        show(5).
                        setTitle(title2).
                        setMessage(content).
                        setListener(new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The null check keeps a second click from starting login twice.
                                if (maintainDialog != null) {
                                    maintainDialog.dismiss();
                                    maintainDialog = null;
                                    beginLogin(activity);
                                }
                            }
                        });
                maintainDialog.show();
            }
        });
    }

    /**
     * Clears the stored user data and reports SignOutSuccess under loginTag. When clean is true,
     * the app then restarts through refresh.
     */
    private void setSwitching(boolean clean) {
        UserDataStore.clearUserData(activity);
        dispatchEvent("AldaTiaLogin", ResultCode.SignOutSuccess.getCode(), "登出成功", null);
        if (clean) refresh();
    }



    /**
     * Logs the stored attribution data once, and only when is_first_launch reads "true" ignoring
     * case. The stored data is then cleared, so later logins skip this. Missing media_source,
     * af_siteid or af_prt values become empty strings; errors are only logged.
     */
    private void trackFirstLaunchInfo(String gameUid) {
        try {
            String afInfo = UserDataStore.readAfInfo(activity, true);

            if (!afInfo.equals("")) {
                JSONObject data = new JSONObject(afInfo);
                if (data.has("is_first_launch") && data.get("is_first_launch").toString().equalsIgnoreCase("true")) {
                    EventTracker tracker = new EventTracker(activity);
                    Bundle firstLogin = new Bundle();
                    String mediaSource = "";
                    String siteID = "";
                    String AFPrt = "";
                    if (data.has("media_source")) {
                        mediaSource = data.getString("media_source");
                    }
                    if (data.has("af_siteid")) {
                        siteID = data.getString("af_siteid");
                    }
                    if (data.has("af_prt")) {
                        AFPrt = data.getString("af_prt");
                    }
                    firstLogin.putString("MediaSource", mediaSource);
                    firstLogin.putString("SiteID", siteID);
                    firstLogin.putString("Partner", AFPrt);
                    firstLogin.putString("Data", afInfo);
                    firstLogin.putString("UID", gameUid);
                    tracker.logEventWithBundle("EventAFInfo", firstLogin);
                    UserDataStore.clearAfInfo(activity);
                }
            }
        } catch (Exception ex) {
            Log.d("NPGameLog", "eventAppinfo Exception : " + ex.toString());
        }
    }
	
	public static int lastStatus;
	private static boolean isTransferring = false;
    public static int loadedCount;
    public static String memberVersion = "";
    
    /**
     * Called for every VIP answer, whatever its code. When the floating tool list is not showing,
     * it clears toolItems and the load counter, decodes the two bitmaps again and requests
     * bookmarks. While the list is showing, nothing happens.
     */
    private void handleResponse(final String response,final int requestType){
        try{
            if (npToolList == null)
                npToolList = FloatingToolList.getInstance();
            if (toolItems == null)
                toolItems = new ArrayList<ToolBean>();
            Log.d("npToolList", "npToolList.isShowing() = " + npToolList.isShowing());
            if (!npToolList.isShowing()){
                loadedCount = 0;
                // Removing the list from itself empties it.
                toolItems.removeAll(toolItems);
                closeButtonBitmap = null;
                bannerBitmap = null;
                closeButtonBitmap = BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, "button_banana_close"));
                bannerBitmap = BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, "monkeypopup"));
                requestToolListBookmark();
            }
        }catch(Exception e){
            Log.i("NPGameLog", e.toString());
            if (alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();
            toolListPageRequested = false;
        }
    }
    
    /**
     * Parses ResultObj.Obj.MaintainStatus[0], stores the log switch, the privacy, member and
     * member-update addresses and the member version, and keeps the maintenance values in
     * maintainBundle. It then gates login. Without privacy consent and with PrivacySwitch 1, the
     * privacy dialog shows. With consent and a newer MemberVersion, the membership dialog shows.
     * Otherwise the permission step runs. A parse error is only logged, so login does not continue
     * from here.
     */
    private void handleSwitchQuery(String jsonObject,int requestType) {
        try {
            String appId, appMaintainTitle, appMaintainAnnouncement = "";
            int appMaintainType = 0, appMaintainStatus = 0,  SDKLog = 0;
            JSONObject jsonObj = null;
            DebugLog.debug("NPGameLog", "Helmet = " + jsonObject);
            jsonObj = new JSONObject(jsonObject).getJSONObject("ResultObj").getJSONObject("Obj").getJSONArray("MaintainStatus").getJSONObject(0);
            appId = jsonObj.getString("Appid");
            appMaintainType = jsonObj.getInt("MaintainType");
            appMaintainStatus = jsonObj.getInt("MaintainStatus");
            appMaintainTitle = jsonObj.getString("MaintainTitle");
            appMaintainAnnouncement = jsonObj.getString("MaintainAnnouncement");
            // SDKLog arrives as a string and is parsed to an int.
            SDKLog = Integer.valueOf(jsonObj.getString("SDKLog"));
            sdkLogSwitch = SDKLog;
            int privacySwitch = jsonObj.getInt("PrivacySwitch");
            String privacyUrl = jsonObj.getString("PrivacyURL");
            privacyPolicyUrl = privacyUrl;
            String serviceUrl = jsonObj.getString("MemberURL");
            serviceTermsUrl = serviceUrl;
            String memberUpdateUrl = jsonObj.getString("MemberUpdateURL");
            memberUpdateTermsUrl = memberUpdateUrl;
            memberVersion = jsonObj.getString("MemberVersion");
            this.maintainBundle = null;
            this.maintainBundle = new Bundle();
            this.maintainBundle.putInt("MaintainStatus", appMaintainStatus);
            this.maintainBundle.putString("MaintainTitle", appMaintainTitle);
            this.maintainBundle.putString("MaintainAnnouncement", appMaintainAnnouncement);
            
           // Without consent and with PrivacySwitch not equal to 1, the flow falls through to the
           // permission step.
           if(isAutoLoginDisabled()) {
        	   if (privacySwitch == 1) {
        		   showPrivacyDialog(privacyUrl, serviceUrl, maintainBundle, memberVersion);
        		   return;
        	   }
           } else {
	        	if(isVersionChanged()) {
	        		showMembershipAlertDialog(memberUpdateUrl, maintainBundle, memberVersion);
	        		return;
	        	}
           }
           
           requestMissingPermissions();
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AuthClient", e.toString());
        }
    }
    
    private void pushActivity(Activity activity) {
        activityStack.add(activity);
        Log.d("NPGameLog","activityList:size:" +
        activityStack.size());
    }
    
    /**
     * Queries the typed token with the stored Google open id and uid. setupTransferListener maps
     * the reply to the role confirmation or to states 7, 9, 10, 11 or 13.
     */
    private void sendTransferTokenQuery(final String transferToken)
    {
        sendLoginRequest(RequestType.TransferTokenQuery,
                UserDataStore.readOpenId(this.activity, true),
                "GooglePlay", "", "", 
                UserDataStore.readUid(activity, true),
                transferToken);
    }
    
    /**
     * Saves a successful login response and reports it. The switch on the request value stores
     * account data for each login kind. Afterwards, AccountMigrateLogin shows transfer success,
     * SwitchOpenID reports 25 and BindingOpenID 24. Any other kind reports sign-in success and
     * requests tool-list state, or shows the informal dialog when the sign-in hit a player error
     * while the app was stopped. Errors are only logged and sent to the server log.
     */
    private void handleLoginResult(final String jsonObject, final int requestType)
    {
        try
        {
            JSONObject jsonObj = null;
            jsonObj = new JSONObject (jsonObject);
            String account = jsonObj.getString("Account");
            // The password is read only for GuestLogin responses, where getString throws if the
            // key is missing.
            String pwd =(requestType == RequestType.GuestLogin.getValue()&&jsonObj.getString("Password") != null)? jsonObj.getString("Password") : "";
            
            String tokenString = jsonObj.getString("Token");
            // The token is also kept in AuthHttpClient.fallbackUrl.
            AuthHttpClient.fallbackUrl = tokenString;
            String gameUID = jsonObj.getString("NPGameUID");
            Log.d("NPGameLog", "gameUID : "+gameUID);
            String uid = jsonObj.getString("NPUID");
            
            String bindOpenID = "";
            boolean isGP = false, isFB = false;
            if (!jsonObj.isNull("BindingOpenIDArray"))
            {
                bindOpenID = jsonObj.getString("BindingOpenIDArray");
                JSONArray bindJsonArray = new JSONArray(bindOpenID);
                for (int i = 0; i < bindJsonArray.length(); i++)
                {
                    if (bindJsonArray.getString(i).compareTo("GooglePlay") == 0)
                        isGP = true;
                        
                    if (bindJsonArray.getString(i).compareTo("FB") == 0)
                        isFB = true;
                }
                // the binding list is kept only when Google Play is bound
                if (!isGP)
                {
                    bindOpenID = "";
                }
            }
            switch (requestType)
            {
//                Google sign-in
                case 0:
                    Log.d("NPGameLog", "save OpenID");
                    // Login tokens are cleared only when a different Google open id was stored,
                    // before the new account replaces it.
                    if (UserDataStore.readOpenId(activity, false).compareTo("") != 0 
                            && UserDataStore.readOpenId(activity, false).length() != 0
                            && googleId.compareTo(UserDataStore.readOpenId(activity, true)) != 0)
                    {
                        UserDataStore.clearLoginTokens(activity);
                    }
                    
                    UserDataStore.clearUserData(activity);
                    UserDataStore.saveAccountInfo(activity,googleId,ProfileKey.GOOGLE.toString(),uid,gameUID,account,pwd,bindOpenID,displayName);
                    Log.d("NPGameLog", "into bd dialog");
                    if (UserDataStore.readOpenId(activity, false).compareTo("") != 0
                            && UserDataStore.readOpenId(activity, false).length() != 0)
                    {
                        // The birthday gift check runs at most once per month. The stored gift
                        // year and month are compared as strings with the current ones;
                        // Calendar.MONTH is zero-based, so month index 2 becomes "3".
                        final Calendar local = Calendar.getInstance();
                        int localYear = local.get(Calendar.YEAR);
                        int localMonth = local.get(Calendar.MONTH) + 1;
                        String showYear = Integer.toString(local.get(Calendar.YEAR));
                        String showMonth = Integer.toString(local.get(Calendar.MONTH) + 1);
                        Log.i("NPGameLog", localYear + " - " + localMonth + " Local : " + showYear + " - " + showMonth);
                        if (UserDataStore.readBirthGiftYear(activity, true).equals(showYear)
                                && UserDataStore.readBirthGiftMonth(activity, true).equals(showMonth))//讀出的資料有. 今年和目前月份相同, 不顯示對話
                        {
                            Log.i("NPGameLog", "Birth gift dialog not show ");
                        }
                        else
                        {
                            // Goes through getInstance, which returns this same object.
                            getInstance().checkBirthdaySerial(activity,
                                    BirthdayGiftDialog.LAYOUT_HORIZONTAL,
                                    new BirthdayGiftDialog.ResultListener() {
                                        @Override
                                        public void onResult(int code, String message) {
                                            Log.i("NPGameLog", "show birth gift dialog");

                                        }
                                    });
                        }
                    }
                    
                    if (!UserDataStore.hasAuthPosition(activity))
                        Log.d("NPGameLog", "save local data fail");
                    break;
//                AccountMigrateLogin
                case 10:
                    Log.d("NPGameLog", "AccountMigrateLogin save OpenID");
                    
                    UserDataStore.clearUserData(activity);
                    UserDataStore.clearLoginTokens(activity);
                    UserDataStore.clearFacebookInfo(activity);
                    logOutFacebook();
                    
                    UserDataStore.saveAccountInfo(activity,googleId,ProfileKey.GOOGLE.toString(),uid,gameUID,account,pwd,bindOpenID,displayName);
                    if (!UserDataStore.hasAuthPosition(activity))
                        Log.d("NPGameLog", "save local data fail");
                    break;
//                guest login
                case 1:
                    Log.d("NPGameLog", "save Guest");
                    if (UserDataStore.readAccount(activity, false).compareTo("") != 0 
                            && UserDataStore.readAccount(activity, false).length() != 0
                            && account.compareTo(UserDataStore.readAccount(activity, true)) != 0)
                    {
                        UserDataStore.clearLoginTokens(activity);
                    }
                    
                    // Stored user data is cleared only when the response carried a password.
                    if (pwd.compareTo("") != 0)
                        UserDataStore.clearUserData(activity);
                    
                    UserDataStore.saveAccountInfo(activity,"",ProfileKey.ALDATIA.toString(),uid,gameUID,account,pwd,bindOpenID,"");
                    
                    if (!UserDataStore.hasAccountCredentials(activity))
                        Log.d("NPGameLog", "save local data fail");
                        
                    // welcomeToast is kept so that detachActivity can dismiss it.
                    welcomeToast = WelcomeToast.show(activity, account);
                    welcomeToast.display();
                    break;
//                bind a Google account
                case 3:
                    Log.d("NPGameLog", "bind save OpenID");
                    
                    UserDataStore.clearUserData(activity);
                    UserDataStore.saveAccountInfo(activity,bindAccountId,ProfileKey.GOOGLE.toString(),uid,gameUID,account,pwd,bindOpenID,displayName);
                    
                    if (!UserDataStore.hasAuthPosition(activity))
                        Log.d("NPGameLog", "save local data fail");
                    break;
                    
//                switch account
                case 9:
                    Log.d("NPGameLog", "switch save OpenID");
                    UserDataStore.clearUserData(activity);
                    UserDataStore.clearLoginTokens(activity);
                    UserDataStore.clearFacebookInfo(activity);
                    logOutFacebook();

                    UserDataStore.saveAccountInfo(activity,googleId,ProfileKey.GOOGLE.toString(),uid,gameUID,account,pwd,bindOpenID,displayName);
                    if (!UserDataStore.hasAuthPosition(activity))
                        Log.d("NPGameLog", "save local data fail");
                    try {
                        // With forceLogin true, the app restarts so it comes up under the new
                        // account; a failure is only logged.
                        if(forceLogin) {
                        	refresh();
                        }
                    } catch (Exception e) {
                        
                        Log.d("NPGameLog", "Exception switch restart fail");
                        Log.i("AuthClient", e.toString());
                    }
                    break;
                    
                case 8:
                	Log.d("NPGameLog", "QALogin save Guest");
                    if (UserDataStore.readAccount(activity, false).compareTo("") != 0 
                            && UserDataStore.readAccount(activity, false).length() != 0
                            && account.compareTo(UserDataStore.readAccount(activity, true)) != 0)
                    {
                        UserDataStore.clearLoginTokens(activity);
                    }
                    
                    if (pwd.compareTo("") != 0)
                        UserDataStore.clearUserData(activity);
                    
                    UserDataStore.saveAccountInfo(activity,"",ProfileKey.ALDATIA.toString(),uid,gameUID,account,pwd,bindOpenID,"");
                    
                    if (!UserDataStore.hasAccountCredentials(activity))
                        Log.d("NPGameLog", "save local data fail");
                    WelcomeToast.show(activity, account).display();
                    break;
                default:
                    break;
            }
            
            Bundle resultBundle = new Bundle();
            resultBundle.putString(ProfileKey.NPGameUid.toString(), gameUID);
            resultBundle.putString(ProfileKey.TOKEN.toString(), tokenString);
            resultBundle.putBoolean(ProfileKey.IsGooglePlayBinding.toString(), isGP);
            resultBundle.putBoolean(ProfileKey.IsFacebookBinding.toString(), isFB);
            
            if (requestType == RequestType.AccountMigrateLogin.getValue())
            {
                notifyStateWithExtras(12, 0, resultBundle);
            }
            else if (requestType == RequestType.SwitchOpenID.getValue())
            {
                dispatchEvent("NPGoogleSwitch", 25, "switch account successful", resultBundle);
            }
            else if (requestType == RequestType.BindingOpenID.getValue())
            {
                dispatchEvent("AldaTiaLogin", 24, "binding successful", resultBundle);
            }
            else
            {
                // Both flags set means the sign-in hit a player error while the app was stopped.
                // The informal dialog then reports 45 instead of 1, and no tool-list request is
                // made.
                if (finishedFlag && isLoginVisible)
                {
                    sendResult(0, resultBundle);
                }
                else
                {
                    dispatchEvent("AldaTiaLogin", 1, "sign in successful", resultBundle);
                    Log.d("NPGameLog", "authCommandType == " + requestType);
                    if (isTouchEnabled)
                        requestToolListState();
                }
            }
            
            // Both flags are reset after every successful parse, so the informal dialog is shown
            // at most once for such a login.
            finishedFlag = false;
            isLoginVisible = false;
            trackEvent("GAME_LOGIN",gameUID);
            trackFirstLaunchInfo(gameUID);
            
        }
        catch (Exception e)
        {
            // A parse error is only logged; no event reaches the host.
            Log.d("NPGameLog", "Exception");
            Log.i("NPGameLog", e.toString());
            ReceiptVerifyTask.sendLogAsync(activity, "Facebook_Login",
                    "aldaTiaApiConnection",
                    "Local AuthPosition = " + UserDataStore.readAuthPosition(activity, true), 
                    "Log", e.toString());
            
        }
        
    }
    
    // Looks the given platform up in the stored binding list.
    // -1: the stored binding list could not be parsed.
    // 0: nothing is stored or the platform is not in the list.
    // 1: the platform is in the list.
    private int checkBoundPlatform(final String tokenData)
    {
        if (UserDataStore.readBindingChannel(activity, false).compareTo("") != 0  && UserDataStore.readBindingChannel(activity, false).length() != 0)
        {
            String binding = UserDataStore.readBindingChannel(activity, true);
            JSONArray bindJsonArray = null;
            try 
            {
                bindJsonArray = new JSONArray(binding);
                for (int i = 0; i < bindJsonArray.length(); i++)
                {
                    if (bindJsonArray.getString(i).compareTo(tokenData) == 0)
                        return 1;
                }
                return 0;
            }
            catch (Exception e) 
            {
                return -1;
            }
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Removes one activity and logs the new size.
     */
    private void popActivity(Activity activity) {
        activityStack.remove(activity);
        Log.d("NPGameLog","activityList:size:" +
        activityStack.size());
    }
    
    /**
     * Saves the token with the current time in milliseconds, which the state 5 countdown measures
     * from, then shows state 5 on the UI thread. Example: if state 5 is reopened 45 seconds later,
     * the countdown reads 2 minutes 15 seconds.
     */
    private void handleTransferTokenResponse(final String jsonObject,final int requestType)
    {
        try {
            JSONObject jsonObj = new JSONObject(jsonObject);
            String tokenCode = jsonObj.getString("AccountTransferToken");
            long timeStamp = System.currentTimeMillis();
            UserDataStore.saveLoginToken(activity, String.valueOf(timeStamp), tokenCode);
            
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyStateWithExtras(5, 0, null);
                }
            });
        }
        catch (Exception e)
        {
            Log.i("NPGameLog", e.toString());
        }
    }
    
    /**
     * Exact, case-sensitive match of the full class name against appVersion.
     */
    private boolean isMainActivity(Activity activity)
    {
        Log.i("NPGameLog", "mainActivityFullPath = " + activity.getClass().getName());
        Log.i("NPGameLog", "isMainActivity = " + activity.getClass().getName().compareTo(appVersion));
        return activity.getClass().getName().compareTo(appVersion) == 0 ? true : false;
    }
    
    /**
     * Top of activityStack, or null when the stack is empty.
     */
    private Activity getActivity()
    {
    	
        if (activityStack != null && !activityStack.isEmpty())
            return activityStack.get(activityStack.size() - 1);
        else
            return null;
    }
    
    /**
     * True only when the launching intent has categories and every one of them is LAUNCHER.
     * Example: {LAUNCHER} gives true, {LAUNCHER, DEFAULT} gives false, and no category set gives
     * false. An empty set gives true, because the loop never runs.
     */
    private boolean isLauncherActivity(Activity activity)
    {
        Set<String> categoriesName = activity.getIntent().getCategories();
        if (categoriesName != null)
        {
            for (String category : categoriesName.toArray(new String[categoriesName.size()]))
            {
                if (!category.equals("android.intent.category.LAUNCHER"))
                {
                    Log.i("NPGameLog", activity.getLocalClassName() + " is not Launcher");
                    return false;
                }
            }
        }
        else
        {
            Log.i("NPGameLog", activity.getLocalClassName() + " categories = null");
            return false;
        }

        return true;
    }
    
    /**
     * Returns the query string of the launch URI only when the intent action matches
     * com.aldatia.action, ignoring case. Any other case, or an exception such as one from a
     * missing action, gives "". beginLogin treats a non-empty result as QA credentials.
     */
    private String getIntentQuery()
    {
        try
        {
            Uri intentUri = null;
            if (activity != null && activity.getIntent() != null && activity.getIntent().getAction().equalsIgnoreCase("com.aldatia.action"))
            {
                intentUri = activity.getIntent().getData();
                if (intentUri != null)
                {
                    String querystr = intentUri.getQuery();
                    Log.i("NPGameLog", "getquerystr is " + querystr);
                    return querystr;
                }
                else
                {
                    Log.i("NPGameLog", "outsite intent uri is null");
                }
            }
            else
            {
                Log.i("NPGameLog", "outsite intent is null");
            }
        }
        catch (Exception e)
        {
            Log.d("NPGameLog", e.toString());
        }
        
        return "";
    }
    
    /**
     * With appVersion set, only the named class counts as the entry activity; without it, the
     * launcher-category test decides.
     */
    private boolean isEntryActivity(Activity activity)
    {
        if (appVersion.compareTo("") != 0 && appVersion.length() != 0)
        {
            if (!isMainActivity(activity))
                return false;
        }
        else
        {
            if (!isLauncherActivity(activity))
                return false;
        }
        
        return true;
    }

    
    
    /**
     * The result reaches handleSignInResult, which the host calls from onActivityResult.
     */
    private void startSignInIntent() {
        activity.startActivityForResult(googleSignInClient.getSignInIntent(), googleSignInRequestCode);
    }
    
    /**
     * A stored language wins over the field. Without one, a negative field falls back to
     * defaultLanguage. Both paths go through setState, which stores the language and switches the
     * notification topic, and then subscribe the topic again. Example: with nothing stored and
     * init run on a zh_TW device, the id is 1, applyLanguage stores it, and later starts read the
     * stored 1.
     */
    private void initLanguage(Activity activity)
    {
        int localLanguage = 0;
        Log.d("NPGameLog", "nLanguage = " + language);
        if (UserDataStore.readLanguage(activity, false).compareTo("") != 0 && UserDataStore.readLanguage(activity, false).length() != 0)
        {
            Log.d("NPGameLog", "init local language");
            setState(Integer.parseInt(UserDataStore.readLanguage(activity, true)));
            localLanguage = Integer.parseInt(UserDataStore.readLanguage(activity, true));
        }
        else
        {
            Log.d("NPGameLog", "init language = " + language);
            if (language < 0)
                language = defaultLanguage;
            setState(language);
            localLanguage =  language;
        }
        setFirebaseTopicLanguage(localLanguage);
    }
    
    /**
     * Asynchronous: it returns before sign-out completes, then reports 0 on success and drops the
     * games client either way. Callers that call signInSilently right after it do not wait for it.
     */
    private void signOutGoogle() {
        Log.d("NPGameLog", "signOut()");
        googleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                boolean isSuccessful = task.isSuccessful();

                if (isSuccessful) {
                    Log.d("NPGameLog", "signOut(): success");
                    dispatchEvent("AldaTiaLogin", 0, "登出成功", null);
                }else {
                	Log.d("NPGameLog", task.getException().toString());
                }
                clearGamesClient();
            }
        });
    }
    
    /**
     * Offline: reports -500 and shows the retry dialog. Online: returns while a loading, relogin
     * or maintenance dialog is showing, so a repeated start does not restart the flow; otherwise
     * it requests maintenance status.
     */
    private void checkNetworkBeforeLogin(Activity activity)
    {
        if (!apiClient.isNetworkAvailable())
        {
            dispatchEvent("AldaTiaLogin", -500, "Network error", null);
            showNetworkErrorDialog();
        }
        else
        {
            if (loadingDialog != null && loadingDialog.isShowing())
                return;
            if (confirmDialog != null && confirmDialog.isShowing())
                return;
            if (maintainDialog != null && maintainDialog.isShowing())
                return;
            
            requestMaintainStatus();
        }
    }
    
    private void clearGamesClient() {
        Log.d("NPGameLog", "onDisconnected()");
        gamesClient = null;
    }
    
    /**
     * Chooses the login route, and only after create has set initialized. A non-empty intent query
     * wins as QA login. Next, a first sign-in tries Google, or guest login without the Play Store
     * app. Next, a stored Facebook open id sends FBLogin. Next, a GOOGLE position signs in
     * silently, or uses guest login without the Play Store app, and an ALDATIA position sends
     * GuestLogin with the stored credentials. Any other position only logs.
     */
    private void beginLogin(Activity activity)
    {
        UserDataStore.logUserData(activity);
        isTransferring = false;
        Log.i("NPGameLog", "Login Start");
        if (initialized)
        {
            String account = "";
            String pwd = "";
            RequestType requestType;
            if (getIntentQuery().compareTo("") != 0 || getIntentQuery().length() > 0)
            {
                Log.i("NPGameLog", "QALogin from test");
                // The query is split on "_": "tester_pw" gives account tester and password pw.
                String[] infoArray = getIntentQuery().split("_");
                account = infoArray[0];
                pwd = infoArray[1];
                // Only when both parts are empty does it stop, with a toast.
                if (account.compareTo("") == 0 && account.length() == 0 
                        && pwd.compareTo("") == 0 && pwd.length() == 0)
                {
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginManager2.this.activity, "QALogin登入失敗", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                
                requestType = RequestType.QALogin;
                sendLoginRequest(requestType, "", "", account, pwd);
            }
            else
            {
                if (isFirstSignIn())
                {
                    Log.d("NPGameLog", "isFirstSign - after");
                    if (isGooglePlayInstalled())
                    {
                        signInSilently();
                    }
                    else
                    {
                        requestType = RequestType.GuestLogin;
                        sendLoginRequest(requestType, "", "", account, pwd);
                    }
                }
                else
                {
                    Log.i("NPGameLog", "is not first sign");
                    if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0 && UserDataStore.readFbOpenId(this.activity, false).length() != 0)
                    {//登入傳送FB的位置1
                        facebookAppId = AndroidUtils.getString(this.activity, "facebook_app_id");
                        facebookOpenId = UserDataStore.readFbOpenId(this.activity, true);
                        facebookName = UserDataStore.readFbName(this.activity, true);
                        sendLoginRequest(RequestType.FBLogin, "", "", account, pwd, "", "", "", "", facebookAppId, facebookOpenId);
                    }
                    else
                    {
                        // A GOOGLE position goes through GuestLogin only when the Play Store app
                        // is missing, and sendLoginRequest then shows the login-expired dialog
                        // instead of sending it.
                        if (UserDataStore.readAuthPosition(activity, true).compareTo(ProfileKey.GOOGLE.toString()) == 0)
                        {
                            requestType = RequestType.GuestLogin;
                            
                            if (isGooglePlayInstalled())
                            {
                                signInSilently();
                            }
                            else
                            {
                                sendLoginRequest(requestType, "", "", account, pwd);
                            }
                        }
                        else if (UserDataStore.readAuthPosition(activity, true).compareTo(ProfileKey.ALDATIA.toString()) == 0)
                        {
                            requestType = RequestType.GuestLogin;
                            account = UserDataStore.readAccount(activity, true);
                            pwd = UserDataStore.readPassword(activity, true);
                            
                            sendLoginRequest(requestType, "", "", account, pwd);
                        }
                        else
                        {
                            Log.d("test", "AuthPosition = " + UserDataStore.readAuthPosition(activity, true));
                        }
                    }
                }
            }
        }
        else
        {
            Log.d("NPGameLog", "not init");
        }
    }
    
    /**
     * Runs on the UI thread from attachActivity. It marks that the login runs while the activity
     * is stopped, for handleLoginResult, and dismisses the loading, error and cache dialogs. The
     * error dialog is dropped so a later failure builds a new one.
     */
    private void onActivityStop(Activity stoppedActivity)
    {
        Log.i("NPGameLog", "isOnStop = true");
        isLoginVisible = true;
        isTransferring = true;
        Log.d("NPGameLog", "onStop(): disconnecting");
        
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        
        if (errorDialog != null && errorDialog.isShowing())
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
        
        if (cacheStore != null && cacheStore.getDialog() != null && cacheStore.getDialog().isShowing())
        {
            cacheStore.getDialog().dismiss();
            cacheStore = null;
        }
    }
    
    /**
     * Scans installed packages for either Play Store package name. A miss also sends a server log.
     */
    private boolean isGooglePlayInstalled()
    {
        List<PackageInfo> packageInfo = activity.getApplication().getPackageManager().getInstalledPackages(0);
        
        for (PackageInfo info : packageInfo)
        {
            if (!info.packageName.equals("com.google.market") && !info.packageName.equals("com.android.vending"))
                continue;
            
            Log.i("NPGameLog", "GooglePlayApp exist");
            return true;
        }
        ReceiptVerifyTask.sendLogAsync(activity, "Google Auth", "checkGooglePlayAppInstalled", "", "Log", "GooglePlayApp not exist");
        Log.i("NPGameLog", "GooglePlayApp not exist");
        return false;
    }

    
    /**
     * True only when both the stored auth position and the Facebook open id are empty, and also
     * when reading them throws.
     */
    private boolean isFirstSignIn()
    {
        try
        {
            if (UserDataStore.readAuthPosition(activity, false).equalsIgnoreCase("") || UserDataStore.readAuthPosition(activity, false).length() == 0)
            {
                if (UserDataStore.readFbOpenId(activity, false).equalsIgnoreCase("") || UserDataStore.readFbOpenId(activity, false).length() == 0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            ReceiptVerifyTask.sendLogAsync(activity, "Google Auth", "isFirstSign", "", "Exception", e.toString());
            return true;
        }
    }

    public static int floatingButtonSide;

    /**
     * Set up the HTTP callback for the Facebook connection, binding, switch and login results.
     */
    private void setupFacebookListener() {
        // All setup methods share one apiClient. Whichever runs first creates it, so activity
        // must already be set.
        if (apiClient == null) {
            apiClient = new AuthHttpClient(activity);
        }

        apiClient.setFacebookAuthCallback(new AuthHttpClient.FacebookAuthCallback() {
            @Override
            public void onResult(int result, final String code, final String data, int requestType) {
                // result is the server code and requestType the request value. For
                // QueryFBConnection, results 0 and 1 lead through checkBoundPlatform to a switch
                // confirmation, a bind request, saving the Facebook info, or clearing it. Other
                // request kinds with result 1 go to handleFacebookResult. -136 and any other code
                // sign out of Facebook and show the code in a toast.
                switch (result) {
                    case 0:
                        if (requestType == RequestType.QueryFBConnection.getValue()) {
                            // 查詢第三方(即Facebook)
                            String npUid = "";
                            // With Facebook already in the stored binding list, a reply naming the
                            // stored uid only saves the Facebook info; a different uid asks
                            // whether to switch.
                            if (checkBoundPlatform("FB") == 1) {
                                try {
                                    JSONObject logResultObj = new JSONObject(data);
                                    npUid = logResultObj.getString("NPUID");
                                    logResultObj.getString("Account");
                                } catch (Exception e) {
                                    Log.d("NPGameLog", e.toString());
                                }
                                // npUid stays "" if parsing failed, so it then matches only an
                                // empty stored uid.
                                if (npUid.compareTo(UserDataStore.readUid(activity, true)) == 0) {
                                    UserDataStore.saveFacebookInfo(activity, facebookOpenId, facebookName, "", "", "", "true", "");
                                    return;
                                }
                                {
                                    // 顯示切換綁定頁面
                                    ConfirmDialog confirmDialog = new ConfirmDialog();
                                    Bundle argBundle = new Bundle();
                                    argBundle.putString("content", AndroidUtils.getString(activity, "bind_switch_dialog_description2"));
                                    argBundle.putString("leftbtn", AndroidUtils.getString(activity, "bind_switch_dialog_button4"));
                                    argBundle.putString("rightbtn", AndroidUtils.getString(activity, "bind_switch_dialog_button5"));
                                    confirmDialog.setArguments(argBundle);
                                    confirmDialog.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("NPGameLogFB", "否");
                                            // "No" signs out of Facebook and saves empty open id and
                                            // name with the "false" flag.
                                            logOutFacebook();
                                            UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                                        }
                                    });
                                    confirmDialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("NPGameLogFB", "是");
                                            // "Yes" sends FBSwitch with the app id and the open id
                                            // kept from the Facebook sign-in.
                                            sendLoginRequest(RequestType.FBSwitch, "", "", "", "", "", "", "", "", facebookAppId, facebookOpenId);
                                        }
                                    });
                                    confirmDialog.show(activity.getFragmentManager(), "TAG");
                                }
                            } else if (checkBoundPlatform("FB") == 0) {
                                // With neither Google Play nor GameCenter bound, the dialog shows
                                // description3; with either bound, it shows description2. Both
                                // dialogs offer the same choice between FBSwitch and clearing the
                                // Facebook info.
                                if (checkBoundPlatform("GooglePlay") == 0 && checkBoundPlatform("GameCenter") == 0) {
                                    ConfirmDialog confirmDialog = new ConfirmDialog();
                                    Bundle argBundle = new Bundle();
                                    argBundle.putString("content", AndroidUtils.getString(activity, "bind_switch_dialog_description3"));
                                    argBundle.putString("leftbtn", AndroidUtils.getString(activity, "bind_switch_dialog_button4"));
                                    argBundle.putString("rightbtn", AndroidUtils.getString(activity, "bind_switch_dialog_button5"));
                                    confirmDialog.setArguments(argBundle);
                                    confirmDialog.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("NPGameLogFB", "否");
                                            logOutFacebook();
                                            UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                                        }
                                    });
                                    confirmDialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("NPGameLogFB", "是");
                                            sendLoginRequest(RequestType.FBSwitch, "", "", "", "", "", "", "", "", facebookAppId, facebookOpenId);
                                        }
                                    });
                                    confirmDialog.show(activity.getFragmentManager(), "TAG");
                                } else if (checkBoundPlatform("GooglePlay") == 1 || checkBoundPlatform("GameCenter") == 1) {
                                    // 顯示切換綁定頁面
                                    ConfirmDialog confirmDialog = new ConfirmDialog();
                                    Bundle argBundle = new Bundle();
                                    argBundle.putString("content", AndroidUtils.getString(activity, "bind_switch_dialog_description2"));
                                    argBundle.putString("leftbtn", AndroidUtils.getString(activity, "bind_switch_dialog_button4"));
                                    argBundle.putString("rightbtn", AndroidUtils.getString(activity, "bind_switch_dialog_button5"));
                                    confirmDialog.setArguments(argBundle);
                                    confirmDialog.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("NPGameLogFB", "否");
                                            logOutFacebook();
                                            UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                                        }
                                    });
                                    confirmDialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("NPGameLogFB", "是");
                                            sendLoginRequest(RequestType.FBSwitch, "", "", "", "", "", "", "", "", facebookAppId, facebookOpenId);
                                        }
                                    });
                                    confirmDialog.show(activity.getFragmentManager(), "TAG");
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, "不可預期錯誤", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                // A stored binding list that cannot be parsed (-1) signs out of
                                // Facebook and clears its stored info.
                                logOutFacebook();
                                UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                            }
                        } else {
                            logOutFacebook();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "不可預期錯誤", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        break;

                    case 1:
                        if (requestType == RequestType.QueryFBConnection.getValue()) {
                            // For a reply of 1: an account already bound to Facebook is asked
                            // about switching; otherwise the Facebook identity is bound to the
                            // stored account and uid with FBBinding.
                            if (checkBoundPlatform("FB") == 1) {
                                // 顯示切換綁定頁面
                                ConfirmDialog confirmDialog = new ConfirmDialog();
                                Bundle argBundle = new Bundle();
                                argBundle.putString("content", AndroidUtils.getString(activity, "bind_switch_dialog_description2"));
                                argBundle.putString("leftbtn", AndroidUtils.getString(activity, "bind_switch_dialog_button4"));
                                argBundle.putString("rightbtn", AndroidUtils.getString(activity, "bind_switch_dialog_button5"));
                                confirmDialog.setArguments(argBundle);
                                confirmDialog.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("NPGameLogFB", "否");
                                        logOutFacebook();
                                        UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                                    }
                                });
                                confirmDialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("NPGameLogFB", "是");
                                        sendLoginRequest(RequestType.FBSwitch, "", "", "", "", "", "", "", "", facebookAppId, facebookOpenId);
                                    }
                                });
                                confirmDialog.show(activity.getFragmentManager(), "TAG");
                            } else if (checkBoundPlatform("FB") == 0) {
                                //執行綁定
                                sendLoginRequest(RequestType.FBBinding, "", "", UserDataStore.readAccount(activity, true), "", UserDataStore.readUid(activity, true), "", "", "", facebookAppId, facebookOpenId);
                            } else {
                                logOutFacebook();
                                UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                            }
                        } else if (requestType == RequestType.FBBinding.getValue() || requestType == RequestType.FBSwitch.getValue() || requestType == RequestType.FBLogin.getValue()) {
                            // Bind, switch and login replies are saved and reported by
                            // handleFacebookResult.
                            handleFacebookResult(data, requestType);
                        }
                        break;
                    case -136:
                        logOutFacebook();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "第三方串接資訊錯誤(" + result + ")", Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    default:
                        logOutFacebook();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "不可預期錯誤(" + result + ")", Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * Puts downloaded icons into toolItems and the cache, and opens the tool list once every
     * queued image has loaded. index is the ImageIndex from handleBookmarkResponse, which is the
     * entry's position in toolItems, and table selects the normal or the pressed icon.
     */
    private void setupImageListener() {
        if (imageLoader == null) {
            imageLoader = new AsyncImageLoader(10);
        }

        imageLoader.setLoadListener(new AsyncImageLoader.LoadListener() {
            @Override
            public void onLoaded(int status, int index, int table, Bitmap bitmap) {
                if (status == 1) {
                    // Counts successful loads only, so a failed load leaves the count short.
                    loadedCount++;
                    switch (ToolListBookmark.fromValue(table)) {
                        case TOOLLIST_BOOKMARK1:
                            toolItems.get(index).setIcon(bitmap);
                            // The label holds the icon URL, so the cache key is the URL and
                            // handleBookmarkResponse finds the bitmap next time.
                            mImageLruCache.put(toolItems.get(index).getLabel(), bitmap);
                            Log.d("AsyncImageLoader", "bitmap = " + bitmap);
                            Log.d("AsyncImageLoader", "TOOLLIST_BOOKMARK1 = index : " + index);
                            break;
                        case TOOLLIST_BOOKMARK2:
                            toolItems.get(index).setHoverIcon(bitmap);
                            // The link holds the pressed-icon URL and serves as its cache key.
                            mImageLruCache.put(toolItems.get(index).getLink(), bitmap);
                            Log.d("AsyncImageLoader", "bitmap = " + bitmap);
                            Log.d("AsyncImageLoader", "TOOLLIST_BOOKMARK2 = index : " + index);
                            break;
                        default:
                            break;
                    }

                    Log.d("AsyncImageLoader", "npBookMarkDataList.size() = " + toolItems.size());
                    // Only loads with status 1 add to loadedCount, and loads from both tables
                    // count. The tool list opens only when that total equals
                    // imageJsonArray.length(), the list is non-empty and closeButtonBitmap is
                    // already set. A load that fails keeps the total short, so this branch is not
                    // reached.
                    if (toolItems.size() != 0 && loadedCount == imageJsonArray.length() && closeButtonBitmap != null) {
                        if (toolListPageRequested) {
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            Intent intent = new Intent(activity, NPToolListActivity.class);
                            activity.startActivity(intent);
                            toolListPageRequested = false;
                        } else {
                            openToolList();
                        }

                        if (bannerStatus == 1) {
                            try {
                                activityClass = Class.forName(classNames.get("Toollist"));
                            } catch (ClassNotFoundException e) {
                                Log.d("intentClass", "intentClass null");
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(activity, activityClass);
                            if (extras != null) {
                                intent.putExtras(extras);
                            }
                            activity.startActivity(intent);
                            activity.overridePendingTransition(AndroidUtils.getAnimId(activity, "anim_enter"), AndroidUtils.getAnimId(activity, "anim_out"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Result 1 routes state answers to handleToolListState and bookmark answers to
     * handleBookmarkResponse. For any other result, including 2000, only bookmark answers go on,
     * so the bookmark path can still parse them or close its loading dialog in its catch; other
     * state answers are dropped.
     */
    private void setupToolListListener() {
        if (apiClient == null) {
            apiClient = new AuthHttpClient(activity);
        }

        apiClient.setToolListStateCallback(new AuthHttpClient.ToolListStateCallback() {
            @Override
            public void onResult(int result, String code, String data, int requestType) {
                switch (result) {
                    case 1:
                        if (requestType == RequestType.GetToolListState.getValue()) {
                            handleToolListState(data, requestType);
                        } else if (requestType == RequestType.GetToolListBookmark.getValue()) {
                            handleBookmarkResponse(data, requestType);
                        }
                        break;
                    case 2000:
                    default:
                        if (requestType == RequestType.GetToolListBookmark.getValue()) {
                            handleBookmarkResponse(data, requestType);
                        }
                        break;
                }
            }
        });

    }

    /**
     * A maintenance answer other than 1 skips the consent steps and logs in directly; 1 goes
     * through handleSwitchQuery.
     */
    private void setupHelmetListener() {
        if (apiClient == null) {
            apiClient = new AuthHttpClient(activity);
        }

        apiClient.setHelmetCallback(new AuthHttpClient.HelmetCallback() {
            @Override
            public void onResult(int result, String code, String data, int requestType) {
                if (result != 1) {
                    beginLogin(activity);
                } else {
                    handleSwitchQuery(data, requestType);
                }
            }
        });

    }

    /**
     * Result 1 hands the data to handleLoginResult, except for DeactiveAccount. -500 reports a
     * network error and shows the retry dialog, and -501 reports -1. Other codes get a name that
     * the failure dialog sends as its event message. Example: -110 shows the failure text with
     * "(-110)", and closing it reports -1 with "PasswordError"; an unlisted code uses
     * "ServerHttpStatusError".
     */
    private void setupLoginListener() {
        if (apiClient == null) {
            apiClient = new AuthHttpClient(activity);
        }

        apiClient.setLoginCallback(new AuthHttpClient.LoginCallback() {
            @Override
            public void onResult(final int result, String errorMsg, String data, int requestType) {
                switch (result) {
                    case 1:
                        if (requestType != RequestType.DeactiveAccount.getValue()) {
                            handleLoginResult(data, requestType);
                        }
                        break;
                    case -500:
                        dispatchEvent("AldaTiaLogin", -500, "Internet error", null);
                        showNetworkErrorDialog();
                        break;
                    case -501:
                        dispatchEvent("AldaTiaLogin", -1, "Appid or Appkey error", null);
                        break;
                    default:
                        String errorMessage = null;
                        if (result == -3) {
                            errorMessage = "Maintain";
                        } else if (result == -2) {
                            errorMessage = "Data_Not_Exists";
                        } else if (result == -1) {
                            errorMessage = "Fail";
                        } else if (result == 0) {
                            errorMessage = "Default";
                        } else if (result == -100) {
                            errorMessage = "SignError";
                        } else if (result == -101) {
                            errorMessage = "AppIDError";
                        } else if (result == -102) {
                            errorMessage = "PackageNameError";
                        } else if (result == -106) {
                            errorMessage = "AppKeyError";
                        } else if (result == -107) {
                            errorMessage = "AccountError";
                        } else if (result == -108) {
                            errorMessage = "AccountClosed";
                        } else if (result == -109) {
                            errorMessage = "AccountDisable";
                        } else if (result == -110) {
                            errorMessage = "PasswordError";
                        } else if (result == -113) {
                            errorMessage = "OpenIDChannelError";
                        } else if (result == -115) {
                            errorMessage = "AccountBoundFail";
                        } else if (result == -200) {
                            errorMessage = "Expires";
                        } else if (result == -9999) {
                            errorMessage = "SystemError";
                        } else {
                            errorMessage = "ServerHttpStatusError";
                        }
                        Log.d("NPGameLog", "Code = " + result + ", errorMessage = " + errorMessage);
                        final String errorMessage2 = errorMessage;
                        // Without a dialog, one is created, configured and shown on the UI thread.
                        // With one, it is reconfigured from this thread and not shown again here.
                        if (errorDialog == null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorDialog = new PromptDialog(activity, 300, 150, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                                    notifyError(0, result, errorMessage2);
                                    errorDialog.show();
                                }
                            });
                        } else {
                            notifyError(0, result, errorMessage);
                        }
                        Log.i("NPGameLog", "Code : " + result);
                        Log.i("NPGameLog", "登入失敗回傳 : " + errorMsg);
                        break;
                }
            }
        });

    }

    /**
     * Handles query, bind and switch replies. Result 1 completes BindingOpenID (state 6) or
     * SwitchOpenID (dialog closed) and saves the login. Result 2 shows screen 4 for QueryOpenID
     * and compares game uids for QuerySwitchOpenID. Result 3 binds for QueryOpenID and switches
     * for QuerySwitchOpenID. Other codes show 9, 7 or 10 with the code, depending on the request
     * kind.
     */
    private void setupOpenIdListener() {
        Log.e("NPGameLog", "createSwitchBindingHttpClient");
        if (apiClient == null) {
            apiClient = new AuthHttpClient(activity);
        }

        apiClient.setOpenIdCallback(new AuthHttpClient.OpenIdCallback() {
            @Override
            public void onResult(final int result, String errorMsg, String data, int requestType) {
                Log.i("NPGameLog", "setBindingHttpListener");
                Log.i("NPGameLog", "Code : " + result);
                switch (result) {
                    case 1:
                        if (requestType == RequestType.BindingOpenID.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyState(6, 0);
                                }
                            });
                        } else if (requestType == RequestType.SwitchOpenID.getValue()) {
                            googleSignInPending = false;
                            // The switch succeeded; the dialog closes before handleLoginResult
                            // saves the new account and reports 25.
                            switchBindDialog.dismiss();
                        } else {
                            // Other request types return here, so they never reach
                            // handleLoginResult. Only BindingOpenID and SwitchOpenID
                            // continue past this point.
                            return;
                        }
                        handleLoginResult(data, requestType);
                        break;
                    case 2:
                        //已建立綁定
                        if (requestType == RequestType.QueryOpenID.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyState(4, 0);
                                }
                            });
                        } else if (requestType == RequestType.QuerySwitchOpenID.getValue()) {
                            try {
                                JSONObject logResultObj = new JSONObject(data);
                                String gameUid = logResultObj.getString("GameUID");
                                // A game uid equal to the stored one means there is nothing to
                                // switch: the dialog closes, the stored birthday gift year and
                                // month are cleared and -26 is reported. A different uid sends
                                // SwitchOpenID.
                                if (UserDataStore.readGameUid(activity, true).compareTo(gameUid) == 0) {
                                    switchBindDialog.dismiss();
                                    googleSignInPending = false;
                                    UserDataStore.clearBirthGiftYear(activity);
                                    UserDataStore.clearBirthGiftMonth(activity);
                                    dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                                } else {
                                    sendLoginRequest(RequestType.SwitchOpenID, googleId, "GooglePlay", "", "");
                                }
                            } catch (Exception ex) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "發生不可預期錯誤(" + ex.toString() + ")", 1).show();
                                    }
                                });
                            }
                            // Returns without clearing bindPending.
                            return;
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyState(4, 0);
                                }
                            });
                        }
                        bindPending = false;
                        break;
                    case 3:
                        //可綁(沒有uid)
                        Log.i("NPGameLog", "可綁(沒有uid)");
                        if (requestType == RequestType.QueryOpenID.getValue()) {
                            // The bind request uses the bindAccountId and bindPlatform recorded in
                            // onGoogleConnected.
                            sendBindRequest();
                            bindPending = false;
                        } else if (requestType == RequestType.QuerySwitchOpenID.getValue()) {
                            sendLoginRequest(RequestType.SwitchOpenID, googleId, "GooglePlay", "", "");
                        }
                        break;
                    default:
                        Log.i("NPGameLog", "Code : " + result);
                        Log.i("NPGameLog", "查詢or綁定or切換失敗回傳 : " + errorMsg);
                        // Every failure clears bindPending, and switch failures also clear
                        // googleSignInPending on the UI thread.
                        bindPending = false;
                        if (requestType == RequestType.QueryOpenID.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyState(9, result);
                                }
                            });
                        }
                        if (requestType == RequestType.BindingOpenID.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyState(7, result);
                                }
                            });
                        }
                        if (requestType == RequestType.SwitchOpenID.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    googleSignInPending = false;
                                    notifyState(10, result);
                                }
                            });
                        }
                        break;
                }
            }
        });
    }

    /**
     * 初始化帳號遷移監聽器
     */
    private void setupTransferListener() {
        Log.e("NPGameLog", "createTransferHttpClient");
        if(apiClient == null) apiClient = new AuthHttpClient(activity);
        // Result 1 saves a new token (GetAccTransferToken), follows a used token with
        // AccountMigrateLogin (UseAccountMigrate) or finishes the migration (AccountMigrateLogin).
        // TransferTokenQuery codes 8, 9, -129, -130 and -200 show the role confirmation or states
        // 7, 11, 9 and 10. Code 10 on GetAccTransferToken shows 15, and any other code shows 13
        // with the code.
        apiClient.setAccountMigrateCallback(new AuthHttpClient.AccountMigrateCallback(){

            @Override
            public void onResult(int returnCode, String returnMsg, String callback, int Request) {
                Log.i("NPGameLog", "setTransferHttpListener");
                switch (returnCode) {
                    case 1:
                        if(Request == RequestType.GetAccTransferToken.getValue()){
                            // Called directly on the callback's thread, unlike the branches posted
                            // through runOnUiThread; the same holds for handleLoginResult
                            // below.
                            handleTransferTokenResponse(callback, Request);
                        }
                        else if(Request == RequestType.UseAccountMigrate.getValue()){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(UserDataStore.readOpenId(activity, false).compareTo("") != 0
                                            && UserDataStore.readOpenId(activity, false).length() != 0){
                                        // The migration login uses the stored Google open id.
                                        // Without one, only a log line is written and the dialog
                                        // stays at state 8.
                                        sendLoginRequest(RequestType.AccountMigrateLogin,
                                                UserDataStore.readOpenId(activity, true),
                                                "GooglePlay", "", "");
                                    } else {
                                        Log.d("NPGameLog","getOpenID is null");
                                    }
                                }
                            });
                        }
                        else if(Request == RequestType.AccountMigrateLogin.getValue()){
                            // handleLoginResult saves the migrated account and shows state 12.
                            handleLoginResult(callback, Request);
                        }
                        break;

                    case 8:
                        if(Request == RequestType.TransferTokenQuery.getValue()) {
                            handleGameRoleInfo(callback);
                        }
                        break;
                    case 9:
                        if(Request == RequestType.TransferTokenQuery.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyStateWithExtras(
                                            7,
                                            0, null);
                                }
                            });
                        }
                        break;
                    case 10:
                        if(Request == RequestType.GetAccTransferToken.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyStateWithExtras(
                                            15,
                                            0, null);
                                }
                            });
                        }
                        break;
                    case -129:
                        if(Request == RequestType.TransferTokenQuery.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyStateWithExtras(
                                            11,
                                            0, null);
                                }
                            });
                        }
                        break;
                    case -130:
                        if(Request == RequestType.TransferTokenQuery.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyStateWithExtras(
                                            9,
                                            0, null);
                                }
                            });
                        }
                        break;
                    case -200:
                        if(Request == RequestType.TransferTokenQuery.getValue()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyStateWithExtras(
                                            10,
                                            0, null);
                                }
                            });
                        }
                        break;
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyStateWithExtras(
                                        13,
                                        returnCode, null);
                            }
                        });
                        Log.i("NPGameLog", "Code : " + returnCode);
                        Log.i("NPGameLog", "查詢or綁定or切換失敗回傳 : " + returnMsg);
                }

            }
        });
    }

    /**
     * 初始化帳號綁定監聽器
     */
    private void setupVipListener() {
        if(apiClient == null) apiClient = new AuthHttpClient(activity);
        // Records in bindSuccess whether the answer was 1, then calls handleResponse for every
        // answer.
        apiClient.setVipCallback(new AuthHttpClient.VipCallback(){

            @Override
            public void onResult(int returnCode, String returnMsg, String callback, int Request) {
                switch (returnCode) {

                    case 1:
                        bindSuccess = true;
                        break;
                    default:
                        bindSuccess = false;

                        Log.i("NPGameLog", "Code : " + returnCode);
                        Log.i("NPGameLog", "失敗回傳 : " + returnMsg);
                }
                handleResponse(callback, Request);
            }
        });
    }

    /**
     * 初始化網頁帳號登入監聽器
     */
    private void setupWebLoginListener() {
        // Result 1 passes the data to handleWebAccountLogin. Any other code shows a toast and
        // reports -1 to resultListener when one is set.
        if(apiClient == null) apiClient = new AuthHttpClient(activity);
        apiClient.setWebAccountCallback(new AuthHttpClient.WebAccountCallback(){
            @Override
            public void onResult(int returnCode, String returnMsg, String callback, int Request) {
                switch (returnCode) {
                    case 1:
                        handleWebAccountLogin(callback);
                        break;
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "GetWebAccountLogin Fail (" + returnCode + ")", Toast.LENGTH_LONG).show();
                                if (resultListener != null) {
                                    resultListener.onResult(-1, "GetWebAccountLogin Fail", null);
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * On the first call nothing is stored, so the server's version is saved and false is returned.
     * Later calls return true only when the versions differ and the server's is numerically
     * greater. Example: stored "3" and server "4" give true; stored "4" and server "3" give false.
     * A non-numeric value throws and gives false.
     */
    private boolean isVersionChanged() {
        try {
            String memberPreviousVersion = UserDataStore.readMemberVersion(activity,true);
            if (memberPreviousVersion.equals("")) {
                // Store initial version
                UserDataStore.setMemberVersion(activity, memberVersion);
                return false;
            } else {
                int memberVersionNew = Integer.valueOf(memberVersion);
                int memberVersionOld = Integer.valueOf(memberPreviousVersion);
                return !(memberPreviousVersion.compareTo("") == 0 || memberPreviousVersion == null)
                        && (!memberPreviousVersion.equals(memberVersion) && memberVersionNew > memberVersionOld);
            }
        } catch (Exception e) {
            Log.d("NPGameLog", "isVersionChange Exception : " + e.toString());
        }
        return false;
    }

    private void requestMissingPermissions() {
        //消去多於權限
        Log.d("NPGameLog", "android.os.Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT);
        // Runtime permissions start at API 23. On 22 and below, or with no list to check, login
        // goes straight on to handleMaintainStatus with the maintenance values. maintainBundle must be
        // non-null whenever a path reaches handleMaintainStatus.
        if (requiredPermissions == null || android.os.Build.VERSION.SDK_INT <= 22) {
            handleMaintainStatus(maintainBundle.getInt("MaintainStatus"), maintainBundle.getString("MaintainTitle"), maintainBundle.getString("MaintainAnnouncement"));
        } else {
            // Set while a permission request waits for its answer, which makes this call a no-op
            // until handlePermissionResult clears it.
            if (isNetworkAvailable) {
                return;
            }
            if (deniedPermissions == null) {
                deniedPermissions = new ArrayList<>();
            }
            // Rebuilds the denied list from the current grants, adding newly missing permissions
            // and removing granted ones.
            for (String requiredPermission : requiredPermissions) {
                if (ActivityCompat.checkSelfPermission(activity, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                    if (!deniedPermissions.contains(requiredPermission)) {
                        deniedPermissions.add(requiredPermission);
                    }
                } else {
                    if (deniedPermissions.contains(requiredPermission)) {
                        deniedPermissions.remove(requiredPermission);
                    }
                }
            }
        }
        //可能有未完成權限
        if (deniedPermissions != null) {
            // Any denied permission shows a one-button dialog of height 160 whose click requests
            // all of them; an empty list continues to handleMaintainStatus.
            if (deniedPermissions.size() > 0) {
                int status = 160;
                showPermissionDialog(1,
                        currentNickname,
                        "下一步",
                        "",
                        new PermissionDialogFragment.OnPrimaryClickListener() {
                            // The listener also implements Parcelable: writeToParcel writes
                            // nothing, and the creator returns the restoredListener field.
                            private PermissionDialogFragment.OnPrimaryClickListener restoredListener;
                            public final Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener> creator =
                                    new Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener>() {
                                        @Override
                                        public PermissionDialogFragment.OnPrimaryClickListener createFromParcel(Parcel parcel) {
                                            return restoredListener;
                                        }

                                        @Override
                                        public PermissionDialogFragment.OnPrimaryClickListener[] newArray(int size) {
                                            return new PermissionDialogFragment.OnPrimaryClickListener[size];
                                        }
                                    };

                            @Override
                            public void onClick(View v) {
                                // Marks the request as in flight before asking, so
                                // requestMissingPermissions ignores calls until the answer
                                // arrives.
                                isNetworkAvailable = true;
                                ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), permissionRequestCode);
                            }

                            @Override
                            public int describeContents() {
                                return 0;
                            }

                            @Override
                            public void writeToParcel(Parcel parcel, int flags) {}
                        },
                        null, status);
            } else {
                handleMaintainStatus(maintainBundle.getInt("MaintainStatus"), maintainBundle.getString("MaintainTitle"), maintainBundle.getString("MaintainAnnouncement"));
            }
        }
    }

    /**
     * Subscribes to one language topic, and only when isClassPresent returns true for the given class
     * name; otherwise fcmLanguage is not updated either. Earlier topics are not unsubscribed here.
     * Example: 3 subscribes to "ko-KR", and 7 falls back to "en-US".
     */
    public void setFirebaseTopicLanguage(int language) {
        boolean NPFirebaseTopicClassExist = isClassPresent("com.aldatia.asniceplayfcmclient.FirebaseTopic");
        if (NPFirebaseTopicClassExist) {
            Log.i("NPGameLog", "NPFirebaseTopicClass");
            new FirebaseTopic();

            fcmLanguage = language;
            String langType = "";

            switch (language) {
                case 0:       //英文
                    langType = "en-US";
                    break;
                case 1:       //繁體中文
                    langType = "zh-TW";
                    break;
                case 2:       //簡體中文
                    langType = "zh-CN";
                    break;
                case 3:       //韓文
                    langType = "ko-KR";
                    break;
                case 4:
                    langType = "ja-JP";
                    break;
                default:
                    langType = "en-US";
                    break;
            }

            //訂閱用戶語言
            FirebaseTopic.subscribeToTopic(langType);
        }
    }

    //======================onActivityResult==================
    public void handleSignInResult(int requestCode, int resultCode, Intent data) {
        // The host calls this from onActivityResult; only the current googleSignInRequestCode is
        // handled. Success goes to onGoogleConnected. A failed or cancelled sign-in ends a bind,
        // retries the interactive sign-in for a switch from a GOOGLE position, and ends any other
        // switch. Otherwise it signs out and in again when an account is signed in, or falls back
        // to GuestLogin.
        Log.d("NPGameLog", "onActivityResult");
        if (requestCode == googleSignInRequestCode) {
            Log.d("NPGameLog", "resultCode = " + resultCode);
            if (data == null) {
                Log.d("NPError", "RC_SIGN_IN onActivityResult Intent data is null ");
            } else {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                if (result != null && result.isSuccess()) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                    try {
                        // getResult throws ApiException for a failed task, and the user then sees
                        // an "err" alert.
                        onGoogleConnected(task.getResult(ApiException.class));
                    } catch (ApiException e) {
                        ReceiptVerifyTask.sendLogAsync(activity,
                                "Google Auth",
                                "onActivityResult",
                                "",
                                "Exception",
                                e.toString());
                        clearGamesClient();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AlertDialog.Builder errBuilder = new AlertDialog.Builder(activity);
                                errBuilder.setMessage("err")
                                        .setNeutralButton(android.R.string.ok, null)
                                        .show();
                            }
                        });
                    }
                } else {
                        Log.d("NPGameLog","!=RESULT_OK");
                    if (bindPending) {
                        bindPending = false;
                    } else {
                        if (googleSignInPending) {
                                if (UserDataStore.readAuthPosition(activity, true)
                                        .compareTo(ProfileKey.GOOGLE.toString())==0) {
                                    startSignInIntent();
                                } else {
                                    googleSignInPending = false;
                                }
                        } else {
                            if (isSignedIn()) {
                                ReceiptVerifyTask.sendLogAsync(activity, "Google Auth", "onActivityResult", "", "Log", "是登入狀態但登入失敗，登出在呼叫google登入");
                                Log.w("NPGameLog", "是登入狀態但登入失敗");
                                signOutGoogle();
                                signInSilently();
                            } else {
                                Log.w("NPGameLog", "登入取消OR失敗後快速註冊");
                                // With no Google account, a cancelled or failed sign-in falls back
                                // to guest login, which sendLoginRequest still blocks when the
                                // stored position is GOOGLE.
                                sendLoginRequest(RequestType.GuestLogin, "", "", "", "");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The host calls this from onRequestPermissionsResult. Granted permissions (0,
     * PackageManager.PERMISSION_GRANTED) leave the denied list; with nothing left, login continues
     * to handleMaintainStatus. Otherwise, if any remaining permission may still be asked, a
     * one-button dialog retries; if none may, a two-button dialog exits the app or opens the
     * settings page.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // The request has been answered, so requestMissingPermissions may run again.
                isNetworkAvailable = false;
                for(int i = 0;i < grantResults.length;i++){
                    Log.d("NPGameLog", "grant = " + grantResults[i]);
                    if(grantResults[i] == 0){
                        deniedPermissions.remove(permissions[i]);
                    }
                }
                if (deniedPermissions.size() != 0) {
                    // Starts true and turns false as soon as one denied permission would still
                    // show a rationale. Example: with two denied permissions, one of them still
                    // askable, it ends false and the retry dialog shows.
                    isRefreshing = true;
                    for (int i = 0; i < deniedPermissions.size(); i++) {
                        //false表示使用者禁止詢問
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermissions.get(i))) {
                            isRefreshing = false;
                            Log.d("NPGameLog", "isPermissionEverReject = false");
                        }
                    }
                    if (!isRefreshing) {
                        int status = 130;

                        showPermissionDialog(1,
                                AndroidUtils.getString(activity, "permission_dialog1"),
                                "下一步",
                                "",
                                new PermissionDialogFragment.OnPrimaryClickListener() {
                                    private PermissionDialogFragment.OnPrimaryClickListener restoredListener;
                                    public final Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener> creator =
                                            new Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener>() {
                                                @Override
                                                public PermissionDialogFragment.OnPrimaryClickListener createFromParcel(Parcel parcel) {
                                                    return restoredListener;
                                                }

                                                @Override
                                                public PermissionDialogFragment.OnPrimaryClickListener[] newArray(int size) {
                                                    return new PermissionDialogFragment.OnPrimaryClickListener[size];
                                                }
                                            };

                                    @Override
                                    public void onClick(View v) {
                                        requestMissingPermissions();
                                    }

                                    @Override
                                    public int describeContents() {
                                        return 0;
                                    }

                                    @Override
                                    public void writeToParcel(Parcel parcel, int flags) {}
                                },
                                null, status);
                    } else {
                        int status = 130;
                        showPermissionDialog(2,
                                AndroidUtils.getString(activity, "permission_dialog2"),
                                AndroidUtils.getString(activity, "permission_dialog2_button1"),
                                AndroidUtils.getString(activity, "permission_dialog2_button2"),
                                new PermissionDialogFragment.OnPrimaryClickListener() {
                                    private PermissionDialogFragment.OnPrimaryClickListener restoredListener;
                                    public final Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener> creator =
                                            new Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener>() {
                                                @Override
                                                public PermissionDialogFragment.OnPrimaryClickListener createFromParcel(Parcel parcel) {
                                                    return restoredListener;
                                                }

                                                @Override
                                                public PermissionDialogFragment.OnPrimaryClickListener[] newArray(int size) {
                                                    return new PermissionDialogFragment.OnPrimaryClickListener[size];
                                                }
                                            };

                                    @Override
                                    public void onClick(View v) {
                                        System.exit(0);
                                    }

                                    @Override
                                    public int describeContents() {
                                        return 0;
                                    }

                                    @Override
                                    public void writeToParcel(Parcel parcel, int flags) {}
                                },
                                new PermissionDialogFragment.OnSecondaryClickListener() {
                                    private PermissionDialogFragment.OnSecondaryClickListener restoredListener;
                                    public final Parcelable.Creator<PermissionDialogFragment.OnSecondaryClickListener> creator =
                                            new Parcelable.Creator<PermissionDialogFragment.OnSecondaryClickListener>() {
                                                @Override
                                                public PermissionDialogFragment.OnSecondaryClickListener createFromParcel(Parcel parcel) {
                                                    return restoredListener;
                                                }

                                                @Override
                                                public PermissionDialogFragment.OnSecondaryClickListener[] newArray(int size) {
                                                    return new PermissionDialogFragment.OnSecondaryClickListener[size];
                                                }
                                            };

                                    @Override
                                    public void onClick(View v) {
                                        openAppSettings();
                                    }

                                    @Override
                                    public int describeContents() {
                                        return 0;
                                    }

                                    @Override
                                    public void writeToParcel(Parcel parcel, int flags) {}
                                }, status);
                    }
                } else {
                    handleMaintainStatus(maintainBundle.getInt("MaintainStatus"), maintainBundle.getString("MaintainTitle"), maintainBundle.getString("MaintainAnnouncement"));
                }
            }
        }
    }

    /**
     * Sets the flag that requestAccountTransferToken reads.
     */
    public void markActivityStarted(Activity activity) {
        activityStarted = true;
    }

    //=============================================================ChangeLanguage===============================================
    public void applyLanguage(Activity activity, int language) {
            // Stores the id, switches the notification topic through onBindResult, sets the
            // matching locale on the activity's resources and saves the id. Example: 3 sets
            // Locale.KOREA, and any id outside 1 to 4 sets Locale.US.
            Log.i("NPGameLog", "start settingLanguage");
            Log.i("NPGameLog", "language = " + language);
            Log.i("NPGameLog", "VERSION = " + android.os.Build.VERSION.SDK_INT);
            Log.i("NPGameLog", "Activity = " + activity);

            if (null == activity) return;
            this.language = language;
            Resources resource = activity.getResources();
            Configuration conf = resource.getConfiguration();
            onBindResult(language);
        // Before API 17 the locale field is assigned directly; from API 17 on, setLocale is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.i("NPGameLog", "Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1");
            switch (language) {
                case 1:
                    conf.locale = Locale.TAIWAN;
                    break;
                case 2:
                    conf.locale = Locale.CHINA;
                    break;
                case 3:
                    conf.locale = Locale.KOREA;
                    break;
                case 4:
                    conf.locale = Locale.JAPAN;
                    break;
                default:
                    conf.locale = Locale.US;
            }
        } else {
            Log.i("NPGameLog", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1");
            switch (language) {
                case 1:
                    conf.setLocale(Locale.TAIWAN);
                    break;
                case 2:
                    conf.setLocale(Locale.CHINA);
                    break;
                case 3:
                    conf.setLocale(Locale.KOREA);
                    break;
                case 4:
                    conf.setLocale(Locale.JAPAN);
                    break;
                default:
                    conf.setLocale(Locale.US);
            }
        }
        Log.i("NPGameLog", "updateConfiguration before");
        // Applies the locale to the given activity's resources with the current display metrics.
        resource.updateConfiguration(conf, resource.getDisplayMetrics());
            Log.i("NPGameLog", "updateConfiguration after");
            UserDataStore.setLanguage(activity, this.language);
        Log.i("NPGameLog", "npToolList = " + npToolList);
    }

    /**
     * Runs the VIP and Gold VIP checks and shows their dialogs, reporting through callback. It
     * returns -25 when both switches are off and -98 when the stored VIP date is not earlier than
     * today; otherwise it starts SdkState and reacts to each answer.
     */
    public void checkBirthdaySerial(final Activity activity, final int birthdayActivateEnum,
                                    final GoldVipDialog.VipCallback callback) {

        // showVipModal and showVvipModal act as on/off switches here, and with both 0 nothing
        // is queried. Later, showVipModal chooses between -99 and binding, and showVvipModal 0
        // ends with -30.
        if(showVipModal == 0  && showVvipModal == 0){
            callback.onResult(-25, "VVIP and VIP closed");
            return;
        }
        // Skip when the stored VIP date is not earlier than today
        if (UserDataStore.readVipDate(activity,false).
                compareTo("") != 0 && UserDataStore.readVipDate(activity,false).length() != 0){
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            // Both dates are split into number parts and compared position by position. The first
            // position where today's number is larger lets the query run; reaching the last
            // position without one returns -98. Example: with equal year and month, stored day 10
            // and today 11 pass at the day position.
            String[] vipRightNowDateSplit = DateFormat.format("yyyy-MM-dd", cal.getTime()).toString().split("-");
            String[] vipDateSplit =
                    UserDataStore.readVipDate(activity,true).split("-");
            int count = 0;
            for(String vipLastDate : vipDateSplit) {
                Log.d("abc", "vipLastDate = " + vipLastDate);
                Log.d("abc", "vipRightNowDateSplit = " + vipRightNowDateSplit[count]);
                if(Integer.parseInt(vipRightNowDateSplit[count])
                        > Integer.parseInt(vipLastDate)){
                    break;
                }
                else if(count == vipDateSplit.length-1) {
                    callback.onResult(-98, "Don't show this again today");
                    return;
                }
                count ++;
            }
        }
        final SdkState state = new SdkState(activity);
        // Answers by code: -102 reports already bound. -101 on the member check reports -99, or
        // starts bind when showVipModal is 1; -101 on the Gold check reports -99. A 1 on the
        // member check runs query unless showVvipModal is 0, and a 1 on the Gold check or the bind
        // shows the matching dialog. A 2 reports 2 and runs query; anything else reports -100.
        state.setResponseListener(new SdkState.ResponseListener() {
            @Override
            public void onResponse(int returnCode, String returnMessage, String responseData, int Request) {
                switch(returnCode){
                    case -102:
                        callback.onResult(-102,"already binding");
                        break;
                    case -101:
                        if(Request == ApiAction.VIPMemberQualifications.getValue()){
                            // Only 0 and 1 are handled; any other showVipModal value gives no
                            // callback for this response.
                            if(showVipModal == 0){
                                callback.onResult(-99,"VVIP Not qualified");
                            }
                            else if(showVipModal == 1){
                                state.bind(AuthHttpClient.appId
                                        ,UserDataStore.readUid(activity,true));
                            }
                        }
                        else if(Request == ApiAction.GoldVIPQualifications.getValue()) {
                            callback.onResult(-99, "VIP Not qualified");
                        }
                        break;
                    case 1:
                        if(Request == ApiAction.VIPMemberQualifications.getValue()) {
                            if(showVvipModal == 0){
                                callback.onResult(-30, "VVIP closed");
                                return;
                            }
                            state.query(AuthHttpClient.appId);
                        }
                        else if(Request == ApiAction.GoldVIPQualifications.getValue()) {
                            showGoldVipDialog(responseData , Request , birthdayActivateEnum , callback);
                        }
                        else if(Request == ApiAction.GameToolsGameBindVIP.getValue()){
                            showVipDialog(responseData, Request, birthdayActivateEnum, callback);
                        }
                        break;
                    case 2:
                        if(Request == ApiAction.VIPMemberQualifications.getValue()) {
                            callback.onResult(2,"already binding but not finish survey");
                            state.query(AuthHttpClient.appId);
                        }
                        break;
                    default:
                        Log.d("NPGameLog","VIPCode = " + returnCode);
                        callback.onResult(-100,"Data read error");
                        break;

                }
            }
        });
        // Starts the chain with the app id and the stored uid.
        state.start(AuthHttpClient.appId,UserDataStore.readUid(activity,true));
    }

    public static boolean initialized;
    public static String accID = "";
    public static String option = "";
    public static int errorCode;
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Asks SdkState for the birthday serial and shows the gift dialog when a CheckBirthdaySerial
     * answer is 1; any other code reports -100. nGroupId is passed on as the screen direction.
     */
    public void checkBirthdaySerial(Activity activity, int nGroupId, BirthdayGiftDialog.ResultListener svrListener) {
        SdkState authCoreTool = new SdkState(activity);
        String _uid = UserDataStore.readUid(activity, true);
        authCoreTool.setResponseListener(new SdkState.ResponseListener() {
            @Override
            public void onResponse(int vipCode, String _v, String pVip, int pChannelID) {
                if (vipCode != 1) {
                    Log.d("NPGameLog", "VIPCode = " + vipCode);
                    svrListener.onResult(-100, "Data read error");
                    return;
                }
                if (pChannelID == ApiAction.CheckBirthdaySerial.getValue())
                    showBirthdayGiftDialog(pVip, pChannelID, nGroupId, svrListener);

            }
        });
        authCoreTool.checkBirthdaySerial(AuthHttpClient.appId, _uid);
    }

    /**
     * Sends WebAccountLogin with the stored Facebook open id when there is one, otherwise with the
     * stored Google open id, plus the stored game uid. The reply reaches setupWebLoginListener and
     * then resultListener.
     */
    public void startLogin(Activity context, ResultListener resultListener) {
        Log.d("NPGameLog", "AppID = " + AuthHttpClient.appId + " , Appkey = ***");
        this.activity = context;
        this.resultListener = resultListener;
        setupWebLoginListener();
        RequestType requestType;
        String openId, openIdChannel;
        if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") == 0 || UserDataStore.readFbOpenId(this.activity, false).length() == 0) {
            DebugLog.debug("NPGameLog", "FastLogin Channel : GooglePlay");
            requestType = RequestType.WebAccountLogin;
            openId = UserDataStore.readOpenId(this.activity, true);
            openIdChannel = "GooglePlay";
        } else {
            DebugLog.debug("NPGameLog", "FastLogin Channel : FB");
            requestType = RequestType.WebAccountLogin;
            openId = UserDataStore.readFbOpenId(this.activity, true);
            openIdChannel = "FB";
        }
        sendLoginRequest(requestType, openId, openIdChannel, "", "", UserDataStore.readGameUid(this.activity, true), "", "");
    }

    /**
     * Must run before any request: it sets activity, the Google client and initialized, and it
     * registers the callbacks on apiClient, which setupToolListListener creates. The app id and
     * key are replaced only when both are non-empty; the lifecycle callback passes empty strings,
     * which keeps the values from init.
     */
    public void create(Activity context, String appid, String appkey, Bundle sdkInfo) {
        this.activity = context;
        if (appid.compareTo("") != 0 && appkey.compareTo("") != 0) {
            AuthHttpClient.appId = appid.toUpperCase().trim();
            AuthHttpClient.appKey = appkey;
        }
        updateBannerSize();
        googleSignInClient = GoogleSignIn.getClient(this.activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
        // Set before the setup methods run; beginLogin, unlockAchievement and submitScore check
        // it.
        initialized = true;
        Log.i("NPGameLog", "createHttpClient");
        loadGoogleAppId();
        setupToolListListener();

        setupImageListener();
        setupHelmetListener();
        setupVipListener();
        setupOpenIdListener();
        setupTransferListener();
        setupFacebookListener();

        setupLoginListener();
        ReceiptVerifyTask.sendLogAsync(this.activity, "Auth", "onCreate", "", "Log", "npplaygamesdkV3_1.8.53");
        // Only logs whether the "GoogleBilling" preferences hold a stored key entry.
        SharedPreferences testData = context.getApplicationContext().getSharedPreferences("GoogleBilling", Context.MODE_PRIVATE);
        String test = "no niceplaykeyjson";
        if (testData.contains("niceplaykeyjson"))
            test = testData.getString("niceplaykeyjson", "");
        DebugLog.info("BACKGROUND", "BACKGROUND data = " + test);
        ReceiptVerifyTask.checkBackground(activity, activity.getApplicationContext());
        // A maintenance dialog left from an earlier activity is dismissed and dropped.
        if (LoginManager2.this.maintainDialog != null) {
            if (LoginManager2.this.maintainDialog.isShowing()) {
                LoginManager2.this.maintainDialog.dismiss();
            }
            LoginManager2.this.maintainDialog = null;
        }

        loginResultCode = getScreenHeight() / 10;
        try {
            Log.d("NPGameLog", "GooglePlayServicesVersionCode = " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        } catch (Exception ex) {
            Log.e("NPGameLog", "Log Google Play Services Version Code Err");
        }
        Log.i("NPGameLog", "npOnCreate end");
    }

    /**
     * Takes the Application so the lifecycle callbacks cover every activity. A language of -1 is
     * replaced by the device's first locale mapped through getLanguageId, so zh_TW gives 1 and
     * fr_FR gives 0. It stores the entry class name in appVersion, registers the callbacks (again
     * on each call), and sets the app id, upper-cased and trimmed, and the key.
     */
    public void init(Application context, String app_id, String app_key, int language, String app_version) {
        if (language == -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                language = this.getLanguageId(context.getResources().getConfiguration().getLocales().get(0));
            else
                language = this.getLanguageId(context.getResources().getConfiguration().locale);
        }
        if (language >= 0)
            this.language = language;
        this.appVersion = app_version;
        context.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        AuthHttpClient.appId = app_id.toUpperCase().trim();
        AuthHttpClient.appKey = app_key;
    }

    /**
     * Same as the five-argument form with -1, so the device locale picks the language.
     */
    public void init(Application context, String app_id, String app_key, String app_version) {
        this.init(context, app_id, app_key, -1, app_version);
    }

    public void setLoginListener(EventListener listener) {
        // The listener is stored only once the shared instance exists. A pending event is replayed
        // only if the pending data is non-empty.
        if (instance != null) {
            this.authListener = listener;
            // Deliver an event that arrived before a listener was set.
            if (StateHolder.pendingData.compareTo("") != 0 && StateHolder.pendingData.length() != 0)
                this.dispatchEvent(StateHolder.pendingMessage, StateHolder.pendingCode, StateHolder.pendingData, StateHolder.pendingBundle);
        }
    }

    /**
     * Stores the tool-list observer in SessionState.toolController.
     */
    public void setToolListHandler(StatusCallback toolObserver) {
        SessionState.toolController = toolObserver;
    }


    /**
     * Acts only when create has run and a Google account is signed in; isSignedIn also reports 2
     * "not sign in" when none is.
     */
    public void unlockAchievement(String achievementID) {
        if (true == LoginManager2.initialized) {
            if (this.isSignedIn()) {
                Games.getAchievementsClient(this.activity, GoogleSignIn.getLastSignedInAccount(this.activity))
                        .unlock(achievementID);
            }
        } else {
            Log.d("NPGameLog", "not init");
        }
    }

    /**
     * Calls increment on the achievements client with the given id and the score as the step
     * count; same preconditions as unlockAchievement.
     */
    public void submitScore(String leaderboardID, int score) {
        if (true == LoginManager2.initialized) {
            if (this.isSignedIn()) {
                Games.getAchievementsClient(this.activity, GoogleSignIn.getLastSignedInAccount(this.activity)).increment(leaderboardID, score);
            }
        } else {
            Log.d("NPGameLog", "not init");
        }
    }

    public void setUserInfo(String userId, String userLevel) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userID", userId);
        map.put("userLevel", userLevel);
        // gameRoleInfo holds JSON with userID and userLevel, for example
        // {"userID":"42","userLevel":"7"}. HashMap gives no fixed key order.
        this.gameRoleInfo = new JSONObject(map).toString();
        // Saving the role info also opens the transfer dialog at state 1 on the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountTransferDialog = new PromptDialog(activity, 300, 200, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                notifyStateWithExtras(1, 0, null);
                accountTransferDialog.show();
            }
        });
    }

    /**
     * Builds the contact page address from the base address plus Appid, UID, Serverid, Role and
     * slang parameters, skipping empty or null values, and opens it in WebViewActivity. Example:
     * role "A1", stored uid "U9", no server, behavior "R" and language 1 append
     * Appid=A1&UID=U9&Role=R&slang=zh-TW. With an empty role, the first parameter starts with "&".
     */
    public void openServicePage(String currentRole, String currentServer, String behavior, int nLanguageIdx) {
        String guid = UserDataStore.readUid(activity, true);
        String serviceUrl = "https://service-webpage.example/Contact/Index?";
        if (currentRole != null && currentRole.compareTo("") != 0) {
            String tempStr = "Appid=" + currentRole;
            serviceUrl = serviceUrl + tempStr;
        }
        if (guid != null && guid.compareTo("") != 0) {
            String tempStr = "&UID=" + guid;
            serviceUrl = serviceUrl + tempStr;
            Log.i("NPToolList", "uid " + guid);
        }
        if (currentServer != null && currentServer.compareTo("") != 0) {
            String tempStr = "&Serverid=" + currentServer;
            serviceUrl = serviceUrl + tempStr;
            Log.i("NPToolList", "serverid " + currentServer);
        }
        if (behavior != null && behavior.compareTo("") != 0) {
            String tempStr = "&Role=" + behavior;
            serviceUrl = serviceUrl + tempStr;
            Log.i("NPToolList", "roleid " + behavior);
        }
        String slang = "en-US";
        // Same id-to-tag mapping as requestMaintainStatus; unknown ids send en-US.
        switch (nLanguageIdx) {
            case 0:
                slang = "en-US";
                break;
            case 1:
                slang = "zh-TW";
                break;
            case 2:
                slang = "zh-CN";
                break;
            case 3:
                slang = "ko-KR";
                break;
            case 4:
                slang = "ja-JP";
                break;
            default:
                slang = "en-US";
                break;
        }
        String tempStr = "&slang=" + slang;
        serviceUrl = serviceUrl + tempStr;
        Log.i("NPToolList", "slang " + slang);

        Log.i("NPGameLog", "serviceUrl = " + serviceUrl);

        openWebPage(this.activity, serviceUrl);
    }

    /**
     * Repeats the stored login without any dialog. A stored Facebook open id sends FBLogin, GOOGLE
     * sends OpenIDLogin with the stored open id and no Google sign-in, and ALDATIA sends
     * GuestLogin with the stored credentials; an empty or other position sends nothing. Skipped
     * while the error dialog is showing.
     */
    public void refreshToken() {
        Log.d("NPGameLog", "start refreshToken");
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            Log.d("NPGameLog", "loginCustomDialog is running");
            return;
        }
        try {
            if ((UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0) && (UserDataStore.readFbOpenId(this.activity, false).length() != 0)) {
                RequestType requestType = RequestType.FBLogin;
                this.facebookAppId = AndroidUtils.getString(this.activity, "facebook_app_id");
                this.facebookOpenId = UserDataStore.readFbOpenId(this.activity, true);
                this.facebookName = UserDataStore.readFbName(this.activity, true);
                sendLoginRequest(requestType, "", "", "", "", "", "", "", "", this.facebookAppId, this.facebookOpenId);
            } else if (UserDataStore.readAuthPosition(this.activity, false).compareTo("") == 0 || UserDataStore.readAuthPosition(this.activity, false).length() == 0) {
                Log.d("NPGameLog", "AuthPosition = " + UserDataStore.readAuthPosition(this.activity, false));
            } else {
                RequestType requestType;
                String openIdChannel, account, openId, password;
                if (UserDataStore.readAuthPosition(this.activity, true).compareTo(ProfileKey.GOOGLE.toString()) == 0) {
                    requestType = RequestType.OpenIDLogin;
                    openId = UserDataStore.readOpenId(this.activity, true);
                    openIdChannel = "GooglePlay";
                    account = "";
                    password = "";
                } else if (UserDataStore.readAuthPosition(this.activity, true).compareTo(ProfileKey.ALDATIA.toString()) == 0) {
                    requestType = RequestType.GuestLogin;
                    openId = "";
                    openIdChannel = "";
                    account = UserDataStore.readAccount(this.activity, true);
                    password = UserDataStore.readPassword(this.activity, true);
                } else {
                    return;
                }
                sendLoginRequest(requestType, openId, openIdChannel, account, password);
            }
        } catch (Exception ex) {
            Log.d("NPGameLog", "Exception = " + ex.toString());
        }
    }

    /**
     * Moves the notification topic subscription to the given language id, only when FirebaseTopic
     * is present and the id differs from fcmLanguage. Example: fcmLanguage 1 and userType 3
     * unsubscribe zh-TW and subscribe ko-KR. While fcmLanguage is still -1, the unsubscribe uses
     * en-US.
     */
    public void onBindResult(int userType) {
        Log.i("NPGameLog", "n" + "Topic = " + fcmLanguage + "Local" + " language = " + UserDataStore.readLanguage(activity, true));

        if (isClassPresent("com.aldatia.asniceplayfcmclient.FirebaseTopic")) {
            Log.i("NPGameLog", "NPFirebaseTopicClass");
            FirebaseTopic notificationTool = new FirebaseTopic();
            if (userType != fcmLanguage) {
                String oldLang = "";
                switch (fcmLanguage) {
                    case 0:
                        oldLang = "en-US";
                        break;
                    case 1:
                        oldLang = "zh-TW";
                        break;
                    case 2:
                        oldLang = "zh-CN";
                        break;
                    case 3:
                        oldLang = "ko-KR";
                        break;
                    case 4:
                        oldLang = "ja-JP";
                        break;
                    default:
                        oldLang = "en-US";
                        break;
                }
                notificationTool.unsubscribeFromTopic(oldLang);

                fcmLanguage = userType;
                String nLang = "";
                switch (fcmLanguage) {
                    case 0:
                        nLang = "en-US";
                        break;
                    case 1:
                        nLang = "zh-TW";
                        break;
                    case 2:
                        nLang = "zh-CN";
                        break;
                    case 3:
                        nLang = "ko-KR";
                        break;
                    case 4:
                        nLang = "ja-JP";
                        break;
                    default:
                        nLang = "en-US";
                        break;
                }
                notificationTool.subscribeToTopic(nLang);
            }
        }
    }

    /**
     * Posts onActivityStop for the stored activity rather than the argument, and clears
     * activityPaused at once on the calling thread, which ends any transfer countdown.
     */
    public void attachActivity(Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onActivityStop(activity);
            }
        });
        this.activityPaused = false;
    }

    /**
     * Optional endpoint overrides come from loginData: a MaintainUrl of "H" becomes
     * "H/api/Open/GetMaintainStatusV3?", and the other two values get their api paths appended;
     * empty values keep the current endpoints. A showing floating tool list is destroyed before
     * the network check and maintenance request start on the UI thread.
     */
    public void launchLoginFlow(Activity resultActivity, String sdkPrefs, String appId, Bundle loginData) {
        Log.i("NPGameLog", "onStart in");
        // sdkPrefs and appId replace the app id and key only when both are non-empty.
        if (sdkPrefs.compareTo("") != 0 && appId.compareTo("") != 0) {
            AuthHttpClient.appId = sdkPrefs.toUpperCase().trim();
            AuthHttpClient.appKey = appId;
        }
        if (loginData != null) {
            String authTicket = loginData.getString("MaintainUrl", "");
            String persistPath = loginData.getString("OpenIDLoginUrlStr", "");
            String authUniqueUrl = loginData.getString("MakeLoginUrlStr", "");
            if (authTicket.compareTo("") != 0)
                AuthHttpClient.maintainStatusUrl = authTicket + "/api/Open/GetMaintainStatusV3?";
            if (persistPath.compareTo("") != 0) AuthHttpClient.loginUrl = persistPath + "/api/MemberV3/OpenID";
            if (authUniqueUrl.compareTo("") != 0)
                AuthHttpClient.guestLoginUrl = authUniqueUrl + "/api/MemberV3/MakeLogin";
        }
        LoginManager2.getInstance().activity = resultActivity;
        if (this.npToolList != null && npToolList.isShowing()) {
            this.npToolList.destroy();
            this.npToolList = null;
        }
        resultActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkNetworkBeforeLogin(activity);
                // The transfer token check runs only at loginStep 5; activityStarted is cleared
                // afterwards either way.
                if (loginStep == 5)
                    requestAccountTransferToken();
                activityStarted = false;
            }
        });
    }

    /**
     * Stores the role and server ids in the static fields.
     */
    public void onLoginCallback(String currentRole, String currentServer) {
        Log.d("NPCheck", "setToolListInfo : RoleID = " + currentRole + " , ServerID = " + currentServer);
        roleId = currentRole;
        serverId = currentServer;
    }

    /**
     * Picks the logout kind and asks for confirmation. closeDialog is passed on as the restart
     * flag for setSwitching.
     */
    public void signOutAccount(boolean closeDialog) {
        Log.d("NPGameLog", "signOutAccount()");
        RequestType nextPosition;
        // A Google logout happens only when the stored position is GOOGLE and an account is signed
        // in. isSignedIn is evaluated only for GOOGLE, so the "not sign in" event fires only then.
        // Otherwise Facebook wins if its open id is set, then a ALDATIA guest; any other position
        // sends nothing.
        if ((UserDataStore.readAuthPosition(this.activity, true).compareTo(ProfileKey.GOOGLE.toString()) != 0)
                || (!isSignedIn())) {
            if (!UserDataStore.readFbOpenId(this.activity, false).isEmpty()) {
                Log.d("NPGameLog", "Facebook Logout");
                nextPosition = RequestType.FBLogout;
            } else if (UserDataStore.readAuthPosition(activity, true).compareTo(ProfileKey.ALDATIA.toString()) != 0)
                return;
            else {
                Log.d("NPGameLog", "Guest Logout");
                nextPosition = RequestType.GuestLogout;
            }
        } else {
            Log.d("NPGameLog", "Google signOutCurreLogout");
            nextPosition = RequestType.GoogleLogout;
        }
        showLogoutDialog(nextPosition, closeDialog);
    }

    /**
     * The silent sign-in result comes back on the activity. Success goes to onGoogleConnected, and
     * failure opens the interactive sign-in, whose result needs handleSignInResult.
     */
    public void signInSilently() {
        Log.d("NPGameLog", "signInSilently()");
        this.googleSignInClient.silentSignIn().addOnCompleteListener(this.activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    // Already signed in.
                    // The signed in account is stored in the task's result.
                    Log.d("NPGameLog", "signInSilently(): success");
                    GoogleSignInAccount signedInAccount = task.getResult();
                    onGoogleConnected(signedInAccount);
                } else {
                    // Haven't been signed-in before. Try the interactive sign-in flow.
                    Log.d("NPGameLog", "signInSilently(): failure", task.getException());
                    startSignInIntent();
                }
            }
        });
    }

    /**
     * Delegates to applyLanguage with the current activity.
     */
    public void setState(int type) {
        applyLanguage(this.activity, type);
    }

    public void bindActivity(Activity context) {
    }

    /**
     * Also opens the switch/bind dialog on the UI thread: screen 1 when Google Play or Facebook is
     * bound, otherwise screen 11. A new dialog is built on each call.
     */
    public void setSwitchEnabled(boolean enabled) {
        this.forceLogin = enabled;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchBindDialog = new PromptDialog(activity, 300, 200, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                int m = checkBoundPlatform("GooglePlay");
                if ((m == 1) || (checkBoundPlatform("FB") == 1)) {
                    notifyState(1, 0);
                } else {
                    notifyState(11, 0);
                }
                switchBindDialog.show();
            }
        });

    }

    /**
     * Shows a non-cancelable relogin choice: the left button starts Google silent sign-in and the
     * right button sends GuestLogin. Gravity 17 is Gravity.CENTER.
     */
    public void onDestroy() {
        String msg = AndroidUtils.getString(this.activity, "np_relogin_confirm_message");
        this.confirmDialog = new PromptDialog(this.activity, 350, 150, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.confirmDialog
                .setGravity(17)
                .setMode(10)
                .setDialogCancelable(false)
                .setTitle(AndroidUtils.getString(this.activity, "np_relogin_title"))
                .setMessage(msg)
                .setLeftButton(AndroidUtils.getString(this.activity, "np_relogin_google"), 10)
                .setRightButton(AndroidUtils.getString(this.activity, "np_relogin_guest"), 10)
                .setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {
                    @Override
                    public void onLeftClick(View view) {
                        confirmDialog.dismiss();
                        signInSilently();
                    }
                })
                .setOnRightClickListener(new PromptDialog.OnRightClickListener() {
                    @Override
                    public void onRightClick(View view) {
                        confirmDialog.dismiss();
                        sendLoginRequest(RequestType.GuestLogin, "", "", "", "");
                    }
                });
        this.confirmDialog.show();
    }

    /**
     * Replaces the static sign-in request code that startSignInIntent and handleSignInResult use.
     */
    public void changeState(int requestCode) {
        googleSignInRequestCode = requestCode;
    }

    /**
     * Dismisses UI tied to the destroyed entry activity. The tool list is destroyed, but the field
     * keeps its reference.
     */
    public void detachActivity(Activity context) {
        if (this.welcomeToast != null && this.welcomeToast.isShowing()) {
            this.welcomeToast.dismiss();
        }
        if (this.npToolList != null && this.npToolList.isShowing()) {
            this.npToolList.destroy();
        }
        if (this.maintainDialog != null) {
            if (this.maintainDialog.isShowing()) {
                this.maintainDialog.dismiss();
            }
            maintainDialog = null;
        }
    }

    /**
     * Logs the stored user data through UserDataStore.logUserData.
     */
    public void clearLocalData(Activity context) {
        UserDataStore.logUserData(context);
    }

    /**
     * Returns whether a last signed-in Google account exists. A false result also reports 2 "not
     * sign in", so every call made only to test the state can send that event.
     */
    public boolean isSignedIn() {
        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(this.activity);
        if (acc != null) {
            return true;
        }

        dispatchEvent("AldaTiaLogin", 2, "not sign in", null);
        return false;
    }

    public void requestAccountTransferToken() {
        // With no stored login time, a new token is requested. For credentials, a stored Facebook
        // open id sends the account alone; without a Google open id, a stored account and password
        // are needed or the method returns; otherwise the Google open id is used. The reply
        // reaches setupTransferListener.
        String tempTime = UserDataStore.readLoginTime(this.activity, false);
        if ((tempTime.compareTo("") == 0) || (tempTime.length() == 0)) {
            String openId, openIdChannel, account, password;
            RequestType requestType;
            if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0) {
                requestType = RequestType.GetAccTransferToken;
                openId = "";
                openIdChannel = "";
                account = UserDataStore.readAccount(this.activity, true);
                password = "";
            } else if (UserDataStore.readOpenId(this.activity, false).compareTo("") == 0) {
                if (UserDataStore.readAccount(this.activity, false).compareTo("") == 0
                        || UserDataStore.readPassword(this.activity, false)
                        .compareTo("") == 0) {
                    Log.d("NPGameLog", "getAccountTransferToken() err");
                    return;
                }
                requestType = RequestType.GetAccTransferToken;
                openId = "";
                openIdChannel = "";
                account = UserDataStore.readAccount(this.activity, true);
                password = UserDataStore.readPassword(this.activity, true);
            } else { //check is google login
                requestType = RequestType.GetAccTransferToken;
                openId = UserDataStore.readOpenId(this.activity, true);
                openIdChannel = "GooglePlay";
                account = "";
                password = "";
            }
            // gameRoleInfo is the JSON built by setUserInfo, and stays null until setUserInfo has
            // been called.
            sendLoginRequest(requestType, openId, openIdChannel, account, password, UserDataStore.readUid(this.activity, true), "", "", gameRoleInfo);
        } else {
            // Age of the stored time in seconds. Example: a time saved 200 seconds ago exceeds
            // 180, so the tokens are cleared; one saved 100 seconds ago shows state 5 with the
            // remaining time.
            long tempLongTime = Long.parseLong(UserDataStore.readLoginTime(this.activity, true));
            tempLongTime = (System.currentTimeMillis() - tempLongTime) / 1000L;
            // The stored login time is treated as stale after three minutes.
            if (tempLongTime > 3L * 60L) {
                // After clearing the tokens, requestAccountTransferToken calls itself. It takes the
                // empty-time branch only if clearing the tokens also empties the stored login time;
                // otherwise it checks the age again.
                if ((!this.activityStarted) || (loginStep != 5)) {
                    UserDataStore.clearLoginTokens(this.activity);
                    requestAccountTransferToken();
                } else {
                    // A started activity at loginStep 5 gets state 6 instead of a new token
                    // request, and both activity flags are reset.
                    UserDataStore.clearLoginTokens(this.activity);
                    notifyStateWithExtras(6, 0, null);
                    this.activityPaused = false;
                    this.activityStarted = false;
                }
            } else {
                notifyStateWithExtras(5, 0, null);
            }
        }
    }

    /**
     * Opens the full tool list page: shows a loading dialog, empties toolItems, decodes the two
     * bitmaps and sends QueryVIP. The VIP answer leads through handleResponse to the bookmark
     * load, which opens NPToolListActivity because toolListPageRequested is set. Does nothing
     * while a page request is pending.
     */
    public void queryVip() {
        if (this.toolListPageRequested) return;
        this.alertDialog = null;
        alertDialog = LoadingDialog.newInstance(this.activity);

        this.alertDialog.setCancelable(false);
        this.alertDialog.show();
        this.toolListPageRequested = true;
        if (toolItems == null)
            toolItems = new ArrayList<ToolBean>();
        loadedCount = 0;
        toolItems.removeAll(toolItems);
        closeButtonBitmap = null;
        bannerBitmap = null;
        closeButtonBitmap = BitmapFactory.decodeResource(this.activity.getResources(), ResourceHelper.getDrawableId(this.activity, "button_banana_close"));
        bannerBitmap = BitmapFactory.decodeResource(this.activity.getResources(), ResourceHelper.getDrawableId(this.activity, "monkeypopup"));
        sendLoginRequest(RequestType.QueryVIP, "", "", "", "", "", UserDataStore.readGameUid(this.activity, true), "");
    }

    /**
     * Restarts the app: relaunches directly on Android 9+, otherwise schedules a relaunch and exits.
     */
    public void refresh() {
        if (Build.VERSION.SDK_INT >= 28) {
            Intent createIntent = this.activity.getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(this.activity.getBaseContext().getPackageName());
            createIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.activity.startActivity(createIntent);
        } else {
            Intent intent = this.activity.getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(this.activity.getBaseContext().getPackageName());
            PendingIntent restartIntent = PendingIntent.getActivity(this.activity.getApplicationContext(),
                    0, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) this.activity.getSystemService(Context.ALARM_SERVICE);
            // The pending intent relaunches the app 500 ms later, after System.exit has ended this
            // process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);
            System.exit(0);
        }
    }
}
