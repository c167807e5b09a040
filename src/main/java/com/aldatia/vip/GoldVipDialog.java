/*
 * Builds its whole content in code. The constructor sizes the window from the screen, and showPage
 * draws the first page and every later one, each time replacing the content view. Page text comes
 * from the texts Bundle, looked up by the keys in PAGES, and a missing key gives an empty string.
 * Mode decides what the main button does: mode 1 opens webURL, and mode 0 steps through the pages.
 * The phone page talks to ToolListHttpClient through phoneClient and moves on only from that
 * client's callback. Banners load on a plain thread and are posted back to the UI thread.
 */
package com.aldatia.vip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldatia.common.AndroidUtils;
import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.network.BannerSizer;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

/**
 * The Gold VIP dialog, sized like BirthdayGiftDialog from BannerSizer's banner. Mode 1 is one page
 * (title, banner image, a button opening webURL); mode 0 is the six pages of the VIP bind and
 * survey form, each page's button leading to the next, the phone page's only once the tool list's
 * phone binding accepts the number and code. The first page's "don't show
 * today" row, ticked when the dialog is closed, stores today ("yyyy-MM-dd") as the VIP date that
 * LoginManager2.checkBirthdaySerial reads.
 */
public class GoldVipDialog extends Dialog {

    public interface VipCallback {
        void onResult(int code, String msg);
    }

    public static int LAYOUT_VERTICAL = 1;
    public static int LAYOUT_HORIZONTAL = 2;
    /** The screen direction ShowVip passes on. */
    public static int vipType = LAYOUT_HORIZONTAL;

    // Per page of mode 0: title key, text keys, input hint keys, button key.
    private static final String[][][] PAGES = {
            {{"firstTitle"}, {}, {}, {"verificationBtnTxt"}},
            {{"secondTitle"}, {"secondContentTitle", "secondPhoneTitle", "secondSmsTitle"},
                    {"TextBox_Placeholder1", "TextBox_Placeholder2"}, {"verificationPhoneBtnTxt"}},
            {{"thirdContentTitle"}, {"thirdLineRemind", "thirdRemainTitle", "thirdRemainTxt"}, {"thirdLineHint"}, {"sendDataBtnTxt"}},
            {{"fourthContentTitle"}, {"fourthGiftTxt", "GiftName"}, {}, {"fourthCloseBtnTxt"}},
            {{"fifthContentTitle"}, {"fifthNicknameTxt", "fifthBirthTxt", "fifthAgeTxt", "fifthCheckTxt"},
                    {"fifthBindinggift_1", "fifthBindinggift_2"}, {"fifthMailTxt"}},
            {{"sixthContentTitle"}, {"sixthCaptionTxt_1", "sixthCaptionTxt_2", "sixthGiftTxt", "sixthLineTxt"}, {}, {"sixthCopyBtn"}},
    };

    private Activity context;
    private int mode;
    private Bundle texts;
    private VipCallback callback;
    private boolean dontShowToday = false;
    /**
     * These stay -1 unless initDialogSize sets them; the constructor applies a window size only
     * when both are positive.
     */
    private int dialogWidth = -1;
    private int dialogHeight = -1;

    public GoldVipDialog(Activity ctx, int mode, boolean isBinding, Bundle texts, int screenDirection, int themeResId, VipCallback callback) {
        // The no-title feature is requested before any content is set, which Dialog requires.
        super(ctx, themeResId);
        this.context = ctx;
        this.mode = mode;
        this.texts = texts;
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        initDialogSize();
        // The first page is built in the constructor, so the dialog is ready to show as soon as it
        // exists.
        showPage(0);
        if (dialogWidth > 0 && dialogHeight > 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = dialogWidth;
            params.height = dialogHeight;
            params.gravity = Gravity.CENTER;
            getWindow().setAttributes(params);
        }
    }

    private void initDialogSize() {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // BannerSizer is always given the long side first and then the short side, and the result
        // is swapped back for portrait. On a 1080x1920 portrait screen, the width is
        // bannershortside and the height is bannerlongside.
        boolean portrait = dm.heightPixels > dm.widthPixels;
        Bundle size = BannerSizer.computeSizes("", Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
        dialogWidth = portrait ? size.getInt("bannershortside") : size.getInt("bannerlongside");
        dialogHeight = portrait ? size.getInt("bannerlongside") : size.getInt("bannershortside");
    }

    /** Builds page index (0-5) of the form; mode 1 has only page 0. */
    private void showPage(final int index) {
        // PAGES has six entries, so an index past 5 throws; the button handler calls index + 1
        // only below the last page. Empty inner arrays, as on pages 0, 3 and 5, simply skip the
        // text or input loops.
        String[][] page = PAGES[index];
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText(texts.getString(page[0][0], ""));
        title.setTextColor(Color.BLACK);
        title.setTextSize(18f);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageButton closeButton = new ImageButton(context);
        closeButton.setBackgroundResource(AndroidUtils.getDrawableId(context, "btn_close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tick is read only here, when the close button is pressed. Leaving through
                // the last page's button never stores the date, even when the row was ticked.
                if (dontShowToday) {
                    UserDataStore.setVipDate(context, DateFormat.format("yyyy-MM-dd", Calendar.getInstance().getTime()).toString());
                }
                GoldVipDialog.this.dismiss();
            }
        });
        top.addView(closeButton, new LinearLayout.LayoutParams(96, 96));
        root.addView(top);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        // A weight of 1 with zero height gives the scrolling body all the space left below the
        // title row.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Only page 0 (imageURL) and page 3 (EventBNUrl) show a banner. The image view stays empty
        // until the download finishes.
        if (index == 0 || index == 3) {
            ImageView banner = new ImageView(context);
            banner.setAdjustViewBounds(true);
            content.addView(banner);
            loadImage(banner, texts.getString(index == 0 ? "imageURL" : "EventBNUrl", ""));
        }
        for (String key : page[1]) {
            TextView text = new TextView(context);
            text.setText(texts.getString(key, ""));
            text.setTextColor(Color.DKGRAY);
            content.addView(text);
        }
        // The array is final so the button listeners, which run after this method returns, can
        // read what was typed. On page 1, inputs[0] is the phone number and inputs[1] is the code.
        final EditText[] inputs = new EditText[page[2].length];
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = new EditText(context);
            inputs[i].setHint(texts.getString(page[2][i], ""));
            content.addView(inputs[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (index == 1) {
            // The phone page sends the verification code to the number typed.
            Button sendButton = new Button(context);
            sendButton.setText(texts.getString("phoneBtnTxt", ""));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The number is sent with the stored uid, appId and the current locale. Any
                    // answer to this request ends as a toast, because phoneClient advances only on
                    // a BindPhoneAccount success.
                    phoneClient(index).requestVipConnection(context, ApiEndpoint.CheckVerifyCode, UserDataStore.readUid(context, true),
                            AuthHttpClient.appId, inputs[0].getText().toString().trim(), "", "", AndroidUtils.getLocale(context).toString());
                }
            });
            content.addView(sendButton);
        }
        Button button = new Button(context);
        button.setText(texts.getString(page[3][0], ""));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In mode 1 the button always opens webURL and never changes page.
                if (mode == 1) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(texts.getString("webURL", ""))));
                } else if (index == 1) {
                    // The phone is bound with the code received; the form goes on once the server accepts it.
                    phoneClient(index).requestVipConnection(context, ApiEndpoint.BindPhoneAccount, UserDataStore.readUid(context, true),
                            AuthHttpClient.appId, inputs[0].getText().toString().trim(), inputs[1].getText().toString().trim(), "10", "");
                } else if (index < PAGES.length - 1) {
                    // Pages 0, 2, 3 and 4 step straight to the next page without any request.
                    showPage(index + 1);
                } else {
                    // Page 5, the last, closes the dialog without storing the VIP date.
                    GoldVipDialog.this.dismiss();
                }
            }
        });
        content.addView(button);

        if (index == 0) {
            final TextView checkRow = new TextView(context);
            checkRow.setText(texts.getString("checkBoxTxt", ""));
            checkRow.setTextColor(Color.DKGRAY);
            checkRow.setGravity(Gravity.CENTER_VERTICAL);
            checkRow.setCompoundDrawablesWithIntrinsicBounds(AndroidUtils.getDrawableId(context, "vipcheckbox"), 0, 0, 0);
            checkRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dontShowToday = !dontShowToday;
                    checkRow.setCompoundDrawablesWithIntrinsicBounds(AndroidUtils.getDrawableId(context,
                            dontShowToday ? "vipcheckbox_tick" : "vipcheckbox"), 0, 0, 0);
                }
            });
            content.addView(checkRow);
        }
        // Replacing the content view drops the old page along with its inputs and listeners.
        // Fields such as dontShowToday carry over to the new page.
        setContentView(root);
    }

    /** The phone binding client of the tool list; a bound phone moves the form past page index, other answers show their message. */
    private ToolListHttpClient phoneClient(final int index) {
        // A new client is made on each call, each with its own callback bound to the page index it
        // was made for.
        ToolListHttpClient client = new ToolListHttpClient(context);
        client.setVerifyCallback(new ToolListHttpClient.VerifyCodeCallback() {
            @Override
            public void onResult(final int code, final String msg, String data, final int api) {
                // The work is posted to the UI thread, which showPage and Toast need, whichever
                // thread delivers the answer.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only code 1 from BindPhoneAccount advances the form, so on page 1 it
                        // goes on to page 2. A code 1 from CheckVerifyCode, or any other answer,
                        // shows msg instead.
                        if (code == 1 && api == ApiEndpoint.BindPhoneAccount.getCode())
                            showPage(index + 1);
                        else
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        return client;
    }

    private void loadImage(final ImageView view, final String url) {
        // A missing key gives an empty URL; nothing is loaded then, and the banner stays empty.
        if (url.length() == 0)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The download runs on its own thread because network access is not allowed on
                    // the main thread. The decoded bitmap is posted back for setImageBitmap.
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, from a bad URL to a broken stream, is logged and leaves the
                    // banner empty. Data that decodes to null sets a null bitmap instead.
                    android.util.Log.i("VIPClient", e.toString());
                }
            }
        }).start();
    }
}
