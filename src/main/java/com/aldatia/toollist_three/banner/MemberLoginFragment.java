/*
 * Builds a member panel in code, sized from the banner width, height and orientation passed in the
 * arguments, and runs its network flows. onCreateView registers two callbacks on a
 * ToolListHttpClient, requests the member title texts and returns a layout that holds only a
 * spinner. When the title reply arrives, parseMemberData stores the labels and buildInfoLayout
 * swaps the spinner for account, role, server, web-password, QR-code, NPGB and fast-login rows. A
 * get-password tap goes through startLogin to an AuthHttpClient whose result reaches
 * parseAccountPassword and then checkSession. checkSession stores or checks the password and its
 * timestamp in UserDataStore and starts a background countdown that posts ticks to timerHandler.
 * The QR button checks the camera permission and opens a scan activity, and handleScanResult sends
 * the scanned text to the server.
 */
package com.aldatia.toollist_three.banner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.aldatia.analytics.EventTracker;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.DebugLog;
import com.aldatia.common.FiveStarTracker;
import com.aldatia.common.PermissionDialogFragment;
import com.aldatia.common.ScanResult;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.aldatia.niceplaygb.InAppBillingManager;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.AuthHttpClient;
import com.aldatia.toollist_three.network.ConfirmDialog;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.vip.BindingView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberLoginFragment extends Fragment {
    /**
     * Log tag for most Log and DebugLog calls in this class; a few catch blocks log under
     * "ToolClient" instead.
     */
    private static final String TAG = "ContentValues";

    /**
     * Host activity, used as the context for the views, toasts, dialogs and UserDataStore calls.
     * onAttach sets it and startLogin overwrites it with the activity it is given.
     */
    private Activity activity;

    /**
     * Panel size in pixels, read from the arguments in onCreate. Most child sizes and font targets
     * below are a fraction of one of these two values, and orientation decides which value is
     * used.
     */
    private int bannerWidth;
    private int bannerHeight;

    /**
     * Configuration.ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT from the "npToolListOrientation"
     * argument. The layout code only has branches for these two values. Landscape scales a row
     * height from bannerHeight, while portrait uses bannerWidth for the same row.
     */
    private int orientation;

    /**
     * These views are fields so that buildLayout can reuse an existing instance and later
     * callbacks can update the text in them. onDestroyView sets them back to null.
     */
    private RelativeLayout rootLayout = null;
    private LinearLayout contentLayout = null;
    private RelativeLayout loadingLayout = null;
    private TextView passwordView = null;
    private TextView getPasswordView = null;
    private ProgressBar progressBar = null;

    private boolean isLoaded = false;

    /**
     * Created lazily by setupLoginCallback or setupQrLoginCallback. Both callbacks are registered
     * on this one instance, so the reply to every startRequest call is routed through them by
     * request type.
     */
    private ToolListHttpClient apiClient;
    /**
     * Created lazily by fetchWebPassword. startLogin calls fetchWebPassword before it calls login
     * on this field, so the field is set by then.
     */
    private AuthHttpClient passwordFetcher = null;

    /**
     * Channel names matched against the stored binding-channel JSON array by hasChannel. The same
     * names are passed as the channel argument to AuthHttpClient.login.
     */
    private final String googlePlayChannel = "GooglePlay";
    private final String facebookChannel = "FB";

    /**
     * Text shown in the title bar, taken from the "Account" argument. It stays empty when the
     * fragment has no arguments.
     */
    private String account = "";
    /**
     * The web password most recently parsed from an AuthHttpClient reply. onDestroyView resets it
     * to empty.
     */
    private String password = "";

    /**
     * countdown view and texts from the member response
     */
    private TextView validityView = null;
    /**
     * Labels and values copied from the first element of the member reply's Data array by
     * parseMemberData; buildInfoLayout reads them. They stay empty until the
     * GetMemberListItemTitle request succeeds. An empty qrcodeLoginText, fastLoginText or
     * npgbLoginText removes the matching button from the layout.
     */
    private String gameAccount = "";
    private String playgameName = "";
    private String roleId = "";
    private String serverId = "";
    private String webPasswordButtonText = "";
    private String getWebPasswordText = "";
    private String getWebPasswordLoadingText = "";
    private String getWebPasswordAgainText = "";
    private String passwordValidText = "";
    private String qrcodeLoginText = "";
    private String copyDataText = "";
    private String fastLoginText = "";
    private String npgbLoginText = "";

    /**
     * Permission name and dialog text stored by setPermissionInfo. requestCameraPermission reads
     * them, so setPermissionInfo must be called first.
     */
    private String gamePermission = null;
    private String permissionDialogTitle ="";

    /**
     * Marker read from UserDataStore.readNotCheck. When it contains "READYCHECK", the QR flow
     * shows the settings dialog instead of asking for the camera permission.
     * onRequestPermissionsResult writes that marker.
     */
    private String cameraCheckState = "";

    /**
     * True from the tap that calls requestPermissions until onRequestPermissionsResult handles the
     * answer. While it is true, requestCameraPermission returns early, so two requests are never
     * pending at once.
     */
    private boolean isPermissionShowing = false;

    /**
     * The permission still waiting for the user's approval. While it is non-null,
     * requestCameraPermission shows the explanation dialog; a grant resets it to null.
     */
    private String noAgreeQrPermission = null;

    /**
     * The single PermissionDialogFragment this class keeps. showDialog dismisses it if it is still
     * showing before replacing it.
     */
    private PermissionDialogFragment dialogFragment = null;

    /**
     * Set when the camera permission is refused and no rationale is offered.
     * onRequestPermissionsResult reads it to choose between the first-time dialog and the settings
     * dialog.
     */
    private boolean isPermissionEverRejected = false;

    /**
     * Loop flag for the countdown thread. It is cleared when the countdown reaches zero, by
     * startLogin, in onDestroyView and when the thread is interrupted.
     */
    private boolean isCountingDown = true;

    /**
     * The countdown thread started last. An older one ends at its next tick, so two never post
     * ticks together.
     */
    private volatile Thread countdownThread;

    /**
     * Written by the countdown thread just before each tick message, and read by timerHandler when
     * it handles that message. For example, 155 seconds remaining is stored as 2 and 35.
     */
    private long remainingMinutes; // countdown minutes
    private long remainingSeconds;

    /**
     * 倒數計時 timer
     */
    Handler timerHandler = new Handler() {
        // Only messages with what == 888, the code the countdown thread sends, redraw the
        // countdown. All messages then go on to the default handling.
        public void handleMessage(Message msg) {
            if (msg.what == 888) {
                showCountdown(remainingMinutes, remainingSeconds);
            }
            super.handleMessage(msg);
        }
    };

    private Bitmap bitmap = null;

    /**
     * Shows a PermissionDialogFragment and first dismisses any dialog from an earlier call that is
     * still showing, so only one is on screen. A null listener is not set on the dialog. heightDp
     * is passed to setHeightDp; every caller in this class passes 120.
     */
    private void showDialog(int buttonCount, String message, String buttonFirst, String buttonSecond, PermissionDialogFragment.OnPrimaryClickListener primaryListener, PermissionDialogFragment.OnSecondaryClickListener secondaryListener, int heightDp) {

        if (dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
            dialogFragment.getDialog().dismiss();
        }
        dialogFragment = null;
        dialogFragment = PermissionDialogFragment.newInstance();
        dialogFragment.setHeightDp(heightDp);
        // buttonCount: 1 shows the first button only, 2 shows both.
        dialogFragment.setButtonCount(buttonCount);
        //設定文字
        dialogFragment.setContentText(message);
        dialogFragment.setFirstText(buttonFirst);
        dialogFragment.setSecondText(buttonSecond);
        if (primaryListener != null) {
            dialogFragment.setPrimaryListener(primaryListener);
        }
        if (secondaryListener != null) {
            dialogFragment.setSecondaryListener(secondaryListener);
        }
        // The dialog is shown through the activity's fragment manager, so it belongs to the
        // activity and not to this fragment.
        dialogFragment.show(activity.getFragmentManager(), "dialog");
    }


    /**
     * show minute and second screen
     */
    private void showCountdown(long minutes, long seconds) {

        // Does nothing once onDestroyView has cleared validityView, so ticks that arrive after the
        // view is gone are dropped.
        if (validityView != null) {

            // With minutes left, for example 2 and 35, it shows the label, 2,
            // transfer_dialog_prompt14, 35 and then transfer_dialog_prompt15. With only seconds
            // left, for example 0 and 45, it shows the label, 45 and transfer_dialog_prompt15. At
            // 0 and 0 it takes the branch below.
            if (minutes != 0) {
                validityView.setText(passwordValidText + minutes + AndroidUtils.getString(activity, "transfer_dialog_prompt14") + seconds + AndroidUtils.getString(activity, "transfer_dialog_prompt15"));
            } else if (seconds != 0) {
                validityView.setText(passwordValidText + seconds + AndroidUtils.getString(activity, "transfer_dialog_prompt15"));
            } else {
                // At zero it shows the login_overdue text, clears the stored password and its
                // time, and clears isCountingDown, which ends the countdown loop. The next
                // checkSession then finds nothing stored and saves the password as a new one.
                validityView.setText(passwordValidText + AndroidUtils.getString(activity, "login_overdue"));
                //make webPassword invalid
                UserDataStore.clearLoginPassword(activity);
                UserDataStore.clearLoginPasswordTime(activity);
                isCountingDown = false;
            }

        }

    }

    /**
     * Sends a ToolListHttpClient request with -1 and an empty data string. The reply arrives in
     * whichever callback handles that request type.
     */
    private void startRequest(ApiEndpoint target) {
        apiClient.requestToolList(activity, target, -1, "");
    }

    /**
     * Same request as startRequest but with a data string; handleScanResult uses it to send the
     * scanned QR text as QRCodeLogin.
     */
    private void startRequestWithData(ApiEndpoint target, String data) {
        apiClient.requestToolList(activity, target, -1, data);
    }

    /**
     * Expects a JSON object whose "Data" field holds a JSON array, and reads only element 0. A
     * missing key or malformed JSON lands in the catch, which only logs. In that case the fields
     * assigned before the failure keep their new values, buildInfoLayout is not called and the
     * spinner stays on screen.
     */
    private void parseMemberData(String json, final int requestType) {

        try {
            DebugLog.debug(TAG, "MemberJson = " + json);
            JSONObject memberjsonobject = new JSONObject(json);
            // Data is read with getString and then parsed again. This works whether the reply
            // holds the array as text or as a nested array, because getString turns a nested array
            // into its text.
            JSONArray memberJSONData = new JSONArray(memberjsonobject.getString("Data"));
            // An empty Data array makes get(0) throw, which ends in the catch below.
            JSONObject memberInfo = new JSONObject(memberJSONData.get(0).toString());

            gameAccount = memberInfo.getString("game_account");
            playgameName = memberInfo.getString("playgame_name");
            roleId = memberInfo.getString("role_id");
            serverId = memberInfo.getString("server_id");
            webPasswordButtonText = memberInfo.getString("web_password_btn");
            getWebPasswordText = memberInfo.getString("get_web_password");
            getWebPasswordLoadingText = memberInfo.getString("get_web_password_loading");
            getWebPasswordAgainText = memberInfo.getString("get_web_password_again");
            passwordValidText = memberInfo.getString("password_valid");
            qrcodeLoginText = memberInfo.getString("qrcode_login");
            copyDataText = memberInfo.getString("copy_data");
            // key1 becomes the fast-login button label and key2 the NPGB button label.
            fastLoginText = memberInfo.getString("key1");
            npgbLoginText = memberInfo.getString("key2");

            // This line is reached only after every key above was read, so buildInfoLayout never
            // runs with half-filled labels.
            buildInfoLayout();

        } catch (Exception e) {
            Log.i("ToolClient", e.toString());
        }
    }

    /**
     * callback for the member title and fast login requests
     */
    private void setupLoginCallback() {
        // Registers the handler for member-title and fast-login replies on apiClient and creates
        // the client if needed. onCreateView calls this before the first request so the reply has
        // a receiver.
        if (apiClient == null)
            apiClient = new ToolListHttpClient(activity);
        apiClient.setMemberCallback(new ToolListHttpClient.MemberCallback() {
            @Override
            public void onResult(int code, String message, final String msg, final int requestType) {

                // Code 1 means success: the payload msg goes to parseMemberData or
                // openUrlFromResponse, chosen by requestType. A code 1 reply for any other request
                // type is ignored.
                switch (code) {
                    case 1:
                        if (requestType == ApiEndpoint.GetMemberListItemTitle.getCode()) {
                            parseMemberData(msg, requestType);
                        } else if (requestType == ApiEndpoint.FastLogin.getCode()) {
                            openUrlFromResponse(msg, requestType);
                        }

                        break;
                    default:
                        // On failure a toast with the numeric code appended is posted to the UI
                        // thread, for example "fast login err" followed by the code.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (requestType == ApiEndpoint.GetMemberListItemTitle.getCode()) {
                                    Toast.makeText(activity, "get login password err" + code, Toast.LENGTH_LONG).show();
                                } else if (requestType == ApiEndpoint.FastLogin.getCode()) {
                                    Toast.makeText(activity, "fast login err" + code, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        Log.d(TAG, "callback code default");
                }
            }
        });
    }

    /**
     * opens the URL given in the response's Msg
     */
    private void openUrlFromResponse(String json, final int requestType) {
        // Reads the URL from the reply's "Msg" field and opens it with an ACTION_VIEW intent. A
        // missing Msg, or no app that can handle the URL, ends in the catch, which only logs.
        try {
            DebugLog.debug(TAG, "MemberJson = " + json);
            JSONObject object = new JSONObject(json);
            String url = object.getString("Msg");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        } catch (Exception e) {
            Log.i("ToolClient", e.toString());
        }
    }

    /**
     * copy data and toast
     */
    @SuppressLint("NewApi")
    private void copyToClipboard(String label, final String content) {
        // Below API 11 it writes through the older text clipboard; otherwise it sets a plain-text
        // ClipData with the given label.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager cbm = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cbm.setText(content);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(label, content);
            clipboard.setPrimaryClip(clip);
        }

        // Reads the clipboard back to check the copy. Copying an empty string, for example the
        // password view before any password is fetched, reads back as length 0 and shows copy_err.
        // Any other content shows copy_success.
        if (getClipboardText().length() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, AndroidUtils.getString(activity, "copy_err"), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, AndroidUtils.getString(activity, "copy_success"), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * checks whether the class can be loaded
     */
    private boolean isClassAvailable(String className) {
        // Class.forName loads and initializes the class, so the class's static initializer runs on
        // the first check.
        try {
            // ClassNotFoundException and NoClassDefFoundError are logged and give false. Any other
            // throwable passes to the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            Log.d("ClassNotFound", className + " " + e.toString());
        } catch (NoClassDefFoundError e) {
            Log.d("NoClassDef", className + " " + e.toString());
        }
        return false;
    }

    /**
     * callback for the QR code login request
     */
    private void setupQrLoginCallback() {
        // Registers the QR-login reply handler on the same apiClient, creating it if needed. Only
        // the code is used: 1 shows a "Success" toast and anything else shows "qrcode login err";
        // the payload is not read.
        if (apiClient == null)
            apiClient = new ToolListHttpClient(activity);
        apiClient.setQrCodeLoginCallback(new ToolListHttpClient.QRCodeLoginCallback() {
            @Override
            public void onResult(int code, String message, final String msg, int requestType) {

                switch (code) {
                    case 1:
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Success", Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    default:
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "qrcode login err", Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.d(TAG, "callback code default");
                }
            }
        });
    }

    /**
     * parses the web login account and password
     */
    private void parseAccountPassword(String ResultMessage) {
        // Reads Account and Password from the AuthHttpClient result and shows the password. The
        // button label goes back to the get-password text, and the password is passed to
        // checkSession, which starts the countdown. Malformed JSON is only logged, and the button
        // keeps the loading label that startLogin set.
        try {
            JSONObject jsonObject = new JSONObject(ResultMessage);
            String Account = jsonObject.getString("Account");
            password = jsonObject.getString("Password");

            Bundle bundle = new Bundle();
            bundle.putString("Account", Account);
            bundle.putString("Password", password);
            passwordView.setText(password);
            getPasswordView.setText(getWebPasswordText);
            // checkSession decides whether the countdown restarts or resumes, based on the stored
            // copy of this password.
            checkSession(password);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * hasChannel
     *
     * @param tag 參數為 channel name , 如 "GooglePlay" , "FB"
     * @return 0 : 沒有符合的 channel name
     * 1 : 存在有符合的 channel name
     * -1 : try - catch error
     */
    private int hasChannel(String tag) {

        // Reads the binding channels twice, once with false and once with true as the second
        // argument, and parses only the read made with true. That text must be a JSON array of
        // strings. An exact, case-sensitive match returns 1: ["FB"] with tag "FB" gives 1, and
        // with "fb" gives 0. A parse failure gives -1, which callers treat like 0 because they
        // only test == 1 or != 1.
        if (!UserDataStore.readBindingChannel(activity, false).equals("") && UserDataStore.readBindingChannel(activity, false).length() != 0) {
            // 如不為空且不為長度 0 , 才會往下執行
            String result = UserDataStore.readBindingChannel(activity, true);
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.getString(i).compareTo(tag) == 0)
                        return 1;
                }
                return 0;
            } catch (Exception e) {
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds the first panel. It has a root of bannerWidth by bannerHeight, a centered vertical
     * column, a title bar showing account, and a loading area with a spinner. buildInfoLayout
     * later replaces the spinner with the info rows. The root, column, loading area and spinner
     * are reused when the fields already hold them.
     */
    private View buildLayout() {

        if (rootLayout == null) {
            rootLayout = new RelativeLayout(activity);
        }
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
        rootLayout.setLayoutParams(rootLayoutParams);


        //所有內容放置in  contentLayout
        if (contentLayout == null) {
            contentLayout = new LinearLayout(activity);
        }
        // The column is 90% of the banner width: for bannerWidth 1000 it is 1000 - 100 = 900 px
        // wide, and it is as tall as the banner.
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(bannerWidth - bannerWidth / 10, bannerHeight);
        contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // onDestroyView empties rootLayout and sets these fields to null, so each new onCreateView
        // starts from fresh views.
        rootLayout.addView(contentLayout);


        //titleLayout
        RelativeLayout titleLayout = new RelativeLayout(activity);
        titleLayout.setGravity(Gravity.CENTER);
        titleLayout.setBackgroundResource(ResourceHelper.getDrawableId(activity, "titie"));
        RelativeLayout.LayoutParams titleLayoutParams = null;
        // The title bar height is 2/11 of bannerHeight in landscape and of bannerWidth in
        // portrait; for example, 550 gives 1100 / 11 = 100 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight * 2 / 11);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerWidth * 2 / 11);
        }
        titleLayout.setLayoutParams(titleLayoutParams);
        contentLayout.addView(titleLayout);


        TextView headerTitle = new TextView(activity);
        // The size of 53 is set before fitTextSize runs and is what the TextView holds when
        // fitTextSize receives it. The fitted result is then applied in pixels.
        headerTitle.setTextSize(53);

        // The target passed to fitTextSize is 1/11 of bannerHeight in landscape or of bannerWidth
        // in portrait, for example 50 px for 550.
        float fontsizeOne = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            fontsizeOne = BindingView.fitTextSize(headerTitle, bannerHeight / 11, account);
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            fontsizeOne = BindingView.fitTextSize(headerTitle, bannerWidth / 11, account);

        headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeOne);

        headerTitle.setText(account);
        headerTitle.setTextColor(Color.parseColor("#2E2E2E"));
        headerTitle.setGravity(Gravity.CENTER);
        headerTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleLayout.addView(headerTitle);

        if (loadingLayout == null) {
            loadingLayout = new RelativeLayout(activity);

        }
        LinearLayout.LayoutParams loadingLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the loading area take all the column height left under the title bar;
        // buildInfoLayout places its scroll view here.
        loadingLayoutParams.weight = 1;
        loadingLayout.setLayoutParams(loadingLayoutParams);
        contentLayout.addView(loadingLayout);

        if (progressBar == null) {
            progressBar = new ProgressBar(activity);
        }
        // The generated id lets buildInfoLayout find the spinner with findViewById before removing
        // it.
        progressBar.setId(progressBar.generateViewId());
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(layoutParams1);
        // The progress drawable is looked up by name through ResourceHelper. getResources needs
        // the fragment to be attached at this point.
        int resid_progressbar = ResourceHelper.getDrawableId(activity, "toollsit_progress_round");
        Drawable progressbarstyle = getResources().getDrawable(resid_progressbar);
        progressBar.setIndeterminateDrawable(progressbarstyle);
        loadingLayout.addView(progressBar);

        return rootLayout;
    }

    /**
     * Fills the loading area with a scrolling column of rows built from the parsed member texts,
     * so it depends on parseMemberData. The rows appear in this order: game name, role and server.
     * Next come the account with a copy button and the web password with a copy button. Then come
     * the countdown with the get-password button (in the same row in landscape, in a row below in
     * portrait), the QR and fast-login row, and an optional NPGB row.
     */
    private void buildInfoLayout() {

        LinearLayout.LayoutParams layoutParams;

        // The spinner is removed only if it is still inside the loading area. The field is then
        // set to null, so buildLayout creates a new spinner next time.
        if (loadingLayout.findViewById(progressBar.getId()) != null) {
            loadingLayout.removeView(progressBar);
            progressBar = null;
        }

        TextView textName = new TextView(activity);
        // textName is only a measuring view passed to fitTextSize and is never added to the
        // layout.
        textName.setTextSize(50);

        float fontsizeAccount = 0;
        float fontsizeTitle = 0;
        float fontsizeButton = 0;

        // Account-size text is fitted to 1/14 of the short-row dimension and button text to 1/17,
        // both using gameAccount as the sample text; the title size reuses the button size. For
        // bannerHeight 680 in landscape, the targets are 48 px and 40 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fontsizeAccount = BindingView.fitTextSize(textName, bannerHeight / 14, gameAccount);

            fontsizeButton = BindingView.fitTextSize(textName, bannerHeight / 17, gameAccount);
            fontsizeTitle = fontsizeButton;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            fontsizeAccount = BindingView.fitTextSize(textName, bannerWidth / 14, gameAccount);

            fontsizeButton = BindingView.fitTextSize(textName, bannerWidth / 17, gameAccount);
            fontsizeTitle = fontsizeButton;
        }

        // The info rows can be taller than the loading area, so they sit in a ScrollView; its
        // scroll bar is hidden.
        ScrollView infoScrollView = new ScrollView(activity);
        infoScrollView.setVerticalScrollBarEnabled(false);


        LinearLayout.LayoutParams infoScrollLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        infoScrollView.setLayoutParams(infoScrollLayoutParams);
        loadingLayout.addView(infoScrollView);


        LinearLayout contentInfo = new LinearLayout(activity);
        contentInfo.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentInfoLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Side margins are 1% of bannerWidth in landscape, for example 10 px each for 1000,
            // and 1% of bannerHeight in portrait.
            contentInfoLayout.setMargins(bannerWidth / 100, 0, bannerWidth / 100, 0);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentInfoLayout.setMargins(bannerHeight / 100, 0, bannerHeight / 100, 0);
        }
        contentInfo.setLayoutParams(contentInfoLayout);
        infoScrollView.addView(contentInfo);

        //遊戲帳號
        TextView textAccount = new TextView(activity);
        textAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeAccount);
        textAccount.setGravity(Gravity.CENTER_VERTICAL);
        textAccount.setTextColor(Color.parseColor("#2E2E2E"));
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
            textAccount.setLayoutParams(layoutParams);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
            textAccount.setLayoutParams(layoutParams);
        }
        // When the stored play-game name read with false is empty, only the playgameName label is
        // shown. Otherwise the label is followed by the stored name read with true.
        textAccount.setText(UserDataStore.readPlayGameName(activity, false).compareTo("") == 0 && UserDataStore.readPlayGameName(activity, false).length() == 0
                ? playgameName : playgameName + UserDataStore.readPlayGameName(activity, true));

        contentInfo.addView(textAccount);


        //遊戲角色
        TextView textPlayerRole = new TextView(activity);
        textPlayerRole.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeAccount);
        textPlayerRole.setGravity(Gravity.CENTER_VERTICAL);
        textPlayerRole.setTextColor(Color.parseColor("#2E2E2E"));
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
            textPlayerRole.setLayoutParams(layoutParams);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
            textPlayerRole.setLayoutParams(layoutParams);
        }
        // The role row and the server row append the static LoginManager2 value when it is
        // non-empty; otherwise only the label is shown.
        textPlayerRole.setText(LoginManager2.roleId.compareTo("") != 0 ? roleId + LoginManager2.roleId : roleId);
        contentInfo.addView(textPlayerRole);

        //區
        TextView textServer = new TextView(activity);
        textServer.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeAccount);
        textServer.setGravity(Gravity.CENTER_VERTICAL);
        textServer.setTextColor(Color.parseColor("#2E2E2E"));
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
            textServer.setLayoutParams(layoutParams);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
            textServer.setLayoutParams(layoutParams);
        }
        textServer.setText(LoginManager2.serverId.compareTo("") != 0 ? serverId + LoginManager2.serverId : serverId);
        contentInfo.addView(textServer);


        // addLayout info
        RelativeLayout layoutInfo = new RelativeLayout(activity);
        layoutInfo.setGravity(Gravity.CENTER_VERTICAL);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
            layoutInfo.setLayoutParams(layoutParams1);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
            layoutInfo.setLayoutParams(layoutParams1);
        }
        contentInfo.addView(layoutInfo);

        //account
        TextView accountView = new TextView(activity);
        accountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeAccount);
        accountView.setGravity(Gravity.CENTER_VERTICAL);
        accountView.setTextColor(Color.parseColor("#2E2E2E"));
        // The generated id is needed so playgameNameView can be placed RIGHT_OF this view within
        // the same RelativeLayout.
        accountView.setId(accountView.generateViewId());
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
            accountView.setLayoutParams(layoutParams1);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the account label gets a fixed width of bannerHeight / 6, while in
            // landscape it wraps its content.
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(bannerHeight / 6, bannerWidth / 8);
            accountView.setLayoutParams(layoutParams1);
        }

        accountView.setText(gameAccount);
        layoutInfo.addView(accountView);

        //playgameNameView
        TextView playgameNameView = new TextView(activity);

        playgameNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeAccount);
        playgameNameView.setGravity(Gravity.CENTER_VERTICAL);
        playgameNameView.setTextColor(Color.parseColor("#2E2E2E"));
        RelativeLayout.LayoutParams playgameNameLayoutParams = null;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playgameNameLayoutParams = new RelativeLayout.LayoutParams(bannerWidth / 2, bannerHeight / 8);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            playgameNameLayoutParams = new RelativeLayout.LayoutParams(bannerHeight / 5, bannerWidth / 8);
        }
        // A RIGHT_OF rule works only with a view id; the id was generated on accountView above.
        playgameNameLayoutParams.addRule(RelativeLayout.RIGHT_OF, accountView.getId());
        playgameNameView.setLayoutParams(playgameNameLayoutParams);

        // The stored account text is shown only when the read made with false is non-empty;
        // otherwise this view stays blank.
        if (UserDataStore.readAccount(activity, false).compareTo("") != 0 || UserDataStore.readAccount(activity, false).length() != 0) {
            playgameNameView.setText(UserDataStore.readAccount(activity, true));
        }
        layoutInfo.addView(playgameNameView);

        //copy play button
        FrameLayout playButtonFrame = new FrameLayout(activity);
        RelativeLayout.LayoutParams layoutParams3 = null;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams3 = new RelativeLayout.LayoutParams(bannerWidth / 8, bannerHeight / 12);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams3 = new RelativeLayout.LayoutParams(bannerHeight / 8, bannerWidth / 12);
        }
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        playButtonFrame.setLayoutParams(layoutParams3);
        layoutInfo.addView(playButtonFrame);

        final ImageButton playImageButton = new ImageButton(activity);
        FrameLayout.LayoutParams playButtonLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        playButtonLayoutParams.gravity = Gravity.CENTER;
        playImageButton.setLayoutParams(playButtonLayoutParams);
        playImageButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "np_button"));
        playImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The copy button repeats the same check, so a tap with no stored account does
                // nothing: no copy and no toast.
                if (UserDataStore.readAccount(activity, false).compareTo("") != 0 || UserDataStore.readAccount(activity, false).length() != 0) {
                    copyToClipboard("AccountCopy", UserDataStore.readAccount(activity, true));
                }
            }

        });
        playButtonFrame.addView(playImageButton);

        TextView textPlayCopy = new TextView(activity);
        FrameLayout.LayoutParams textPlayCopyLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textPlayCopyLayoutParams.gravity = Gravity.CENTER;
        textPlayCopy.setLayoutParams(textPlayCopyLayoutParams);
        textPlayCopy.setText(copyDataText);
        textPlayCopy.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeButton);
        textPlayCopy.setTextColor(Color.WHITE);
        playButtonFrame.addView(textPlayCopy);

        // add Layout Login
        RelativeLayout layoutLogin = new RelativeLayout(activity);
        layoutLogin.setGravity(Gravity.CENTER_VERTICAL);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
            layoutLogin.setLayoutParams(layoutParams1);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
            layoutLogin.setLayoutParams(layoutParams1);
        }
        contentInfo.addView(layoutLogin);

        TextView textWebPassword = new TextView(activity);
        // The generated id lets passwordView be placed RIGHT_OF this label.
        textWebPassword.setId(textWebPassword.generateViewId());
        textWebPassword.setGravity(Gravity.CENTER_VERTICAL);
        textWebPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeAccount);
        textWebPassword.setTextColor(Color.parseColor("#2E2E2E"));

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams3 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams3 = new RelativeLayout.LayoutParams(bannerHeight / 8, bannerWidth / 8);
        }
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        textWebPassword.setLayoutParams(layoutParams3);
        textWebPassword.setText(webPasswordButtonText);
        layoutLogin.addView(textWebPassword);


        // passwordView is a field because parseAccountPassword writes the fetched password into it
        // and startLogin blanks it.
        if (passwordView == null) {
            passwordView = new TextView(activity);
        }
        passwordView.setId(passwordView.generateViewId());
        passwordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeAccount);
        passwordView.setGravity(Gravity.CENTER_VERTICAL);
        passwordView.setTextColor(Color.parseColor("#2E2E2E"));
        RelativeLayout.LayoutParams passwordViewLayoutParams = null;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            passwordViewLayoutParams = new RelativeLayout.LayoutParams(bannerWidth / 2, bannerHeight / 8);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            passwordViewLayoutParams = new RelativeLayout.LayoutParams(bannerHeight / 4, bannerWidth / 8);
        }
        passwordViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, textWebPassword.getId());
        passwordView.setLayoutParams(passwordViewLayoutParams);
        layoutLogin.addView(passwordView);

        //copy password button
        FrameLayout webPasswordBtnFrame = new FrameLayout(activity);
        RelativeLayout.LayoutParams layoutParams4 = null;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams4 = new RelativeLayout.LayoutParams(bannerWidth / 8, bannerHeight / 12);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams4 = new RelativeLayout.LayoutParams(bannerHeight / 8, bannerWidth / 12);
        }
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams4.addRule(RelativeLayout.CENTER_VERTICAL);
        webPasswordBtnFrame.setLayoutParams(layoutParams4);
        layoutLogin.addView(webPasswordBtnFrame);

        final ImageButton webPasswordPbutton = new ImageButton(activity);
        FrameLayout.LayoutParams webPasswordPbuttonLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webPasswordPbuttonLayoutParams.gravity = Gravity.CENTER;
        webPasswordPbutton.setLayoutParams(webPasswordPbuttonLayoutParams);
        webPasswordPbutton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "np_button"));
        webPasswordPbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever the password view shows at the moment of the tap. Before any
                // fetch that is an empty string, which leads to the copy_err toast.
                copyToClipboard("MemberLoginCopy", passwordView.getText().toString());
            }
        });
        webPasswordBtnFrame.addView(webPasswordPbutton);

        TextView textCopy = new TextView(activity);
        FrameLayout.LayoutParams textCopyLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textCopyLayoutParams.gravity = Gravity.CENTER;
        textCopy.setLayoutParams(textCopyLayoutParams);
        textCopy.setText(copyDataText);
        textCopy.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeButton);
        textCopy.setTextColor(Color.WHITE);
        webPasswordBtnFrame.addView(textCopy);


        //addLayoutMain
        LinearLayout layoutFunction = new LinearLayout(activity);
        layoutFunction.setGravity(Gravity.CENTER_VERTICAL);
        layoutFunction.setOrientation(LinearLayout.HORIZONTAL);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
            layoutFunction.setLayoutParams(layoutParams);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
            layoutFunction.setLayoutParams(layoutParams);
        }
        contentInfo.addView(layoutFunction);

        // In landscape the get-password button and the countdown text share the layoutFunction
        // row. The orientation checks inside this block always take the landscape branch.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final FrameLayout loginButtonFrame = new FrameLayout(activity);

            LinearLayout.LayoutParams buttonRuleLayout = null;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                buttonRuleLayout = new LinearLayout.LayoutParams(bannerWidth / 4, bannerHeight / 12);
            else if (orientation == Configuration.ORIENTATION_PORTRAIT)
                buttonRuleLayout = new LinearLayout.LayoutParams(bannerHeight / 4, bannerWidth / 12);

            loginButtonFrame.setLayoutParams(buttonRuleLayout);
            layoutFunction.addView(loginButtonFrame);

            final ImageButton loginButton = new ImageButton(activity);
            FrameLayout.LayoutParams loginButtonLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            loginButtonLayoutParams.gravity = Gravity.CENTER;
            loginButton.setLayoutParams(loginButtonLayoutParams);
            loginButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "np_button"));
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Starts the web-password fetch and records a tracking event through
                    // FiveStarTracker.
                    startLogin(activity, ApiEndpoint.GetWebAccountLogin);
                    FiveStarTracker.trackFiveStar(activity, "LoginPassward", "Member");
                }
            });
            loginButtonFrame.addView(loginButton);

            // getPasswordView is a field because startLogin and the AuthHttpClient callback change
            // its text to the loading, normal and retry labels.
            if (getPasswordView == null) {
                getPasswordView = new TextView(activity);
            }

            FrameLayout.LayoutParams getPasswordViewLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            getPasswordViewLayoutParams.gravity = Gravity.CENTER;
            getPasswordView.setLayoutParams(getPasswordViewLayoutParams);
            getPasswordView.setText(getWebPasswordText);
            getPasswordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeButton);
            getPasswordView.setTextColor(Color.WHITE);
            loginButtonFrame.addView(getPasswordView);
        }

        // validityView is a field that showCountdown rewrites on every tick; it starts with only
        // the passwordValidText label.
        if (validityView == null) {
            validityView = new TextView(activity);
        }
        validityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeAccount);
        validityView.setTextColor(Color.parseColor("#2E2E2E"));
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        validityView.setLayoutParams(layoutParams);
        // Only the label is shown until checkSession starts a countdown whose first tick adds the
        // remaining time.
        validityView.setText(passwordValidText);

        layoutFunction.addView(validityView);


        // In portrait the get-password button moves to its own row under the countdown text,
        // because the countdown row has no room for it.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout addLayoutButtonPortraitbL = new LinearLayout(activity);
            addLayoutButtonPortraitbL.setGravity(Gravity.CENTER_VERTICAL);
            addLayoutButtonPortraitbL.setOrientation(LinearLayout.HORIZONTAL);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
                addLayoutButtonPortraitbL.setLayoutParams(layoutParams);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
                addLayoutButtonPortraitbL.setLayoutParams(layoutParams);
            }
            contentInfo.addView(addLayoutButtonPortraitbL);

            FrameLayout buttonFrame = new FrameLayout(activity);
            LinearLayout.LayoutParams layoutParams2 = null;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams2 = new LinearLayout.LayoutParams(bannerWidth / 4, bannerHeight / 12);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams2 = new LinearLayout.LayoutParams(bannerHeight / 4, bannerWidth / 12);
            }

            buttonFrame.setLayoutParams(layoutParams2);
            addLayoutButtonPortraitbL.addView(buttonFrame);

            final ImageButton getPasswordButton = new ImageButton(activity);
            FrameLayout.LayoutParams getPasswordButtonLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            getPasswordButtonLayoutParams.gravity = Gravity.CENTER;
            getPasswordButton.setLayoutParams(getPasswordButtonLayoutParams);
            getPasswordButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "np_button"));
            getPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLogin(activity, ApiEndpoint.GetWebAccountLogin);
                    FiveStarTracker.trackFiveStar(activity, "LoginPassword", "Member");

                }
            });

            buttonFrame.addView(getPasswordButton);

            if (getPasswordView == null) {
                getPasswordView = new TextView(activity);
            }
            FrameLayout.LayoutParams getPasswordViewLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            getPasswordViewLayoutParams.gravity = Gravity.CENTER;
            getPasswordView.setLayoutParams(getPasswordViewLayoutParams);
            getPasswordView.setText(getWebPasswordText);
            getPasswordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeButton);
            getPasswordView.setTextColor(Color.WHITE);
            buttonFrame.addView(getPasswordView);
        }


        // addQRcodeBtn
        RelativeLayout lineButtonLayout = new RelativeLayout(activity);
        lineButtonLayout.setGravity(Gravity.CENTER_VERTICAL);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
            lineButtonLayout.setLayoutParams(layoutParams1);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
            lineButtonLayout.setLayoutParams(layoutParams1);
        }
        contentInfo.addView(lineButtonLayout);


        // The QR button is built only when its label is non-empty. The row above is added either
        // way because it also holds the fast-login button.
        if (!qrcodeLoginText.equalsIgnoreCase("")) {
            FrameLayout lineButtonFrame = new FrameLayout(activity);

            RelativeLayout.LayoutParams qrButtonLayoutParams = null;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                qrButtonLayoutParams = new RelativeLayout.LayoutParams(bannerWidth / 4, bannerHeight / 12);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                qrButtonLayoutParams = new RelativeLayout.LayoutParams(bannerHeight / 4, bannerWidth / 12);
            }

            qrButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            qrButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            lineButtonFrame.setLayoutParams(qrButtonLayoutParams);
            lineButtonLayout.addView(lineButtonFrame);


            final ImageButton lineButton = new ImageButton(activity);
            FrameLayout.LayoutParams lineButtonLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            lineButtonLayoutParams.gravity = Gravity.CENTER;
            lineButton.setLayoutParams(lineButtonLayoutParams);

            int resid = ResourceHelper.getDrawableId(activity, "np_button");

            lineButton.setBackgroundResource(resid);

            lineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // QR login needs a bound GooglePlay or FB channel. Without one, a
                    // single-button web_password_none2 notice is shown and its button does nothing
                    // more.
                    if (hasChannel(googlePlayChannel) == 1 || hasChannel(facebookChannel) == 1) {
                        final ConfirmDialog fragment = new ConfirmDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("content", ResourceHelper.getLocalizedString(activity, "to_camera_content"));
                        bundle.putString("leftbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_1"));
                        bundle.putString("rightbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_2"));
                        fragment.setArguments(bundle);
                        fragment.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                            }
                        });

                        fragment.setRightListener(new ConfirmDialog.ConfirmRightListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Above API 22 it checks CAMERA. If the permission is missing, it
                                // stores the permission and its text through setPermissionInfo,
                                // then opens either the settings dialog or the
                                // explain-then-request flow. In the granted case, and on API 22
                                // and lower, the scan starts at once.
                                try {
                                    // The marker is read again on every tap so that a READYCHECK
                                    // written by onRequestPermissionsResult since onCreate is
                                    // seen.
                                    cameraCheckState = UserDataStore.readNotCheck(activity, true);

                                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                        Log.i(TAG, "SDK_INT > LOLLIPOP_MR1 check Permission");


                                        // Check the Permission.
                                        int hasCameraPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);
                                        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                                            Log.e(TAG, "askpermissions = " + cameraCheckState);
                                            setPermissionInfo(android.Manifest.permission.CAMERA, ResourceHelper.getLocalizedString(activity, "np_permission_cemara"));

                                            // READYCHECK means an earlier refusal came without a
                                            // rationale, so the system dialog is skipped and the
                                            // user is pointed to app settings.
                                            if (cameraCheckState.contains("READYCHECK"))
                                                showPermissionDeniedDialog();
                                            else
                                                requestCameraPermission();

                                            Log.i(TAG, "Request Permission from the User");
                                            Log.d(TAG, "isPermissionEverReject = " + isPermissionEverRejected);
                                            return;

                                        }
                                        // The scan is started from the activity, so its result
                                        // goes to the activity's onActivityResult under 120374 and
                                        // not to this fragment.
                                        activity.startActivityForResult(buildScanIntent(), 120374);
                                    } else {
                                        Log.i(TAG, "SDK_INT < LOLLIPOP_MR1 check Permission");
                                        activity.startActivityForResult(buildScanIntent(), 120374);
                                    }
                                } catch (final Exception e) {
                                    // Any exception, for example when the scan activity cannot be
                                    // started, is shown as a toast with its message.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, "ERROR : " + e.toString(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });

                        // The tracking event is recorded as the confirm dialog appears, before the
                        // user picks a button.
                        fragment.show(activity.getFragmentManager(), "TAG");
                        FiveStarTracker.trackFiveStar(activity, "QRCodeLogin", "Member");

                    } else {
                        final ConfirmDialog fragment = new ConfirmDialog();

                        Bundle bundle = new Bundle();
                        bundle.putString("content", ResourceHelper.getLocalizedString(activity, "web_password_none2"));
                        bundle.putString("canterbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_1"));
                        fragment.setArguments(bundle);
                        fragment.setConfirmListener(new ConfirmDialog.DialogListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                            }
                        });
                        fragment.show(activity.getFragmentManager(), "TAG");

                    }
                }
            });


            lineButtonFrame.addView(lineButton);

            LinearLayout lineLayout = new LinearLayout(activity);
            lineLayout.setGravity(Gravity.CENTER_VERTICAL);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            lineLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            lineButtonFrame.addView(lineLayout);


            ImageView lineButtonView = new ImageView(activity);
            lineButtonView.setBackgroundResource(ResourceHelper.getDrawableId(activity, "qrcode_btn2"));

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams = new LinearLayout.LayoutParams(bannerHeight / 16, bannerHeight / 16);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams = new LinearLayout.LayoutParams(bannerWidth / 16, bannerWidth / 16);
            }

            layoutParams.gravity = Gravity.CENTER;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.setMargins(bannerHeight / 100, 0, 0, 0);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.setMargins(bannerWidth / 100, 0, 0, 0);
            }

            lineButtonView.setLayoutParams(layoutParams);
            lineLayout.addView(lineButtonView);

            TextView textView = new TextView(activity);
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            textLayoutParams.gravity = Gravity.CENTER;
            textLayoutParams.weight = 1;
            textView.setLayoutParams(textLayoutParams);
            textView.setText(qrcodeLoginText);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeTitle);
            textView.setTextColor(Color.WHITE);
            lineLayout.addView(textView);

        }

        // The NPGB row needs both classes to be loadable and a non-empty key2 label.
        // isClassAvailable runs each time the layout is built.
        if (isClassAvailable("com.aldatia.niceplaygb.NPGBLog") && isClassAvailable("com.aldatia.niceplaygb.NPGBAIDLHelper") && npgbLoginText != null && !npgbLoginText.equals("")) {
            RelativeLayout npgbLayout = new RelativeLayout(activity);
            npgbLayout.setGravity(Gravity.CENTER_VERTICAL);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight / 8);
                npgbLayout.setLayoutParams(layoutParams1);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bannerWidth / 8);
                npgbLayout.setLayoutParams(layoutParams1);
            }
            contentInfo.addView(npgbLayout);

            final FrameLayout npgbFrame = new FrameLayout(activity);
            RelativeLayout.LayoutParams npgbFrameLayoutParams = null;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                npgbFrameLayoutParams = new RelativeLayout.LayoutParams(bannerWidth / 4, bannerHeight / 12);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                npgbFrameLayoutParams = new RelativeLayout.LayoutParams(bannerHeight / 4, bannerWidth / 12);
            }

            npgbFrameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            npgbFrameLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            npgbFrame.setLayoutParams(npgbFrameLayoutParams);
            npgbLayout.addView(npgbFrame);

            final ImageButton npgbButton = new ImageButton(activity);
            FrameLayout.LayoutParams npgbButtonLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            npgbButtonLayoutParams.gravity = Gravity.CENTER;
            npgbButton.setLayoutParams(npgbButtonLayoutParams);
            npgbButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "np_button"));
            npgbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap creates a new InAppBillingManager for the activity and starts it.
                    new InAppBillingManager(activity).start();
                }
            });
            npgbFrame.addView(npgbButton);

            LinearLayout npgbInnerLayout = new LinearLayout(activity);
            npgbInnerLayout.setGravity(Gravity.CENTER_VERTICAL);
            npgbInnerLayout.setOrientation(LinearLayout.HORIZONTAL);
            npgbInnerLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            npgbFrame.addView(npgbInnerLayout);


            TextView npgbTextView = new TextView(activity);
            npgbTextView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams applyButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            applyButtonLayoutParams.gravity = Gravity.CENTER;
            applyButtonLayoutParams.weight = 1;
            npgbTextView.setLayoutParams(applyButtonLayoutParams);
            npgbTextView.setText(npgbLoginText);
            npgbTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeTitle);
            npgbTextView.setTextColor(Color.WHITE);
            npgbInnerLayout.addView(npgbTextView);
        }


        // The fast-login button sits at the right end of the same row as the QR button, which is
        // aligned to the left.
        if (!fastLoginText.equalsIgnoreCase("")) {
            FrameLayout inLineButton = new FrameLayout(activity);
            RelativeLayout.LayoutParams fastButtonLayout = null;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fastButtonLayout = new RelativeLayout.LayoutParams(bannerWidth / 4, bannerHeight / 12);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                fastButtonLayout = new RelativeLayout.LayoutParams(bannerHeight / 5, bannerWidth / 12);
            }
            fastButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fastButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            inLineButton.setLayoutParams(fastButtonLayout);
            lineButtonLayout.addView(inLineButton);


            final ImageButton InlineButton = new ImageButton(activity);
            FrameLayout.LayoutParams InlineButtonLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            InlineButtonLayoutParams.gravity = Gravity.CENTER;
            InlineButton.setLayoutParams(InlineButtonLayoutParams);
            InlineButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "np_button"));
            InlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click event, with the Appid from the login AuthHttpClient and Type 3,
                    // SubType 1, is logged before the channel check. It is therefore logged even
                    // when no channel is bound.
                    EventTracker eventTracker = new EventTracker(activity);
                    Bundle EventBundle = new Bundle();
                    EventBundle.putString("Appid", com.aldatia.login.AuthHttpClient.appId);
                    EventBundle.putString("Type", "3");
                    EventBundle.putString("SubType", "1");
                    eventTracker.logEventWithBundle("EventToollistTrackClick", EventBundle);

                    if (hasChannel(googlePlayChannel) == 1 || hasChannel(facebookChannel) == 1) {
                        final ConfirmDialog fragment = new ConfirmDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("content", ResourceHelper.getLocalizedString(activity, "to_browser_dialog_content"));
                        bundle.putString("leftbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_1"));
                        bundle.putString("rightbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_2"));
                        fragment.setArguments(bundle);
                        // The dialog cannot be cancelled, so only its two buttons close it. The
                        // right button sends FastLogin, and the reply opens a URL through
                        // setupLoginCallback.
                        fragment.setCancelable(false);
                        fragment.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                fragment.dismiss();
                            }
                        });

                        fragment.setRightListener(new ConfirmDialog.ConfirmRightListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                startRequest(ApiEndpoint.FastLogin);
                                fragment.dismiss();
                            }
                        });
                        fragment.show(activity.getFragmentManager(), "TAG");
                        FiveStarTracker.trackFiveStar(activity, "FastLogin", "Member");

                    } else {
                        final ConfirmDialog fragment = new ConfirmDialog();

                        Bundle bundle = new Bundle();
                        bundle.putString("content", ResourceHelper.getLocalizedString(activity, "web_password_none2"));
                        bundle.putString("canterbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_1"));

                        fragment.setArguments(bundle);
                        fragment.setConfirmListener(new ConfirmDialog.DialogListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                            }
                        });
                        fragment.show(activity.getFragmentManager(), "TAG");

                    }
                }
            });

            inLineButton.addView(InlineButton);

            TextView inLineTextView = new TextView(activity);
            FrameLayout.LayoutParams inLineTermLayoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            inLineTermLayoutParams.gravity = Gravity.CENTER;
            inLineTextView.setLayoutParams(inLineTermLayoutParams);
            inLineTextView.setText(fastLoginText);
            inLineTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeButton);
            inLineTextView.setTextColor(Color.WHITE);
            inLineButton.addView(inLineTextView);

        }

    }

    /**
     * Only installs the result callback on passwordFetcher, creating the client if needed, and
     * sends nothing itself. startLogin calls it just before login. Code 1 passes the result to
     * parseAccountPassword. Any other code puts the retry label on the button and shows a toast
     * with the code, for example 獲取失敗(2).
     */
    private void fetchWebPassword() {
        if (passwordFetcher == null)
            passwordFetcher = new AuthHttpClient(activity);

        passwordFetcher.setCallback(new AuthHttpClient.ResultCallback() {
            @Override
            public void onResult(final int resultCode, String resultID, String ResultMessage) {

                switch (resultCode) {
                    case 1:
                        parseAccountPassword(ResultMessage);
                        break;
                    default:
                        getPasswordView.setText(getWebPasswordAgainText);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "獲取失敗(" + resultCode + ")", Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            }
        });
    }

    /**
     * counts down the password validity once per second
     */
    private void startCountdown() {
        // Starts a thread that counts down the remaining validity of the stored password once per
        // second. The remaining time is 180 minus the whole seconds since the stored timestamp. A
        // password stored 25 s ago gives 155: the first tick shows 2 min 35 s, the next 154, and
        // so on.
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is set at the start of run, so a flag cleared earlier by startLogin or
                // by a finished countdown does not stop this thread at once.
                isCountingDown = true;
                // Reads the millisecond timestamp that checkSession stored with the password.
                long recordTime = Long.parseLong(UserDataStore.readLoginPasswordTime(activity, true));
                long nowTime = System.currentTimeMillis();
                // /1000 後單位為 second
                long nowSecond = (nowTime - recordTime) / 1000;
                long remainTime = 180 - nowSecond;
                // 每 second 送 message.what == 888 給 handler -> showCountdown()
                while (isCountingDown && countdownThread == Thread.currentThread()) {

                    // Both fields are written before the message is sent, so the handler reads
                    // this tick's values; for example, 155 gives 2 and 35.
                    remainingMinutes = remainTime / 60;
                    remainingSeconds = remainTime % 60;

                    // A new Message is made on each pass because a sent Message may not be sent
                    // again while it is still queued.
                    Message message = new Message();
                    message.what = 888;
                    timerHandler.sendMessage(message);
                    remainTime--;
                    // An interrupt during the sleep clears the flag and ends the loop.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        isCountingDown = false;
                        e.printStackTrace();
                    }
                }
            }
        });
        countdownThread.start();
    }

    // get clipboard
    private String getClipboardText() {
        // Returns the current clipboard text for the check in copyToClipboard.
        String content = "";
        // Below API 11 it joins the text of every item in the primary clip. From API 11 it reads
        // getText through the text-clipboard interface and converts the result to a String.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            android.content.ClipboardManager cmb = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < cmb.getPrimaryClip().getItemCount(); i++) {
                sb.append(cmb.getPrimaryClip().getItemAt(i).getText());
            }
            content = sb.toString();
        } else {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            content = clipboard.getText().toString();
        }
        return content;
    }

    /**
     * builds the QR code scan intent
     */
    private Intent buildScanIntent() {
        // An explicit intent to the class from getCaptureClass, with the SCAN action set as well.
        Intent intent = new Intent(activity, getCaptureClass());
        intent.setAction("com.google.zxing.client.android.SCAN");
        // CLEAR_TOP closes any activities above an existing instance of the scan activity in the
        // task instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    /**
     * Caches the scan activity class once getScanActivityClass has supplied it.
     */
    private Class<?> captureActivityClass;

    private Class<?> getCaptureClass() {
        if (captureActivityClass == null) {
            captureActivityClass = getScanActivityClass();
        }
        return captureActivityClass;
    }

    /**
     * Shows a one-button explanation dialog with permissionDialogTitle when the permission in
     * gamePermission is not granted. A tap on it calls requestPermissions with cameraRequestCode,
     * answered in onRequestPermissionsResult. While a request is pending it returns early. With
     * gamePermission null the check is skipped and the dialog appears only if noAgreeQrPermission
     * is already set.
     */
    private void requestCameraPermission() {
        String permission = gamePermission;
        Log.d(TAG, "android.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // SDK_INT > 22 means runtime permissions, API 23 and above.
        if ((permission != null && Build.VERSION.SDK_INT > 22)) {
            Log.d(TAG, "gamePermission = " + permission);
            if (isPermissionShowing) {
                Log.d(TAG, "isPermissionShowing  return");
                return;
            }

            int hasPermission = ActivityCompat.checkSelfPermission(activity, permission);

            // A missing permission is recorded in noAgreeQrPermission, which makes the dialog
            // below appear.
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                if (noAgreeQrPermission != permission) {
                    noAgreeQrPermission = permission;
                    Log.d(TAG, "noAgreeQRpermission  = " + noAgreeQrPermission);
                    Log.d(TAG, "gamePermission  = " + permission);
                }
            } else {
                Log.d(TAG, "isPermissionShowing  = = PackageManager.PERMISSION_GRANTED");
                if (noAgreeQrPermission.contains(permission))
                    noAgreeQrPermission = null;
            }
        }

        // Reached both on a first refusal and when a permission is still pending from an earlier
        // tap.
        if (noAgreeQrPermission != null) {
            // The listener interface declares the Parcelable methods, so each anonymous listener
            // here also defines describeContents, writeToParcel and a creator; writeToParcel
            // writes nothing.
            showDialog(1, permissionDialogTitle, "下一步", "", new PermissionDialogFragment.OnPrimaryClickListener() {
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                }

                private PermissionDialogFragment.OnPrimaryClickListener self;
                public final Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener> creator = new Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener>() {
                    @Override
                    public PermissionDialogFragment.OnPrimaryClickListener createFromParcel(Parcel source) {
                        return self;
                    }

                    @Override
                    public PermissionDialogFragment.OnPrimaryClickListener[] newArray(int size) {
                        return new PermissionDialogFragment.OnPrimaryClickListener[size];
                    }
                };

                @Override
                public void onClick(View v) {
                    // The flag is set before the request so a repeated tap cannot start a second
                    // request until the answer arrives.
                    isPermissionShowing = true;
                    // This is the fragment's own requestPermissions, so the answer comes to this
                    // fragment's onRequestPermissionsResult with cameraRequestCode.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                    Log.d(TAG, "QR_PERMISSION_CODE  = " + cameraRequestCode);

                    Log.d(TAG, "click  = " + gamePermission);
                    Log.d(TAG, "isPermissionEverReject = " + isPermissionEverRejected);

                }
            }, null, 120);
        }
    }


    /**
     * Opens this app's system details page, where the user can grant the camera permission after
     * choosing not to be asked again.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package name comes from AndroidUtils and is put in a package: URI, which is the form
        // ACTION_APPLICATION_DETAILS_SETTINGS expects.
        Uri uri = Uri.parse("package:" + AndroidUtils.getPackageName(activity));
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Two-button dialog shown once the system permission dialog will no longer appear. Only the
     * second button has an action: it opens app settings.
     */
    private void showPermissionDeniedDialog() {
        showDialog(2, AndroidUtils.getString(activity, "permission_dialog2"), AndroidUtils.getString(activity, "permission_dialog2_button3"), AndroidUtils.getString(activity, "permission_dialog2_button2"), new PermissionDialogFragment.OnPrimaryClickListener() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }

            private PermissionDialogFragment.OnPrimaryClickListener self;
            public final Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener> creator = new Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener>() {
                @Override
                public PermissionDialogFragment.OnPrimaryClickListener createFromParcel(Parcel source) {
                    return self;
                }

                @Override
                public PermissionDialogFragment.OnPrimaryClickListener[] newArray(int size) {
                    return new PermissionDialogFragment.OnPrimaryClickListener[size];
                }
            };

            @Override
            public void onClick(View v) {

            }
        }, new PermissionDialogFragment.OnSecondaryClickListener() {
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }

            private PermissionDialogFragment.OnSecondaryClickListener self;
            public final Parcelable.Creator<PermissionDialogFragment.OnSecondaryClickListener> creator = new Parcelable.Creator<PermissionDialogFragment.OnSecondaryClickListener>() {
                @Override
                public PermissionDialogFragment.OnSecondaryClickListener createFromParcel(Parcel source) {
                    return self;
                }

                @Override
                public PermissionDialogFragment.OnSecondaryClickListener[] newArray(int size) {
                    return new PermissionDialogFragment.OnSecondaryClickListener[size];
                }
            };

            @Override
            public void onClick(View v) {
                // Leaves the app for its settings page; the scan is not retried when the user
                // comes back.
                openAppSettings();
            }
        }, 120);
    }

    /**
     * Returns the zxing-android-embedded CaptureActivity by default. It is protected, so a
     * subclass can return another scan activity.
     */
    protected Class<?> getScanActivityClass() {
        return CaptureActivity.class;
    }

    /**
     * Handles a get-password tap. Without a bound GooglePlay or FB channel it shows the
     * web_password_none2 notice and stops. Otherwise it installs the result callback and returns
     * if AuthHttpClient.inProgress is set. If not, it logs in with the stored FB open id when one
     * exists, else with the Google open id, together with the game uid.
     */
    public void startLogin(Activity mActivity, ApiEndpoint target) {
        // The field is replaced with the caller's activity, which the dialog, the store reads and
        // the login below all use.
        activity = mActivity;

        // Both channel checks must fail to show the notice; a -1 parse failure counts as not
        // bound.
        if (hasChannel(googlePlayChannel) != 1 && hasChannel(facebookChannel) != 1) {
            final ConfirmDialog fragment = new ConfirmDialog();

            Bundle bundle = new Bundle();
            bundle.putString("content", ResourceHelper.getLocalizedString(activity, "web_password_none2"));
            bundle.putString("canterbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_1"));
            fragment.setArguments(bundle);
            fragment.setConfirmListener(new ConfirmDialog.DialogListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {

                }
            });
            fragment.show(activity.getFragmentManager(), "TAG");
            return;
        }

        // The callback is installed before the in-progress check and before login, so it is in
        // place when a result arrives.
        fetchWebPassword();

        // A static flag on AuthHttpClient. While it is set, the tap stops here and the labels and
        // countdown stay unchanged.
        if(AuthHttpClient.inProgress) {
            return;
        }
        // A stored FB open id takes priority and is sent with the "FB" channel; otherwise the
        // Google open id is sent with "GooglePlay".
        if (!UserDataStore.readFbOpenId(activity, false).equals("") && UserDataStore.readFbOpenId(activity, false).length() != 0) {
            passwordFetcher.login(mActivity, UserDataStore.readFbOpenId(activity, true), facebookChannel, UserDataStore.readGameUid(activity, true));

        } else {
            passwordFetcher.login(mActivity, UserDataStore.readOpenId(activity, true), googlePlayChannel, UserDataStore.readGameUid(activity, true));
        }

        // While the request runs, the button shows the loading label, the old password is blanked
        // and the countdown text falls back to its bare label. Clearing isCountingDown stops the
        // running countdown thread at its next check.
        getPasswordView.setText(getWebPasswordLoadingText);
        passwordView.setText("");
        validityView.setText(passwordValidText);
        isCountingDown = false;
    }

    /**
     * Takes a scan result from outside this class. A non-null content opens a confirm dialog whose
     * right button sends the content as QRCodeLogin data, and the reply is handled in
     * setupQrLoginCallback. Null contents do nothing.
     */
    public void handleScanResult(ScanResult result) {

        // From API 24 the stored SDK language is re-applied through ResourceHelper before any
        // dialog is shown.
        if (android.os.Build.VERSION.SDK_INT >= 24){
            ResourceHelper.applyLocale(activity);
        }

        if (result.getContents() != null) {
            final String content = result.getContents();
            // An empty string shows the "scan qrcode err" toast; the code then still goes on to
            // build the confirm dialog below.
            if (content.length() == 0 || content.compareTo("") == 0) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "scan qrcode err", Toast.LENGTH_LONG).show();
                    }
                });
            }
            final ConfirmDialog fragment = new ConfirmDialog();
            Bundle bundle = new Bundle();
            bundle.putString("content", ResourceHelper.getLocalizedString(activity, "to_qrcode_login"));
            bundle.putString("leftbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_1"));
            bundle.putString("rightbtn", ResourceHelper.getLocalizedString(activity, "to_browser_btn_2"));
            fragment.setArguments(bundle);


            fragment.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {

                }
            });

            fragment.setRightListener(new ConfirmDialog.ConfirmRightListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    // The scanned text is sent unchanged as the request data.
                    startRequestWithData(ApiEndpoint.QRCodeLogin, content);

                }
            });

            fragment.show(activity.getFragmentManager(), "TAG");

        }

    }

    /**
     * Decides when the countdown starts for a freshly fetched password. With nothing stored it
     * saves the password and the current time. If the stored password differs, or was stored more
     * than 180 s ago, it clears both entries and calls itself again to store the new one. A
     * matching password within 180 s keeps its first time, so fetching the same password again
     * resumes the countdown: stored 100 s ago, it goes on from 80 s.
     */
    public void checkSession(String webPassword) {

        String recordWebPassword = UserDataStore.readLoginPassword(activity, false);
        UserDataStore.readLoginPasswordTime(activity, false);
        //紀錄的密碼不爲""且長度不爲0
        if (recordWebPassword.compareTo("") != 0 && recordWebPassword.length() != 0) {
            // This read, made with true, gives the stored password that is compared with the
            // fetched one.
            String recordWebpasswordTemporary = UserDataStore.readLoginPassword(activity, true);
            //紀錄的密碼和現在網站上抓出來的密碼不同，代表密碼已更新過
            if (recordWebpasswordTemporary.compareTo(webPassword) != 0) {
                //重置紀錄的網頁版密碼
                UserDataStore.clearLoginPassword(activity);
                //重置紀錄的密碼時間
                UserDataStore.clearLoginPasswordTime(activity);
                // After the clear, the recursive call stores the new password with the current
                // time; the return stops this call from also starting a countdown.
                checkSession(webPassword);
                return;
            }

            // The stored time is in milliseconds, so the difference is divided by 1000 to get
            // whole seconds.
            long passwordRecordTime = Long.parseLong(UserDataStore.readLoginPasswordTime(activity, true));
            long webToMilliseconds = System.currentTimeMillis();
            long deltaSecond = (webToMilliseconds - passwordRecordTime) / 1000;
            //驗證碼有效時間爲180秒，大於180秒表示已失效。
            final int loginPasswordExpiration = 180;
            // The test is strictly greater than: 180 s is still valid and 181 s has expired.
            if (deltaSecond > loginPasswordExpiration) {
                //重置紀錄的網頁版密碼
                UserDataStore.clearLoginPassword(activity);
                //重置紀錄的密碼時間
                UserDataStore.clearLoginPasswordTime(activity);
                checkSession(webPassword);
                return;
            }

        } else {
            // The time is stored as a decimal string of milliseconds, which startCountdown parses
            // back with Long.parseLong.
            UserDataStore.setLoginPassword(activity, webPassword);
            long webToMilliseconds = System.currentTimeMillis();
            UserDataStore.setLoginPasswordTime(activity, String.valueOf(webToMilliseconds));
        }

        // Each path reaches this line once. The new thread replaces countdownThread, so any older
        // countdown thread stops at its next check.
        startCountdown();
    }

    /**
     * Stores the permission and the explanation text that requestCameraPermission reads; the QR
     * button calls this right before that method.
     */
    public void setPermissionInfo(String permission, String MessageTitle) {
        gamePermission = permission;
        permissionDialogTitle = MessageTitle;
    }


    /**
     * From API 23 onAttach(Context) sets the field, so this older callback only assigns it below
     * API 23.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.activity = activity;
        }

    }

    @TargetApi(23)
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The field is set only when the context is an Activity.
        if (ctx instanceof Activity) {
            this.activity = ((Activity) ctx);
        }
    }


    /**
     * Reads the panel size, the orientation and the title text from the arguments. Without
     * arguments the sizes and orientation stay 0, and the layout code has no branch for an
     * orientation of 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            bannerWidth = getArguments().getInt("bannerWidth");
            bannerHeight = getArguments().getInt("bannerHeight");
            orientation = getArguments().getInt("npToolListOrientation");
            account = getArguments().getString("Account");
        }

        // Loads the camera marker early, using the activity set in onAttach, so the state is known
        // before the first QR tap.
        cameraCheckState = UserDataStore.readNotCheck(activity, true);
    }

    /**
     * Public static request code, used by requestPermissions and matched in
     * onRequestPermissionsResult. A change to it applies to every instance.
     */
    public static int cameraRequestCode = 9008;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Both callbacks are registered before the title request is sent, so the reply has a
        // receiver.
        setupLoginCallback();
        setupQrLoginCallback();
        // A new title request is sent each time the view is created, for example after the view is
        // destroyed and rebuilt.
        startRequest(ApiEndpoint.GetMemberListItemTitle);

        // The returned view shows only the title and the spinner until the title reply has been
        // parsed.
        return buildLayout();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootLayout is emptied before the field is cleared, so the child views lose their parent
        // and can be added again if they are reused.
        rootLayout.removeAllViews();
        rootLayout = null;
        passwordView = null;
        getPasswordView = null;
        // Clearing the flag makes the countdown thread leave its loop at its next check.
        // showCountdown skips any tick that arrives afterwards because validityView is null.
        isCountingDown = false;
        validityView = null;
        contentLayout = null;
        loadingLayout = null;
        password = "";
        progressBar = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.e(TAG, "requestCode = " + requestCode);
        // Only answers to cameraRequestCode on API 23 and above are handled; other request codes
        // are ignored.
        if (requestCode == cameraRequestCode && Build.VERSION.SDK_INT >= 23) {

            // The pending request is over, so the next QR tap may ask again.
            isPermissionShowing = false;
            Log.d(TAG, "grant = " + grantResults[0]);
            // PackageManager.PERMISSION_GRANTED = 0 , PackageManager.PERMISSION_DENIED = -1

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Log.e(TAG, "CAMERA PERMISSION CLEAR");
                try {
                    activity.startActivityForResult(buildScanIntent(), 120374);
                } catch (Exception e) {
                    Log.d(TAG, "Exception = " + e.toString());
                }
                // A grant starts the scan and clears the pending permission, so later taps go
                // straight to scanning.
                noAgreeQrPermission = null;
            } else {
                // A refusal while the system still offers a rationale returns with no change, so
                // the next QR tap shows the explanation and asks again.
                if ((grantResults[0] == PackageManager.PERMISSION_DENIED) && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    return;
                } else {
                    // Reaching this branch means the refusal came without a rationale; with no
                    // pending permission recorded, the else branch below starts the scan.
                    if (noAgreeQrPermission != null) {
                        isPermissionEverRejected = true;
                        boolean isPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);

                        if (isPermission) {
                            isPermissionEverRejected = false;

                            Log.d(TAG, "isPermissionEverReject = false");
                            return;
                        }

                        // No rationale after a refusal means the system dialog will no longer
                        // appear, so the READYCHECK marker is stored.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                            isPermissionEverRejected = true;
                            // The marker is stored persistently and read again on the next QR tap,
                            // which then shows the settings dialog.
                            UserDataStore.setNotCheck(activity, "READYCHECK");

                            return;
                        }

                        // The first-time dialog appears only when no refusal was recorded;
                        // otherwise the settings dialog is shown.
                        if (!isPermissionEverRejected) {
                            showDialog(1, AndroidUtils.getString(activity, "permission_dialog1"), "下一步", "", new PermissionDialogFragment.OnPrimaryClickListener() {
                                @Override
                                public int describeContents() {
                                    return 0;
                                }

                                @Override
                                public void writeToParcel(Parcel dest, int flags) {
                                }

                                private PermissionDialogFragment.OnPrimaryClickListener self;
                                public final Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener> creator = new Parcelable.Creator<PermissionDialogFragment.OnPrimaryClickListener>() {
                                    @Override
                                    public PermissionDialogFragment.OnPrimaryClickListener createFromParcel(Parcel source) {
                                        return self;
                                    }

                                    @Override
                                    public PermissionDialogFragment.OnPrimaryClickListener[] newArray(int size) {
                                        return new PermissionDialogFragment.OnPrimaryClickListener[size];
                                    }
                                };

                                @Override
                                public void onClick(View v) {

                                }
                            }, null, 120);
                        } else
                            showPermissionDeniedDialog();

                    } else {
                        // With no pending permission recorded, the scan is started the same way as
                        // after a grant.
                        try {
                            activity.startActivityForResult(buildScanIntent(), 120374);
                        } catch (Exception e) {
                            Log.d(TAG, "Exception = " + e.toString());
                        }
                    }
                }
            }
        }
    }
}
