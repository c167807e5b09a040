package com.aldatia.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.AsyncImageLoader;
import com.aldatia.ui.LoadingDialog;
import com.aldatia.toollist_three.main.NPToolListActivity;
import com.aldatia.toollist_three.model.ToolBean;
import com.aldatia.toollist_three.network.ConfirmDialog;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the login, Facebook and OpenID binding, and tool list callbacks for one Activity. Results
 * that other classes read are held in static fields.
 */
public class LoginManager2 {

    public interface EventListener { void onResult(String event, int code, String msg, Bundle data); }
    public interface ResultListener { void onResult(int code, String phase, Bundle data); }

    private Activity activity;
    private String currentAccount = "";

    private Class<?> activityClass;

    AuthHttpClient authClient;
    private PromptDialog errorDialog;

    // Facebook
    private String facebookAppId;

    private String facebookToken;
    private String facebookUserId;
    private boolean bindPending;
    private boolean googleSignInPending;
    private PromptDialog switchBindDialog;

    // Toollist
    private int bannerStatus;
    private JSONArray bookmarkJson;
    private AsyncImageLoader imageLoader;
    private boolean isFriendsLoaded;
    private LoadingDialog alertDialog;
    private LruCache<String,Bitmap> bitmapCache;
    private String googleId;
    private Bundle extras;
    int loginRetry;

    public static final Map<String, String> classNames;

    public static List<ToolBean> toolItems;
    public static int lastErrorCode2;
    public static int lastStatus;
    public static String deviceId = "";


    public static int loginResultCode;
    public static String firstMemo = "";
    public static int loadedCount;

    public static boolean bindSuccess;

    public static String gameName = "";

    public static Bitmap bannerBitmap;
    public static Bitmap closeButtonBitmap;

    private static LoginManager2 instance;

    /**
     * Set up the HTTP callback for the Facebook connection, binding, switch and login results.
     */
    private void setupBookmarkListener() {
        // All setup methods share one authClient. Whichever runs first creates it, so activity
        // must already be set.
        if (authClient == null) {
            authClient = new AuthHttpClient(activity);
        }

        authClient.setToolListBookmarkCallback(new AuthHttpClient.ToolListBookmarkCallback() {
            @Override
            public void onResult(int result, final String code, final String data, int requestType) {
                switch (result) {
                    case 0:
                        if (requestType == RequestType.QueryFBConnection.getValue()) {
                            // 查詢第三方(即Facebook)
                            String npUid = "";
                            if (checkBoundPlatform("FB") == 1) {
                                try {
                                    JSONObject logResultObj = new JSONObject(data);
                                    npUid = logResultObj.getString("NPUID");
                                    logResultObj.getString("Account");
                                } catch (Exception e) {
                                    Log.d("NPGameLog", e.toString());
                                }
                                // A match between the server's NPUID and the locally stored uid
                                // means this Facebook account is already bound to the current
                                // account, so the info is saved with the "true" flag and no dialog
                                // is shown. If parsing failed, npUid stays "" and the compare is
                                // made against that.
                                if (npUid.compareTo(UserDataStore.readUid(activity, true)) == 0) {
                                    UserDataStore.saveFacebookInfo(activity, facebookToken, facebookUserId, "", "", "", "true", "");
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
                                            // "No" signs out of Facebook and saves empty token and
                                            // user id with the "false" flag.
                                            logOutFacebook();
                                            UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                                        }
                                    });
                                    confirmDialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d("NPGameLogFB", "是");
                                            // "Yes" sends FBSwitch with the app id and the token
                                            // kept from the Facebook sign-in.
                                            sendRequest(RequestType.FBSwitch, "", "", "", "", "", "", "", "", facebookAppId, facebookToken);
                                        }
                                    });
                                    confirmDialog.show(activity.getFragmentManager(), "TAG");
                                }
                            } else if (checkBoundPlatform("FB") == 0) {
                                // Facebook is not bound yet. If neither GooglePlay nor GameCenter
                                // is bound either, the description3 text is shown. If one of them
                                // is bound, the description2 text is shown. "Yes" sends FBSwitch
                                // in both cases.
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
                                            sendRequest(RequestType.FBSwitch, "", "", "", "", "", "", "", "", facebookAppId, facebookToken);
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
                                            sendRequest(RequestType.FBSwitch, "", "", "", "", "", "", "", "", facebookAppId, facebookToken);
                                        }
                                    });
                                    confirmDialog.show(activity.getFragmentManager(), "TAG");
                                } else {
                                    // Toasts are posted to the UI thread because this callback is
                                    // not assumed to run on it.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, "不可預期錯誤", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                // Any Facebook bind state other than 0 or 1 signs out and stores
                                // the "false" flag.
                                logOutFacebook();
                                UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                            }
                        } else {
                            // Result 0 for any request other than QueryFBConnection is treated as
                            // an error.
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
                                        sendRequest(RequestType.FBSwitch, "", "", "", "", "", "", "", "", facebookAppId, facebookToken);
                                    }
                                });
                                confirmDialog.show(activity.getFragmentManager(), "TAG");
                            } else if (checkBoundPlatform("FB") == 0) {
                                //執行綁定
                                sendRequest(RequestType.FBBinding, "", "", UserDataStore.readAccount(activity, true), "", UserDataStore.readUid(activity, true), "", "", "", facebookAppId, facebookToken);
                            } else {
                                logOutFacebook();
                                UserDataStore.saveFacebookInfo(activity, "", "", "", "", "", "false", "");
                            }
                        } else if (requestType == RequestType.FBBinding.getValue() || requestType == RequestType.FBSwitch.getValue() || requestType == RequestType.FBLogin.getValue()) {
                            handleFacebookResponse(data, requestType);
                        }
                        break;
                    // -136 gets its own message. Both this and the default case show the code and
                    // sign out of Facebook.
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
     * Registers the image load callback that fills tool item icons and opens the tool list once
     * every image has arrived.
     */
    private void setupImageListener() {
        if (imageLoader == null) {
            imageLoader = new AsyncImageLoader(10);
        }

        imageLoader.setLoadListener(new AsyncImageLoader.LoadListener() {
            @Override
            public void onLoaded(int status, int index, int table, Bitmap bitmap) {
                if (status == 1) {
                    loadedCount++;
                    switch (ToolListBookmark.fromValue(table)) {
                        case TOOLLIST_BOOKMARK1:
                            toolItems.get(index).setIcon(bitmap);
                            // Icons are cached by label and hover icons by link, so an item's two
                            // bitmaps sit under different keys.
                            bitmapCache.put(toolItems.get(index).getLabel(), bitmap);
                            Log.d("AsyncImageLoader", "bitmap = " + bitmap);
                            Log.d("AsyncImageLoader", "TOOLLIST_BOOKMARK1 = index : " + index);
                            break;
                        case TOOLLIST_BOOKMARK2:
                            toolItems.get(index).setHoverIcon(bitmap);
                            bitmapCache.put(toolItems.get(index).getLink(), bitmap);
                            Log.d("AsyncImageLoader", "bitmap = " + bitmap);
                            Log.d("AsyncImageLoader", "TOOLLIST_BOOKMARK2 = index : " + index);
                            break;
                        default:
                            break;
                    }

                    Log.d("AsyncImageLoader", "npBookMarkDataList.size() = " + toolItems.size());
                    // Only loads with status 1 add to loadedCount, and loads from both tables
                    // count. The tool list opens only when that total equals
                    // bookmarkJson.length(), the list is non-empty and closeButtonBitmap is
                    // already set. A load that fails keeps the total short, so this branch is not
                    // reached.
                    if (toolItems.size() != 0 && loadedCount == bookmarkJson.length() && closeButtonBitmap != null) {
                        if (isFriendsLoaded) {
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            Intent intent = new Intent(activity, NPToolListActivity.class);
                            activity.startActivity(intent);
                            // The flag is reset so that the next completed load goes through
                            // openToolList() instead of starting NPToolListActivity directly.
                            isFriendsLoaded = false;
                        } else {
                            openToolList();
                        }

                        // When bannerStatus is 1, the activity named under "Toollist" in
                        // classNames is started after the tool list, with extras attached when
                        // present.
                        if (bannerStatus == 1) {
                            try {
                                // If the class is not found, activityClass keeps whatever it held
                                // before this call.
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
     * Routes tool list state and bookmark responses to their handlers.
     */
    private void setupQueryListener() {
        if (authClient == null) {
            authClient = new AuthHttpClient(activity);
        }

        authClient.setToolListStateCallback(new AuthHttpClient.ToolListStateCallback() {
            @Override
            public void onResult(int result, String code, String data, int requestType) {
                switch (result) {
                    case 1:
                        if (requestType == RequestType.GetToolListState.getValue()) {
                            handleBannerInfo(data, requestType);
                        } else if (requestType == RequestType.GetToolListBookmark.getValue()) {
                            handleBookmarkResponse(data, requestType);
                        }
                        break;
                    case 2000:
                    // Any result other than 1, including 2000, still passes bookmark responses to
                    // handleBookmarkResponse. Tool list state responses with such results are
                    // dropped.
                    default:
                        if (requestType == RequestType.GetToolListBookmark.getValue()) {
                            handleBookmarkResponse(data, requestType);
                        }
                        break;
                }
            }
        });

    }

    private void setupLoginListener() {
        if (authClient == null) {
            authClient = new AuthHttpClient(activity);
        }

        authClient.setHelmetCallback(new AuthHttpClient.HelmetCallback() {
            @Override
            public void onResult(int result, String code, String data, int requestType) {
                // Every result other than 1 is treated as a login failure. Only 1 goes on to the
                // switch query.
                if (result != 1) {
                    showLoginError(activity);
                } else {
                    handleSwitchQuery(data, requestType);
                }
            }
        });

    }

    /**
     * Handles login results and maps failure codes to names for the error dialog.
     */
    private void setupBindListener() {
        if (authClient == null) {
            authClient = new AuthHttpClient(activity);
        }

        authClient.setLoginCallback(new AuthHttpClient.LoginCallback() {
            @Override
            public void onResult(final int result, String errorMsg, String data, int requestType) {
                switch (result) {
                    case 1:
                        // Every request type except DeactiveAccount is passed on when the result
                        // is 1.
                        if (requestType != RequestType.DeactiveAccount.getValue()) {
                            handleDeactivateResponse(data, requestType);
                        }
                        break;
                    case -500:
                        dispatchEvent("AldaTiaLogin", -500, "Internet error", null);
                        // Only the network error clears the session. Other failures keep it.
                        clearSession();
                        break;
                    case -501:
                        // Reported to listeners with code -1, not -501. The session is not cleared
                        // here.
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
                            // Any code not listed above, including positive ones other than 1, is
                            // reported under this name.
                            errorMessage = "ServerHttpStatusError";
                        }
                        Log.d("NPGameLog", "Code = " + result + ", errorMessage = " + errorMessage);
                        final String errorMessage2 = errorMessage;
                        // The dialog is created only once, on the UI thread, and notifyError runs
                        // before the first show(). Later errors reuse it and call notifyError from
                        // the callback thread without calling show() again.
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
     * Handles OpenID query, binding and switch results for GooglePlay, and keeps bindPending and
     * googleSignInPending up to date.
     */
    private void setupBindingListener() {
        Log.e("NPGameLog", "createSwitchBindingHttpClient");
        if (authClient == null) {
            authClient = new AuthHttpClient(activity);
        }

        authClient.setOpenIdCallback(new AuthHttpClient.OpenIdCallback() {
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
                            // This success path clears googleSignInPending but leaves bindPending
                            // as it was.
                            googleSignInPending = false;
                            switchBindDialog.dismiss();
                        } else {
                            // Other request types return here, so they never reach
                            // handleDeactivateResponse. Only BindingOpenID and SwitchOpenID
                            // continue past this point.
                            return;
                        }
                        handleDeactivateResponse(data, requestType);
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
                                // Equal GameUIDs mean the Google account already belongs to the
                                // current game account. The dialog is closed, the stored birth
                                // gift year and month are cleared, and -26 is dispatched instead
                                // of sending a switch request.
                                if (UserDataStore.readGameUid(activity, true).compareTo(gameUid) == 0) {
                                    switchBindDialog.dismiss();
                                    googleSignInPending = false;
                                    UserDataStore.clearBirthGiftYear(activity);
                                    UserDataStore.clearBirthGiftMonth(activity);
                                    dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                                } else {
                                    sendRequest(RequestType.SwitchOpenID, googleId, "GooglePlay", "", "");
                                }
                            } catch (Exception ex) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Toast duration 1 is Toast.LENGTH_LONG.
                                        Toast.makeText(activity, "發生不可預期錯誤(" + ex.toString() + ")", 1).show();
                                    }
                                });
                            }
                            // Returns before bindPending is cleared, on success and parse failure
                            // alike.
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
                        // Bindable: a plain query shows the bind prompt and clears bindPending.
                        if (requestType == RequestType.QueryOpenID.getValue()) {
                            showBindPrompt();
                            bindPending = false;
                        } else if (requestType == RequestType.QuerySwitchOpenID.getValue()) {
                            // With no uid yet, a switch query goes straight to the switch request
                            // and skips any prompt.
                            sendRequest(RequestType.SwitchOpenID, googleId, "GooglePlay", "", "");
                        }
                        break;
                    default:
                        Log.i("NPGameLog", "Code : " + result);
                        Log.i("NPGameLog", "查詢or綁定or切換失敗回傳 : " + errorMsg);
                        // bindPending is cleared for every failure code and every request type.
                        // The state code sent depends on the request: 9 for QueryOpenID, 7 for
                        // BindingOpenID, 10 for SwitchOpenID.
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
                                    // Here googleSignInPending is cleared on the UI thread,
                                    // together with the notification. On success it is cleared on
                                    // the callback thread.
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

}
