package com.aldatia.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.ErrorReporter;
import com.aldatia.common.MembershipDialogFragment;
import com.aldatia.common.StateHolder;
import com.aldatia.toollist_three.network.BirthdayGiftDialog;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.vip.GoldVipDialog;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager2 {
    private PromptDialog switchBindDialog;
    private boolean isSwitchAccount;
    private boolean isBindAccount;
    private static LoginManager2 instance1;
    public static String sharedText = "";
    public static String extraText = "";
    public static String defaultMessage = "";
    public static String auxText = "";
    private GoogleSignInClient googleSignInClient;
    private Activity activity;
    private PromptDialog logoutDialog;
    private String currentAccount = "";
    AuthHttpClient apiClient;

    /**
     * Receives login events as message, code, data and an optional bundle of profile values.
     */
    public static interface EventListener {
        public void onResult(String msg, int code, String data, Bundle bundle);
    }

    /**
     * Result callback with a code, a message and an optional bundle.
     */
    public static interface ResultCallback {
        public void onResult(int code, String message, Bundle bundle);
    }
    EventListener authListener;

    /**
     * Loads the current Play Games player for the signed-in account. It then takes the switch
     * flow, the bind flow or a plain login, in that order of precedence.
     */
    private void onGoogleConnected(GoogleSignInAccount googleSignInAccount) {
        Log.d("NPGameLog", "onConnected(): connected to Google APIs");

        gamesClient = Games.getPlayersClient(activity, googleSignInAccount);

        gamesClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (task.isSuccessful()) {

                    try {

                        // Any exception in this block shows the failure toast and returns before a
                        // login request is sent. That includes a null icon URI failing on
                        // toString. The success event with code 10 is dispatched before googleId
                        // is read.
                        displayName = task.getResult().getDisplayName();
                        Bundle bundle = new Bundle();
                        bundle.putString(ProfileKey.DISPLAYNAME.toString(),
                                displayName);
                        bundle.putString(ProfileKey.ICONIMAGEURL.toString(),
                                task.getResult().getIconImageUri().toString());
                        dispatchEvent("AldaTiaLogin", 10, "Google Play Sign in Success", bundle);
                        googleId = task.getResult().getPlayerId();

                        // Popup placement uses the last signed-in account, not the account passed
                        // to this method.
                        GamesClient aGamesClient = Games.getGamesClient(
                                activity,
                                GoogleSignIn.getLastSignedInAccount(activity)
                        );

                        // set the greeting pop-up position
                        aGamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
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

                        return;
                    }

                    // Switch flow. An empty stored auth position asks the server with
                    // QuerySwitchOpenID. A GOOGLE position with the same player id has nothing to
                    // switch. A GOOGLE position with another id, or a ALDATIA position, sends
                    // SwitchOpenID.
                    if (isSwitchAccount) {

                        // ret stays true unless no request is needed, and it decides whether the
                        // action is logged.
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
                            // Player ids are compared ignoring case. A match closes the switch
                            // dialog and reports -26 instead of sending a request.
                            if(googleId.equalsIgnoreCase(UserDataStore.readOpenId(activity, true)))
                            {
                                log = "isSwitchAccount = true , "
                                        + "switch same account no action";
                                switchBindDialog.dismiss();
                                isSwitchAccount = false;
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                                // Nothing was requested, so the async log is skipped.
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
                            // This branch only clears isSwitchAccount. The switch dialog stays as
                            // it is, no event is sent, and the log below is still sent.
                            isSwitchAccount = false;
                            Log.d("test", UserDataStore.readAuthPosition(activity, true));
                        }

                        if(ret)
                            ReceiptVerifyTask.sendLogAsync(
                                    activity, "Auth", "onConnected", "UserAction",
                                    "Log", log);
                    } else if (isBindAccount) {
                        String log = "isBindAccount = true , "
                                + RequestType.QueryOpenID.toString();

                        // The bind target is kept on the instance before QueryOpenID is sent.
                        bindAccountId = googleId;
                        bindPlatform = "GooglePlay";
                        sendLoginRequest(
                                RequestType.QueryOpenID,
                                bindAccountId, bindPlatform, "", "");
                        // Resources are prepared here only on Android N (API 24) and later.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            ResourceHelper.prepareResources(activity);
                        }
                        ReceiptVerifyTask.sendLogAsync(activity, "Auth",
                                "onConnected", "UserAction", "Log", log);
                    } else {
                        // With neither switch nor bind pending, the player id goes to a plain
                        // OpenID login.
                        sendLoginRequest(
                                RequestType.OpenIDLogin, googleId,
                                "GooglePlay", "", "");
                    }

                } else {
                    Log.d("NPGameLog", "getCurrentPlayer error");
                    if (task.getException() != null) {
                        ErrorReporter.report(activity, "Google Auth",
                                "onConnected", "", "Exception", task.getException()
                                        .toString());
                        Log.d("NPGameLog",
                                "getCurrentPlayer Error Exception " + task.getException());
                    }
                    // On failure, finishedFlag is set before signing out and pausing. No login
                    // request is sent on this path.
                    finishedFlag = true;
                    signOut2();
                    onPause();
                }

            }

        });
    }

    private PlayersClient gamesClient;
    private String googleId;

    private void sendLoginRequest(RequestType requestType, String accountId,
                                  String accountPlatform, String password, String version) {
        sendLoginRequest(requestType, accountId, accountPlatform, password, version, "", "");
    }

    /**
     * The overloads fill each missing trailing argument with an empty string. Every level repeats
     * the in-progress check.
     */
    private void sendLoginRequest(RequestType requestType, String accountId,
                                  String accountPlatform, String password, String version, String gameId, String osVersion) {
        // requestInProgress is static, so one request in flight blocks new requests from every
        // instance. A dropped request gets no callback or event.
        if(AuthHttpClient.requestInProgress) {
            return;
        }

        sendLoginRequest(requestType, accountId, accountPlatform, password, version, gameId, "", osVersion);
    }

    private void sendLoginRequest(
            RequestType requestType, String accountId,
            String accountPlatform, String password, String appVersion, String gameId, String token, String osVersion
    ) {
        if(AuthHttpClient.requestInProgress) {
            return;
        }

        sendLoginRequest(requestType, accountId, accountPlatform, password, appVersion, gameId, token, osVersion, "");
    }

    private void sendLoginRequest(
            RequestType requestType, String accountId, String accountPlatform,
            String password, String appVersion, String gameId, String token, String osVersion, String deviceModel
    ) {
        if(AuthHttpClient.requestInProgress) {
            return;
        }

        sendLoginRequest(requestType, accountId, accountPlatform, password, appVersion, gameId, token, osVersion, deviceModel, "", "");
    }

    private String displayName;
    private String bindAccountId;
    private String bindPlatform;

    private void sendLoginRequest(
            RequestType requestType, String accountId, String accountPlatform,
            String password, String appVersion, String gameId, String token, String osVersion, String deviceModel,
            String metaString1, String metaString2) {
        if(AuthHttpClient.requestInProgress) {
            return;
        }

        // Guest login is refused when the stored auth position is GOOGLE. An error is shown and
        // nothing is sent. Otherwise the guest login is reported as a log entry before the request
        // goes out.
        if(requestType == RequestType.GuestLogin) {
            if(UserDataStore.readAuthPosition(activity, true).equalsIgnoreCase(ProfileKey.GOOGLE.toString())) {
                // The error dialog is created and shown only on first use, on the UI thread. Later
                // refusals reuse it and only call notifyError, without calling show again.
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

            ErrorReporter.report(activity, "GuestLogin", "aldaTiaApiConnection", "Local AuthPosition = " + UserDataStore.readAuthPosition(activity, true), "Log", "訪客登入");
        }

        apiClient.sendAuthRequest(activity, requestType, accountId, accountPlatform, password, appVersion, gameId, token, osVersion, deviceModel, metaString1, metaString2);
    }

    private PromptDialog errorDialog;

    /**
     * GoogleLogout and FBLogout get their own message at height 150. Every other type uses the
     * no-bind message at height 250. The dialog cannot be cancelled, so the user must press one of
     * its two buttons.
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
                .setCancelable2(false)
                .setTitle(AndroidUtils.getString(activity, "np_logout_confirm_title"))
                .setMessage(message)
                .setLeftButton(AndroidUtils.getString(activity, "np_logout_cancel"), 10)
                .setRightButton(AndroidUtils.getString(activity, "np_logout_confirm"), 10)
                .setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {
                    @Override
                    public void onClick5(View v) {
                        logoutDialog.dismiss();
                    }
                })
                .setOnRightClickListener(new PromptDialog.OnRightClickListener() {
                    @Override
                    public void onClick6(View v) {
                        logoutDialog.dismiss();
                        // Google logout calls setSwitching only after a successful sign-out. The
                        // loading indicator is dismissed whatever the outcome.
                        switch(requestType) {
                            case GoogleLogout:
                                googleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            Log.d("NPGameLog", "signOut(): success");
                                            setSwitching(switching);
                                        } else {
                                            // On failure only the exception is logged, and
                                            // switching is not set.
                                            Log.d("NPGameLog", task.getException().toString());

                                        }

                                        dismissLoading();
                                    }
                                });
                                break;
                            case FBLogout:
                                // There is no break here, so FBLogout falls through and
                                // setSwitching runs right after logOutFacebook.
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
     * The input must be a JSON object with the arrays Page1 to Page6, AreaCode and AgeRange. Only
     * the first object of each page array is read. A missing key, an empty array or bad JSON
     * reports -100 "Data read error" and shows nothing.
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

            final Bundle args = new Bundle();
            // AreaCode and AgeRange are passed as JSON text, so the dialog receives them as
            // strings, not arrays.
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


            // The dialog is built and shown on the UI thread. The callback gets 10 there before
            // the dialog exists, and -1 on every dismissal.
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

    private BirthdayGiftDialog bannerView;

    /**
     * Reads ResultObj.Obj and its keys BirthdayText1 to BirthdayText9. Texts 3, 6, 7, 8 and 9 are
     * stored under different bundle keys. Any missing key reports -100 and no dialog is shown.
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


            // The listener's 10 is sent on the UI thread before any older dialog is replaced.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(10, "Show Birthday Gift dialog");

                    // Only one birthday dialog is kept. An older one still showing is dismissed
                    // first, and that fires its own dismiss listener. The listener therefore sees
                    // 10 for the new dialog and then -1 for the old one.
                    if(bannerView!=null){
                        if(bannerView.isShowing())
                            bannerView.dismiss();
                        bannerView = null;
                    }
                    bannerView = new BirthdayGiftDialog(activity, 1, false, args, screenDirection, android.R.style.Theme_Holo_Dialog_MinWidth, listener);
                    bannerView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            listener.onResult(-1, "close Birthday Gift Dialog");
                        }
                    });

                    bannerView.show();
                }
            });
        } catch (Exception e) {
            Log.i("VIPClient", e.toString());
            listener.onResult(-100, "Data read error");
        }
    }

    private boolean finishedFlag;

    /**
     * With a listener set, the event goes straight to it. Without one it is parked in StateHolder:
     * the first bundle is stored as the same reference, even if null, and later bundles are merged
     * into it key by key, so older keys survive unless overwritten. Code, data and message always
     * hold only the latest event.
     */
    private void dispatchEvent(String message, int code, String data, Bundle bundle) {
        if (authListener != null) {
            authListener.onResult(message, code, data, bundle);
        } else {
            if (StateHolder.pendingBundle == null) {

                // If both the parked bundle and the incoming one are null, it stays null and the
                // next non-null bundle becomes the base.
                StateHolder.pendingBundle = bundle;

            } else {

                if (bundle != null && !bundle.isEmpty()) {

                    Set keys = bundle.keySet();
                    Iterator iterator = keys.iterator();

                    while (iterator.hasNext()) {

                        final String key = iterator.next().toString();
                        // IsGooglePlayBinding is the only key copied as a boolean. Every other key
                        // goes through getString, so a non-string value under another key arrives
                        // as null.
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

    private MembershipDialogFragment membershipDialog;

    private void showMembershipAlertDialog(String message, Bundle memberInfo, final String version) {
        Log.d("NPGameLog", "showMemberShipAlertDialog");
        Resources resource = activity.getResources();

        // A membership dialog still on screen makes this call a no-op, so repeated calls do not
        // stack dialogs.
        if (membershipDialog != null && membershipDialog.getDialog() != null && membershipDialog.getDialog().isShowing()) {
            return;
        }

        membershipDialog = MembershipDialogFragment.newInstance();

        Drawable shieldImage = new BitmapDrawable(resource,
                BitmapFactory.decodeResource(resource, ResourceHelper.getDrawableId(activity, "shield"))
        );

        membershipDialog.setIcon(shieldImage);

        // An empty message falls back to the static defaultMessage.
        if (message.equals("") || (message.length() == 0)) {
            membershipDialog.setMemberUrl(defaultMessage);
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
                // The confirmed membership version is stored before permissions are requested and
                // resources prepared.
                UserDataStore.setMemberVersion(activity, version);
                requestMissingPermissions();
                ResourceHelper.prepareResources(activity);
            }
        });

        membershipDialog.setLeftListener(new MembershipDialogFragment.OnLeftClickListener() {
            @Override
            public void onClick(View v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The left button only shows the dialog's toast text. It stores no
                        // version.
                        Toast.makeText(activity, membershipDialog.toastText, Toast.LENGTH_SHORT).show();
                        Log.d("NPGameLog", membershipDialog.toastText);
                    }
                });
            }
        });

        // The dialog goes through the Activity's framework FragmentManager under the tag "dialog".
        membershipDialog.show(activity.getFragmentManager(), "dialog");
    }

}
