/*
 * Shows a dialog for linking or unlinking a Facebook account and keeps its status text and button
 * image in step with the SDK's current access token. onCreate registers a login callback with a
 * CallbackManager, and onActivityResult forwards results to it. The layout and every view id are
 * looked up by resource name at run time and bound in onCreateView and onViewCreated. Tapping the
 * button either logs out or starts a login with the "public_profile" read permission. A listener,
 * if set, gets code 10 with null data after a successful login and after an unlink.
 */
package com.aldatia.login;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.aldatia.common.AndroidUtils;
import com.aldatia.toollist_three.network.ResourceHelper;

import java.util.Arrays;

public class FacebookLoginDialog extends DialogFragment {

    /**
     * These views stay null until onCreateView and onViewCreated bind them, so updateLoginState
     * must not run before then.
     */
    LoginManager loginManager;
    LinearLayout rootLayout;
    ImageButton closeButton;
    TextView titleText;
    TextView loginButton;
    TextView statusText;
    TextView messageText;
    RelativeLayout titleBar;

    /**
     * Resource ids resolved from names through AndroidUtils rather than generated R constants.
     */
    private int layoutResId;
    private int rootLayoutId;
    private int titleBarId;
    private int messageTextId;
    private int closeButtonId;
    private int loginButtonId;
    private int statusTextId;
    private int titleTextId;

    /**
     * Called with request code 10 and a null Bundle both after a successful login and after an
     * unlink, so the code alone does not tell the two cases apart.
     */
    public interface ResultListener {
        void onResult(int requestCode, Bundle data);
    }


    private CallbackManager callbackManager;
    private AccessToken currentToken;
    private AccessTokenTracker tokenTracker;

    private ResultListener resultListener;

    /**
     * The Facebook callback registered in onCreate fires only because results are passed on to
     * callbackManager here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 將 result 資料傳給 callbackManager
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FB", "FBonCreate");

        setCancelable(true);

        loginManager = LoginManager.getInstance();
        callbackManager = CallbackManager.Factory.create();
        // On success the status is refreshed, the listener is notified and the dialog closes. On
        // cancel only the status is refreshed, and on error nothing happens.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                updateLoginState();
                if (resultListener != null) resultListener.onResult(10, null); //登入成功
                dismiss();
            }

            @Override
            public void onCancel() {
                updateLoginState();
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });


        // Refreshes the status whenever the SDK reports a token change, including a logout done
        // elsewhere.
        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken
                    currentToken) {
                updateLoginState();
            }
        };
        // A cached token that has expired is logged out here, so the dialog opens in the unlinked
        // state instead of showing a stale link.
        currentToken = AccessToken.getCurrentAccessToken();
        //清除快取記憶
        if (currentToken != null && currentToken.isExpired() && loginManager != null)
            loginManager.logOut();

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        Log.d("FB", "FBonCreateView");

        // Each resource is found by name, so renaming a layout, id, drawable or string resource
        // needs a matching change here.
        layoutResId = AndroidUtils.getLayoutId(getActivity(), "np_fb_fragment_dialog");
        View view = inflater.inflate(layoutResId, container, false);
        rootLayoutId = AndroidUtils.getViewId(getActivity(), "np_fb_layout");
        rootLayout = (LinearLayout) view.findViewById(rootLayoutId);
        rootLayout.setBackground(getActivity().getResources().getDrawable(
                ResourceHelper.getDrawableId(getActivity(), "fb_bg_dialog")));

        titleBarId = AndroidUtils.getViewId(getActivity(), "np_fb_bar");
        titleBar = (RelativeLayout) view.findViewById(titleBarId);
        titleBar.setBackground(getActivity().getResources().getDrawable(
                ResourceHelper.getDrawableId(getActivity(), "np_fb_bar")));

        titleTextId = AndroidUtils.getViewId(getActivity(), "text_title");
        titleText = (TextView) view.findViewById(titleTextId);
        titleText.setText(AndroidUtils.getString(getActivity(), "np_fb_dialog_title"));

        messageTextId = AndroidUtils.getViewId(getActivity(), "text_details2");
        messageText = (TextView) view.findViewById(messageTextId);
        messageText.setText(AndroidUtils.getString(getActivity(), "np_fb_dialog_message"));

        // Done in onCreateView, before the fragment attaches this view to the dialog. The
        // transparent window background lets the rounded "fb_bg_dialog" drawable show through.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        return view;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stops the tracker that toggleLogin starts, so token changes are no longer reported while
        // the fragment is stopped.
        tokenTracker.stopTracking();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("FB", "FBonViewCreated");
        // bindViews must run first: it assigns loginButton and statusText, which updateLoginState
        // uses.
        bindViews(view);
        setupCloseButton(view);
    }




    //  #region FB binding

    private void bindViews(View view) {
        loginButtonId = AndroidUtils.getViewId(getActivity(), "login_button2");
        statusTextId = AndroidUtils.getViewId(getActivity(), "FBstatus");
        loginButton = (TextView)view.findViewById(loginButtonId);
        statusText = (TextView)view.findViewById(statusTextId);

        updateLoginState();

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleLogin();//狀態切換
            }

        });
    }

    /**
     * Reads the SDK's current token directly rather than the currentToken field, so the UI matches
     * the live state. Linked shows "np_fb_dialog_state1" in black with "fb_link_yes"; unlinked
     * shows "np_fb_dialog_state2" in white with "fb_link_no", both at size 20.
     */
    private void updateLoginState() {

        if (AccessToken.getCurrentAccessToken() != null) {
            statusText.setText(AndroidUtils.getString(getActivity(), "np_fb_dialog_state1"));
            statusText.setTextColor(Color.BLACK);
            statusText.setTextSize(20);
            loginButton.setBackgroundResource(AndroidUtils.getDrawableId(getActivity(), "fb_link_yes"));
        }
        else{
            statusText.setText(AndroidUtils.getString(getActivity(), "np_fb_dialog_state2"));
            statusText.setTextColor(Color.WHITE);
            statusText.setTextSize(20);
            loginButton.setBackgroundResource(AndroidUtils.getDrawableId(getActivity(), "fb_link_no"));
        }

    }

    /**
     * The close button only dismisses the dialog and does not touch the login state.
     */
    private void setupCloseButton(View view) {
        closeButtonId = AndroidUtils.getViewId(getActivity(), "text_close");
        closeButton = (ImageButton) view.findViewById(closeButtonId);
        closeButton.setBackground(getActivity().getResources().getDrawable(
                ResourceHelper.getDrawableId(getActivity(), "np_close_btn")));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }


    /**
     * With a token present, it logs out, redraws and notifies the listener at once. Without one,
     * the outcome arrives later through onActivityResult and the registered callback, and the
     * tracker is started first so token changes redraw the status.
     */
    private void toggleLogin() {

        if (AccessToken.getCurrentAccessToken() != null) {
            loginManager.logOut();
            updateLoginState();
            if (resultListener != null) resultListener.onResult(10, null); //解除綁定
        } else {
            tokenTracker.startTracking();
            loginManager.logInWithReadPermissions(this,
                    Arrays.asList("public_profile"));
        }
    }
    //  #endregion
}
