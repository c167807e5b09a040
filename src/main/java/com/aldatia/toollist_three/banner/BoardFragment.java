/*
 * Builds, entirely in code, a board of up to three stacked layers inside a banner-sized
 * FrameLayout: a main list of entries, a sub list, and a WebView page. onCreateView registers the
 * HTTP callback, requests the main list and builds layer 1 with a progress bar; the callback
 * parses the JSON reply and showBoardLayer fills the layer with tappable rows. Tapping a row
 * either opens an outside browser after a confirm dialog, pushes layer 3 with a WebView, or pushes
 * layer 2 and requests its sub list. The back button on layers 2 and 3 pops the top layer. The
 * fields currentBoardLayer, webSourceLayer, currentList, the selected indexes and isRefreshing
 * carry state between these steps.
 */
package com.aldatia.toollist_three.banner;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldatia.analytics.EventTracker;
import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.model.ToolDetail;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.ChildClickBlockLayout;
import com.aldatia.toollist_three.network.ConfirmDialog;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.network.ViewHelper;
import com.aldatia.toollist_three.vip.BindingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view is created in code from bannerWidth and bannerHeight, so the fragment needs its
 * arguments before onCreateView; with no arguments both sizes are 0 and every derived size becomes
 * 0 too.
 */
public class BoardFragment extends Fragment {

    private String logTag = "ToollistBoard";
    /**
     * Host activity stored in onAttach; every view, helper and the HTTP client are built with it,
     * so it must be set before onCreateView runs.
     */
    private Activity activity;
    /**
     * Returned from onCreateView. Layers 1, 2 and 3 are added to it in that order, so a later
     * layer draws over the earlier ones. It is set to null in onDestroyView, and the HTTP callback
     * uses that null to drop late replies.
     */
    private FrameLayout rootLayout = null;


    /**
     * Content area below each layer's header: the main and sub containers hold the progress bar
     * and then the SwipeRefreshLayout, and the third holds the WebView.
     */
    private RelativeLayout mainContainer = null;
    private RelativeLayout secondContainer = null;
    private RelativeLayout thirdContainer = null;
    /**
     * Parsed entries of the main list and of the sub list, rebuilt on every reply; currentList
     * points at whichever one the last showBoardLayer call displayed.
     */
    private List<ToolDetail> mainBoardList = null;
    private List<ToolDetail> secondBoardList = null;

    /**
     * One spinner shared by layers 1 and 2. showBoardLayer removes it and sets it to null when a
     * first-load reply arrives, and buildLayer makes a new one whenever it is null.
     */
    private ProgressBar progressBar = null;
    /**
     * WebView of layer 3; set to null by the back button and by releaseWebView, so each page
     * opened afterwards gets a new instance.
     */
    private WebView webView = null;

    private ViewHelper loader = null;

    /**
     * boardTitle comes from the tapped row and heads layers 2 and 3; groupName comes from the
     * arguments and heads layer 1.
     */
    private String boardTitle = "";
    private String groupName = "";
    /**
     * Layer now on top, 1 to 3, or -1 before the first build; the back button and both refresh
     * listeners branch on it at the time they run.
     */
    private int currentBoardLayer = -1;
    private int webSourceLayer = -1; //控管是第幾個背景圖層按的按鈕進去webview

    /**
     * True from a swipe refresh, or from a Nextpage tap on layer 2, until the reply has been
     * shown; the parsers then discard the old refresh view and rows before the layer is rebuilt.
     */
    private boolean isRefreshing = false;

    /**
     * Banner size in pixels and an orientation compared with Configuration.ORIENTATION_LANDSCAPE
     * or ORIENTATION_PORTRAIT; most sizes derive from bannerHeight in landscape and from
     * bannerWidth in portrait.
     */
    private int bannerWidth;
    private int bannerHeight;
    private int toolListOrientation;

    /**
     * Opaque root of each layer, stacked in rootLayout; layers 2 and 3 are removed and nulled by
     * the back button.
     */
    private RelativeLayout layer1Root = null;
    private RelativeLayout layer2Root = null;
    private RelativeLayout layer3Root = null;

    /**
     * Row holders of layers 1 and 2. A row tap calls setChildClickable(false) on its list, and the
     * dialog buttons, the back button or a failed refresh call setChildClickable(true), so a row
     * cannot be opened twice while its action is pending.
     */
    private ChildClickBlockLayout mainListView = null;
    private ChildClickBlockLayout secondListView = null;

    /**
     * boardIndex is the position tapped on layer 1, secondBoardIndex the position tapped on layer
     * 2, and secondBoardId the id of the Nextpage row whose sub list is requested and refreshed.
     */
    private int boardIndex = -1;
    private int secondBoardId = -1;
    private int secondBoardIndex = -1;
    private List<ToolDetail> currentList = null;
    /**
     * Created once in setupCallback and reused; its single announcement callback receives the
     * replies for both endpoints.
     */
    private ToolListHttpClient dataManager;

    /**
     * Swipe wrappers around the lists of layers 1 and 2; each is thrown away and recreated when
     * its list refreshes.
     */
    private SwipeRefreshLayout mainRefresh = null;
    private SwipeRefreshLayout secondRefresh = null;

    /**
     * The platform Fragment has no onAttach(Context) before API 23, so there this overload is the
     * only one that stores the host; the version check leaves the assignment to onAttach(Context)
     * on newer releases.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.activity = activity;
        }
    }

    /**
     * On API 23 and later this overload keeps the host activity; a Context that is not an Activity
     * leaves the field unchanged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /**
     * Missing keys read as 0 or null. With no arguments at all the fields keep their defaults: 0
     * for the sizes and orientation, and an empty group name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bannerWidth = getArguments().getInt("bannerWidth");
            bannerHeight = getArguments().getInt("bannerHeight");
            toolListOrientation = getArguments().getInt("npToolListOrientation");
            groupName = getArguments().getString("9sGroup");
        }
    }

    /**
     * The callback is registered before the request is sent, so the reply finds it.
     * showBoardLayer(1), reached from that reply, adds to mainContainer, which buildLayer(1)
     * creates here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupCallback();
        requestList(ApiEndpoint.GetAnnouncementListMainPage, -1);
        return buildLayer(1);
    }

    /**
     * Drops every view reference so the next onCreateView rebuilds the whole tree. The parsed
     * lists are cleared too, and the null rootLayout makes the HTTP callback ignore replies that
     * arrive later.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootLayout.removeAllViews();
        mainContainer.removeAllViews();
        rootLayout = null;
        layer1Root = null;
        layer2Root = null;
        layer3Root = null;
        mainContainer = null;
        secondContainer = null;
        thirdContainer = null;
        mainBoardList = null;
        secondBoardList = null;
        progressBar = null;
        if (loader != null) {
            loader = null;
        }
        if (webView != null) {
            webView = null;
        }
        mainRefresh = null;
        secondRefresh = null;
        mainListView = null;
        secondListView = null;
        // A refresh still pending is dropped with its views, so the next view loads afresh.
        isRefreshing = false;
    }

    /**
     * Adds layer 1, 2 or 3 on top of rootLayout and returns rootLayout. Each layer is a grey
     * RelativeLayout holding a centred column: a header with the title, plus a back button on
     * layers 2 and 3, then a content area that takes the remaining height. Layer 3 also loads the
     * WebView page, and layers 1 and 2 get the progress bar until their list reply arrives.
     */
    private View buildLayer(int layer) {
        Log.d(logTag, "currentBoardLayer = " + layer);
        // Set first, so the back button and the refresh listeners see the new layer at once.
        currentBoardLayer = layer;
        // Only layer 1 creates or sizes the root; layers 2 and 3 are added to the root that layer
        // 1 left in place.
        if (layer == 1) {
            if (rootLayout == null) {
                rootLayout = new FrameLayout(activity);
            }
            FrameLayout.LayoutParams allLayoutParams = new FrameLayout.LayoutParams(
                    bannerWidth,
                    bannerHeight
            );
            rootLayout.setLayoutParams(allLayoutParams);
        }
        // Each layer root covers the whole banner and is painted opaque grey, so it hides the
        // layers beneath it.
        if (layer == 1) {
            if (layer1Root == null) {
                layer1Root = new RelativeLayout(activity);
            }
            RelativeLayout.LayoutParams layer1RootParams = new RelativeLayout.LayoutParams(
                    bannerWidth,
                    bannerHeight
            );
            layer1Root.setLayoutParams(layer1RootParams);
            layer1Root.setBackgroundColor(Color.parseColor("#F4F4F4"));
            rootLayout.addView(layer1Root);
        } else if (layer == 2) {
            if (layer2Root == null) {
                layer2Root = new RelativeLayout(activity);
            }
            layer2Root.setId(View.generateViewId());
            RelativeLayout.LayoutParams layer1RootParams = new RelativeLayout.LayoutParams(
                    bannerWidth,
                    bannerHeight
            );
            layer2Root.setLayoutParams(layer1RootParams);
            layer2Root.setBackgroundColor(Color.parseColor("#F4F4F4"));
            rootLayout.addView(layer2Root);
        } else if (layer == 3) {
            if (layer3Root == null) {
                layer3Root = new RelativeLayout(activity);
            }
            RelativeLayout.LayoutParams layer1RootParams = new RelativeLayout.LayoutParams(
                    bannerWidth,
                    bannerHeight
            );
            layer3Root.setLayoutParams(layer1RootParams);
            layer3Root.setBackgroundColor(Color.parseColor("#F4F4F4"));
            rootLayout.addView(layer3Root);
        }

        // The column is nine tenths of the banner width and centred, leaving a twentieth of the
        // width on each side; for example, a width of 1080 gives 1080 - 108 = 972, with 54 pixels
        // left on each side.
        LinearLayout containerLayout = new LinearLayout(activity);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                bannerWidth - bannerWidth / 10,
                bannerHeight
        );
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        containerLayout.setLayoutParams(containerParams);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        if (layer == 1) {
            layer1Root.addView(containerLayout);
        } else if (layer == 2) {
            layer2Root.addView(containerLayout);
        } else if (layer == 3) {
            layer3Root.addView(containerLayout);
        }

        //add head
        RelativeLayout headLayout = new RelativeLayout(activity);
        headLayout.setBackgroundResource(ResourceHelper.getResourceId(activity, "titie"));
        RelativeLayout.LayoutParams headLayoutParams = null;
        // The header is two elevenths of the banner height in landscape and of the width in
        // portrait; a height of 660 gives 1320 / 11 = 120. Only these two orientation values
        // produce header params.
        if (toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            headLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    2 * bannerHeight / 11
            );
        } else if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT) {
            headLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    2 * bannerWidth / 11
            );
        }
        headLayout.setLayoutParams(headLayoutParams);
        containerLayout.addView(headLayout);


        // Layers 2 and 3 get a square back button with a side of two twenty-thirds of the banner
        // height in landscape, or of the width in portrait; 660 gives 1320 / 23 = 57.
        if (layer == 2 || layer == 3) {
            ImageButton backBtn = new ImageButton(activity);
            backBtn.setBackgroundResource(ResourceHelper.getResourceId(activity, "btn_prev"));
            RelativeLayout.LayoutParams backBtnParams = null;
            if (toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                backBtnParams = new RelativeLayout.LayoutParams(
                        2 * bannerHeight / 23, 2 * bannerHeight / 23
                );
            } else if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT){
                backBtnParams = new RelativeLayout.LayoutParams(
                        2 * bannerWidth / 23, 2 * bannerWidth / 23
                );
            }
            backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backBtnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            backBtn.setLayoutParams(backBtnParams);

            backBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (currentBoardLayer == 2) {
                        // The Nextpage tap blocked the rows of layer 1; they take taps again once
                        // the sub list is gone.
                        mainListView.setChildClickable(true);

                        if (layer2Root != null) {
                            rootLayout.removeView(layer2Root);
                            if (layer2Root != null) {
                                layer2Root.removeAllViews();
                                layer2Root = null;
                            }
                            if (secondContainer != null) {
                                secondContainer.removeAllViews();
                                secondContainer = null;
                            }
                            if (secondRefresh != null) {
                                secondRefresh.removeAllViews();
                                secondRefresh = null;
                            }
                        }
                        // Row taps on layer 1 index into currentList, so it must point back at the
                        // main list before those rows are used again.
                        currentList = mainBoardList;
                        currentBoardLayer = 1;
                    } else if (currentBoardLayer == 3) {

                        // webSourceLayer tells whether layer 1 or layer 2 opened the page, so only
                        // that list's rows are unblocked.
                        if (webSourceLayer == 1) {
                            mainListView.setChildClickable(true);
                        } else if (webSourceLayer == 2) {
                            secondListView.setChildClickable(true);
                        }

                        if (layer3Root != null) {
                            rootLayout.removeView(layer3Root);
                            if (layer3Root != null) {
                                layer3Root.removeAllViews();
                                layer3Root = null;
                            }
                            if (thirdContainer != null) {
                                thirdContainer.removeAllViews();
                                thirdContainer = null;
                            }
                            if (webView != null) {
                                try {
                                    // WebView.onPause is called through reflection, and any
                                    // failure is only logged. The reference is then dropped, so
                                    // the next page builds a new WebView.
                                    Class
                                            .forName("android.webkit.WebView")
                                            .getMethod("onPause", (Class[]) null)
                                            .invoke(webView, (Object[]) null);
                                } catch (Exception e) {
                                    Log.i(logTag, e.toString());
                                }
                                webView = null;
                            }
                        }
                        // Returns to the opening layer. currentList is left as it is, and it still
                        // holds the list that opened the page.
                        currentBoardLayer = webSourceLayer;
                    }
                }
            });
            headLayout.addView(backBtn);
        }

        // Header text stays on one line, ellipsized past two thirds of the banner width.
        TextView headTextView = new TextView(activity);
        headTextView.setSingleLine(true);
        headTextView.setEllipsize(TextUtils.TruncateAt.END);
        if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT || toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            headTextView.setMaxWidth(2 * bannerWidth / 3);
        }
        // 53 is only a starting size; the fitted pixel size set below replaces it.
        headTextView.setTextSize(53);
        float textSize = 0;
        // The target is one eleventh of the banner height in landscape (660 gives 60) or of the
        // width in portrait, and the fit is done on groupName even on layers 2 and 3, which show
        // boardTitle.
        if(toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            textSize = BindingView.fitTextSize(headTextView, bannerHeight / 11, groupName);
        } else if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT){
            textSize = BindingView.fitTextSize(headTextView, bannerWidth / 11, groupName);
        }
        // The fitted size is applied in pixels; with neither orientation value it stays 0.
        headTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        String headText = "";

        // Layer 1 is titled with the group name; the deeper layers use the title of the row that
        // opened them.
        if (layer == 1) {
            headText = groupName;
            headTextView.setText(headText);
        } else if (layer == 2 || layer == 3) {
            headText = boardTitle;
            headTextView.setText(headText);
        }

        headTextView.setTextColor(Color.parseColor("#2E2E2E"));
        RelativeLayout.LayoutParams headTextViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        headTextViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        headTextView.setLayoutParams(headTextViewParams);
        headLayout.addView(headTextView);

        // Content area takes weight 1 in the vertical column, so it fills the height left under
        // the header.
        if (layer == 1) {
            if (mainContainer == null) {
                mainContainer = new RelativeLayout(activity);
            }
            LinearLayout.LayoutParams mainContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            mainContainerParams.weight = 1;
            mainContainer.setLayoutParams(mainContainerParams);
            containerLayout.addView(mainContainer);
        } else if (layer == 2) {
            if (secondContainer == null) {
                secondContainer = new RelativeLayout(activity);
            }
            LinearLayout.LayoutParams secondContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            secondContainerParams.weight = 1;
            secondContainer.setLayoutParams(secondContainerParams);
            containerLayout.addView(secondContainer);
        } else if (layer == 3) {
            if (thirdContainer == null) {

                thirdContainer = new RelativeLayout(activity);
            }
            LinearLayout.LayoutParams thirdContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            thirdContainerParams.weight = 1;
            thirdContainer.setLayoutParams(thirdContainerParams);
            containerLayout.addView(thirdContainer);

            // A new WebView is made only when the field is null, which holds after the back button
            // or releaseWebView has run.
            if (webView == null) {
                webView = new WebView(activity);
            }
            if (Build.VERSION.SDK_INT >= 24) {
                ResourceHelper.initWebView(activity);
            }

            webView.setId(View.generateViewId());
            RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            webView.setLayoutParams(webViewLayoutParams);
            // JavaScript is on, and pages get a wide viewport with pinch zoom but no on-screen
            // zoom buttons.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);

            webView.requestFocus();
            // The client below keeps every link followed from the page inside this WebView.
            webView.setWebViewClient(webViewClient);
            Log.d(logTag, "boardIndex = " + boardIndex);
            Log.d(logTag, "npBoardContentData.size = " + currentList.size());
            // The URL is the Url field stored as summary, taken at boardIndex when layer 1 opened
            // the page or at secondBoardIndex when layer 2 did; currentList still holds the list
            // that was tapped, because only showBoardLayer and the layer-2 back action change it.
            if (webSourceLayer == 1) {
                webView.loadUrl(currentList.get(boardIndex).getSummary());
            } else if (webSourceLayer == 2) {
                webView.loadUrl(currentList.get(secondBoardIndex).getSummary());
            }
            thirdContainer.addView(webView);
        }
        // Layers 1 and 2 show a centred spinner until their reply arrives. It gets a fresh id each
        // time, so findViewById in showBoardLayer can tell whether the bar is inside the
        // container.
        if (layer != 3) {
            if (progressBar == null) {
                progressBar = new ProgressBar(activity);
                Log.d(logTag, "new ProgressBar(mAct)");
            }
            progressBar.setId(View.generateViewId());
            RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(progressBarLayoutParams);
            progressBar.setIndeterminateDrawable(getResources().getDrawable(ResourceHelper.getResourceId(activity, "toollsit_progress_round")));
            if (layer == 1) {
                mainContainer.addView(progressBar);
            } else if (layer == 2) {
                secondContainer.addView(progressBar);
            }
        }
        // The same root is returned for every layer; only the call from onCreateView uses the
        // result.
        return rootLayout;
    }

    /**
     * Sends the request through dataManager with an empty last argument; the reply comes back on
     * the callback set in setupCallback, tagged with the endpoint's code. The main list is
     * requested with board id -1.
     */
    private void requestList(ApiEndpoint apiEndPoint, int boardId) {
        dataManager.requestToolList(activity, apiEndPoint, boardId, "");
    }

    /**
     * Both shouldOverrideUrlLoading overloads load the new URL into the same view and return true,
     * so links stay inside the WebView; the request overload is used on API 24 and later, the
     * string one before. The page start and finish hooks only call the base class.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url,favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url=request.getUrl().toString();
            view.loadUrl(url);
            return true;
        }
    };


    /**
     * Rebuilds mainBoardList from the reply. Each item of Data becomes a ToolDetail with Index as
     * id, Title, Type as the action, NewPost as the new flag, Url as summary and Sort as type. A
     * parse error is only logged and keeps the items already added; layer 1 is redrawn in either
     * case.
     */
    private void parseMainBoardList(String jsonString, int apiPoint) {
        mainBoardList = null;
        mainBoardList = new ArrayList<ToolDetail>();
        try {
            JSONObject jsonobject = new JSONObject(jsonString);
            // LogDate and the numeric item fields are read as strings and parsed, so a non-numeric
            // value throws and ends the parse.
            int logDate = Integer.parseInt(jsonobject.getString("LogDate"));
            saveLogDate(logDate);
            // getString returns an array's text as well, so Data may arrive either as a JSON array
            // or as a string that holds one.
            JSONArray jsonArray = new JSONArray(jsonobject.getString("Data"));
            for (int i = 0; i < jsonArray.length(); i++) {
                ToolDetail npBoardDetail = new ToolDetail();
                npBoardDetail.setId(Integer.parseInt(jsonArray.getJSONObject(i).getString("Index")));
                npBoardDetail.setTitle(jsonArray.getJSONObject(i).getString("Title"));
                npBoardDetail.setSubtitle(jsonArray.getJSONObject(i).getString("Type"));
                npBoardDetail.setOrder(Integer.parseInt(jsonArray.getJSONObject(i).getString("NewPost")));
                npBoardDetail.setSummary(jsonArray.getJSONObject(i).getString("Url"));
                npBoardDetail.setType(Integer.parseInt(jsonArray.getJSONObject(i).getString("Sort")));
                mainBoardList.add(npBoardDetail);

            }
            // Ascending by Sort through subtraction; for example, values 3 and 1 give 2, so the
            // entry with 1 comes first. Collections.sort is stable, so equal values keep the
            // reply's order.
            Collections.sort(mainBoardList, new Comparator<ToolDetail>(){
                public int compare(ToolDetail b1, ToolDetail b2) {
                    return compareByType(b1, b2);
                }
                public int compareByType(ToolDetail b1, ToolDetail b2){
                    return b1.getType() - b2.getType();
                }
            });
        } catch (Exception e) {
            Log.d(logTag, "Exception");
            Log.i(logTag, e.toString());
        }

        // On a refresh the old SwipeRefreshLayout and its rows are discarded, and showBoardLayer
        // builds new ones; on a first load the progress bar is left for showBoardLayer to remove.
        if (isRefreshing) {
            Log.d(logTag, "setRefreshing(false)");
            mainRefresh.setRefreshing(false);
            mainRefresh.removeAllViews();
            mainRefresh = null;
            mainContainer.removeAllViews();
        }

        showBoardLayer(1);
    }

    /**
     * Sends one analytics event carrying the game uid, the app id, the tapped title and the given
     * type; only layer-1 row taps call it, with type Board.
     */
    private void trackEvent(String title, String type) {
        Log.d(logTag, "eventTrackBoard start");
        EventTracker tracker = new EventTracker(activity);
        Bundle bundle = new Bundle();
        bundle.putString("gameuid", UserDataStore.readGameUid(activity, true));
        bundle.putString("NPAPPID", AuthHttpClient.appId);
        bundle.putString("Item", title);
        bundle.putString("Type", type);
        tracker.logEventWithBundle("EventFiveStarTrackBoard", bundle);
        Log.d(logTag, "eventTrackBoard end");
    }

    /**
     * The client is made once, but the callback is set again each time onCreateView runs.
     */
    private void setupCallback() {
        if (dataManager == null) {
            dataManager =new ToolListHttpClient(activity);
        }
        dataManager.setAnnouncementCallback(new ToolListHttpClient.AnnouncementCallback(){
            @Override
            public void onResult (int status, String statusMessage, String resultData, int apiPoint) {
                // A reply that arrives after onDestroyView has no views left to fill.
                if (rootLayout == null) {
                    return;
                }
                // Only status 1 is handled, dispatched by which endpoint answered. Any other
                // status ends a refresh: its spinner stops and the rows shown take taps again. A
                // first load keeps its progress bar.
                switch(status) {
                    case 1:
                        // The endpoint code tells which list the reply carries; a code that
                        // matches neither endpoint is ignored.
                        if (apiPoint == ApiEndpoint.GetAnnouncementListMainPage.getCode()) {
                            parseMainBoardList(resultData, apiPoint);
                        } else if (apiPoint == ApiEndpoint.GetAnnouncementListSecondPage.getCode()) {
                            parseSecondBoardList(resultData, apiPoint);
                        }
                        break;
                    default:
                        Log.d(logTag, "callback code default");
                        if (isRefreshing) {
                            isRefreshing = false;
                            if (mainRefresh != null) {
                                mainRefresh.setRefreshing(false);
                            }
                            if (secondRefresh != null) {
                                secondRefresh.setRefreshing(false);
                                // The sub-list rows are the ones a Nextpage tap on layer 2 blocked
                                // when it set isRefreshing.
                                secondListView.setChildClickable(true);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fills layer 1 or layer 2 with rows from mainBoardList or secondBoardList. It removes the
     * progress bar on a first load, clears isRefreshing, wraps a new scrolling list in the layer's
     * SwipeRefreshLayout, points currentList at the shown list and adds one tappable row per
     * entry. The layer's container from buildLayer, and the list from its parser, must exist
     * before it runs.
     */
    private void showBoardLayer(final int boardLayer) {
        currentBoardLayer = boardLayer;
        Log.d(logTag, "boardLayer = " + boardLayer);
        if (boardLayer == 1) {

            // On a refresh the parser has already cleared the container, so the bar is looked for
            // only on a first load; it is then removed and nulled, so buildLayer makes a new one
            // for the next layer.
            if (!isRefreshing) {
                if(mainContainer.findViewById(progressBar.getId()) != null) {
                    mainContainer.removeView(progressBar);
                    progressBar = null;
                }
            }
            // Cleared here, so the next reply counts as a first load until another swipe sets it
            // again.
            isRefreshing = false;

            if (mainRefresh == null) {
                mainRefresh = new SwipeRefreshLayout(activity);
            }

            LinearLayout.LayoutParams mainRefreshParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            mainRefreshParams.weight = 1;
            mainRefresh.setLayoutParams(mainRefreshParams);

            // The listener reads currentBoardLayer at swipe time and sends no request while the
            // WebView layer is on top.
            mainRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    isRefreshing = true;
                    if (currentBoardLayer == 1) {
                        requestList(ApiEndpoint.GetAnnouncementListMainPage, -1);
                    } else if (currentBoardLayer == 2) {
                        // The sub list is reloaded with the id of the row that opened it.
                        requestList(ApiEndpoint.GetAnnouncementListSecondPage, secondBoardId);
                    } else {
                        return;
                    }
                }
            });
            // The refresh view becomes the container's content, since the spinner was taken out
            // above or the parser cleared the container.
            mainContainer.addView(mainRefresh);

        } else if (boardLayer == 2) {

            // Same first-load check as layer 1, against the sub container.
            if (!isRefreshing) {
                if(secondContainer.findViewById(progressBar.getId()) != null) {
                    secondContainer.removeView(progressBar);
                    progressBar = null;
                }
            }
            isRefreshing = false;

            if (secondRefresh == null) {
                secondRefresh = new SwipeRefreshLayout(activity);
            }

            LinearLayout.LayoutParams secondRefreshParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            secondRefreshParams.weight = 1;
            secondRefresh.setLayoutParams(secondRefreshParams);

            // Same rule as the layer-1 listener: the layer on top at swipe time decides which list
            // is reloaded.
            secondRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    isRefreshing = true;
                    if (currentBoardLayer == 1) {
                        requestList(ApiEndpoint.GetAnnouncementListMainPage, -1);
                    } else if (currentBoardLayer == 2) {
                        Log.d(logTag, "npBoardDataList = " + mainBoardList.size());
                        Log.d(logTag, "boardIndex = " + boardIndex);
                        requestList(ApiEndpoint.GetAnnouncementListSecondPage, secondBoardId);
                    } else {
                        return;
                    }
                }
            });
            secondContainer.addView(secondRefresh);

        }

        // A new ScrollView is made on every call; the list inside it grows with its rows and
        // scrolls without a visible bar.
        ScrollView boardScrollView = new ScrollView(activity);
        boardScrollView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams boardScrollViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        boardScrollView.setLayoutParams(boardScrollViewParams);
        Log.d(logTag, "boardLayer = " + boardLayer);
        if (boardLayer == 1) {
            mainRefresh.addView(boardScrollView);
        } else if (boardLayer == 2) {
            secondRefresh.addView(boardScrollView);
        }

        // The list view is replaced rather than reused, so rows from an earlier reply never remain
        // beside the new ones.
        if (boardLayer == 1) {
            mainListView = null;
            mainListView = new ChildClickBlockLayout(activity);
            mainListView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            mainListView.setDividerDrawable(getResources().getDrawable(ResourceHelper.getResourceId(activity, "line")));
            mainListView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams mainListViewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            mainListView.setLayoutParams(mainListViewParams);
            boardScrollView.addView(mainListView);
        } else if (boardLayer == 2) {
            secondListView = null;
            secondListView = new ChildClickBlockLayout(activity);
            secondListView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            secondListView.setDividerDrawable(getResources().getDrawable(ResourceHelper.getResourceId(activity, "line")));
            secondListView.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams secondListViewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            secondListView.setLayoutParams(secondListViewParams);
            boardScrollView.addView(secondListView);
        }

        // Every row shares one text size. It is fitted against the first main-list title even on
        // layer 2. The target is bannerHeight / 14 in landscape; for example, 660 gives 47.
        TextView boardTitleTextView = new TextView(activity);
        boardTitleTextView.setTextSize(50);
        float textSize = 0;
        if (toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // An empty main list is fitted with an empty string instead of a title.
            textSize = BindingView.fitTextSize(boardTitleTextView, bannerHeight / 14, mainBoardList.isEmpty() ? "" : mainBoardList.get(0).getTitle());
        } else if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT) {
            textSize = BindingView.fitTextSize(boardTitleTextView, bannerWidth / 14, mainBoardList.isEmpty() ? "" : mainBoardList.get(0).getTitle());
        }

        // currentList switches to the list being shown; each row tap indexes into it with the
        // position kept in the row's tag.
        List<ToolDetail> npBoardData = null;
        currentList = null;
        if (boardLayer == 1) {
            npBoardData = mainBoardList;
            currentList = npBoardData;
        } else if (boardLayer == 2) {
            npBoardData = secondBoardList;
            currentList = npBoardData;
        }

        int index = 0;
        // title & type layout--start
        for (final ToolDetail npBoardDetail : currentList) {
            LinearLayout titleTypeLayout = new LinearLayout(activity);
            titleTypeLayout.setOrientation(LinearLayout.HORIZONTAL);
            titleTypeLayout.setGravity(Gravity.CENTER_VERTICAL);
            titleTypeLayout.setClickable(true);
            // The tag is the row's position in currentList, read back in the click handler; for
            // example, the third row carries tag 2.
            titleTypeLayout.setTag(index);
            index++;
            titleTypeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag, "boardLayer = " + boardLayer);
                    if (boardLayer == 1) {
                        mainListView.setChildClickable(false);
                    } else if (boardLayer == 2) {
                        secondListView.setChildClickable(false);
                    }

                    // Layer-1 taps store boardIndex and are sent to analytics; layer-2 taps store
                    // secondBoardIndex. buildLayer(3) reads these indexes to pick the URL.
                    final int position = (Integer) v.getTag();
                    if (boardLayer == 1) {
                        Log.d(logTag, "1--boardIndex = "+boardIndex);
                        boardIndex = position;
                        trackEvent(currentList.get(position).getTitle(), "Board");
                    }
                    if (boardLayer == 2) {
                        Log.d(logTag, "2--boardIndex = "+boardIndex);
                        secondBoardIndex = position;
                    }
                    Log.d(logTag, "Type : " + currentList.get(position).getSubtitle());

                    if (currentList.get(position).getSubtitle().compareToIgnoreCase("Browser") == 0) {
                        // The dialog cannot be cancelled, so one of its two buttons is the path
                        // that unblocks the rows again.
                        final ConfirmDialog confirmDialog = new ConfirmDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("content", ResourceHelper.getStringResource(activity, "to_browser_dialog_content"));
                        bundle.putString("leftbtn", ResourceHelper.getStringResource(activity, "to_browser_btn_1"));
                        bundle.putString("rightbtn", ResourceHelper.getStringResource(activity, "to_browser_btn_2"));
                        bundle.putString("url",currentList.get(position).getSummary());
                        confirmDialog.setArguments(bundle);
                        confirmDialog.setCancelable(false);
                        // The left button only closes the dialog and unblocks the rows; the null
                        // checks cover a view that was already destroyed.
                        confirmDialog.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                confirmDialog.dismiss();
                                if(boardLayer == 1) {
                                    if (mainListView == null) {
                                        return;
                                    }
                                    mainListView.setChildClickable(true);
                                } else if (boardLayer == 2) {
                                    if (secondListView == null) {
                                        return;
                                    }
                                    secondListView.setChildClickable(true);
                                }
                            }
                        });
                        confirmDialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                String url = "";
                                if (currentList.get(position).getSummary().contains("http")) {
                                    url = currentList.get(position).getSummary();
                                } else {
                                    url = "http://" + currentList.get(position).getSummary();
                                }

                                //利用Intent開啟
                                Intent intent= new Intent("android.intent.action.VIEW", Uri.parse(url));
                                startActivity(intent);
                                confirmDialog.dismiss();
                                if(boardLayer == 1) {
                                    mainListView.setChildClickable(true);
                                } else if (boardLayer == 2) {
                                    secondListView.setChildClickable(true);
                                }
                            }
                        });
                        // Shown through the activity's platform FragmentManager under the tag TAG.
                        confirmDialog.show(activity.getFragmentManager(),"TAG");

                    } else if (currentList.get(position).getSubtitle().compareToIgnoreCase("Webview") == 0) {
                        // webSourceLayer and boardTitle must be set before buildLayer(3), which
                        // reads them for the back target, the header text and the URL.
                        if (boardLayer == 1 || boardLayer == 2) {
                            webSourceLayer = boardLayer;
                            boardTitle = currentList.get(position).getTitle();
                            Log.d(logTag, "Url : " + currentList.get(position).getSummary());
                            buildLayer(3);
                        }
                    } else if (currentList.get(position).getSubtitle().compareToIgnoreCase("Nextpage") == 0) {
                        if (boardLayer == 1 || boardLayer == 2) {
                            // buildLayer(2) must come first, so secondContainer exists when the
                            // sub-list response reaches showBoardLayer(2). On layer 2 the open
                            // layer is reused and the answer replaces its list, as a refresh does.
                            boardTitle = currentList.get(position).getTitle();
                            secondBoardId = currentList.get(position).getId();
                            if (boardLayer == 1) {
                                buildLayer(2);
                            } else {
                                isRefreshing = true;
                            }
                            requestList(ApiEndpoint.GetAnnouncementListSecondPage, secondBoardId);
                        }
                    }
                }
            });
            LinearLayout.LayoutParams linearLayoutParams = null;
            // Rows get vertical padding of one forty-eighth of the banner width in landscape (1920
            // gives 40) or of the height in portrait, plus 20-pixel side margins.
            if (toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                linearLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                titleTypeLayout.setPadding(0, bannerWidth / 48, 0, bannerWidth / 48);
            } else if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT) {
                linearLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                titleTypeLayout.setPadding(0, bannerHeight / 48, 0, bannerHeight / 48);
            }
            linearLayoutParams.setMargins(20,0,20,0);
            titleTypeLayout.setLayoutParams(linearLayoutParams);
            // A NewPost value of 1 puts a new icon before the title, a square of one seventeenth
            // of the banner height in landscape or of the width in portrait; 660 gives 38.
            if (npBoardDetail.getOrder() == 1) {
                ImageView newIcon = new ImageView(activity);
                LinearLayout.LayoutParams newIconParams = null;
                if (toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    newIconParams = new LinearLayout.LayoutParams(
                            bannerHeight / 17, bannerHeight / 17
                    );
                } else if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    newIconParams = new LinearLayout.LayoutParams(
                            bannerWidth / 17, bannerWidth / 17
                    );
                }
                newIconParams.setMargins(0, 0, 15, 0);
                newIcon.setLayoutParams(newIconParams);
                newIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), ResourceHelper.getResourceId(activity, "new_bg")));
                titleTypeLayout.addView(newIcon);

            }

            // Titles stay on one line at the shared fitted size and are ellipsized past two thirds
            // of the banner width.
            TextView boardText = new TextView(activity);
            boardText.setSingleLine(true);
            boardText.setEllipsize(TextUtils.TruncateAt.END);

            boardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT || toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                boardText.setMaxWidth(2 * bannerWidth / 3);
            }
            LinearLayout.LayoutParams boardTextParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            boardTextParams.setMargins(0, 0, 20, 0);
            boardText.setLayoutParams(boardTextParams);
            boardText.setText(npBoardDetail.getTitle());
            boardText.setTextColor(Color.parseColor("#2E2E2E"));
            titleTypeLayout.addView(boardText);

            // Browser rows also get a door icon after the title, a square of one twenty-eighth of
            // the banner height in landscape; 660 gives 23.
            if (npBoardDetail.getSubtitle().compareToIgnoreCase("browser") == 0) {
                Button goLink = new Button(activity);
                goLink.setBackgroundResource(ResourceHelper.getResourceId(activity, "door_open_out"));
                LinearLayout.LayoutParams goLinkParams = null;
                if (toolListOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    goLinkParams = new LinearLayout.LayoutParams(
                            bannerHeight / 28, bannerHeight / 28
                    );
                } else if (toolListOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    goLinkParams = new LinearLayout.LayoutParams(
                            bannerWidth / 28, bannerWidth / 28
                    );
                }
                goLink.setLayoutParams(goLinkParams);
                titleTypeLayout.addView(goLink);

            }

            // The row goes into the list of the layer being built, in currentList order, so its
            // tag matches its place.
            if (boardLayer == 1) {
                mainListView.addView(titleTypeLayout);
            } else if (boardLayer == 2) {
                secondListView.addView(titleTypeLayout);
            }
        }
    }

    /**
     * Rebuilds secondBoardList from the reply in the same format as the main list, except that the
     * numbers are read with getInt, which accepts numbers or numeric strings, and Sort is not
     * read. It then shows layer 2 whether or not the parse succeeded.
     */
    private void parseSecondBoardList(String jsonString,int apiPoint) {
        secondBoardList = null;
        secondBoardList = new ArrayList<ToolDetail>();
        try {
            JSONObject jsonobject = new JSONObject(jsonString);
            int logDate = jsonobject.getInt("LogDate");
            saveLogDate(logDate);
            JSONArray jsonArray = new JSONArray(jsonobject.getString("Data"));
            for (int i = 0; i < jsonArray.length(); i++) {
                ToolDetail npBoardDetail = new ToolDetail();
                npBoardDetail.setId(jsonArray.getJSONObject(i).getInt("Index"));
                npBoardDetail.setTitle(jsonArray.getJSONObject(i).getString("Title"));
                npBoardDetail.setSubtitle(jsonArray.getJSONObject(i).getString("Type"));
                npBoardDetail.setOrder(jsonArray.getJSONObject(i).getInt("NewPost"));
                npBoardDetail.setSummary(jsonArray.getJSONObject(i).getString("Url"));
                secondBoardList.add(npBoardDetail);
            }
            // Sorted by getType with the same comparison used for the main list.
            Collections.sort(secondBoardList, new Comparator<ToolDetail>(){
                public int compare(ToolDetail b1, ToolDetail b2) {
                    return compareByType(b1, b2);
                }
                public int compareByType(ToolDetail b1, ToolDetail b2){
                    return b1.getType() - b2.getType();
                }
            });
        } catch (Exception e) {
            Log.d(logTag, "Exception");
            Log.i(logTag, e.toString());
        }

        // On a refresh, or a Nextpage tap made on layer 2, the open sub list's refresh view and
        // rows are discarded before showBoardLayer(2) rebuilds them in the same layer.
        if(isRefreshing) {
            secondRefresh.setRefreshing(false);
            secondRefresh.removeAllViews();
            secondRefresh = null;
            secondContainer.removeAllViews();
        }

        showBoardLayer(2);
    }

    /**
     * Keeps the largest LogDate under NP9SGROUPLOGDATE in the stored JSON. It writes only when the
     * stored text is non-empty and the new value is larger; for example, stored 5 and received 7
     * writes 7, while received 5 or 3 writes nothing. Any parse error is only logged.
     */
    private void saveLogDate(int logdate) {
        if (!UserDataStore.readToolListLogDate(activity, false).equalsIgnoreCase("")) {
            try {
                JSONObject currentLogDateJson = new JSONObject(UserDataStore.readToolListLogDate(activity, true));
                if(Integer.valueOf(currentLogDateJson.getString("NP9SGROUPLOGDATE")) < logdate) {
                    currentLogDateJson.put("NP9SGROUPLOGDATE", logdate);
                    UserDataStore.setToolListLogDate(activity,currentLogDateJson.toString());
                }
            } catch (Exception e) {
                Log.d(logTag,"Exception = "+e.toString());
            }
        }
    }



    /**
     * Public hook for the host: pauses the current WebView through reflection, only logging a
     * failure, and drops the reference so the next page opened builds a new WebView.
     */
    public void releaseWebView() {
        if((webView!=null)) {
            try {
                Class
                        .forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch(Exception e) {
                Log.i(logTag, e.toString());
            }
            webView = null;
        }
    }
}
