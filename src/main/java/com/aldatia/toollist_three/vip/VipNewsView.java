/*
 * Builds a fixed-size news panel for an Activity. The panel is a grey root holding a centred
 * column with a header (a back button and a fitted title) and a list area that shows a spinner
 * until news arrives. getNewsView installs the HTTP callback, starts the fetch and returns this
 * shell. A success result is parsed by parseNews into ToolSetting entries, and rebuildNewsViews
 * swaps the spinner for a pull-to-refresh scroll list with one HTML row per entry. A pull sets
 * refreshing and fetches again; the next result clears the old list before the rebuild, while a
 * failure only stops the refresh and shows a toast.
 */
package com.aldatia.toollist_three.vip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldatia.common.AndroidUtils;
import com.aldatia.toollist_three.model.ToolSetting;
import com.aldatia.toollist_three.network.ChildClickBlockLayout;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.network.VipPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipNewsView {

    /**
     * Orientation codes compared against the targetOrientation passed to the constructor and used
     * to pick size rules in createView and rebuildNewsViews.
     */
    public static int PORTRAIT = 2;
    public static int LANDSCAPE = 1;
    private static int defaultOrientation = PORTRAIT;

    // Shrinks the text size until a single line fits into the given height.
    public static float fitTextSize(TextView v, int canvasWidth,String content)
    {
        // The room for one line is the passed size less 10 px and the view's top and bottom
        // padding, so 116 with no padding leaves 106 px. A non-positive result returns 20 px
        // without measuring.
        int lineHeight = canvasWidth-10-v.getPaddingTop()-v.getPaddingBottom();
        if(lineHeight <= 0 ) return 20f;
        // A copy of the view's paint is measured, so the TextView itself keeps its size while
        // sizes are tried; the start value is the view's current size in pixels.
        TextPaint tp = new TextPaint(v.getPaint());
        float size = tp.getTextSize();

        // Each pass lowers the size by 2 px until ascent to descent fits the line height. The
        // result is in pixels, which is why callers apply it with COMPLEX_UNIT_PX.
        while((tp.getFontMetrics().descent-tp.getFontMetrics().ascent) > lineHeight) {
            size -= 2;
            tp.setTextSize(size);
        }

        return size;
    }

    private Activity activity;
    private int orientation = -1;
    /**
     * Panel size in pixels, set in the constructor: firstSize is the height in portrait and the
     * width in landscape.
     */
    private int width;
    private int height;
    private int firstSize = -1;
    private int secondSize = -1;
    private boolean initialized = false;
    private int cachedIndex = -1;
    private int cachedCount = -1;
    private float cachedScale = 0f;
    private float cachedOffset = 0f;
    private float cachedRatio = 0f;
    private RelativeLayout rootLayout = null;
    private LinearLayout contentLayout = null;
    private RelativeLayout headerLayout = null;
    private ToolListHttpClient httpClient = null;
    private String subtitle = "";
    private boolean hasData = false;
    private String title = "";
    private CloseListener closeListener = null;
    private RelativeLayout listContainer = null;
    private ProgressBar progressBar = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Set only by a pull on the list; it tells the result handler to stop the refresh spinner and,
     * on success, to tear down the old list.
     */
    private boolean refreshing = false;
    private ChildClickBlockLayout newsListLayout = null;
    /**
     * Entries from the latest result, in the order the server sent them.
     */
    private List<ToolSetting> newsList = null;

    public interface CloseListener {
        public void onCommand(int command, String parameter);
    }

    public VipNewsView(Activity activity, int targetOrientation, int firstSize, int secondSize, String title, CloseListener listener) {
        this.activity = activity;
        this.orientation = targetOrientation;
        this.closeListener = listener;
        this.title = title;
        this.firstSize = firstSize;
        this.secondSize = secondSize;
        // LANDSCAPE makes firstSize the width; any other code makes it the height. Because later
        // rules use height in portrait and width in landscape, those sizes always scale from
        // firstSize.
        if (orientation == LANDSCAPE) {
            this.width = firstSize;
            this.height = secondSize;
        } else {
            this.width = secondSize;
            this.height = firstSize;
        }
    }

    public View getNewsView() {
        // The callback is set before the fetch starts so a success result reaches parseNews; the
        // returned shell shows only the spinner until then.
        initHttpClient();
        httpClient.fetchVipNewDiscountInfo();
        return createView(VipPage.VIP_NEWS);
    }

    public View createView(VipPage type) {
        if (rootLayout == null) {
            rootLayout = new RelativeLayout(activity);
        }
        // The tree of an earlier call is dropped, so the root holds only this one.
        rootLayout.removeAllViews();
        // The root takes the full panel size, and mainView is 9/10 of the width, centred; a width
        // of 720 gives 720 - 72 = 648.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        rootLayout.setLayoutParams(params);
        rootLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));

        LinearLayout mainView = new LinearLayout(activity);
        params = new RelativeLayout.LayoutParams(width - (width / 10), height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainView.setLayoutParams(params);
        mainView.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(mainView);

        RelativeLayout headerView = new RelativeLayout(activity);
        headerView.setBackgroundResource(ResourceHelper.getDrawableId(activity, "titie"));
        RelativeLayout.LayoutParams headerParams = null;
        if (orientation == PORTRAIT) {
            // Either branch equals firstSize*2/11, so the header height is the same in both
            // orientations; for a firstSize of 1280 it is 232 px.
            headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (height * 2) / 11);
        } else if (orientation == LANDSCAPE) {
            headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (width * 2) / 11);
        }
        headerView.setLayoutParams(headerParams);
        mainView.addView(headerView);

        ImageButton backBtn = new ImageButton(activity);
        backBtn.setBackgroundResource(ResourceHelper.getDrawableId(activity, "btn_prev"));
        RelativeLayout.LayoutParams btnParams = null;
        if (orientation == PORTRAIT) {
            // The square back button is firstSize*2/23, which is 111 px for 1280, about half the
            // header height.
            btnParams = new RelativeLayout.LayoutParams((height * 2) / 23, (height * 2) / 23);
        } else if (orientation == LANDSCAPE) {
            btnParams = new RelativeLayout.LayoutParams((width * 2) / 23, (width * 2) / 23);
        }
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        backBtn.setLayoutParams(btnParams);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (closeListener != null) {
                    // Command 0 with this text is the only command sent by this class; what
                    // closing means is left to the listener.
                    closeListener.onCommand(0, "close windows");
                }
            }

        });

        headerView.addView(backBtn);

        TextView titleTV = new TextView(activity);
        titleTV.setSingleLine(true);
        titleTV.setEllipsize(TextUtils.TruncateAt.END);
        if (orientation == PORTRAIT || orientation == LANDSCAPE) {
            // Long titles end in an ellipsis once they reach two thirds of the panel width.
            titleTV.setMaxWidth(width * 2 / 3);
        }
        // 53 sp is only the starting size; fitTextSize reads it back in pixels and shrinks it to
        // fit firstSize/11, about half the header height.
        titleTV.setTextSize(53f);
        float tempSize = 0;
        if (orientation == PORTRAIT) {
            tempSize = fitTextSize(titleTV, height / 11, title);
        } else if (orientation == LANDSCAPE) {
            tempSize = fitTextSize(titleTV, width / 11, title);
        }

        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSize);
        titleTV.setText(title);
        titleTV.setTextColor(Color.parseColor("#2E2E2E"));
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleTV.setLayoutParams(titleParam);

        headerView.addView(titleTV);

        if (listContainer == null) {
            listContainer = new RelativeLayout(activity);
        } else {
            // Taken out of the earlier tree and emptied; it shows the spinner until the list comes.
            ((LinearLayout) listContainer.getParent()).removeView(listContainer);
            listContainer.removeAllViews();
        }
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 gives the list area all height left below the header.
        param.weight = 1;
        listContainer.setLayoutParams(param);
        mainView.addView(listContainer);

        if (progressBar == null) {
            progressBar = new ProgressBar(activity);
        }
        // A fresh id lets rebuildNewsViews check with findViewById whether the spinner is still
        // inside the container before removing it.
        progressBar.setId(progressBar.generateViewId());
        RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressParam);
        Drawable dr = activity.getResources().getDrawable(ResourceHelper.getDrawableId(activity, "toollsit_progress_round"));
        progressBar.setIndeterminateDrawable(dr);
        listContainer.addView(progressBar);

        return rootLayout;
    }

    private void initHttpClient() {
        Log.e("", "createVIPHttpClient");
        if (httpClient == null) {
            httpClient = new ToolListHttpClient(activity);
        }
        // The callback is replaced on every call. A code of 1 means success; any other code ends a
        // pull-to-refresh and shows message as a toast on the UI thread.
        httpClient.setVipCallback(new ToolListHttpClient.VipCallback() {
            @Override
            public void onResult(final int code, final String message, final String result,final int requestType) {
                Log.e("NPVIPLog", "Code = " + code);
                if (code != 1) {
                    // A failed pull still ends the refresh; the list shown stays.
                    if (refreshing) {
                        refreshing = false;
                        refreshLayout.setRefreshing(false);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Only the success code reaches the parser, with result holding the JSON text
                    // of the reply.
                    parseNews(result,requestType);
                }
            }
        });
    }

    private void parseNews(String result,int requestType) {
        // A new list replaces the old one, so entries never pile up across fetches.
        newsList = null;
        newsList = new ArrayList<ToolSetting>();

        try {
            JSONObject jsonObject = new JSONObject(result);
            // Data is read as text and parsed again as an array. Each element needs ServiceContent
            // (HTML for the row), StartTime (the time text) and Sort (an integer in string form).
            JSONArray jsonArray = new JSONArray(jsonObject.getString("Data"));

            for (int i = 0; i < jsonArray.length(); i++) {
                ToolSetting setting = new ToolSetting();
                setting.setActionType(jsonArray.getJSONObject(i).getString("ServiceContent"));
                setting.setExtra(jsonArray.getJSONObject(i).getString("StartTime"));
                setting.setOrder(Integer.parseInt(jsonArray.getJSONObject(i).getString("Sort")));
                newsList.add(setting);
            }
        } catch (Exception ex) {
            Log.d("NPGameLog", "Exception");
            Log.i("NPGameLog", ex.toString());
        }

        // After a pull, the old refresh layout and everything in the container are removed, so the
        // rebuild adds its list to an empty container instead of stacking it on the old one.
        if (refreshing) {
            Log.d("NPGameLog", "setRefreshing(false)");
            refreshing = false;
            refreshLayout.setRefreshing(false);
            refreshLayout.removeAllViews();
            refreshLayout = null;
            listContainer.removeAllViews();
        }

        Log.e("NPVIPLog", "0");
        rebuildNewsViews();
    }

    private void rebuildNewsViews() {
        // On the first result the spinner is removed and the field cleared, so a later createView
        // makes a new one; after a pull it is already gone from the emptied container.
        if (progressBar != null && listContainer.findViewById(progressBar.getId()) != null) {
            listContainer.removeView(progressBar);
            progressBar = null;
        }
        refreshLayout = null;
        refreshLayout = new SwipeRefreshLayout(activity);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        param.weight = 1;
        refreshLayout.setLayoutParams(param);
        // A pull sets refreshing and repeats the fetch; the answer comes back through the same
        // callback set in initHttpClient.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                httpClient.fetchVipNewDiscountInfo();
            }
        });
        listContainer.addView(refreshLayout);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollParam);
        refreshLayout.addView(scrollView);

        newsListLayout = null;
        newsListLayout = new ChildClickBlockLayout(activity);
        newsListLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams subParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        newsListLayout.setLayoutParams(subParam);
        scrollView.addView(newsListLayout);

        TextView tv = new TextView(activity);
        tv.setTextSize(50f);
        float tempSize = 0;

        // One text size, fitted to firstSize/14 with a fixed sample string, is computed once and
        // shared by the time text of every row.
        if (orientation == PORTRAIT) {
            tempSize = BindingView.fitTextSize(tv, (height / 14), "猜猜");
        } else if (orientation == LANDSCAPE) {
            tempSize = BindingView.fitTextSize(tv, (width / 14), "猜猜");
        }

        Log.e("NPVIPLog", "npVIPDataList.size = " + newsList.size());
        int i = 0;
        for (ToolSetting setting : newsList) {
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setBackgroundResource(AndroidUtils.getDrawableId(activity, "np_toollist_vip_border"));
            // The tag is the row's position in newsList, not its Sort value, which plays no part
            // in the order here.
            item.setTag(i);
            i++;
            LinearLayout.LayoutParams itemParam = null;
            // Both branches scale from secondSize. For 720 that is side padding 12, top padding
            // 15, bottom padding 12 and vertical margins of 9.
            if (orientation == PORTRAIT) {
                itemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                item.setPadding(width / 60, width / 48, width / 60, width / 60);
                itemParam.setMargins(0, width / 80, 0, width / 80);
            } else if (orientation == LANDSCAPE) {
                itemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                item.setPadding(height / 60, height / 48, height / 60, height / 60);
                itemParam.setMargins(0, height / 80, 0, height / 80);
            }

            item.setLayoutParams(itemParam);

            WebView webView = new WebView(activity);
            // A transparent background lets the item's border drawable show behind the HTML from
            // ServiceContent, which is loaded with no base URL.
            webView.setBackgroundColor(0x00000000);
            webView.setFocusable(false);
            LinearLayout.LayoutParams wvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(wvParam);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, setting.getActionType(), "text/html", "utf-8", null);
            item.addView(webView);

            RelativeLayout timeContainer = new RelativeLayout(activity);
            LinearLayout.LayoutParams timeContainerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            timeContainer.setLayoutParams(timeContainerParam);
            item.addView(timeContainer);

            TextView timeTV = new TextView(activity);
            timeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSize);
            timeTV.setText(setting.getExtra());
            RelativeLayout.LayoutParams timeTVParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The StartTime text sits at the right edge, below the HTML.
            timeTVParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            timeTV.setLayoutParams(timeTVParam);
            timeContainer.addView(timeTV);

            newsListLayout.addView(item);
        }
    }
}
