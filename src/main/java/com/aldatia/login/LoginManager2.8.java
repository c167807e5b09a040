package com.aldatia.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.aldatia.asniceplayfcmclient.FirebaseTopic;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.ErrorReporter;
import com.aldatia.common.PermissionDialogFragment;
import com.aldatia.vip.ApiAction;
import com.aldatia.vip.GoldVipDialog;
import com.aldatia.vip.SdkState;
import com.aldatia.toollist_three.floating.FloatingToolList;
import com.aldatia.toollist_three.model.ToolBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LoginManager2 {
    private static int googleSignInRequestCode = 9001; // Request code for Google sign-in
    public static int permissionRequestCode = 9002;

    private static LoginManager2 instance;

    /**
     * Set while a permission request is outstanding and cleared when its result arrives.
     */
    private boolean isNetworkAvailable;
    /**
     * After a permission result, true when no denied permission may be asked again.
     */
    private boolean isRefreshing;
    /**
     * Created on first use by requestMissingPermissions on API 23 and later; null until then.
     */
    private List<String> deniedPermissions;
    private String[] requiredPermissions;
    private Bundle maintainBundle;

    private boolean bindPending;
    private boolean googleSignInPending;
    private String currentNickname;
    public static String accountId2 = "";

    private int language;
    private int fcmLanguage;

    public static List<ToolBean> toolItems;

    private int retryIntervalMs;
    private int maxRetryCount;

    public final String gameId;
    public static String memberVersion = "";

    private FloatingToolList npToolList;
    public boolean activityStarted;

    public interface EventListener {
        void onResult(String key, int code, String message, Bundle extras);
    }

    public interface ResultListener {
        void onResult(int code, String message, Bundle extras);
    }
    public static int lastErrorCode2;

    public static boolean bindSuccess = false;
    public static int loginResultCode;

    public static String gameName = "";
    public static String defaultTitle = "";
    public static String defaultMessage = "";

    ResultListener resultListener;
    AuthHttpClient apiClient;
    private Activity activity;

    /**
     * 初始化帳號遷移監聽器
     */
    private void setupTransferListener() {
        Log.e("NPGameLog", "createTransferHttpClient");
        // All three setup methods share one lazily created apiClient, so their callbacks sit on
        // the same client whichever runs first.
        if(apiClient == null) apiClient = new AuthHttpClient(activity);
        apiClient.setAccountMigrateCallback(new AuthHttpClient.AccountMigrateCallback(){

            @Override
            public void onResult(int returnCode, String returnMsg, String callback, int Request) {
                Log.i("NPGameLog", "setTransferHttpListener");
                switch (returnCode) {
                    case 1:
                        if(Request == RequestType.GetAccTransferToken.getValue()){
                            // Called directly on the callback's thread, unlike the branches posted
                            // through runOnUiThread; the same holds for handleDeactivateResponse
                            // below.
                            handleFacebookResponse(callback, Request);
                        }
                        else if(Request == RequestType.UseAccountMigrate.getValue()){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Migration login is sent only when a non-empty open id is
                                    // stored; otherwise the chain stops after the log line.
                                    if(UserDataStore.readOpenId(activity, false).compareTo("") != 0
                                            && UserDataStore.readOpenId(activity, false).length() != 0){
                                        sendRequest(RequestType.AccountMigrateLogin,
                                                UserDataStore.readOpenId(activity, true),
                                                "GooglePlay", "", "");
                                    } else {
                                        Log.d("NPGameLog","getOpenID is null");
                                    }
                                }
                            });
                        }
                        else if(Request == RequestType.AccountMigrateLogin.getValue()){
                            handleDeactivateResponse(callback, Request);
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
                                // Unlisted codes report state 13 and pass returnCode as the second
                                // value.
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
    private void setupBindListener() {
        if(apiClient == null) apiClient = new AuthHttpClient(activity);
        apiClient.setVipCallback(new AuthHttpClient.VipCallback(){

            @Override
            public void onResult(int returnCode, String returnMsg, String callback, int Request) {
                // bindSuccess is static and set before handleResponse, so handleResponse reads
                // this response's outcome. handleResponse runs for every code, not only success.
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
        if(apiClient == null) apiClient = new AuthHttpClient(activity);
        apiClient.setWebAccountCallback(new AuthHttpClient.WebAccountCallback(){
            @Override
            public void onResult(int returnCode, String returnMsg, String callback, int Request) {
                switch (returnCode) {
                    case 1:
                        // Success is handled on the callback's thread; only the failure branch is
                        // posted to the UI thread.
                        handleCallbackString(callback);
                        break;
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "GetWebAccountLogin Fail (" + returnCode + ")", Toast.LENGTH_LONG).show();
                                // resultListener may be unset, and the failure then shows only the
                                // toast.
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
     * Reports whether memberVersion is numerically newer than the stored one. The first call with
     * nothing stored saves the current value and reports false. Example: stored "3" with current
     * "5" gives true; stored "5" with current "3", or equal values, give false.
     */
    private boolean isVersionChanged() {
        try {
            String memberPreviousVersion = UserDataStore.readMemberVersion(activity,true);
            if (memberPreviousVersion.equals("")) {
                // Store initial version
                UserDataStore.setMemberVersion(activity, memberVersion);
                return false;
            } else {
                // Both values must parse as int. A non-numeric value throws NumberFormatException,
                // which the catch below turns into false.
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
        // goes straight on to handleLoginError with the maintenance values. maintainBundle must be
        // non-null whenever a path reaches handleLoginError.
        if (requiredPermissions == null || android.os.Build.VERSION.SDK_INT <= 22) {
            handleLoginError(maintainBundle.getInt("MaintainStatus"), maintainBundle.getString("MaintainTitle"), maintainBundle.getString("MaintainAnnouncement"));
        } else {
            // Returns while a permission request is outstanding. The dialog's click sets
            // isNetworkAvailable before asking the system, and handlePermissionResult clears it,
            // so a repeated call cannot stack a second dialog or request.
            if (isNetworkAvailable) {
                return;
            }
            if (deniedPermissions == null) {
                deniedPermissions = new ArrayList<>();
            }
            // Brings the list up to date. Missing permissions are added once and ones granted
            // since the last pass are removed, so it holds no duplicates.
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
            // Any missing permission shows the status 160 dialog; an empty list lets login
            // continue.
            if (deniedPermissions.size() > 0) {
                int status = 160;
                showPermissionDialog(1,
                        currentNickname,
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
                handleLoginError(maintainBundle.getInt("MaintainStatus"), maintainBundle.getString("MaintainTitle"), maintainBundle.getString("MaintainAnnouncement"));
            }
        }
    }

    /**
     * Subscribes to one language topic, and only when hasAccount returns true for the given class
     * name; otherwise fcmLanguage is not updated either. Earlier topics are not unsubscribed here.
     * Example: 3 subscribes to "ko-KR", and 7 falls back to "en-US".
     */
    public void setFirebaseTopicLanguage(int language) {
        boolean NPFirebaseTopicClassExist = hasAccount("com.aldatia.asniceplayfcmclient.NPFirebaseTopic");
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
        Log.d("NPGameLog", "onActivityResult");
        if (requestCode == googleSignInRequestCode) {
            Log.d("NPGameLog", "resultCode = " + resultCode);
            if (data == null) {
                Log.d("NPError", "RC_SIGN_IN onActivityResult Intent data is null ");
            } else {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                // On success the account is read a second time through GoogleSignIn. An
                // ApiException there is reported, the loading view dismissed and a plain error
                // dialog shown on the UI thread.
                if (result != null && result.isSuccess()) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                    try {
                        onGoogleConnected(task.getResult(ApiException.class));
                    } catch (ApiException e) {
                        ErrorReporter.report(activity,
                                "Google Auth",
                                "onActivityResult",
                                "",
                                "Exception",
                                e.toString());
                        dismissLoading();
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
                    // A cancelled binding only clears its flag; no login or guest fallback
                    // follows.
                    if (bindPending) {
                        bindPending = false;
                    } else {
                        // While a Google sign-in is pending and the stored auth position is
                        // GOOGLE, the sign-in intent starts again and the flag stays set, so every
                        // further failure starts it again.
                        if (googleSignInPending) {
                                if (UserDataStore.readAuthPosition(activity, true)
                                        .compareTo(ProfileKey.GOOGLE.toString())==0) {
                                    startSignInIntent();
                                } else {
                                    googleSignInPending = false;
                                }
                        } else {
                            // A signed-in state with a failed result signs out first; otherwise
                            // the user falls back to a guest login request.
                            if (isSignedIn()) {
                                ErrorReporter.report(activity, "Google Auth", "onActivityResult", "", "Log", "是登入狀態但登入失敗，登出在呼叫google登入");
                                Log.w("NPGameLog", "是登入狀態但登入失敗");
                                signOut2();
                                onPause();
                            } else {
                                Log.w("NPGameLog", "登入取消OR失敗後快速註冊");
                                sendRequest(RequestType.GuestLogin, "", "", "", "");
                            }
                        }
                    }
                }
            }
        }
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Runtime permission results exist only from API 23; below that the result is ignored.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // Clears the outstanding-request flag first, so requestMissingPermissions acts
                // again if a dialog button calls it.
                isNetworkAvailable = false;
                for(int i = 0;i < grantResults.length;i++){
                    Log.d("NPGameLog", "grant = " + grantResults[i]);
                    // 0 equals PackageManager.PERMISSION_GRANTED, so granted entries leave the
                    // list. The list was filled by requestMissingPermissions before the request,
                    // so it must not be null when this code runs.
                    if(grantResults[i] == 0){
                        deniedPermissions.remove(permissions[i]);
                    }
                }
                // Every permission still in the list was denied. isRefreshing stays true only when
                // shouldShowRequestPermissionRationale is false for all of them; one permission
                // that can still be explained switches to the re-ask dialog.
                if (deniedPermissions.size() != 0) {
                    isRefreshing = true;
                    for (int i = 0; i < deniedPermissions.size(); i++) {
                        //false表示使用者禁止詢問
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermissions.get(i))) {
                            isRefreshing = false;
                            Log.d("NPGameLog", "isPermissionEverReject = false");
                        }
                    }
                    // Re-ask path: the button runs requestMissingPermissions again, which rebuilds
                    // the denied list and shows the status 160 dialog whose click requests the
                    // permissions anew.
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
                        // When nothing can be asked again, the only ways on are ending the process
                        // (primary button) or opening the app settings (secondary button). This
                        // method does not continue the login on this path.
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
                                        // Ends the whole process, not only the activity.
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
                    // All permissions granted: login continues with the maintenance data held in
                    // maintainBundle.
                    handleLoginError(maintainBundle.getInt("MaintainStatus"), maintainBundle.getString("MaintainTitle"), maintainBundle.getString("MaintainAnnouncement"));
                }
            }
        }
    }

    public void markActivityStarted(Activity activity) {
        activityStarted = true;
    }

    //=============================================================ChangeLanguage===============================================
    public void applyLanguage(Activity activity, int language) {
            Log.i("NPGameLog", "start settingLanguage");
            Log.i("NPGameLog", "language = " + language);
            Log.i("NPGameLog", "VERSION = " + android.os.Build.VERSION.SDK_INT);
            Log.i("NPGameLog", "Activity = " + activity);

            // A null activity returns before the index is stored or onBindResult runs.
            if (null == activity) return;
            this.language = language;
            Resources resource = activity.getResources();
            Configuration conf = resource.getConfiguration();
            onBindResult(language);
        // Configuration.setLocale exists from API 17 (JELLY_BEAN_MR1); older versions assign the
        // public locale field.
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
        // Changes only this activity's Resources object.
        resource.updateConfiguration(conf, resource.getDisplayMetrics());
            Log.i("NPGameLog", "updateConfiguration after");
            UserDataStore.setLanguage(activity, this.language);
        Log.i("NPGameLog", "npToolList = " + npToolList);
    }

    /**
     * Runs the VIP qualification flow and reports through callback. Codes: -25 both switches off,
     * -98 already shown today, -102 already bound, -99 not qualified, -30 VVIP closed, -100 any
     * unlisted code; other results come from the handlers.
     */
    public void checkBirthdaySerial(final Activity activity, final int birthdayActivateEnum,
                                    final GoldVipDialog.VipCallback callback) {

        // retryIntervalMs and maxRetryCount act as on/off switches here, and with both 0 nothing
        // is queried. Later, retryIntervalMs chooses between -99 and binding, and maxRetryCount 0
        // ends with -30.
        if(retryIntervalMs == 0  && maxRetryCount == 0){
            callback.onResult(-25, "VVIP and VIP closed");
            return;
        }
        // Skip when the stored VIP date is not earlier than today
        if (UserDataStore.readVipDate(activity,false).
                compareTo("") != 0 && UserDataStore.readVipDate(activity,false).length() != 0){
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            String[] vipRightNowDateSplit = DateFormat.format("yyyy-MM-dd", cal.getTime()).toString().split("-");
            String[] vipDateSplit =
                    UserDataStore.readVipDate(activity,true).split("-");
            int count = 0;
            // Compares today against the stored date part by part: year, then month, then day. It
            // proceeds as soon as today's part is larger; reaching the day without that returns
            // -98. Example: with the same year and month, today's day 11 against a stored 10
            // proceeds, while a stored 11 or 12 returns -98. The stored value must have no more
            // than three numeric parts, or parseInt or the index into today's parts fails.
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
        state.setResponseListener(new SdkState.ResponseListener() {
            @Override
            public void onResponse(int returnCode, String returnMessage, String responseData, int Request) {
                switch(returnCode){
                    case -102:
                        callback.onResult(-102,"already binding");
                        break;
                    case -101:
                        if(Request == ApiAction.VIPMemberQualifications.getValue()){
                            // Only 0 and 1 are handled; any other retryIntervalMs value gives no
                            // callback for this response.
                            if(retryIntervalMs == 0){
                                callback.onResult(-99,"VVIP Not qualified");
                            }
                            else if(retryIntervalMs == 1){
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
                            if(maxRetryCount == 0){
                                callback.onResult(-30, "VVIP closed");
                                return;
                            }
                            state.query(AuthHttpClient.appId);
                        }
                        else if(Request == ApiAction.GoldVIPQualifications.getValue()) {
                            handleRequestResponse(responseData , Request , birthdayActivateEnum , callback);
                        }
                        else if(Request == ApiAction.GameToolsGameBindVIP.getValue()){
                            handleGameToolsBind(responseData, Request, birthdayActivateEnum, callback);
                        }
                        break;
                    case 2:
                        if(Request == ApiAction.VIPMemberQualifications.getValue()) {
                            // Reports 2 and still queries, so the caller may receive a second
                            // result from the same call.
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
        // Starts the chain; every result arrives in the listener above.
        state.start(AuthHttpClient.appId,UserDataStore.readUid(activity,true));
    }
}
