/*
 * Builds a fixed-size dialog in code that back presses and outside taps cannot cancel: a vertical
 * layout holding a title, a message area that scrolls and takes the leftover height, and one OK
 * button. setSize, setButtonSize and setOrientation only store values, and show(int) reads them
 * while it builds the views, so they must be called before it. show(int) attaches the content and
 * sizes the window to width x height.
 */
package com.aldatia.login;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldatia.common.AndroidUtils;

/**
 * The maintenance notice: a title, a scrolling message and one button, built in code like
 * PromptDialog. Sizes are in px. The views exist only after show(int) has built them, so
 * setTitle / setMessage / setListener come after it.
 */
public class MessageDialog extends Dialog {

    private Activity activity;
    /**
     * Pixel size used for both the content and the window in show(int).
     */
    private int width, height;
    private int buttonWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int buttonHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Any value other than 0 gets the smaller title.
     */
    private int orientation = 0;
    private TextView titleView, messageView;
    private Button button;

    public interface ButtonClickListener {
        void onClick(View v);
    }

    public MessageDialog(Activity activity, int width, int height, int theme) {
        super(activity, theme);
        this.activity = activity;
        this.width = width;
        this.height = height;
        // This must run before setContentView, which only happens later in show(int), so the
        // dialog has no platform title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The button does not dismiss the dialog either, so closing it is left to the listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public MessageDialog setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public MessageDialog setButtonSize(int width, int height) {
        this.buttonWidth = width;
        this.buttonHeight = height;
        return this;
    }

    /** 0 landscape, 1 portrait: the title is bigger in landscape. */
    public MessageDialog setOrientation(int layoutType) {
        this.orientation = layoutType;
        return this;
    }

    /** Builds the views; padding is the margin around them in dp. */
    public MessageDialog show(int padding) {
        // Converts dp to px and truncates, e.g. padding 10 at density 1.5 gives 15 px. The value
        // is used for the root's padding and as the gap above and below the message.
        int margin = (int) (padding * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(margin, margin, margin, margin);
        root.setBackgroundResource(AndroidUtils.getDrawableId(activity, "bg_horizontal"));

        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        // setTextSize(float) is in sp, so orientation 0 gets 22 sp and portrait gets 18 sp.
        titleView.setTextSize(orientation == 0 ? 22 : 18);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(activity);
        messageView = new TextView(activity);
        scrollView.addView(messageView);
        // A height of 0 with weight 1 gives the scroll area whatever height the title and button
        // leave. A long message then scrolls inside the fixed-height dialog instead of pushing the
        // button out of it.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        scrollParams.weight = 1;
        scrollParams.setMargins(0, margin, 0, margin);
        root.addView(scrollView, scrollParams);

        button = new Button(activity);
        // The text is the platform's own OK string, not one of the app's resources.
        button.setText(android.R.string.ok);
        button.setBackgroundResource(AndroidUtils.getDrawableId(activity, "btn_horizontal"));
        // WRAP_CONTENT on both sides unless setButtonSize ran before show(int).
        root.addView(button, new LinearLayout.LayoutParams(buttonWidth, buttonHeight));

        setContentView(root, new ViewGroup.LayoutParams(width, height));
        // This sizes the window as well as its content, so the whole dialog takes the given pixel
        // size.
        getWindow().setLayout(width, height);
        return this;
    }

    public MessageDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public MessageDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public MessageDialog setListener(final ButtonClickListener listener) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        return this;
    }
}
