/*
 * Builds a page that shows one web address inside the app: a title bar with the same back button
 * and auto-sized title as the gift list, and a WebView filling the content area below it.
 * createView builds the page, starts loading the address and returns its root layout for the
 * caller to place. The back button only reports code 0 to the listener, so the caller must remove
 * the view. Links followed in the page load in the same WebView rather than leaving the app.
 */
package com.aldatia.toollist_three.vip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldatia.niceplaygb.LoadingDialog;
import com.aldatia.toollist_three.model.ToolSetting;
import com.aldatia.toollist_three.network.ChildClickBlockLayout;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.network.VipPage;

import java.util.List;

public class GiftWebDialog {


    public static int defaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
    public static int alternateOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * The back button calls onClose with code 0 and the text "close windows".
     */
    public interface CloseListener{
        public void onClose( int code, String response);
    }

    private static int defaultOrientation2 = defaultOrientation;
    private int longSide;
    private int shortSide;
    private Activity activity;
    private int orientation = -1;
    private float baseTextSize = 0;
    private float baseSpacing = 0;
    private float baseMargin = 0;
    private RelativeLayout rootLayout = null;
    private ToolListHttpClient vipClient = null;
    private String title = "";
    private CloseListener closeListener = null;
    private RelativeLayout contentLayout = null;
    private ProgressBar progressBar = null;
    private SwipeRefreshLayout refreshLayout = null;
    private boolean refreshing = false;
    private ChildClickBlockLayout giftList = null;
    private List<ToolSetting> gifts = null;
    private ToolListHttpClient apiClient = null;
    private LoadingDialog loadingDialog = null;
    private int width = -1;
    private int height = -1;
    private WebView webView = null;
    private String url = "";

    public GiftWebDialog(Activity activity, int orientation, int width, int height, String title, String url, CloseListener closeListener){
        this.activity = activity;
        this.orientation = orientation;
        this.closeListener = closeListener;
        this.title = title;
        this.width = width;
        this.height = height;
        this.url = url;

        // Portrait takes longSide from width and shortSide from height; any other orientation
        // swaps them. Sizes below are fractions of these two values.
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT){
            this.longSide = width;
            this.shortSide = height;
        }else {
            this.longSide = height;
            this.shortSide = width;
        }

    }

    // 自動調整文字尺寸
    public static float fitTextSize(TextView textView,
                                    int targetHeightPx, String text) {

        // Room for one line: the target minus vertical padding minus a fixed 10 px. A result of
        // zero or less falls back to 20.
        int availableHeightPx = targetHeightPx
                - textView.getPaddingTop() - textView.getPaddingBottom() - 10;
        if (availableHeightPx <= 0) {
            // No usable height, use the default.
            return 20;
        }

        // Measures on a copy of the view's paint, leaving the view's own size alone.
        TextPaint textPaint = new TextPaint(textView.getPaint());

        // Step down the text size until the text fits.
        float lastFittingTextSize = textPaint.getTextSize();

        float currentTextHeightPx = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;

        // Drops 2 px per step from the view's current size until the line height, descent minus
        // ascent, fits. A size that already fits is returned as is.
        while ((currentTextHeightPx ) > availableHeightPx) {

            lastFittingTextSize -= 2;
            textPaint.setTextSize(lastFittingTextSize);

            currentTextHeightPx = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;
        }

        // The result is in pixels; the caller applies it with COMPLEX_UNIT_PX.
        return lastFittingTextSize;
    }

    /**
     * Builds the page at once; loading of the address starts inside buildView.
     */
    public View createView(){

        return buildView(VipPage.VIP_SERIAL_NUMBER);
    }

    public View buildView(VipPage page) {


        // Reused across calls and returned directly, sized longSide by shortSide.
        if (rootLayout == null) {
            rootLayout = new RelativeLayout(activity);
        }

        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                longSide, shortSide);

        rootLayout.setLayoutParams(rootLayoutParams);

        rootLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));




        // 直向
        LinearLayout linearLayout = new LinearLayout(activity);

        // Centered column 90% of longSide wide, holding the title bar over the content area.
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                longSide - longSide/10, shortSide);
        params3.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearLayout.setLayoutParams(params3);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(linearLayout);




        // Bar
        RelativeLayout titleBarLayout = new RelativeLayout(activity);
        titleBarLayout.setBackgroundResource(ResourceHelper.getDrawableId(activity, "titie"));

        RelativeLayout.LayoutParams titleparams =  null;
        // The title bar is 2/11 of the base side tall, and the title below is fitted to 1/11, half
        // of that.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            titleparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    shortSide * 2/11);

        }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){
            titleparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    longSide * 2/11);
        }

        titleBarLayout.setLayoutParams(titleparams);
        linearLayout.addView(titleBarLayout);


        ImageButton cancelButton = new ImageButton(activity);
        cancelButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "btn_prev"));

        RelativeLayout.LayoutParams cancelButtonParams = null;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE  ) {

            // The back button is a square 2/23 of the base side, pinned left and centered
            // vertically.
            cancelButtonParams = new RelativeLayout.LayoutParams(shortSide*2/23,shortSide*2/23 );

        }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){

            cancelButtonParams = new RelativeLayout.LayoutParams(longSide *2/23,longSide *2/23);

        }

        cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cancelButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        cancelButton.setLayoutParams(cancelButtonParams);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves removal to the owner; GiftListDialog removes this view on code 0.
                if (closeListener != null){
                    closeListener.onClose(0, "close windows");
                }
            }
        });
        titleBarLayout.addView(cancelButton);



        // title

        // title
        TextView titleview = new TextView(activity);
        titleview.setSingleLine(true);
        titleview.setEllipsize(TextUtils.TruncateAt.END);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ){
            titleview.setMaxWidth(longSide*2/3);
        }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){
            titleview.setMaxWidth(longSide *2/3);
        }
        // The title starts at 53 sp before being shrunk to fit.
        titleview.setTextSize(53);
        float textSize = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            textSize = fitTextSize(titleview, shortSide/11, title );
        }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){
            textSize = fitTextSize(titleview, longSide/11, title);
        }
        titleview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleview.setText(title);
        titleview.setTextColor(Color.parseColor("#2E2E2E"));
        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleview.setLayoutParams(lpTitle);
        titleBarLayout.addView(titleview);

        if ( contentLayout == null) {
            contentLayout = new RelativeLayout(activity);
        }
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.weight = 1;
        contentLayout.setLayoutParams(contentLayoutParams);

        linearLayout.addView(contentLayout);


        // 內容
        if (webView == null){
            webView = new WebView(activity);
        }

        if (android.os.Build.VERSION.SDK_INT >= 24) {
            ResourceHelper.prepareWebView(activity);
        }

        //WebView設定
        webView.setId(webView.generateViewId());
        //WebView容器
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewLayoutParams);
        // JavaScript on, pinch zoom with the built-in controls, and the page's viewport meta tag
        // honoured.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.requestFocus();


        // Set before loadUrl, so the first navigation already goes through the client below.
        webView.setWebViewClient(webViewClient);
        //內容
        //將顯示網址的部分賦予給webview顯示
        webView.loadUrl(url);
        //將WebView顯示
        contentLayout.addView(webView);

        return rootLayout;
    }

    /**
     * Both URL hooks load the address in the same view and return true, so links stay in this
     * WebView instead of going to another app. The WebResourceRequest form is the one used from
     * API 24 onward, and the string form on older systems.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Page start and finish only pass through to the default handling.
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //在webview上連入網址
            view.loadUrl(url);
            return true;

        }
    };

}
