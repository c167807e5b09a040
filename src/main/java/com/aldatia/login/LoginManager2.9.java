package com.aldatia.login;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.c_2;
import com.aldatia.asniceplayfcmclient.FirebaseTopic;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.DebugLog;
import com.aldatia.common.SessionState;
import com.aldatia.common.StateHolder;
import com.aldatia.service.ApiAction;
import com.aldatia.service.LoadingDialog;
import com.aldatia.service.SdkState;
import com.aldatia.toollist_three.floating.FloatingToolList;
import com.aldatia.toollist_three.model.ToolBean;
import com.aldatia.toollist_three.network.BirthdayGiftDialog;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.StatusCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class LoginManager2 {
    public static boolean initialized;
    public static int login_step;
    private static LoginManager2 waitNPLogin;
    public static String roleId = "";
    public static String serverId = "";
    public static Bitmap closeButtonBitmap;
    public static Bitmap bannerBitmap;
    public static String accID = "";
    public static String deviceId = "";
    public static String option = "";
    public static int errorCode;
    public static int viewWidth;
    public static int viewHeight;
    public static int loginResultCode;
    public static int loadedCount;
    public static List<ToolBean> toolItems;
    public static final Map<String, String> extraInfo;
    ResultListener resultListener;
    EventListener authListener;
    AuthHttpClient apiClient;
    public final String gameId;
    public final String facebookSwitchTag;
    public boolean activityStarted;
    private static int GOOGLE_SING_IN = 9001;
    private Activity activity;
    private StateHolder loginModel;
    private LoadingDialog alertDialog;
    private FloatingToolList npToolList;
    private String facebookAppId;
    private String facebookToken;
    private String facebookUserId;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private boolean forceLogin;
    private int language;
    private MessageDialog dialogBuilder;
    private WelcomeToast accountStore;
    private boolean activityPaused;
    private int fcmLanguage;
    private PromptDialog accountTransferDialog;
    private PromptDialog switchBindDialog;
    private PromptDialog errorDialog;
    private PromptDialog confirmDialog;
    private com.google.android.gms.auth.api.signin.c googleSignInClient;
    private int retryCount;
    private String currentScreen;
    private boolean isFriendsLoaded;
    private String appVersion;

    public void checkBirthdaySerial(Activity activity, int nGroupId, BirthdayGiftDialog.ResultListener svrListener) {
        SdkState authCoreTool = new SdkState(activity);
        String _uid = UserDataStore.readUid(activity, true);
        authCoreTool.setResponseListener(new SdkState.ResponseListener() {
            @Override
            public void onResponse(int vipCode, String _v, String pVip, int pChannelID) {
                // Only vipCode 1 counts as success. Anything else reports -100, and responses for
                // other channels are ignored.
                if (vipCode != 1) {
                    Log.d("NPGameLog", "VIPCode = " + vipCode);
                    svrListener.onResult(-100, "Data read error");
                    return;
                }
                if (pChannelID == ApiAction.CheckBirthdaySerial.getValue())
                    onBirthdaySerialChecked(pVip, pChannelID, nGroupId, svrListener);

            }
        });
        authCoreTool.checkBirthdaySerial(AuthHttpClient.appId, _uid);
    }

    public void startLogin(Activity context, ResultListener resultListener) {
        Log.d("NPGameLog", "AppID = " + AuthHttpClient.appId + " , Appkey = ***");
        this.activity = context;
        this.resultListener = resultListener;
        setupWebLoginListener();
        RequestType position;
        String next, old;
        // An empty Facebook open id selects the Google Play channel. Both branches send
        // WebAccountLogin; only the id and the channel label differ.
        if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") == 0 || UserDataStore.readFbOpenId(this.activity, false).length() == 0) {
            DebugLog.debug("NPGameLog", "FastLogin Channel : GooglePlay");
            position = RequestType.WebAccountLogin;
            next = UserDataStore.readOpenId(this.activity, true);
            old = "GooglePlay";
        } else {
            DebugLog.debug("NPGameLog", "FastLogin Channel : FB");
            position = RequestType.WebAccountLogin;
            next = UserDataStore.readFbOpenId(this.activity, true);
            old = "FB";
        }
        sendRequest(position, next, old, "", "", UserDataStore.readGameUid(this.activity, true), "", "");
    }

    public void create(Activity context, String appid, String appkey, Bundle sdkInfo) {
        this.activity = context;
        // The id and key are replaced only when both are non-empty; otherwise the values set by
        // init stay. A null argument throws here.
        if (appid.compareTo("") != 0 && appkey.compareTo("") != 0) {
            AuthHttpClient.appId = appid.toUpperCase().trim();
            AuthHttpClient.appKey = appkey;
        }
        updateBannerSize();
        googleSignInClient = com.google.android.gms.auth.api.signin.a.a(this.activity, new GoogleSignInOptions.a(GoogleSignInOptions.g).c());
        // The flag is set only after the Google client exists; unlockAchievement and submitScore
        // check it before using the client.
        initialized = true;
        Log.i("NPGameLog", "createHttpClient");
        loadGoogleAppId();
        registerQueryListener();

        registerImageListener();
        registerLoginListener();
        registerToolListListener();
        registerBindingListener();
        loadBookmarks();
        registerFacebookListener();

        setupBindListener();
        ReceiptVerifyTask.sendLogAsync(this.activity, "Auth", "onCreate", "", "Log", "npplaygamesdkV3_1.8.53");
        SharedPreferences testData = context.getApplicationContext().getSharedPreferences("GoogleBilling", Context.MODE_PRIVATE);
        String test = "no niceplaykeyjson";
        if (testData.contains("niceplaykeyjson"))
            test = testData.getString("niceplaykeyjson", "");
        DebugLog.info("BACKGROUND", "BACKGROUND data = " + test);
        ReceiptVerifyTask.checkBackground(activity, activity.getApplicationContext());
        // Drops a dialog left from an earlier call, so later checks see null.
        if (LoginManager2.this.dialogBuilder != null) {
            if (LoginManager2.this.dialogBuilder.isShowing()) {
                LoginManager2.this.dialogBuilder.dismiss();
            }
            LoginManager2.this.dialogBuilder = null;
        }

        // Holds a tenth of the screen height: a 1920 px screen gives 192.
        loginResultCode = getScreenHeight() / 10;
        // A failure reading the Play Services version is logged and does not abort create.
        try {
            Log.d("NPGameLog", "GooglePlayServicesVersionCode = " + com.google.android.gms.common.e.a_5);
        } catch (Exception ex) {
            Log.e("NPGameLog", "Log Google Play Services Version Code Err");
        }
        Log.i("NPGameLog", "npOnCreate end");
    }

    public void init(Application context, String app_id, String app_key, int language, String app_version) {
        // -1 means "use the device locale". From Android N the first preferred locale is used,
        // before that the single configured locale.
        if (language == -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                language = this.getLanguageId(context.getResources().getConfiguration().getLocales().get(0));
            else
                language = this.getLanguageId(context.getResources().getConfiguration().locale);
        }
        // A negative language id leaves the previous language unchanged.
        if (language >= 0)
            this.language = language;
        this.appVersion = app_version;
        // Each init call registers the callbacks again, so init is meant to run once per process.
        context.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Unlike create, init overwrites the id and key unconditionally, upper-casing and trimming
        // the id.
        AuthHttpClient.appId = app_id.toUpperCase().trim();
        AuthHttpClient.appKey = app_key;
    }

    public void init(Application context, String app_id, String app_key, String app_version) {
        this.init(context, app_id, app_key, -1, app_version);
    }

    public void setLoginListener(EventListener el2) {
        // The listener is stored only once the shared instance exists. A pending event is replayed
        // only if a model exists and the pending data is non-empty.
        if (waitNPLogin != null) {
            this.authListener = el2;
            if (this.loginModel == null) return;
            // Deliver an event that arrived before a listener was set.
            if (StateHolder.pendingData.compareTo("") != 0 && StateHolder.pendingData.length() != 0)
                this.dispatchEvent(StateHolder.pendingMessage, StateHolder.pendingCode, StateHolder.pendingData, StateHolder.pendingBundle);
        }
    }

    public void setToolListHandler(StatusCallback toolObserver) {
        SessionState.toolController = toolObserver;
    }


    public void unlockAchievement(String achievementID) {
        // Submits only when initialized and signed in. isSignedIn itself dispatches a "not sign
        // in" event when no account is present.
        if (true == LoginManager2.initialized) {
            if (this.isSignedIn()) {
                c_2.a(this.activity, com.google.android.gms.auth.api.signin.a.a(this.activity))
                        .a(achievementID);
            }
        } else {
            Log.d("NPGameLog", "not init");
        }
    }

    public void submitScore(String leaderboardID, int score) {
        if (true == LoginManager2.initialized) {
            if (this.isSignedIn()) {
                c_2.a(this.activity, com.google.android.gms.auth.api.signin.a.a(this.activity)).a(leaderboardID, score);
            }
        } else {
            Log.d("NPGameLog", "not init");
        }
    }

    public void setUserInfo(String userId, String userLevel) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userID", userId);
        map.put("userLevel", userLevel);
        // currentScreen holds JSON with userID and userLevel, for example
        // {"userID":"42","userLevel":"7"}. HashMap gives no fixed key order.
        this.currentScreen = new JSONObject(map).toString();
        // The dialog is created and shown on the UI thread because views belong to it.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountTransferDialog = new PromptDialog(activity, 300, 200, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                notifyStateWithExtras(1, 0, null);
                accountTransferDialog.show();
            }
        });
    }

    public void openServicePage(String currentRole, String currentServer, String behavior, int nLanguageIdx) {
        String guid = UserDataStore.readUid(activity, true);
        String serviceUrl = "https://service-webpage.example/Contact/Index?";
        // Only the first parameter lacks a leading "&". Values are appended as given, so "A1", uid
        // "u", server "s1", role "r" and index 1 give
        // "Appid=A1&UID=u&Serverid=s1&Role=r&slang=zh-TW".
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
        // Indexes 0 to 4 select a locale; any other value falls back to en-US. onBindResult uses
        // the same mapping.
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

    public void refreshToken() {
        Log.d("NPGameLog", "start refreshToken");
        // While errorDialog is on screen, no second login is started beneath it.
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            Log.d("NPGameLog", "loginCustomDialog is running");
            return;
        }
        try {
            // Precedence: a stored Facebook open id first, then the stored auth position. An empty
            // position only logs, and an unrecognised one returns without a request. Any exception
            // is logged and swallowed.
            if ((UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0) && (UserDataStore.readFbOpenId(this.activity, false).length() != 0)) {
                RequestType requestType = RequestType.FBLogin;
                this.facebookAppId = AndroidUtils.getString(this.activity, "facebook_app_id");
                this.facebookToken = UserDataStore.readFbOpenId(this.activity, true);
                this.facebookUserId = UserDataStore.readFbName(this.activity, true);
                sendRequest(requestType, "", "", "", "", "", "", "", "", this.facebookAppId, this.facebookToken);
            } else if (UserDataStore.readAuthPosition(this.activity, false).compareTo("") == 0 || UserDataStore.readAuthPosition(this.activity, false).length() == 0) {
                Log.d("NPGameLog", "AuthPosition = " + UserDataStore.readAuthPosition(this.activity, false));
            } else {
                RequestType position;
                String old2, nameStr, gameUid, old;
                if (UserDataStore.readAuthPosition(this.activity, true).compareTo(ProfileKey.GOOGLE.toString()) == 0) {
                    position = RequestType.OpenIDLogin;
                    gameUid = UserDataStore.readOpenId(this.activity, true);
                    old2 = "GooglePlay";
                    nameStr = "";
                    old = "";
                } else if (UserDataStore.readAuthPosition(this.activity, true).compareTo(ProfileKey.ALDATIA.toString()) == 0) {
                    position = RequestType.GuestLogin;
                    gameUid = "";
                    old2 = "";
                    nameStr = UserDataStore.readAccount(this.activity, true);
                    old = UserDataStore.readPassword(this.activity, true);
                } else {
                    return;
                }
                sendRequest(position, gameUid, old2, nameStr, old);
            }
        } catch (Exception ex) {
            Log.d("NPGameLog", "Exception = " + ex.toString());
        }
    }

    public void onBindResult(int userType) {
        Log.i("NPGameLog", "n" + "Topic = " + fcmLanguage + "Local" + " language = " + UserDataStore.readLanguage(activity, true));

        if (hasAccount("com.aldatia.asniceplayfcmclient.NPFirebaseTopic")) {
            Log.i("NPGameLog", "NPFirebaseTopicClass");
            FirebaseTopic notificationTool = new FirebaseTopic();
            // The old topic is unsubscribed before the new one is subscribed; an unchanged index
            // does nothing. Indexes outside 0 to 4 map to en-US on both sides, so switching from 7
            // to 9 unsubscribes and resubscribes en-US.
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

    public void attachActivity(Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This posts onActivityStop for the stored activity, not the one passed in. Called
                // off the UI thread, activityPaused is cleared before the runnable runs.
                onActivityStop(activity);
            }
        });
        this.activityPaused = false;
    }

    public void launchLoginFlow(Activity resultActivity, String sdkPrefs, String appId, Bundle loginData) {
        Log.i("NPGameLog", "onStart in");
        if (sdkPrefs.compareTo("") != 0 && appId.compareTo("") != 0) {
            // The second argument becomes the app id and the third the app key; both must be
            // non-empty to replace the current ones.
            AuthHttpClient.appId = sdkPrefs.toUpperCase().trim();
            AuthHttpClient.appKey = appId;
        }
        if (loginData != null) {
            String authTicket = loginData.getString("MaintainUrl", "");
            String persistPath = loginData.getString("OpenIDLoginUrlStr", "");
            String authUniqueUrl = loginData.getString("MakeLoginUrlStr", "");
            // Each URL is overridden only when its base is non-empty. The fixed API path is
            // appended to the base, so a base with a trailing slash yields a double slash.
            if (authTicket.compareTo("") != 0)
                AuthHttpClient.maintainStatusUrl = authTicket + "/api/Open/GetMaintainStatusV3?";
            if (persistPath.compareTo("") != 0) AuthHttpClient.loginUrl = persistPath + "/api/MemberV3/OpenID";
            if (authUniqueUrl.compareTo("") != 0)
                AuthHttpClient.guestLoginUrl = authUniqueUrl + "/api/MemberV3/MakeLogin";
        }
        // The activity is set on the shared instance, which need not be this object.
        LoginManager2.getInstance().activity = resultActivity;
        if (this.npToolList != null && npToolList.isShowing()) {
            this.npToolList.destroy();
            this.npToolList = null;
        }
        resultActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkNetworkBeforeLogin(activity);
                // The transfer token check runs only at login_step 5; activityStarted is cleared
                // afterwards either way.
                if (login_step == 5)
                    clearCache();
                activityStarted = false;
            }
        });
    }

    public void onLoginCallback(String currentRole, String currentServer) {
        Log.d("NPCheck", "setToolListInfo : RoleID = " + currentRole + " , ServerID = " + currentServer);
        roleId = currentRole;
        serverId = currentServer;
    }

    public void signOut3(boolean closeDialog) {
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
        sendLogoutRequest(nextPosition, closeDialog);
    }

    public void onPause() {
        Log.d("NPGameLog", "signInSilently()");
        this.googleSignInClient.b().a(this.activity, new com.google.android.gms.d.c<GoogleSignInAccount>() {
            @Override
            public void a(com.google.android.gms.d.h<GoogleSignInAccount> task) {
                if (task.b()) {
                    // Already signed in.
                    // The signed in account is stored in the task's result.
                    Log.d("NPGameLog", "signInSilently(): success");
                    GoogleSignInAccount signedInAccount = task.d();
                    onGoogleConnected(signedInAccount);
                } else {
                    // Haven't been signed-in before. Try the interactive sign-in flow.
                    Log.d("NPGameLog", "signInSilently(): failure", task.e());
                    startSignInIntent();
                }
            }
        });
    }

    public void setState(int type) {
        applyLanguage(this.activity, type);
    }

    public void bindActivity(Activity context) {
    }

    public void setSwitchEnabled(boolean enabled) {
        this.forceLogin = enabled;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchBindDialog = new PromptDialog(activity, 300, 200, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                int m = checkBoundPlatform("GooglePlay");
                // A result of 1 for either platform counts as bound and selects state 1; otherwise
                // state 11 is shown.
                if ((m == 1) || (checkBoundPlatform("FB") == 1)) {
                    notifyState(1, 0);
                } else {
                    notifyState(11, 0);
                }
                switchBindDialog.show();
            }
        });

    }

    public void onDestroy() {
        String msg = AndroidUtils.getString(this.activity, "np_relogin_confirm_message");
        // The dialog cannot be dismissed by tapping outside. Left retries Google through silent
        // sign-in, right logs in as guest.
        this.confirmDialog = new PromptDialog(this.activity, 350, 150, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.confirmDialog
                .setGravity(17)
                .setTextSize(10)
                .setCancelOutside(false)
                .setTitleText(AndroidUtils.getString(this.activity, "np_relogin_title"))
                .setMessageText(msg)
                .setLeftButton(AndroidUtils.getString(this.activity, "np_relogin_google"), 10)
                .setRightButton(AndroidUtils.getString(this.activity, "np_relogin_guest"), 10)
                .setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {
                    @Override
                    public void onClick5(View view) {
                        confirmDialog.dismiss();
                        onPause();
                    }
                })
                .setOnRightClickListener(new PromptDialog.OnRightClickListener() {
                    @Override
                    public void onClick6(View view) {
                        confirmDialog.dismiss();
                        sendRequest(RequestType.GuestLogin, "", "", "", "");
                    }
                });
        this.confirmDialog.show();
    }

    public void changeState(int requestCode) {
        // The request code is static, so it is shared by every instance.
        GOOGLE_SING_IN = requestCode;
    }

    public void detachActivity(Activity context) {
        // Closes each overlay this manager may show, so none remains over the activity.
        if (this.accountStore != null && this.accountStore.isShowing()) {
            this.accountStore.dismiss();
        }
        if (this.npToolList != null && this.npToolList.isShowing()) {
            this.npToolList.destroy();
        }
        if (this.dialogBuilder != null) {
            if (this.dialogBuilder.isShowing()) {
                this.dialogBuilder.dismiss();
            }
            dialogBuilder = null;
        }
    }

    public void clearLocalData(Activity context) {
        UserDataStore.logUserData(context);
    }

    /**
     * Besides answering, this sends event code 2 to the listener whenever no Google account is
     * signed in.
     */
    public boolean isSignedIn() {
        GoogleSignInAccount acc = com.google.android.gms.auth.api.signin.a.a(this.activity);
        if (acc != null) {
            return true;
        }

        dispatchEvent("AldaTiaLogin", 2, "not sign in", null);
        return false;
    }

    public void clearCache() {
        String tempTime = UserDataStore.readLoginTime(this.activity, false);
        if ((tempTime.compareTo("") == 0) || (tempTime.length() == 0)) {
            String tempOpenID, ssoToken, nickName, pwCode;
            RequestType tempRole;
            // Branch order sets precedence: a Facebook open id wins, then account plus password
            // when there is no Google open id, then the Google open id.
            if (UserDataStore.readFbOpenId(this.activity, false).compareTo("") != 0) {
                tempRole = RequestType.GetAccTransferToken;
                tempOpenID = "";
                ssoToken = "";
                nickName = UserDataStore.readAccount(this.activity, true);
                pwCode = "";
            } else if (UserDataStore.readOpenId(this.activity, false).compareTo("") == 0) {
                // With no Google open id, both account and password must be non-empty, or no
                // request is sent.
                if (UserDataStore.readAccount(this.activity, false).compareTo("") == 0
                        || UserDataStore.readPassword(this.activity, false)
                        .compareTo("") == 0) {
                    Log.d("NPGameLog", "getAccountTransferToken() err");
                    return;
                }
                tempRole = RequestType.GetAccTransferToken;
                tempOpenID = "";
                ssoToken = "";
                nickName = UserDataStore.readAccount(this.activity, true);
                pwCode = UserDataStore.readPassword(this.activity, true);
            } else { //check is google login
                tempRole = RequestType.GetAccTransferToken;
                tempOpenID = UserDataStore.readOpenId(this.activity, true);
                ssoToken = "GooglePlay";
                nickName = "";
                pwCode = "";
            }
            // currentScreen is the JSON built by setUserInfo, and stays null until setUserInfo has
            // been called.
            sendRequest(tempRole, tempOpenID, ssoToken, nickName, pwCode, UserDataStore.readUid(this.activity, true), "", "", currentScreen);
        } else {
            // The stored login time is read as epoch milliseconds, and the elapsed time is turned
            // into seconds. A value stored 200,000 ms ago gives 200 s, which is over the 180 s
            // limit. A stored value that is not a number makes Long.parseLong throw.
            long tempLongTime = Long.parseLong(UserDataStore.readLoginTime(this.activity, true));
            tempLongTime = (System.currentTimeMillis() - tempLongTime) / 1000L;
            // The stored login time is treated as stale after three minutes.
            if (tempLongTime > 3L * 60L) {
                // After clearing the tokens, clearCache calls itself. It takes the empty-time
                // branch only if clearing the tokens also empties the stored login time; otherwise
                // it checks the age again.
                if ((!this.activityStarted) || (login_step != 5)) {
                    UserDataStore.clearLoginTokens(this.activity);
                    clearCache();
                } else {
                    // A started activity at login_step 5 gets state 6 instead of a new token
                    // request, and both activity flags are reset.
                    UserDataStore.clearLoginTokens(this.activity);
                    notifyStateWithExtras(6, 0, null);
                    this.activityPaused = false;
                    this.activityStarted = false;
                }
            } else {
                // A login time under three minutes old is reused: state 5 is reported and no
                // request is sent.
                notifyStateWithExtras(5, 0, null);
            }
        }
    }

    public void queryVip() {
        // The flag is set before the request goes out, so a second call returns at once even while
        // the first is pending.
        if (this.isFriendsLoaded) return;
        this.alertDialog = null;
        alertDialog = LoadingDialog.newInstance(this.activity);

        this.alertDialog.setCancelable(false);
        this.alertDialog.show();
        this.isFriendsLoaded = true;
        if (toolItems == null)
            toolItems = new ArrayList<ToolBean>();
        loadedCount = 0;
        // Removing the list from itself empties it.
        toolItems.removeAll(toolItems);
        closeButtonBitmap = null;
        bannerBitmap = null;
        closeButtonBitmap = BitmapFactory.decodeResource(this.activity.getResources(), ResourceHelper.getDrawableId(this.activity, "button_banana_close"));
        bannerBitmap = BitmapFactory.decodeResource(this.activity.getResources(), ResourceHelper.getDrawableId(this.activity, "monkeypopup"));
        sendRequest(RequestType.QueryVIP, "", "", "", "", "", UserDataStore.readGameUid(this.activity, true), "");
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
            // The one-shot relaunch fires 500 ms after the process exits, for example at now + 500
            // when now is the current epoch millisecond.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);
            System.exit(0);
        }
    }

    public interface EventListener {
        void onResult(String title, int action, String message, Bundle info);
    }

    public interface ResultListener {
        void onResult(int code, String message, Bundle method);
    }
}
