package com.aldatia.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.Toast;
import com.aldatia.analytics.EventTracker;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.AsyncImageLoader;
import com.aldatia.common.DebugLog;
import com.aldatia.common.PrivacyDialogFragment;
import com.aldatia.dialog.GoldVipDialog;
import com.aldatia.dialog.LoadingDialog;
import com.aldatia.toollist_three.main.NPToolListActivity;
import com.aldatia.toollist_three.model.ToolBean;
import com.aldatia.toollist_three.network.ResourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager2 {
    public static int loginStatus;
    public static boolean bindSuccess;
    /**
     * Starts true. It is changed only through setEnabled.
     */
    public static boolean enabled = true;
    public static String gameName = "";
    public static String deviceId = "";
    /**
     * handleBookmarkResponse appends to this list, so it must be non-null before that runs.
     */
    public static List<ToolBean> toolItems;
    public static String defaultTitle = "";
    public static String firstMemo = "";
    ResultListener resultListener;
    private Activity activity;
    private String accountEmail;
    private String accountId;
    private WelcomeToast accountStore;
    private List<String> functionList;
    private int layoutType;
    private int bannerStatus;
    private int retryIntervalMs;
    private int maxRetryCount;
    private int bannerWidth;
    private int bannerHeight;
    private MessageDialog dialogBuilder;
    AuthHttpClient apiClient;
    FacebookLoginDialog networkChecker;
    private LoadingDialog alertDialog;
    private boolean isFriendsLoaded;
    private static LoginManager2 instance;
    private Class<?> activityClass;
    private Bundle extras;
    private JSONArray imageJsonArray;
    private AsyncImageLoader imageLoader;
    private LruCache<String, Bitmap> mImageLruCache;
    private String facebookToken;
    private String facebookUserId;

    public static final Map<String, String> classNames;
    private PrivacyDialogFragment privacyDialog;

    public interface ResultListener {
        void onResult(int err, String message, Bundle extraData);
    }

    public interface EventListener {
        void onResult(String event, int err, String message, Bundle extraData);
    }

    private void showPrivacyDialog(final String policyUrl, final String serviceUrl, final Bundle query, final String memberVersion){
        // Only one privacy dialog is shown at a time. A second call while one is visible would
        // otherwise replace the privacy field.
        if(privacyDialog != null && privacyDialog.getDialog() != null && privacyDialog.getDialog().isShowing()){
            return;
        }
        // The service and privacy labels are wrapped in links to the given URLs, between three
        // fixed resource text parts.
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
                    // A Toast needs a Looper thread, so it is posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, AndroidUtils.getString(activity, "np_provicy_dialog_toast2"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }else if(which == 1){
                    // Consent is stored before permissions are requested, so permissions are asked
                    // for only after the user accepts.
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

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    private void handleBindingResponse(String data, int type) {
        try {
            String GooglePlayBinding = "";

            DebugLog.info("NPGameLog", "Data received");
            JSONObject result1 = new JSONObject(data);
            Integer.parseInt(result1.getString("Status"));
            String ID = result1.getString("Account");
            String NPUID = result1.getString("NPUID");
            String NPGameUID = result1.getString("NPGameUID");
            Log.d("NPGameLog", "gameUID : " + NPGameUID);
            // A chained assignment: the same Token value goes into AuthHttpClient.fallbackUrl and
            // into the result bundle.
            String token = AuthHttpClient.fallbackUrl = result1.getString("Token");
            boolean IsGooglePlayBinding = false;
            boolean IsFacebookBinding = false;

            // If BindingOpenIDArray is missing or JSON null, both binding flags stay false and an
            // empty string is saved as the binding list.
            boolean isNull = result1.isNull("BindingOpenIDArray");
            if (!isNull) {
                GooglePlayBinding = result1.getString("BindingOpenIDArray");
                JSONArray arrays = new JSONArray(GooglePlayBinding);
                for (int i = 0; i < arrays.length(); i++) {
                    // The match is exact and case-sensitive. Duplicate entries only set the same
                    // flag again.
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
            // type picks the flow: 15 binds and reports code 24, 16 switches accounts and reports
            // 25, and 17 signs in and reports 1. Any other type only runs the tracking below.
            switch (type) {
                case 15:
                    dispatchEvent("AldaTiaLogin", 24, "binding successful", extra);
                    UserDataStore.saveFacebookInfo(activity, facebookToken, facebookUserId, NPUID, NPGameUID, ID, "true", GooglePlayBinding);
                    if (networkChecker != null)
                        networkChecker.dismiss();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, AndroidUtils.getString(activity, "bind_dialog_prompt3"), Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                // Order matters on an account switch. The old session is signed out and the stored
                // data, tokens and Facebook info are cleared before the new Facebook info is
                // saved. Saving first would let the clears erase it.
                case 16:
                    if (isSignedIn()) {
                        signOut2();
                    }
                    UserDataStore.clearUserData(activity);
                    UserDataStore.clearLoginTokens(activity);
                    UserDataStore.clearFacebookInfo(activity);
                    UserDataStore.saveFacebookInfo(activity, facebookToken, facebookUserId, NPUID, NPGameUID, ID, "true", GooglePlayBinding);
                    dispatchEvent("NPFBSwitch", 25, "switch account successful", extra);
                    if (networkChecker != null)
                        networkChecker.dismiss();
                    break;
                case 17:
                    dispatchEvent("AldaTiaLogin", 1, "aldatia sign in successful", extra);
                    UserDataStore.saveFacebookInfo(activity, facebookToken, facebookUserId, NPUID, NPGameUID, ID, "true", GooglePlayBinding);
                    pauseAuth();
                    accountStore = WelcomeToast.show(activity, facebookUserId);
                    accountStore.display();
                    break;
                default:
                    break;
            }
            // Tracking runs for every type, including unknown ones. If any required key is missing
            // earlier, the exception skips the events, the storage and the tracking, and is only
            // logged.
            handleSwitchResponse("GAME_LOGIN", NPGameUID);
            handleQueryResponse(NPGameUID);
        } catch (Exception ex) {
            Log.i("AuthClient", ex.toString());
        }
    }

    /**
     * Only the first Data entry is used. An empty Data array or a missing key lands in the catch
     * and reports -100.
     */
    private void handleRequestResponse(String result, int requestCode, int type, final GoldVipDialog.VipCallback callback) {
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
                    // The callback gets 10 before the dialog shows and -1 on every dismissal,
                    // whatever closed the dialog.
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
     * Class.forName also initializes the class, so an error in static initialization is not caught
     * here. NoClassDefFoundError covers a class that is present but whose dependencies are not.
     */
    private boolean hasAccount(String classPath) {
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

    private void handleGameRoleInfo(String data) {
        try {
            JSONObject result1 = new JSONObject(data);
            // GameRoleInfo holds a JSON-encoded string, so it is parsed a second time. State 8 is
            // sent only after both fields are stored.
            JSONObject array = new JSONObject(result1.getString("GameRoleInfo"));
            accountEmail = array.getString("userID");
            accountId = array.getString("userLevel");
            notifyStateWithExtras(8, 0, null);
        } catch (Exception ex) {
            Log.i("NPGameLog", ex.toString());

        }
    }

    private void handleBookmarkResponse(String data, int type) {
        try {
            // The cache is built once, on the first call, and then kept across calls. Sizes are in
            // KB to match sizeOf. For example, a 256 MB max heap gives 262144 KB, so the cache
            // holds 32768 KB of bitmaps.
            if (mImageLruCache == null) {
                // cache sized in KB: an eighth of the maximum heap
                int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
                int cacheSize = maxMemory / 8;
                mImageLruCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount() / 1024;
                    }
                };
            }

            JSONObject result = new JSONObject(data);
            result.getInt("Status");
            JSONArray dataArray = result.getJSONArray("Data");
            Bitmap icon = null;
            Bitmap hoverIcon = null;
            imageJsonArray = null;
            // The queue is rebuilt on each call, so only this response's missing images are
            // requested.
            imageJsonArray = new JSONArray();
            // n counts only the entries that are kept, so ImageIndex is an item's position among
            // the entries this call adds, not i. For example, with Data statuses [0, 2, 3], the
            // second kept item gets n = 1 while i = 2.
            int n = 0;
            for (int i = 0; i < dataArray.length(); i++) {
                ToolBean item = new ToolBean();
                JSONObject object = dataArray.getJSONObject(i);
                // Entries with Status 0 are skipped. A nonzero Status becomes the item's order.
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
                    // firstMemo is set only when the first Data entry is enabled.
                    if (i == 0) firstMemo = object.getString("Memo");
                    String iconPkg1 = "";
                    String hoverIconPkg1 = "";

                    // Type selects the local fallback drawables. An unknown Type leaves both names
                    // empty. For 9sGroup and VIP, Logdate is also copied into gameName or
                    // deviceId.
                    if (Type.compareTo("Banner") == 0) {
                        iconPkg1 = "tab1";
                        hoverIconPkg1 = "tab1r";
                    } else if (Type.compareTo("9sGroup") == 0) {
                        iconPkg1 = "tab2";
                        hoverIconPkg1 = "tab2r";
                        gameName = log;
                        Log.i("abc", "9sGroup logdate = " + gameName);
                    } else if (Type.compareTo("Account") == 0) {
                        iconPkg1 = "tab3";
                        hoverIconPkg1 = "tab3r";
                    } else if (Type.compareTo("9sCs") == 0) {
                        iconPkg1 = "tab4";
                        hoverIconPkg1 = "tab4r";
                    } else if (Type.compareTo("VIP") == 0) {
                        iconPkg1 = "tab5";
                        hoverIconPkg1 = "tab5r";
                        deviceId = log;
                        Log.i("abc", "9sVIP logdate = " + deviceId);
                    }
                    // images missing from the cache are queued for download
                    if (object.isNull("PicUrlRelease")) {
                       {
                            Log.d("NPGameLog", "toollist loading localdata PicUrlRelease");
                            item.setLabel("");
                            icon = BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, iconPkg1));
                            item.setIcon(icon);
                        }
                    } else {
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
                            hoverIcon = BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getDrawableId(activity, hoverIconPkg1));
                            item.setHoverIcon(hoverIcon);
                        }
                    } else {
                        if (mImageLruCache.get(object.getString("PicUrlPressed")) == null) {
                            item.setLink(object.getString("PicUrlPressed"));
                            JSONObject imageJson = new JSONObject();
                            imageJson.put("ImageIndex", n);
                            // ImageType 1 marks the pressed icon, so both images of one item share
                            // an ImageIndex.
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
            // When any download is queued, this method neither opens the tool list nor dismisses
            // the loading dialog. Both happen only on the branch below, where every image was
            // local or already cached.
            if (imageJsonArray.length() > 0) {
                Log.i("AuthClient1", "imageJsonArray " + imageJsonArray.length());
                for (int i = 0; i < imageJsonArray.length(); i++) {
                    final JSONObject jsonObject = imageJsonArray.getJSONObject(i);
                    final int intValue = jsonObject.getInt("ImageIndex");
                    final int intValue2 = jsonObject.getInt("ImageType");
                    final String value = jsonObject.getString("ImageUrl");
                    imageLoader.loadImage(intValue, intValue2, value);
                    DebugLog.info("NPGameLog","i  " + i);
                }
            } else {
                // If isFriendsLoaded is set, the tool list activity opens directly and the flag is
                // reset so this happens once.
                if (isFriendsLoaded) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    Intent intent = new Intent(activity, NPToolListActivity.class);
                    activity.startActivity(intent);
                    isFriendsLoaded = false;
                } else {
                    openToolList();
                }
                // bannerStatus comes from handleBannerInfo. A value of 1 also opens the class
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

            // On any failure the loading dialog is closed and the flag is reset, so the next call
            // starts from a clear state.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            isFriendsLoaded = false;
            ex3.printStackTrace();
            Log.i("NPGameLog", ex3.toString());
        }
    }

    /**
     * Only INIT and GAME_LOGIN are tracked. Any other name is only written to the log. ServerID is
     * always sent empty.
     */
    private void handleSwitchResponse(String eventName, String alternateUID) {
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

    private void handleCallbackString(String result) {
        try {
            JSONObject object = new JSONObject(result);
            String account = object.getString("Account");
            String Password = object.getString("Password");
            Bundle extra = new Bundle();
            extra.putString("Account", account);
            // The bundle key is "PassWord", not the JSON's "Password". Receivers must read this
            // spelling.
            extra.putString("PassWord", Password);
            resultListener.onResult(1, "GetWebAccountLogin Success", extra);
        } catch (Exception ex) {
            Log.d("NPGameLog", ex.toString());
        }
    }

    /**
     * Values that are read and then thrown away still act as required keys. If Color, AppID,
     * PicUrl or any other such key is missing, the parse throws before bannerStatus and the modal
     * fields are set, so they keep their earlier values.
     */
    private void handleBannerInfo(String data, int type) {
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
            retryIntervalMs = jsonObject.getInt("ShowVIPModal");
            maxRetryCount = jsonObject.getInt("ShowVVIPModal");
            Log.d("BannerStatus", "BannerStatus = " + bannerStatus);

            // TimeZone is optional, but if present it must be an integer.
            if (!jsonObject.isNull("TimeZone")) {
                jsonObject.getInt("TimeZone");
            }
            boolean FunctionName = jsonObject.isNull("FunctionName");
            JSONObject functionObject = null;
            // functionList is replaced only when FunctionName is present. Otherwise the previous
            // list stays. Only the first object is read, and it must have both the Toollist and
            // Chatroom keys.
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
            // A status of 1 starts a QueryVIP request with the stored game UID.
            if (status == 1) {
                sendRequest(FunctionType.QueryVIP, "", "", "", "", "", UserDataStore.readGameUid(activity, true), "");
            }
        } catch (Exception e) {
            Log.i("AuthClient", e.toString());
        }
    }

    private void saveAccount(final String title, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("NPGameLog", "showMaintainCustomDialog");
                dialogBuilder = new MessageDialog(activity, 300, 200, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                String title2 = title;
                int buttonWidth = 100;
                int buttonHeight = 50;

                // An empty title falls back to the resource title.
                if (title2.compareTo("") == 0) {
                    title2 = AndroidUtils.getString(activity, "maintain_dialog_title");
                }
                // Button size is derived from bannerWidth alone. With a width of 1200, layout 0
                // gives 800 x 85 and layout 1 gives 960 x 116. Any other layoutType keeps 100 x
                // 50.
                if (layoutType == 0) {
                    buttonWidth = bannerWidth * 8 / 12;
                    buttonHeight = bannerWidth * 3 / 42;
                } else if (layoutType == 1) {
                    buttonWidth = bannerWidth * 4 / 5;
                    buttonHeight = bannerWidth * 3 / 31;
                }
                Log.d("NPGameLog", "1width = " + bannerWidth);
                Log.d("NPGameLog", "height = " + bannerHeight);
                dialogBuilder.setSize(bannerWidth, bannerHeight).
                        setButtonSize(buttonWidth, buttonHeight).
                        setOrientation(layoutType).
                        show(5).
                        setTitle(title2).
                        setMessage(content).
                        setListener(new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The null check and the reset stop a repeated click from
                                // dismissing twice or showing the login error twice.
                                if (dialogBuilder != null) {
                                    dialogBuilder.dismiss();
                                    dialogBuilder = null;
                                    showLoginError(activity);
                                }
                            }
                        });
                dialogBuilder.show();
            }
        });
    }

    /**
     * Stored user data is cleared and sign-out is reported before the optional refresh.
     */
    private void setSwitching(boolean clean) {
        UserDataStore.clearUserData(activity);
        dispatchEvent("AldaTiaLogin", ResultCode.SignOutSuccess.getCode(), "登出成功", null);
        if (clean) refresh();
    }



    private void handleQueryResponse(String gameUid) {
        try {
            String afInfo = UserDataStore.readAfInfo(activity, true);

            if (!afInfo.equals("")) {
                JSONObject data = new JSONObject(afInfo);
                // The flag counts whether it is a boolean or a string, in any case. Each
                // attribution field that is missing is sent as an empty string.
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
                    // The info is cleared after logging, so the first-launch event is sent only
                    // once.
                    UserDataStore.clearAfInfo(activity);
                }
            }
        } catch (Exception ex) {
            Log.d("NPGameLog", "eventAppinfo Exception : " + ex.toString());
        }
    }
}
