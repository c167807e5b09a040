/*
 * Builds a full-size grey panel with a spinner and a back button, asks ToolListHttpClient for the
 * pre-login modal, and replaces the spinner with a BindingView built from the returned data once
 * the answer arrives. Every call to getView starts a fresh request and makes a new layout, and the
 * rootLayout and bindingView fields hold only the latest one. Results from BindingView go first to
 * the game's StatusCallback, when one is set, and then to the DataBindListener, which must not be
 * null.
 */
package com.aldatia.toollist_three.vip;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aldatia.login.AuthHttpClient;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.StatusCallback;
import com.aldatia.toollist_three.network.ToolListHttpClient;

/**
 * The phone-binding page of BindingView laid over a tool-list tab. It fetches its form from
 * PreLoginModal for this app (-103 gives the binding form, 1 the gift page of a bound member). The
 * back button reports 0. A bound phone reports 899 to the listener and to the game's
 * StatusCallback. width and height are given portrait-first (short side, long side). The form's
 * own BigTitle heads the page, so the row title is not shown.
 */
public class DataBindView {

    private Activity activity;
    private int orientation;
    private int width;
    private int height;
    private StatusCallback statusCallback;
    private DataBindListener listener;

    private RelativeLayout rootLayout = null;
    private BindingView bindingView = null;

    public DataBindView(Activity activity, int orientation, int width, int height, String title, StatusCallback statusCallback, DataBindListener listener) {
        this.activity = activity;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
        this.statusCallback = statusCallback;
        this.listener = listener;
    }

    public View getView() {
        rootLayout = new RelativeLayout(activity);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        rootLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));
        // Making the panel clickable means it takes touches itself, so they don't pass through to
        // the tab underneath.
        rootLayout.setClickable(true);

        final ProgressBar progressBar = new ProgressBar(activity);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(-2, -2);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressParams);
        rootLayout.addView(progressBar);

        // The back button is a square of the title bar's height, 2/11 of the short side.
        final ImageButton backBtn = new ImageButton(activity);
        backBtn.setBackgroundResource(ResourceHelper.getDrawableId(activity, "btn_prev"));
        // With a 1080 px short side the button is 196 px square (2160 / 11, truncated).
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(width * 2 / 11, width * 2 / 11);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backBtn.setLayoutParams(btnParams);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onResult(0, "close windows");
            }
        });
        rootLayout.addView(backBtn);

        ToolListHttpClient httpClient = new ToolListHttpClient(activity);
        httpClient.setPreLoginCallback(new ToolListHttpClient.PreLoginModalCallback() {
            @Override
            public void onResult(int resultCode, String message, String data, int type) {
                // The spinner is removed on every answer. On a failure only the back button
                // remains, with a toast showing the server's message.
                rootLayout.removeView(progressBar);
                if (resultCode == -103 || resultCode == 1) {
                    bindingView = new BindingView(activity, orientation, width, height, null, new BindingView.Callback() {
                        @Override
                        public void onResult(int code, String msg) {
                            // statusCallback may be null; in that case only the listener receives
                            // the result.
                            if (statusCallback != null) {
                                statusCallback.onStatus(code, msg);
                            }
                            listener.onResult(code, msg);
                        }
                    });
                    // Adding the form at index 0 puts it beneath the back button, so the button
                    // stays drawn on top and still receives clicks.
                    rootLayout.addView(bindingView.createView(resultCode == 1 ? 1 : 0, data, AuthHttpClient.appId), 0);
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
        // This only starts the request. The panel is returned at once with its spinner, and the
        // callback fills it in later.
        httpClient.fetchPreLoginModal(AuthHttpClient.appId);
        return rootLayout;
    }

    public interface DataBindListener {
        void onResult(int code, String message);
    }
}
