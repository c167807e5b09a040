/*
 * Shows the page given in the "url" intent extra in a JavaScript-enabled WebView that is inset
 * from each screen edge. The activity finishes itself when navigation reaches a fixed close page.
 */
package com.aldatia.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(11)
public class WebViewActivity extends Activity{


    RelativeLayout rootLayout;
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrix = getResources().getDisplayMetrics();
        int width = metrix.widthPixels;
        int heigh = metrix.heightPixels;

        rootLayout = new RelativeLayout(this);

        rootLayout.setBackgroundColor(0);
        LayoutParams params	= new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        rootLayout.setPadding(0, 0, 0, 0);
        rootLayout.setLayoutParams(params);

        String url = getIntent().getStringExtra("url");

        webView = new WebView(this);
        // The margin is one twentieth of the shorter screen side. Example: 1080x1920 gives limit
        // 54, so the view is 972x1812 with 54-pixel margins.
        int limit = 0;
        if(width>heigh)
            limit = heigh / 20;
        else
            limit = width/20;

        Log.i("tag", "limit"+limit);

        // Width minus twice the margin, plus the margins on both sides, fills the screen exactly.
        LayoutParams paramss  = new LayoutParams(width-2*limit,heigh-2*limit);
        paramss.setMargins(limit, limit, limit, limit);
        webView.setLayoutParams(paramss);
        webView.setKeepScreenOn(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        // These settings exist only from API 16 up; they keep pages loaded from file URLs from
        // reading other files or other origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.requestFocus();

        // Two overrides cover both API levels: the WebResourceRequest form is used from API 24 and
        // the String form on older versions.
        webView.setWebViewClient(new WebViewClient(){
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String urlString = request.getUrl().toString();

                // Reaching the close page ends the activity instead of loading it.
                if(urlString.compareTo("https://service-webpage.game.example/Contact/Close") == 0){
                    finish();
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("tag", "url " + url);
                if(url.compareTo("https://service-webpage.game.example/Contact/Close") == 0){
                    finish();
                    return false;
                }

                // Other links are loaded into this same view, and returning true stops the system
                // from handing them to another app.
                view.loadUrl(url);

                return true;
            }


        });

        webView.loadUrl(url);

        rootLayout.addView(webView);

        setContentView(rootLayout);



    }



}
