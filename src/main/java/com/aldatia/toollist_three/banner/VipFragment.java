/*
 * Shows a banner-sized page with a title bar over a list of tool rows from the server, and opens a
 * panel or dialog for rows with a known action type. onCreate reads size, orientation and title
 * from the arguments; onCreateView installs the reply callback, requests the list and returns a
 * frame with the bar and a spinner. A successful reply goes through parseItems, which builds
 * sorted ToolSetting rows, and then showLayer, which swaps the spinner for a pull-to-refresh list.
 * While a panel or dialog is open, list taps stay blocked until its close path frees them;
 * onDestroyView drops the views so late replies are ignored.
 */
package com.aldatia.toollist_three.banner;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldatia.common.SessionState;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.model.ToolSetting;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.ChildClickBlockLayout;
import com.aldatia.toollist_three.network.ConfirmDialog;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.network.ViewHelper;
import com.aldatia.toollist_three.network.VipPage;
import com.aldatia.toollist_three.vip.DataBindView;
import com.aldatia.toollist_three.vip.GiftListDialog;
import com.aldatia.toollist_three.vip.VipNewsView;
import com.aldatia.toollist_three.vip.BindingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipFragment extends Fragment {

    /**
     * Host activity from onAttach; every view, service and resource lookup here uses it as the
     * Context.
     */
    private Activity activity;
    /**
     * Set to the VipPage code by buildLayer and showLayer.
     */
    private int currentLayer = -1;
    private int lastLayer = -1;
    private String logTag = "ToollistVIP";
    /**
     * Banner size in pixels from the arguments; the root frame, the page and most text and padding
     * sizes are derived from it.
     */
    private int bannerWidth;
    private int bannerHeight;

    /**
     * Created once by initService or openStoreLink and kept across onDestroyView, so a recreated
     * view reuses the same client with a newly set callback.
     */
    private ToolListHttpClient vipService;
    /**
     * Top frame handed to the system; panels are added to it above mainLayout, and it is null
     * after onDestroyView, which the reply callback checks.
     */
    private FrameLayout rootLayout = null;
    private RelativeLayout contentLayout = null;
    private RelativeLayout footerLayout = null;
    private RelativeLayout headerLayout = null;
    /**
     * Rows in server Sort order, null until the first reply or a failed first load; each row's tag
     * indexes the list that was current when showLayer built it.
     */
    private List<ToolSetting> items = null;
    private List<ToolSetting> filteredItems = null;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    private ViewHelper loader = null;
    private int orientation;

    private String subtitle = "";
    /**
     * Title bar text, from the VIP argument.
     */
    private String vipTitle = "";
    /**
     * Display text of the last tapped row, handed to the panel it opens.
     */
    private String selectedTitle = "";
    /**
     * True while a pull-to-refresh or an 899 reload waits for its reply; it makes parseItems tear
     * down the old list first, and showLayer, the failure branch and onDestroyView set it back to
     * false.
     */
    private boolean refreshing = false;
    private RelativeLayout mainLayout = null;
    private RelativeLayout pageLayout = null;
    private RelativeLayout overlayLayout = null;
    /**
     * Rebuilt by each showLayer call; child clicks are turned off while a panel or dialog is open
     * over it.
     */
    private ChildClickBlockLayout listView = null;
    private ChildClickBlockLayout secondaryListView = null;
    private Bundle savedState = null;
    /**
     * Width and height in portrait terms, set in onCreate and passed to each panel; both stay -1
     * without arguments.
     */
    private int listWidth = -1;
    private int listHeight = -1;

    private DataBindView dataBindView = null;
    private VipNewsView messageView = null;
    private GiftListDialog giftCodeView = null;
    private View dataBindRoot = null;
    private View messageRoot = null;
    private View giftCodeRoot = null;
    private ConfirmDialog browserDialog = null;


    private int pageIndex = -1;
    private int lastIndex = -1;

    private SwipeRefreshLayout refreshLayout = null;
    private SwipeRefreshLayout secondaryRefreshLayout = null;

    /**
     * The tag gives the row's index in items, and the row's title, which holds the server's
     * ActionType, picks the branch, ignoring case; any other action type does nothing. Every
     * branch blocks list taps before opening, and only its close path turns them back on.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // showLayer stores an Integer tag, so this unboxing cast yields the row index.
            int index = (int) v.getTag();

            selectedTitle = items.get(index).getCode();

            // The panel is added last to the FrameLayout, so it draws over mainLayout and the
            // list.
            if(items.get(index).getTitle().compareToIgnoreCase("VIPDataBind") == 0){
                listView.setChildClickable(false);
                dataBindView = new DataBindView(activity, orientation, listWidth, listHeight, selectedTitle, SessionState.toolController, new DataBindView.DataBindListener() {
                    @Override
                    public void onResult(int code, String message) {

                        // Code 0 only closes the panel; codes other than 0 and 899 leave it open.
                        if(code == 0){
                            rootLayout.removeView(dataBindRoot);
                            listView.setChildClickable(true);
                        }else if (code == 899){
                            rootLayout.removeView(dataBindRoot);

                            refreshLayout.setRefreshing(true);
                            refreshing = true;
                            vipService.fetchVipMainTitle();
                        }
                    }
                });
                dataBindRoot = dataBindView.getView();
                rootLayout.addView(dataBindRoot);

            }else if(items.get(index).getTitle().compareToIgnoreCase("VIPNEWMessage") == 0){
                listView.setChildClickable(false);
                messageView = new VipNewsView(activity, orientation, listWidth, listHeight, selectedTitle, new VipNewsView.CloseListener() {
                    @Override
                    public void onCommand(int command, String msg) {
                        // Only command 0 closes the news panel and frees the list.
                        if(command == 0){
                            rootLayout.removeView(messageRoot);
                            listView.setChildClickable(true);
                        }
                    }
                });
                messageRoot = messageView.getNewsView();
                rootLayout.addView(messageRoot);

            }else if(items.get(index).getTitle().compareToIgnoreCase("VIPGiftCodeCenter") == 0){
                listView.setChildClickable(false);
                // Also passes this row's url and label, which hold the server's SubTitle1 and
                // SubTitle2.
                giftCodeView = new GiftListDialog(activity, orientation, listWidth, listHeight, selectedTitle, items.get(index).getUrl(), items.get(index).getLabel(), new GiftListDialog.CloseListener() {
                    @Override
                    public void onClose(int command, String msg) {
                        if(command == 0){
                            rootLayout.removeView(giftCodeRoot);
                            listView.setChildClickable(true);
                        }
                    }
                });
                giftCodeRoot = giftCodeView.createView();
                rootLayout.addView(giftCodeRoot);

            }else if(items.get(index).getTitle().compareToIgnoreCase("VIPMarket") == 0){
                // The dialog is not cancelable, so it ends only through its buttons; the left one
                // dismisses it, the right one requests the store link, and both free the list at
                // once.
                listView.setChildClickable(false);
                browserDialog = null;
                browserDialog = new ConfirmDialog();
                Bundle bundle = new Bundle();
                // Texts are looked up by resource name through ResourceHelper.
                bundle.putString("content", ResourceHelper.getString(activity, "to_browser_dialog_content"));
                bundle.putString("leftbtn", ResourceHelper.getString(activity, "to_browser_btn_1"));
                bundle.putString("rightbtn", ResourceHelper.getString(activity, "to_browser_btn_2"));
                browserDialog.setArguments(bundle);
                browserDialog.setCancelable(false);
                browserDialog.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        browserDialog.dismiss();
                        listView.setChildClickable(true);
                    }
                });
                browserDialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // openBrowserUrl calls dismiss on this dialog after starting the browser.
                        openStoreLink();
                        listView.setChildClickable(true);
                    }
                });
                browserDialog.show(activity.getFragmentManager(), "TAG");
            }
        }
    };

    /**
     * Builds the loading skeleton: rootLayout at banner size holds the grey mainLayout, which
     * centres a vertical page 90% of the banner wide, e.g. 1000 - 1000/10 = 900 px; the page
     * stacks the title bar over contentLayout, which holds a centred spinner until showLayer fills
     * it.
     */
    private View buildLayer(final VipPage cateConst) {
        Log.d(logTag, "currentVIPLayer = " + cateConst);
        currentLayer = cateConst.getCode();
        // Only VIP_MAIN_PAGE creates and sizes rootLayout; for other values rootLayout is used as
        // it stands.
        switch (cateConst) {
            case VIP_MAIN_PAGE:
                if (rootLayout == null) {
                    rootLayout = new FrameLayout(activity);
                }
                FrameLayout.LayoutParams flayoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
                rootLayout.setLayoutParams(flayoutParams);
                break;
        }
        if (mainLayout == null) {
            mainLayout = new RelativeLayout(activity);
        }
        FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));

        // mainLayout must have no parent here; onDestroyView nulls it, so each new view makes a
        // fresh one.
        rootLayout.addView(mainLayout);

        LinearLayout pageView = new LinearLayout(activity);
        RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(bannerWidth - bannerWidth / 10, bannerHeight);
        pageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pageView.setLayoutParams(pageLayoutParams);
        pageView.setOrientation(LinearLayout.VERTICAL);

        mainLayout.addView(pageView);

        RelativeLayout navigator = new RelativeLayout(activity);
        navigator.setBackgroundResource(ResourceHelper.getResourceId(activity, "titie"));
        LinearLayout.LayoutParams navigatorLayoutparams = null;
        // Bar height is 2/11 of bannerHeight in landscape and of bannerWidth in portrait, e.g.
        // 1100 gives 200 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            navigatorLayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight * 2 / 11);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            navigatorLayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerWidth * 2 / 11);
        }
        navigator.setLayoutParams(navigatorLayoutparams);

        pageView.addView(navigator);

        TextView title = new TextView(activity);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            title.setMaxWidth(bannerWidth * 2 / 3);
        }

        // The 53 sp set first is replaced by the fitted size, applied in px; the target is one
        // eleventh of the same side, half the bar's height (1100 / 11 = 100). For any other
        // orientation textSize stays 0.
        float textSize = 0;
        title.setTextSize(53);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textSize = BindingView.fitTextSize(title, bannerHeight / 11, vipTitle);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            textSize = BindingView.fitTextSize(title, bannerWidth / 11, vipTitle);
        }
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        title.setText(vipTitle);
        title.setTextColor(Color.parseColor("#2E2E2E"));
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(titleLayoutParams);
        navigator.addView(title);

        if (contentLayout == null) {
            contentLayout = new RelativeLayout(activity);
        }
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets contentLayout take the height left under the bar.
        contentLayoutParams.weight = 1;
        contentLayout.setLayoutParams(contentLayoutParams);
        pageView.addView(contentLayout);

        if (progressBar == null) {
            progressBar = new ProgressBar(activity);
        }
        // A fresh id each build lets showLayer find this spinner inside contentLayout.
        progressBar.setId(View.generateViewId());
        RelativeLayout.LayoutParams ProgressLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ProgressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(ProgressLayoutParams);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(ResourceHelper.getResourceId(activity, "toollsit_progress_round")));
        contentLayout.addView(progressBar);

        return rootLayout;
    }

    /**
     * Raises the stored NP9SVIPLOGDATE value to logdate and never lowers it: stored 20 with
     * logdate 25 saves 25, logdate 15 changes nothing. Nothing is written when no log-date record
     * is stored; an unreadable record or missing key is logged and left as is.
     */
    private void saveLogDate(int logdate){
        if(!UserDataStore.readToolListLogDate(activity, false).equalsIgnoreCase("")){
            try {
                JSONObject joToolListLogDate = new JSONObject(UserDataStore.readToolListLogDate(activity, true));
                if (Integer.valueOf(joToolListLogDate.getString("NP9SVIPLOGDATE")) < logdate) {
                    joToolListLogDate.put("NP9SVIPLOGDATE", logdate);
                    UserDataStore.setToolListLogDate(activity, joToolListLogDate.toString());
                }
            } catch (Exception ex) {
                Log.d(logTag, "Exception = " + ex.toString());
            }
        }
    }

    /**
     * Replaces items with the rows of a reply: LogDate goes to saveLogDate, each Data entry
     * becomes a ToolSetting, and the list is sorted by Sort. A parse error is logged and keeps the
     * rows read before it, unsorted; a missing LogDate or Data leaves the list empty. Then the old
     * list is torn down if refreshing, and showLayer draws the new one.
     */
    private void parseItems(String result, int code) {
        items = null;
        items = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(result);

            // keep the newest log date
            saveLogDate(Integer.parseInt(jsonObject.getString("LogDate")));

            JSONArray jsonArray = new JSONArray(jsonObject.getString("Data"));
            for (int i = 0; i < jsonArray.length(); i++){
                ToolSetting item = new ToolSetting();
                // The server's Title is the row text and lands in code, while ActionType lands in
                // title, which itemClickListener branches on.
                item.setCode(jsonArray.getJSONObject(i).getString("Title"));
                item.setTitle(jsonArray.getJSONObject(i).getString("ActionType"));
                item.setOrder(Integer.parseInt(jsonArray.getJSONObject(i).getString("Sort")));
                item.setUrl(jsonArray.getJSONObject(i).getString("SubTitle1"));
                item.setLabel(jsonArray.getJSONObject(i).getString("SubTitle2"));

                items.add(item);
            }
            // Ascending Sort order; Collections.sort is stable, so rows with equal Sort keep
            // server order.
            Collections.sort(items, new Comparator<ToolSetting>() {
                public int compare(final ToolSetting t1, final ToolSetting t2) {
                    return t1.getOrder() - t2.getOrder();
                }
            });
        } catch (Exception ex) {
            Log.d(logTag, "Exception");
            Log.i(logTag, ex.toString());
        }
        // A refresh built its list inside refreshLayout, so that layout is stopped, emptied and
        // dropped and contentLayout cleared; showLayer then builds a new swipe layout and list
        // from scratch.
        if (refreshing) {
            Log.d(logTag, "setRefreshing(false)");
            refreshLayout.setRefreshing(false);
            refreshLayout.removeAllViews();
            refreshLayout = null;
            contentLayout.removeAllViews();
            // Frees the old list in case an 899 reload blocked it; showLayer replaces it right
            // after.
            if(listView != null){
                listView.setChildClickable(true);
            }
        }
        showLayer(VipPage.VIP_MAIN_PAGE);
    }

    private void initService() {
        if (vipService == null) {
            vipService = new ToolListHttpClient(activity);
        }

        // Replaces any earlier callback. Only success code 1 for the main-title endpoint reloads
        // the list. A failure of that endpoint ends its wait: a refresh keeps the rows shown and
        // lets them take taps again, a first load shows an empty list that a pull can retry.
        vipService.setVipCallback(new ToolListHttpClient.VipCallback() {
            @Override
            public void onResult(int ResultCode, String ResultMsg, String result, int apiCode) {
                // A reply that arrives after onDestroyView has no views left to fill.
                if (rootLayout == null) {
                    return;
                }
                switch (ResultCode) {
                    case 1:
                        if (apiCode == ApiEndpoint.GameToolsVVIPMainTitle.getCode()) {
                            parseItems(result, apiCode);
                        }
                        break;
                    default:
                        Log.d(logTag, "callback code default" + ResultCode);
                        if (apiCode == ApiEndpoint.GameToolsVVIPMainTitle.getCode()) {
                            if (refreshing) {
                                refreshing = false;
                                refreshLayout.setRefreshing(false);
                                listView.setChildClickable(true);
                            } else if (items == null) {
                                items = new ArrayList<>();
                                showLayer(VipPage.VIP_MAIN_PAGE);
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fills contentLayout with a pull-to-refresh ScrollView holding one row per item, after
     * removing the spinner. items and contentLayout must be non-null; an empty list shows no rows
     * but can still be pulled.
     */
    private void showLayer(final VipPage cateConst) {
        currentLayer = cateConst.getCode();
        Log.d(logTag, "vipLayer = " + cateConst);
        // On a refresh parseItems has already emptied contentLayout, so this check runs only
        // otherwise; the spinner field is dropped once removed.
        if(!refreshing && progressBar != null){
            if(contentLayout.findViewById(progressBar.getId()) != null){
                contentLayout.removeView(progressBar);
                progressBar = null;
            }
        }
        // Cleared here so parseItems skips the teardown unless a new pull or 899 reload sets it
        // again.
        refreshing = false;

        RelativeLayout.LayoutParams refreshLayoutParams;
        // Reused if one still exists; after a refresh parseItems has nulled it, so a new one is
        // made.
        if (refreshLayout == null) {
            refreshLayout = new SwipeRefreshLayout(activity);
        }
        refreshLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        refreshLayout.setLayoutParams(refreshLayoutParams);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;

                // A successful reply comes back through parseItems, which clears the spinner and
                // rebuilds the list; a failed one only clears the spinner.
                vipService.fetchVipMainTitle();
            }
        });

        contentLayout.addView(refreshLayout);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        refreshLayout.addView(scrollView);

        listView = null;

        listView = new ChildClickBlockLayout(activity);
        listView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        listView.setDividerDrawable(getResources().getDrawable(ResourceHelper.getResourceId(activity, "line")));
        listView.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams listViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listViewLayoutParams);

        scrollView.addView(listView);

        // A measuring view only, never added: all rows share one size fitted to the first row's
        // text, targeting one fourteenth of bannerHeight in landscape or of bannerWidth in
        // portrait (1400 / 14 = 100). An empty list keeps 0.
        TextView selector = new TextView(activity);
        selector.setTextSize(50);

        float textSize = 0;
        if (!items.isEmpty()) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textSize = BindingView.fitTextSize(selector, bannerHeight / 14, items.get(0).getCode());
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                textSize = BindingView.fitTextSize(selector, bannerWidth / 14, items.get(0).getCode());
            }
        }

        int index = 0;
        LinearLayout.LayoutParams itemlayoutParams = null;
        for (ToolSetting item : items) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClickable(true);
            // The tag is the row's position in items, read back by itemClickListener.
            row.setTag(Integer.valueOf(index));
            index++;

            row.setOnClickListener(itemClickListener);
            // Vertical padding is 1/48 of bannerWidth in landscape and of bannerHeight in
            // portrait, e.g. 960 / 48 = 20 px above and below.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                itemlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                row.setPadding(0, bannerWidth / 48, 0, bannerWidth / 48);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                itemlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                row.setPadding(0, bannerHeight / 48, 0, bannerHeight / 48);
            }
            // Side margins of 20 raw pixels, not scaled to density.
            itemlayoutParams.setMargins(20, 0, 20, 0);
            row.setLayoutParams(itemlayoutParams);

            TextView title = new TextView(activity);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Text wider than two thirds of the banner width ends in an ellipsis on one line.
                title.setMaxWidth(bannerWidth * 2 / 3);
            }
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleLayoutParams.setMargins(0, 0, 20, 0);
            title.setLayoutParams(titleLayoutParams);
            title.setText(item.getCode());
            title.setTextColor(Color.parseColor("#2E2E2E"));

            row.addView(title);

            listView.addView(row);
        }
    }

    /**
     * The reply's Data is a string of JSON whose Url is opened with ACTION_VIEW, and the confirm
     * dialog is dismissed only after the activity starts. Bad JSON, a missing Url or no app to
     * handle the link is logged and skips the dismiss.
     */
    private void openBrowserUrl(String result, int code){
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject url = new JSONObject(jsonObject.getString("Data"));
            String requestUrl = url.getString("Url");

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl)));
            browserDialog.dismiss();
        }catch (Exception ex){
            Log.d(logTag, "Exception");
            Log.i(logTag, ex.toString());
        }
    }

    /**
     * Installs a fresh store callback, replacing any earlier one, then requests the VIPStoreLink
     * endpoint; only result code 1 for that endpoint opens the link, and any other is only logged.
     */
    private void openStoreLink(){
        if (vipService == null) {
            vipService = new ToolListHttpClient(activity);
        }
        vipService.setVipStoreCallback(new ToolListHttpClient.VipStoreCallback() {
            @Override
            public void onResult(int callbackCode, String callbackMsg, String result, int apiCode) {
                switch (callbackCode) {
                    case 1:
                        if(apiCode == ApiEndpoint.VIPStoreLink.getCode()){
                            openBrowserUrl(result, apiCode);
                        }
                        break;
                    default:
                        Log.d(logTag, "callback Code " + callbackCode + " , " + "Message " + callbackMsg);
                        break;
                }
            }
        });
        vipService.requestToolList(activity, ApiEndpoint.VIPStoreLink, -1, "");
    }

    /**
     * Pauses the WebView through reflection on WebView.onPause, logs any failure, and drops the
     * reference; with no WebView it does nothing.
     */
    public void releaseWebView() {
        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
            } catch (Exception e) {
                Log.i(logTag, e.toString());
            }
            webView = null;
        }
    }

    /**
     * From API 23 the Context overload below sets the field, so this one sets it only on older
     * releases, where the platform calls only this overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT < 23) {
            this.activity = activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            this.activity=(Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the sizes and orientation stay 0, vipTitle stays empty, and listWidth
        // and listHeight stay -1.
        if (getArguments() != null) {
            bannerWidth = getArguments().getInt("bannerWidth");
            bannerHeight = getArguments().getInt("bannerHeight");
            orientation = getArguments().getInt("npToolListOrientation");
            vipTitle = getArguments().getString("VIP");

            // Swaps to portrait terms: a landscape banner of 1600 x 900 gives listWidth 900 and
            // listHeight 1600.
            listWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? bannerWidth : bannerHeight;
            listHeight = orientation == Configuration.ORIENTATION_PORTRAIT ? bannerHeight : bannerWidth;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The callback is installed before the request so the reply reaches parseItems;
        // buildLayer's spinner frame shows until then.
        initService();

        vipService.fetchVipMainTitle();
        return buildLayer(VipPage.VIP_MAIN_PAGE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Emptying contentLayout as well detaches the spinner and swipe layout, which sit in the
        // nested page rather than directly in rootLayout. vipService, activity and the sizes are
        // kept for the next onCreateView.
        rootLayout.removeAllViews();
        contentLayout.removeAllViews();
        rootLayout = null;
        mainLayout = null;
        pageLayout = null;
        overlayLayout = null;
        contentLayout = null;
        footerLayout = null;
        headerLayout = null;
        items = null;
        filteredItems = null;
        progressBar = null;
        loader = null;
        webView = null;
        refreshLayout = null;
        secondaryRefreshLayout = null;
        listView = null;
        secondaryListView = null;
        // A refresh still pending is dropped with its views, so the next view loads afresh.
        refreshing = false;
    }
}
