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

import com.facebook.a_2;
import com.facebook.login.LoginManager;
import com.google.android.gms.games.o;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.AsyncImageLoader;
import com.aldatia.common.BannerSizeCalculator;
import com.aldatia.common.CacheStore;
import com.aldatia.common.MembershipDialogFragment;
import com.aldatia.common.PermissionDialogFragment;
import com.aldatia.common.StateHolder;
import com.aldatia.dialog.LoadingDialog;
import com.aldatia.toollist_three.floating.FloatingToolList;
import com.aldatia.toollist_three.model.ToolBean;
import com.aldatia.toollist_three.network.BirthdayGiftDialog;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class LoginManager2 {
    private static LoginManager2 instance;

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
    public static Bitmap closeButtonBitmap;
    public static Bitmap bannerBitmap;
    public static String userId = "";
    public static String userToken = "";
    public static int loginType;
    public static int platformType;
    public static int loginResultCode;
    public static String accountName = "";
    public static String accountType = "";
    public static String serverId = "";

    private int language = -1;
    private int fcmLanguage = -1;

    LoginManager2.EventListener authListener = null;
    LoginManager2.ResultListener resultListener = null;

    private o gamesClient;
    private com.facebook.e fbCallbackManager = null;
    private com.google.android.gms.auth.api.signin.c googleSignInClient;
    private static int googleSignInRequestCode = 9001;
    private static int facebookRequestCode = 5001;
    public static int permissionRequestCode = 9002;

    private Activity activity;
    AuthHttpClient apiClient = null;
    private StateHolder loginModel = null;

    private String googleId = "";
    private String displayName = "";

    private String bindAccountId = "";
    private String bindPlatform = "";
    private String googleAccessToken = "";
    private String appVersion = "";
    private String accountData = "";
    private String tokenData = "";

    private PromptDialog accountTransferDialog = null;          // 帳號轉移
    private PromptDialog switchBindDialog = null;               // 切換綁定
    private PromptDialog loadingDialog = null;
    private PromptDialog errorDialog = null;                    // 連線失敗
    private PromptDialog logoutDialog = null;
    private PromptDialog confirmDialog = null;
    private MessageDialog dialogBuilder = null;
    private BaseNiceDialog webViewHelper = null;
    private CacheStore cacheStore = null;
    private PermissionDialogFragment progressDialog = null;
    private String currentScreen = "";
    public boolean activityStarted = false;
    private boolean isFirstLaunch = true;

    private boolean googleSignInPending = false;
    private boolean bindPending = false;
    private boolean activityPaused = true;
    private boolean isStopped = false;
    private boolean isPaused = false;
    private int layoutType = 0;
    private static int pendingAction = 0;
    private boolean isTouchEnabled = true;

    private int bannerWidth;
    private int bannerHeight;
    private String currentAccount = "";

    private AsyncImageLoader imageLoader = null;
    private LruCache<String, Bitmap> bitmapCache;
    private MembershipDialogFragment membershipDialog;

    /**
     * The wrapper synchronizes single calls only. Iterating over this list still needs a
     * synchronized block on the list itself.
     */
    private List<Activity> activityStack = Collections.synchronizedList(new LinkedList<Activity>());
    private WelcomeToast accountStore = null;
    private BirthdayGiftDialog bannerView = null;
    private FloatingToolList npToolList = null;
    private List<String> functionList = null;
    int loginRetry = 0;
    private String facebookAppId = "";
    private String facebookToken = "";
    private String facebookUserId = "";
    private JSONArray bookmarkJson = null;
    private boolean isFriendsLoaded = false;
    private Bundle extras = null;
    GoldVipDialogHolder networkChecker = null;
    private Bundle maintainBundle = null;
    private LoadingDialog alertDialog = null;
    private int retryIntervalMs = 0;
    private int maxRetryCount = 0;
    private int bannerStatus = 0;
    private boolean isLoginVisible = false;
    private boolean finishedFlag = false;
    private boolean isRefreshing = false;
    private String[] requiredPermissions = null;
    private List<String> deniedPermissions = null;
    private String currentNickname = "";
    private boolean isNetworkAvailable = false;
    private boolean forceLogin = true;
    private long lastRefreshTime;
    private long lastRequestTime;

    public static int pendingRequestCode = -1;
    public static int pendingResultCode = -1;
    public static int loginStep;
    public static boolean isLoginSuccess;
    /**
     * Bind success starts as true, while login success starts as false.
     */
    public static boolean isBindSuccess = true;

    private Class<?>  activityClass = null;

    private final String gameKey = "AldaTiaLogin";
    public final String gameId = "NPGoogleSwitch";
    public final String facebookSwitchTag = "NPFBSwitch";
    public final String informalLoginTag = "NPInformalLogin";
    private int retryCount = 0;

    public static final Map<String, String> classNames;
    static
    {
        // The map is wrapped unmodifiable below, so a later put throws
        // UnsupportedOperationException.
        Map<String, String> map = new HashMap<String, String>();
        map.put("Toollist", "com.aldatia.toollist_three.main.NPToolListActivity");
        map.put("Chatroom", "com.aldatia.chat_three.NPChatActivity");
        classNames = Collections.unmodifiableMap(map);
    }

    /*
    Activity Lifecycle
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity ac) {
            Log.i("NPGameLog", "onPause");

            // This checks the activity held by getActivity(), not the paused one, so any
            // activity's pause goes on to markActivityStarted while the entry activity is current.
            if (!isEntryActivity(getActivity())) {return;}

            markActivityStarted(ac);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("NPGameLog", "onStop");
            if (!isEntryActivity(getActivity())) {return;}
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
            // Removal from activityStack comes before the entry check, so every destroyed activity
            // leaves the stack, not only the entry one.
            if (activityStack.contains(activity)) { popActivity(activity); }
            if (!isEntryActivity(activity)) {return;}
            detachActivity(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // This runs for every created activity, before the entry check.
            clearLocalData(activity);

            Log.i("NPGameLog", "onCreate");
            Log.i("NPGameLog", "ClassName : " + activity.getLocalClassName());
            Log.i("NPGameLog", "SDK_VERSION : npplaygamesdkV3_1.8.53");

            // Every created activity is pushed here, before the entry check, and popped again in
            // onActivityDestroyed.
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
            // Language setup runs for every started activity; only launchLoginFlow is limited to
            // the entry activity.
            initLanguage(activity);
            if (!isEntryActivity(getActivity())) {return;}
            launchLoginFlow(activity, "", "", null);
        }
    };

    public interface EventListener {
        void onResult(String eventType, int requestCode, String message, Bundle data);
    }

    public interface ResultListener {
        void onResult(int requestCode, String message, Bundle data);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 888 updates the countdown, using the stored times; every message still
            // reaches super.
            if (msg.what == 888) {
                updateCountdown(lastRefreshTime, lastRequestTime);
            }
            super.handleMessage(msg);
        }
    };

    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details page for this app's own package.
        Uri uri = Uri.parse("package:" + AndroidUtils.getPackageName2(activity));
        i.setData(uri);
        activity.startActivity(i);
    }

    private void showBindPrompt() {
        // All four values must be non-empty. The check reads with false, the request with true.
        // Otherwise the game receives event -21.
        if (bindAccountId.compareTo("") != 0 && bindPlatform.compareTo("") != 0 && UserDataStore.readAccount(activity, false).compareTo("") != 0 && UserDataStore.readUid(activity, false).compareTo("") != 0) {
            sendRequest(RequestType.BindingOpenID, bindAccountId, bindPlatform, UserDataStore.readAccount(activity, true), "", UserDataStore.readUid(activity, true), "");
        } else {
            // 帳號綁定異常
            dispatchEvent(gameKey, -21, "綁定錯誤", null);
        }
    }

    private void clearSession() {
        activity.runOnUiThread(new Runnable(){
            public void run(){
                if (errorDialog == null) {
                    errorDialog = new PromptDialog(activity, 300, 150, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                }
                // Both the close and the primary button do the same thing: dismiss, wait one
                // second on the UI thread, then run the network check again.
                errorDialog.setSize(300, 150).setGravity(Gravity.CENTER).setMode(1).setTitle(AndroidUtils.getString(activity, "warning")).setMessage(AndroidUtils.getString(activity, "network_error")).setOnCloseClickListener(
                        new PromptDialog.OnCloseClickListener(){
                            @Override
                            public void onClick3(View v1) {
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
                            public void onClick4(View v) {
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

        // These dismissals run on the calling thread right after the error dialog is posted, not
        // inside the runnable.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        if (switchBindDialog != null && switchBindDialog.isShowing()) {
            switchBindDialog.dismiss();
            // Closing the switch-bind dialog is reported to the game as -26.
            dispatchEvent(gameKey, -26, "SwitchBindDialogClose", null);
        }

        if (accountTransferDialog != null && accountTransferDialog.isShowing()) {
            accountTransferDialog.dismiss();
            // Closing the transfer dialog resets loginStep to 0 before reporting -35.
            loginStep = 0;
            dispatchEvent(gameKey, -35, "AccountTransferDialogClose", null);
        }
    }

    private void applyLanguage() {
        String response = "INIT";
        // handleSwitchResponse always receives "INIT"; the local is reused for the language tag
        // afterwards.
        handleSwitchResponse(response, "");

        // Ids 1 to 4 match getLanguageId. Any other value, including the initial -1 and 0, falls
        // to en-US. For example, Locale.JAPAN gives 4, which becomes "ja-JP".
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

        // apiClient must be set before this runs, because it is dereferenced with no null check
        // here.
        apiClient.setLanguage(response);
    }

    private void updateBannerSize() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int h = dm.heightPixels;
        int w = dm.widthPixels;
        Bundle result;
        // The longer side always goes first to calculate. For a 1080x2340 portrait screen the call
        // is calculate("", 2340, 1080); the short-side result becomes the width and layoutType is
        // 1. A square screen takes the landscape branch.
        if (h > w) {
            result = BannerSizeCalculator.calculate("", h, w);
            bannerWidth = result.getInt("bannershortside");
            Log.d("NPGameLog", "直的helmetWidth = " + bannerWidth);
            bannerHeight = result.getInt("bannerlongside");
            Log.d("NPGameLog", "直的helmetHeight = " + bannerHeight);
            layoutType = 1;
        } else {
            result = BannerSizeCalculator.calculate("", w, h);
            bannerWidth = result.getInt("bannerlongside");
            Log.d("NPGameLog", "橫的helmetWidth = " + bannerWidth);
            bannerHeight = result.getInt("bannershortside");
            Log.d("NPGameLog", "橫的helmetHeight = " + bannerHeight);
            layoutType = 0;
        }
    }

    private void pauseAuth() {
        if (apiClient != null) {
            apiClient.pause();
        } else {
            Log.i("NPGameLog", "authhttpclient null");
        }
    }

    private void resumeAuth() {
        if (apiClient != null) {
            apiClient.resume();
        } else {
            Log.i("NPGameLog", "authhttpclient null");
        }
    }

    private void openToolList() {
        activity.runOnUiThread(new Runnable(){
            public void run(){
                Log.i("AuthLocalCache", "showToolListButton()");
                // Nothing happens if npToolList is null. Extras are only replaced when non-null,
                // so earlier extras stay in place otherwise.
                if (npToolList != null) {
                    if (extras != null) {
                        npToolList.setExtras(extras);
                    }
                    npToolList.setFunctionList(functionList);
                    npToolList.attach(activity, closeButtonBitmap, bannerBitmap, loginResultCode);
                    npToolList.show();
                }
            }
        });
    }

    /**
     *  Get current device screen height in pixels
     */
    private int getScreenHeight() {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    private boolean isFacebookLoggedIn() {
        a_2 accessToken = a_2.a();
        // Both a token object and a non-empty value from g() are needed to count as logged in.
        boolean isLoggedIn = (accessToken != null) && !accessToken.g().isEmpty();
        return isLoggedIn;
    }

    private void logOutFacebook() {
        // logOut is only called when a Facebook session exists.
        if (isFacebookLoggedIn()) {
            Log.i("TAG_FB", "isLoggedIn() = " + isFacebookLoggedIn());
            LoginManager.getInstance().logOut() ;
        }
    }

    private Boolean isAutoLoginDisabled() {
        String result = UserDataStore.readPrivacyStatus(activity, true);
        // This returns false only when the stored privacy status parses to a non-zero integer. An
        // empty value counts as disabled. A non-numeric value makes parseInt throw
        // NumberFormatException.
        if (!result.equals("") && result.length() != 0 && Integer.parseInt(result) != 0) {
            return false;
        } else {
            return true;
        }
    }

    private void loadGoogleAppId() {
        try {
            // This local shadows the gameId field. If the lookup throws, the exception is only
            // logged and currentAccount keeps its previous value.
            String gameId = AndroidUtils.getString(activity, "app_id");
            currentAccount = gameId;
            Log.i("NPGameLog", "google app_id = " + currentAccount);
        } catch (Exception e) {
            Log.d("NPGameLog", "Exception : " + e.toString());
        }
    }

    private int getLanguageId(Locale locale) {
        // Both an exact Locale match and a substring match are accepted, so a script-tagged locale
        // such as zh-Hant-TW, whose toString is "zh_TW_#Hant", still maps to 1. These ids must
        // stay in step with the switch in applyLanguage.
        if ( locale.equals(Locale.TAIWAN) || locale.toString().contains("zh_TW") ) {
            return 1;
        } else if ( locale.equals(Locale.CHINA) || locale.toString().contains("zh_CN") ) {
            return 2;
        } else if ( locale.equals(Locale.KOREA) || locale.toString().contains("ko_KR") ) {
            return 3;
        } else if ( locale.equals(Locale.JAPAN) || locale.toString().contains("ja_JP")) {
            return 4;
        } else {
            return 0;
        }
    }

    public static LoginManager2 getInstance2() {
        Log.i("NPGameLog", "getInstance()");
        // The instance is created on the first call; later calls return the same object.
        if (instance == null) {
            instance = new LoginManager2();
        }
        return instance;
    }
}
