/*
 * Shows a banner strip inside the tool list. On view creation it requests banner JSON through
 * ToolListHttpClient, and the banner callback parses the reply into ToolItem entries ordered by
 * Index. The banner type is read from LoginManager2.firstMemo: type 2 shows the entries as a
 * swipeable ViewPager with dot indicators, and types 1 and 3 show a large image beside or above a
 * ListView. A tap acts on the item's LinkType: 1 asks before opening its Url in a browser, 3 opens
 * it in an in-page WebView whose navigation passes through handleUrlIntent, 4 requests a pre-login
 * modal whose result can replace the banners with a BindingView, and 2 does nothing. The static
 * clickable flag and the spinner from showProgress are shared by all these paths. onCreate must
 * run before onCreateView, because it reads the type and sizes and registers both callbacks the
 * view code depends on.
 */
package com.aldatia.toollist_three.banner;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.aldatia.analytics.EventTracker;
import com.aldatia.common.DebugLog;
import com.aldatia.common.SessionState;
import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.main.NPToolListActivity;
import com.aldatia.toollist_three.model.ToolItem;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.BannerListAdapter;
import com.aldatia.toollist_three.network.BannerPagerAdapter;
import com.aldatia.toollist_three.network.ConfirmDialog;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.vip.BindingView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, so its dialogs go through
 * activity.getFragmentManager() and it receives both onAttach overloads below.
 */
public class BannerFragment extends Fragment {
    private ViewPager viewPager = null;
    private ImageView bannerImage = null;
    /**
     * Url of the item shown in the large image. It is null until loadBanners fills it for types 1
     * and 3, and while it is null a tap on the image with link type 1 or 3 starts nothing.
     */
    private String clickUrl = null;
    /**
     * LinkType of the large image's item. The starting value 2 means a tap before any banners load
     * clears clickable and at once restores it, doing nothing else.
     */
    private int clickType = 2;
    /**
     * PreAppID of the banner the large image shows, for its link type 4.
     */
    private String clickPreAppId = "";
    private RelativeLayout imageContainer = null;
    private RelativeLayout listContainer = null;
    private RelativeLayout loadingContainer = null;
    private ListView listView = null;

    /**
     * PreAppID of the last banner tapped with link type 4, passed to BindingView.createView when
     * the pre-login result arrives. Every tap path sets it before calling fetchPreLoginModal.
     */
    private String preAppId = "";

    /**
     * Static, so every instance shares it and it survives view rebuilds. The large image's tap
     * handler acts only while it is true.
     */
    public static Boolean clickable = true;
    private BannerPagerAdapter pagerAdapter;
    private BannerListAdapter listAdapter;
    /**
     * Static body of the last pre-login reply with code -103 or 1, handed to
     * BindingView.createView together with resultCode.
     */
    private static String responseData = "";
    private int orientation;
    /**
     * layoutHeight and layoutWidth stay -1 unless arguments are given. They are read only by the
     * BindingView constructors.
     */
    private int layoutHeight = -1;
    private int layoutWidth = -1;
    /**
     * Page shown by the ViewPager, set by onPageSelected and read by loadWebView and handler. Only
     * the pager changes it, so it stays 0 in the list layouts.
     */
    private int currentIndex = 0;
    private Activity activity;
    /**
     * Null until the first banner reply in a view. loadBanners appends to it, and onDestroyView
     * nulls it so the next view starts with an empty list.
     */
    private List<ToolItem> bannerItems = null;
    private RelativeLayout rootLayout = null;
    private ConfirmDialog dialog = null;
    private ToolListHttpClient toollistApi;
    /**
     * Result code given to BindingView.createView. It is 100 until a pre-login reply arrives, then
     * 0 for code -103 and 1 for code 1.
     */
    private int resultCode = 100;
    public static String emptyText = "";
    private BindingView bannerView = null;
    private View bannerViewContent = null;

    /**
     * 0 unless LoginManager2.firstMemo holds a number. 2 selects the pager layout and 1 or 3 the
     * image-plus-list layout; any other value builds only the empty root and attaches no adapter.
     */
    private int bannerType = 0;
    private int bannerWidth;
    private int bannerHeight;

    private String extraData = "";
    private String extraInfo = "";
    private WebView webView = null;

    private ProgressBar progressBar = null;

    private LinearLayout dotContainer = null;
    private LinearLayout bannerLayout = null;
    /**
     * On any message, shows page currentIndex in the pager. The no-argument Handler is bound to
     * the looper of the thread that creates the fragment, so messages are handled on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            viewPager.setCurrentItem(currentIndex);
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Each item's view doubles as its dot. Selecting page 2 of 4 paints dot 2 with
            // dot_black and dots 0, 1 and 3 with dot_white. bannerItems is non-null here because
            // the listener is only added after loadBanners has filled it.
            currentIndex = position;

            for (int i = 0; i < bannerItems.size(); i++) {
                if (i == position) {
                    bannerItems.get(position).getView().setBackgroundResource(ResourceHelper.getResourceId(activity, "dot_black"));
                } else {
                    bannerItems.get(i).getView().setBackgroundResource(ResourceHelper.getResourceId(activity, "dot_white"));
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    break;
            }
        }
    };

    /**
     * The reply reaches the banner callback set in initApi, so initApi must run first, as onCreate
     * ensures.
     */
    private void sendRequest(ApiEndpoint api) {
        toollistApi.requestToolList(activity, api, -1, "");
    }

    /**
     * Each Data entry maps Index to position, PicUrl to name, Url to description, LinkType to
     * level and PreAppID to title of a ToolItem. The item also gets a sized ImageView and a blank
     * View that serves as its pager dot. The adapter setup after the try block runs even when
     * parsing throws, so it shows whatever items were added before the failure, unsorted in that
     * case.
     */
    private void loadBanners(String data, int type) {
        if (bannerItems == null) {
            bannerItems = new ArrayList<>();
        }

        try {
            DebugLog.debug("ToollistBannerPage", "BannerJson = " + data);

            JSONObject jsonObject = new JSONObject(data);
            // Data is read as a string and parsed again, so its JSON text is taken whether the
            // field holds an array or a string containing one.
            JSONArray jsonArray = new JSONArray(jsonObject.getString("Data"));

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject bannerJson = new JSONObject(jsonArray.get(i).toString());
                ToolItem toolItem = new ToolItem();

                toolItem.setPosition(bannerJson.getInt("Index"));
                toolItem.setName(bannerJson.getString("PicUrl"));
                toolItem.setDescription(bannerJson.getString("Url"));
                toolItem.setLevel(bannerJson.getInt("LinkType"));
                toolItem.setTitle(bannerJson.getString("PreAppID"));

                ImageView bannerImage = new ImageView(activity);
                //bantype == 2
                if (bannerType == 2) {
                    // Pager type: every image takes the full banner size.
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
                    bannerImage.setLayoutParams(imageParams);
                }

                //bantype == 1;
                if (bannerType == 1) {
                    // Example for type 1: portrait 1080 by 1920 gives 1080 by 240 (1920 × 0.125,
                    // cast to int), and landscape 1920 by 1080 gives 960 by 270. Any other
                    // orientation leaves the image without layout params.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(bannerWidth / 2, bannerHeight/4);
                        bannerImage.setLayoutParams(imageParams);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(bannerWidth, (int) (bannerHeight*0.125));
                        bannerImage.setLayoutParams(imageParams);
                    }
                }

                //bantype == 3;
                if (bannerType == 3) {
                    // Type 3 images are twice as tall: portrait 1080 by 1920 gives 1080 by 480,
                    // and landscape 1920 by 1080 gives 960 by 540.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(bannerWidth / 2, bannerHeight/2);
                        bannerImage.setLayoutParams(imageParams);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight/4);
                        bannerImage.setLayoutParams(imageParams);
                    }
                }


                toolItem.setIcon(bannerImage);
                toolItem.setView(new View(activity));
                bannerItems.add(toolItem);
                Log.d("abc", "npBannerDataList size = " + bannerItems.size());
                Log.d("abc", "npBannerDataList BannerUrl = " + bannerItems.get(i).getName());

            }
            if (bannerType == 1 || bannerType == 3) {
                // Outside the loop this is the field built in buildView, not the per-item local.
                // Only the first item feeds the large image and its click target, PreAppID
                // included. It is read before the sort, so it is the first entry in response
                // order. With no items, get(0) throws and lands in the catch below.
                NPToolListActivity.imageLoader.loadImage(bannerImage, bannerItems.get(0).getName());
                clickType = bannerItems.get(0).getLevel();
                clickUrl = bannerItems.get(0).getDescription();
                clickPreAppId = bannerItems.get(0).getTitle();
            }

            // Orders by Index ascending, so entries with Index 3, 1, 2 end up 1, 2, 3.
            // Collections.sort is stable, so entries with equal Index keep their response order.
            Collections.sort(bannerItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    ToolItem toolItem1 = (ToolItem) lhs;
                    ToolItem toolItem2 = (ToolItem) rhs;
                    return toolItem1.getPosition() - toolItem2.getPosition();
                }
            });

        } catch (Exception e) {
            // A missing key, malformed JSON or an empty Data array reaching get(0) is only logged
            // here.
            Log.i("ToolClient", e.toString());
        }

        if (bannerType == 2) {
            // Pager layout: the adapter is created once per view and holds the bannerItems list
            // itself. After it is attached, one dot per item is added to dotContainer.
            if (pagerAdapter == null) {
                pagerAdapter = new BannerPagerAdapter(activity, bannerItems);
                pagerAdapter.setClickListener(new BannerPagerAdapter.BannerPagerClickListener() {
                    @Override
                    public void onItemClick(int position, String title, int level, String preAppID, String desc, long totalDownload) {
                        Log.d("listimgUrl", "PreAppID = " + preAppID);
                        // Link type 1 asks before opening Url in a browser and 2 only re-enables
                        // taps. Type 3 opens the WebView, where loadWebView takes the Url from the
                        // page at currentIndex rather than desc. Type 4 requests the pre-login
                        // modal for the item's PreAppID and takes the dot row off the screen.
                        switch (level) {
                            case 1: {
                                showProgress();
                                showOpenLinkDialog(desc);
                                break;
                            }
                            case 2: {
                                clickable = true;
                                break;
                            }
                            case 3: {
                                showProgress();
                                loadWebView(desc);
                                break;
                            }

                            case 4: {
                                preAppId = preAppID;
                                showProgress();
                                toollistApi.fetchPreLoginModal(preAppID);
                                rootLayout.removeView(dotContainer);
                                break;
                            }

                            default: {
                                break;
                            }
                        }
                    }
                });
            }
            viewPager.setAdapter(pagerAdapter);
            // Added after the adapter and items exist, so onPageSelected never reads a null
            // bannerItems.
            viewPager.addOnPageChangeListener(pageChangeListener);

            for (int i = 0; i < bannerItems.size(); i++) {
                // Each dot sits centred in its own spacer box, and the spacer width sets the gap.
                // Example: landscape with bannerWidth 1920 gives spacers 48 wide (1920 / 40) and
                // dots 29 square (1920 / 65, rounded down). Portrait does the same with
                // bannerHeight.
                RelativeLayout linearLayout = new RelativeLayout(activity);
                linearLayout.setGravity(Gravity.CENTER);

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(bannerWidth /40, ViewGroup.LayoutParams.MATCH_PARENT);
                    linearLayout.setLayoutParams(param);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(bannerHeight /40, ViewGroup.LayoutParams.MATCH_PARENT);
                    linearLayout.setLayoutParams(param);
                }

                dotContainer.addView(linearLayout);

                View dot = bannerItems.get(i).getView();

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    RelativeLayout.LayoutParams dotparam = new RelativeLayout.LayoutParams(bannerWidth /65, bannerWidth /65);
                    dot.setLayoutParams(dotparam);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    RelativeLayout.LayoutParams dotparam = new RelativeLayout.LayoutParams(bannerHeight /65, bannerHeight /65);
                    dot.setLayoutParams(dotparam);
                }


                // Page 0 is shown first, so only its dot starts dark; onPageSelected recolours the
                // dots from then on.
                if (i == 0) {
                    dot.setBackgroundResource(ResourceHelper.getResourceId(activity, "dot_black"));
                } else {
                    dot.setBackgroundResource(ResourceHelper.getResourceId(activity, "dot_white"));
                }
                linearLayout.addView(dot);
            }
        } else if (bannerType == 1 || bannerType == 3) {
            // List layout: the adapter is created once per view. Its taps follow the same link
            // types as the pager, but without removing a dot row, since this layout has none.
            if (listAdapter == null) {
                listAdapter = new BannerListAdapter(activity, bannerItems);
                listAdapter.setClickListener(new BannerListAdapter.BannerListClickListener() {
                    @Override
                    public void onItemClick(int position, String title, int level, String preAppID, String desc, long totalDownload) {


                        Log.d("listimgUrl", "BanPicUItype = " + bannerType);
                        Log.d("listimgUrl", "bantype = " + level);
                        Log.d("listimgUrl", "listimgUrl = " + desc);

                        // Here link type 3 loads the tapped item's own Url, because loadWebView
                        // uses its argument for types 1 and 3.
                        switch (level) {
                            case 1: {
                                showProgress();
                                showOpenLinkDialog(desc);
                                break;
                            }
                            case 2: {
                                clickable = true;
                                break;
                            }
                            case 3: {
                                if (clickable) {
                                    Log.d("clickable", "true");
                                }
                                if (!clickable) {
                                    Log.d("clickable", "false");
                                }
                                showProgress();
                                loadWebView(desc);
                                break;
                            }

                            case 4: {
                                preAppId = preAppID;
                                showProgress();
                                toollistApi.fetchPreLoginModal(preAppID);
                                break;
                            }

                            default: {
                                break;
                            }
                        }


                    }
                });
            }
            listView.setAdapter(listAdapter);
        }

        // Removes any spinner left from a tap once the banners are in place. Nulling progressBar
        // marks that no spinner is shown, so later removals skip.
        if (progressBar != null) {
            rootLayout.removeView(progressBar);
            rootLayout.removeView(loadingContainer);
            progressBar = null;
        }

    }

    private void trackEvent(String item, String type) {
        // Logs one EventFiveStarTrackBanner event carrying the game uid read through
        // UserDataStore, AuthHttpClient.appId, and the given item and type strings.
        EventTracker mEventTracker = new EventTracker(activity);
        Bundle mBundle = new Bundle();
        mBundle.putString("gameuid", UserDataStore.readGameUid(activity, true));
        mBundle.putString("NPAPPID", AuthHttpClient.appId);
        mBundle.putString("Item", item);
        mBundle.putString("Type", type);
        mEventTracker.logEventWithBundle("EventFiveStarTrackBanner", mBundle);
    }

    private void showOpenLinkDialog(final String url) {
        // The spinner comes down first because the dialog takes its place. The dialog is not
        // cancelable, so only one of its two buttons can close it, and each sets clickable back to
        // true.
        if (progressBar != null) {
            rootLayout.removeView(progressBar);
            rootLayout.removeView(loadingContainer);
            progressBar = null;
        }
        final ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("content", ResourceHelper.getStringResource(activity, "to_browser_dialog_content"));
        args.putString("leftbtn", ResourceHelper.getStringResource(activity, "to_browser_btn_1"));
        args.putString("rightbtn", ResourceHelper.getStringResource(activity, "to_browser_btn_2"));
        dialog.setArguments(args);

        dialog.setCancelable(false);

        dialog.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clickable = true;
                dialog.dismiss();
            }
        });
        dialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String urlfix = url;
                if (!urlfix.contains("http")) {
                    urlfix = "http://" + urlfix;
                }
                clickable = true;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlfix));
                startActivity(intent);


                dialog.dismiss();
            }
        });
        dialog.show(activity.getFragmentManager(), "TAG");
    }

    //load webview
    private void loadWebView(String url) {
        // Shows a full-size WebView over the banners and tracks the click. An existing WebView is
        // reused; releaseWebView and onDestroyView drop it, so the next call creates a new one.
        if (webView == null) {
            webView = new WebView(activity);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ResourceHelper.setupWebViewDefaults(activity);
        }

        // A fresh id lets releaseWebView find this WebView among rootLayout's children before
        // removing it.
        webView.setId(webView.generateViewId());
        RelativeLayout.LayoutParams wbvp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(wbvp);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Multiple-window support is what makes WebView call onCreateWindow in webChromeClient
        // when a page opens a new window.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.requestFocus();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // The pager layout loads the current page's Url and does not read url; layouts 1 and 3
        // load the given url.
        if(bannerType == 2){
            webView.loadUrl(bannerItems.get(currentIndex).getDescription());
        }
        if(bannerType == 1 || bannerType == 3){
            webView.loadUrl(url);
        }

        // Added as the last child of rootLayout, so it is drawn over the banners.
        rootLayout.addView(webView);

        if (progressBar != null) {
            rootLayout.removeView(progressBar);
            rootLayout.removeView(loadingContainer);
            progressBar = null;
        }

        // Records the Url of the entry at currentIndex, with type Banner.
        trackEvent(bannerItems.get(currentIndex).getDescription(), "Banner");

    }

    /**
     * Keeps navigation inside this WebView. Links that handleUrlIntent hands to another app stop
     * here, and every other url is loaded into the same view, so both overloads always return
     * true.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String urlStr = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                urlStr = request.getUrl().toString();
            } else {
                urlStr = request.toString();
            }

            if (handleUrlIntent(urlStr)) {
                return true;
            } else {
                view.loadUrl(urlStr);
                return true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            if (handleUrlIntent(urlStr)) {
                return true;
            } else {
                view.loadUrl(urlStr);
                return true;
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d("ToollistBannerPage", message);
            new AlertDialog.Builder(view.getContext()).setMessage(message).setCancelable(true).show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view,boolean isDialog,boolean isUserGesture ,Message resultMsg) {
            // A page that opens a new window gets a second bare WebView added over rootLayout.
            // Handing it back through the transport and sending resultMsg is what lets WebView
            // load the new window into it.
            WebView dummyWebView = new WebView(getActivity());
            rootLayout.addView(dummyWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(dummyWebView);
            resultMsg.sendToTarget();
            return true;
        }
    };

    // Returns true when the url was handed to another app (intent scheme or store link)
    private boolean handleUrlIntent(String url) {
        // A url that fails intent-URI parsing returns false, so the caller loads it in the WebView
        // like any other page.
        DebugLog.debug("ToollistBannerPage", "DraftWebViewClient : shouldOverrideUrlLoading  url = " + url);

        try {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                DebugLog.debug("ToollistBannerPage", "intent.getScheme = " + intent.getScheme());
                DebugLog.debug("ToollistBannerPage", "intent.getDataString = " + intent.getDataString());
            } catch (URISyntaxException e) {
                //Invalid Url
                DebugLog.debug("ToollistBannerPage", "Bad URI " + url + ":" + e.getMessage());
                return false;
            }
            // intent: urls start another app. BROWSABLE is added and the component and selector
            // are cleared, so the intent is matched only as a browsable intent and cannot name a
            // target component. If no app handles it, the package named in the intent, when
            // present, is opened as a market details link.
            if (url.startsWith("intent")) {
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent == null) {
                        return true;
                    }
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    activity.startActivity(intent);

                } catch (android.content.ActivityNotFoundException ex) {
                    //Open google play
                    String packageName = intent.getPackage();
                    DebugLog.debug("ToollistBannerPage", "intent.getPackage = " + packageName);
                    if (packageName != null && !packageName.equals("")) {
                        String marketUrl = "market://details?id=" + packageName;
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(marketUrl));

                        activity.startActivity(marketIntent);
                    }

                } catch (URISyntaxException ex) {

                    ex.printStackTrace();
                }
                // Returns true even when nothing started, so the WebView never tries to load the
                // intent: url itself.
                return true;
            } else if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id=")) {
                // A store details link is reopened as a market-scheme link for the same package;
                // an id of com.example.game stays com.example.game. A link with a missing or empty
                // id is consumed with no action.
                Uri uri = Uri.parse(url);

                String packageName = uri.getQueryParameter("id");
                if (packageName == null || packageName.equals("")) {
                    return true;
                }
                Intent mIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
                activity.startActivity(mIntent);
                return true;
            } else {
                return false;
            }

        } catch (android.content.ActivityNotFoundException activityNotFoundException) {
            // A failed start of a store intent, including the market fallback for intent: urls,
            // ends here and returns false, so the WebView loads the url itself.
            DebugLog.debug("ToollistBannerPage", "error ====> " + activityNotFoundException.getMessage());
            activityNotFoundException.printStackTrace();
            return false;
        }
    }

    private void initApi() {
        // Creates the client if fetchData has not done so already, then registers the banner
        // callback. Only result code 1 shows banners; every other code is logged and ignored.
        if (toollistApi == null)
            toollistApi = new ToolListHttpClient(activity);


        toollistApi.setBannerCallback(new ToolListHttpClient.BannerCallback() {

            @Override
            public void onResult(int resultCode, String errorMessage, String originalData, int type) {
                switch (resultCode) {
                    case 1: {
                        // A reply that arrives after onDestroyView has no view to fill, and its
                        // banners would be added to those of the next view's reply.
                        if (getView() == null) {
                            break;
                        }
                        loadBanners(originalData, type);
                        break;
                    }
                    default: {
                        Log.d("ToollistBannerPage", "callback code default");
                        break;
                    }

                }
            }
        });

    }

    private View buildView() {
        // rootLayout is kept across views and only emptied by onDestroyView. In the pager layout
        // the ViewPager fills the root and a dot row runs along the bottom. In types 1 and 3 one
        // LinearLayout holds the image container and the list container, side by side in landscape
        // and stacked in portrait.
        if (rootLayout == null) {
            rootLayout = new RelativeLayout(activity);
        }

        RelativeLayout.LayoutParams rootParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParam);

        //viewPager
        //bannerType=2
        if (bannerType == 2) {
            if (viewPager == null) {
                viewPager = new ViewPager(activity);
            }
            RelativeLayout.LayoutParams pagerParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewPager.setLayoutParams(pagerParam);
            viewPager.setFocusable(true);
            rootLayout.addView(viewPager);

        dotContainer = new LinearLayout(activity);
            RelativeLayout.LayoutParams dotParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dotParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dotContainer.setLayoutParams(dotParam);
            dotContainer.setOrientation(LinearLayout.HORIZONTAL);
            dotContainer.setGravity(Gravity.CENTER);
            dotContainer.setPadding(5, 5, 5, 25);
        rootLayout.addView(dotContainer);
        }
        //bannerType=1 OR 3
        else if (bannerType == 1 || bannerType == 3) {
            bannerLayout = new LinearLayout(activity);
            RelativeLayout.LayoutParams bannerLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bannerLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            bannerLayout.setLayoutParams(bannerLayoutParam);

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
                bannerLayout.setGravity(Gravity.CENTER);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                bannerLayout.setOrientation(LinearLayout.VERTICAL);
                bannerLayout.setGravity(Gravity.CENTER);
            }
            rootLayout.addView(bannerLayout);
            if (imageContainer == null) {
                imageContainer = new RelativeLayout(activity);
            }

            LinearLayout.LayoutParams imageContainerParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Example: landscape 1920 by 1080 gives an image area of 960 by 1080, the left half;
            // portrait 1080 by 1920 gives 1080 by 960, the top half.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageContainerParam.width = bannerWidth /2;
                imageContainerParam.height = bannerHeight;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                imageContainerParam.width = bannerWidth;
                if (bannerType == 1 || bannerType == 3) {
                    imageContainerParam.height = bannerHeight/2;
                }
            }

            imageContainer.setLayoutParams(imageContainerParam);
            bannerLayout.addView(imageContainer);

            if (bannerImage == null) {
                bannerImage = new ImageView(activity);
            }

            // If the list adapter's own static flag is set, it is taken over here: this flag
            // becomes true and the adapter's flag is cleared.
            if (BannerListAdapter.clickable) {
                clickable = true;
                BannerListAdapter.clickable = false;
            }

            // clickable is cleared on each tap so repeated taps start nothing new. It is restored
            // by a dialog button, by releaseWebView, by the pre-login result, by rebuilding the
            // view, or right away for link type 2.
            bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable) {
                        Log.d("clickable", "true");
                    }
                    if (!clickable) {
                        Log.d("clickable", "false");
                    }
                    if (clickable) {
                        clickable = false;
                        if (clickUrl != null) {
                            if (clickType == 1) {
                                showProgress();
                                showOpenLinkDialog(clickUrl);
                            }

                            if (clickType == 3) {
                                showProgress();
                                loadWebView(clickUrl);
                            }
                        }
                        if (clickType == 2) {
                            clickable = true;
                        }
                        if (clickType == 4) {
                            preAppId = clickPreAppId;
                            showProgress();
                            toollistApi.fetchPreLoginModal(clickPreAppId);
                        }
                    }
                }
            });

            // bannerImage and its container share the same params object, so the image takes the
            // container's size.
            bannerImage.setLayoutParams(imageContainerParam);
            imageContainer.setGravity(Gravity.CENTER);
            imageContainer.addView(bannerImage);
            // Takes down any WebView left from earlier whenever the list layout is rebuilt.
            releaseWebView();

            if (listContainer == null) {
                listContainer = new RelativeLayout(activity);
            }

            RelativeLayout.LayoutParams listContainerParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageContainerParam.width = bannerWidth / 2;
                imageContainerParam.height = bannerHeight;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                imageContainerParam.width = bannerWidth;
                if (bannerType == 1 || bannerType == 3) {
                    imageContainerParam.height = bannerHeight/2;
                }
            }
            // listContainer keeps MATCH_PARENT params of its own and is placed after the image
            // container inside bannerLayout.
            listContainer.setLayoutParams(listContainerParam);

            if (listView == null) {
                listView = new ListView(activity);
            }

            listView.setDividerHeight(0);
            listView.setLayoutParams(listContainerParam);

            listContainer.addView(listView);

            bannerLayout.addView(listContainer);
        }

        // Taps are enabled for every new view, whatever state the previous one left behind.
        clickable = true;
        return rootLayout;
    }

    public void fetchData() {
        // Registers only the pre-login result callback; the request itself is sent by the tap
        // handlers through fetchPreLoginModal. Codes -103 and 1 store the reply and replace the
        // banners with a BindingView. Codes -1 and -2 show the error message as a toast. Any other
        // code changes nothing beyond the spinner and clickable.
        if (toollistApi == null)
            toollistApi = new ToolListHttpClient(activity);

        toollistApi.setPreLoginCallback(new ToolListHttpClient.PreLoginModalCallback() {
            @Override
            public void onResult(int resultCode, String errorMessage, String responseData, int type) {

                // The spinner is removed and taps re-enabled for every result, before the code is
                // examined.
                if (progressBar != null) {
                    rootLayout.removeView(progressBar);
                    rootLayout.removeView(loadingContainer);
                    progressBar = null;
                }
                clickable = true;

                switch (resultCode) {
                    case -103: {
                        BannerFragment.this.resultCode = 0;
                        BannerFragment.responseData = responseData;
                        if (bannerType == 2) {
                            showFallbackView();
                        }

                        if (bannerType == 1 || bannerType == 3) {
                            showListFallbackView();
                        }

                        break;
                    }
                    case 1: {
                        BannerFragment.this.resultCode = 1;
                        BannerFragment.responseData = responseData;
                        if (bannerType == 2) {
                            showFallbackView();
                        }

                        if (bannerType == 1 || bannerType == 3) {
                            showListFallbackView();
                        }
                        break;
                    }
                    case -2:
                    case -1: {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        });
    }
    public void showFallbackView() {
        // Builds the pre-login view from resultCode, responseData and preAppId, forwards its
        // results to SessionState.toolController, and swaps it in for the pager layout.
        bannerView = new BindingView(activity, orientation, layoutWidth, layoutHeight, SessionState.toolPanel, new BindingView.Callback() {
            @Override
            public void onResult(int code, String message) {
                SessionState.toolController.onStatus(code, message);
            }
        });
        bannerViewContent= bannerView.createView(resultCode,responseData,preAppId);
        rootLayout.removeView(viewPager);
        rootLayout.removeView(bannerLayout);
        rootLayout.addView(bannerViewContent);
    }

    public void showListFallbackView() {
        // Does the same for layouts 1 and 3; removing bannerLayout also takes the large image and
        // the list with it.
        bannerView = new BindingView(activity, orientation, layoutWidth, layoutHeight, SessionState.toolPanel, new BindingView.Callback() {
            @Override
            public void onResult(int code, String message) {
                SessionState.toolController.onStatus(code, message);
            }
        });
        bannerViewContent= bannerView.createView(resultCode,responseData,preAppId);
        rootLayout.removeView(listView);
        rootLayout.removeView(bannerLayout);
        rootLayout.addView(bannerViewContent);

    }



    //Loading
    public void showProgress() {
        // Puts a centred spinner in loadingContainer over rootLayout. Callers take it down by
        // removing loadingContainer and nulling progressBar, as loadBanners, showOpenLinkDialog,
        // loadWebView and the pre-login callback do.
        if (progressBar == null) {
            progressBar = new ProgressBar(activity);
        }

        if (loadingContainer == null) {
            loadingContainer = new RelativeLayout(activity);
        }

        LinearLayout.LayoutParams loadingContainerParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        loadingContainerParam.weight = 1;
        loadingContainer.setLayoutParams(loadingContainerParam);
        // A spinner still shown is taken down first, so a second one replaces it.
        rootLayout.removeView(loadingContainer);
        rootLayout.addView(loadingContainer);

        if (progressBar == null) {
            progressBar = new ProgressBar(activity);
        }

        progressBar.setId(progressBar.generateViewId());
        RelativeLayout.LayoutParams loadingParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParam.addRule(RelativeLayout.CENTER_IN_PARENT);


        progressBar.setLayoutParams(loadingParam);
        // The spinner's drawing is a drawable looked up by name through ResourceHelper.
        progressBar.setIndeterminateDrawable(getResources().getDrawable(ResourceHelper.getResourceId(activity, "toollsit_progress_round")));

        // Emptied first so the container holds only this spinner.
        loadingContainer.removeAllViews();
        loadingContainer.addView(progressBar);
    }

    public void releaseWebView() {
        // Removes and pauses the current WebView, then drops it so loadWebView creates a new one.
        // When no WebView exists it returns early, and clickable is left as it is.
        if (progressBar != null) {
            rootLayout.removeView(progressBar);
            progressBar = null;
        }
        if (webView == null) {
            return;
        }
        if (rootLayout.findViewById(webView.getId()) != null) {
            rootLayout.removeView(webView);
        }
        try {
            // onPause is looked up and called by reflection; any failure is logged and the release
            // continues.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception e) {
            Log.i("ToollistBannerPage", e.toString());
        }
        webView = null;

        clickable = true;
    }

    //View
    @Override
    public void onAttach(Activity activity) {
        // On API 23 and later the platform also calls onAttach(Context), which sets activity, so
        // this overload sets it only on older releases.
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.activity = activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is kept. If the host is anything else, activity stays null, yet
        // every view and network step here uses it.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Example: a firstMemo of 3 gives type 3, while an empty memo or one containing a space,
        // such as 1 2, gives 0.
        bannerType = (LoginManager2.firstMemo.compareTo("") != 0 && LoginManager2.firstMemo != null && !LoginManager2.firstMemo.contains(" ")) ? Integer.parseInt(LoginManager2.firstMemo) : 0;
        Log.d("memotest ", "memo = " + com.aldatia.login.LoginManager2.firstMemo);

        if (getArguments() != null) {
            bannerWidth = getArguments().getInt("bannerWidth");
            bannerHeight = getArguments().getInt("bannerHeight");
            orientation = getArguments().getInt("npToolListOrientation");
            // In portrait layoutWidth and layoutHeight copy the banner size; otherwise they are
            // swapped, so a banner of 1920 by 1080 gives a layout of 1080 by 1920.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutWidth = bannerWidth;
                layoutHeight = bannerHeight;
            } else {
                layoutWidth = bannerHeight;
                layoutHeight = bannerWidth;
            }
        }
        // Both callbacks are registered here, before onCreateView sends the first banner request.
        initApi();
        fetchData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The request goes out before the view is built, and the banner callback checks getView()
        // before filling it.
        sendRequest(ApiEndpoint.GetToollistBanner);
        return buildView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootLayout itself is kept and reused by buildView. Every child and view reference is
        // dropped so the next onCreateView builds from nothing, and currentIndex and clickUrl
        // return to their start values.
        rootLayout.removeAllViews();
        currentIndex = 0;
        clickUrl = null;
        bannerView = null;
        loadingContainer = null;
        webView = null;
        viewPager = null;
        extraData = null;
        extraInfo = null;
        pagerAdapter = null;
        listAdapter = null;
        progressBar = null;
        bannerItems = null;
        dotContainer = null;
        bannerLayout = null;
        listContainer = null;
        bannerImage = null;
        imageContainer = null;
        listView = null;
        bannerViewContent = null;
    }
}
