/*
 * Builds a gift list page as plain Android views: a title bar with a back button, a header row
 * showing a label and a value, and a pull-to-refresh list of gifts fetched from a server.
 * createView registers the response callback, returns a frame that shows a spinner in the content
 * area, then requests the list. The callback parses the reply into ToolSetting items, and
 * buildGiftViews replaces the spinner with one row per item. A pull repeats the request with
 * refreshing set, and loadGifts then clears the content area before rebuilding. Tapping a row
 * opens a GiftWebDialog for that gift's link on top of the list in the same frame, and rows stay
 * unclickable until that page reports close code 0.
 */
package com.aldatia.toollist_three.vip;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldatia.common.AndroidUtils;
import com.aldatia.niceplaygb.LoadingDialog;
import com.aldatia.toollist_three.model.ToolSetting;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.ChildClickBlockLayout;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.network.VipPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftListDialog {

    public static int defaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
    public static int alternateOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Callback to the owner. The back button calls onClose with code 0 and the text "close
     * windows", and leaves removing the view to the owner.
     */
    public interface CloseListener{
        public void onClose( int code, String response);
    }

    private static int defaultOrientation2 = defaultOrientation;
    /**
     * Base dimensions that most sizes below are fractions of; the constructor decides which of
     * width and height each one holds.
     */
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
    /**
     * Content area under the title bar; it holds the spinner first and then the header and list
     * built by buildGiftViews.
     */
    private RelativeLayout contentLayout = null;
    private ProgressBar progressBar = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * True from a pull until the next rebuild. It selects the pull path in loadGifts and in the
     * response callback, and buildGiftViews resets it.
     */
    private boolean refreshing = false;
    /**
     * Row container of the current list. A row tap switches its child clicks off, and they come
     * back on when the gift page closes or when a pull's list arrives.
     */
    private ChildClickBlockLayout giftList = null;
    /**
     * Parsed gifts in server order; each row's tag is its index in this list.
     */
    private List<ToolSetting> gifts = null;
    private ToolListHttpClient apiClient = null;
    private LoadingDialog loadingDialog = null;

    /**
     * Sizes as passed in. Row height, divider, margins and arrow use these directly rather than
     * the long and short sides.
     */
    private int width = -1;
    private int height = -1;

    /**
     * Outermost view returned by createView; gift pages are stacked on it above the list.
     */
    private FrameLayout rootFrame = null;
    private GiftWebDialog webDialog = null;
    /**
     * The open gift page, removed from rootFrame when it reports close.
     */
    private View currentView = null;

    /**
     * Texts shown on the left and right of the list header.
     */
    private String label = "";
    private String value = "";


    public GiftListDialog(Activity activity, int orientation, int width, int height, String title, String label, String value, CloseListener closeListener){
        this.activity = activity;
        this.orientation = orientation;
        this.closeListener = closeListener;
        this.title = title;
        this.width = width;
        this.height = height;
        this.label = label;
        this.value = value;

        // Portrait takes longSide from width and shortSide from height; any other orientation
        // swaps them. For example, a 1920 by 1080 landscape call gives longSide 1080 and shortSide
        // 1920.
        if (orientation == Configuration.ORIENTATION_PORTRAIT ){
            this.longSide = width;
            this.shortSide = height;
        }else {
            this.longSide = height;
            this.shortSide = width;
        }
    }




    // 自动调整文字尺寸
    public static float fitTextSize(TextView textView,
                                    int targetHeightPx, String text) {

        // Room left for one line: the target minus vertical padding minus a fixed 10 px. For
        // example, a target of 174 with no padding leaves 164.
        int availableHeightPx = targetHeightPx
                - textView.getPaddingTop() - textView.getPaddingBottom() - 10;
        if (availableHeightPx <= 0) {
            // No usable height, use the default.
            return 20;
        }

        // Measures on a copy of the view's paint, so shrinking here never changes the view's own
        // text size.
        TextPaint textPaint = new TextPaint(textView.getPaint());

        // Step down the text size until the text fits.
        float lastFittingTextSize = textPaint.getTextSize();

        // Line height is descent minus ascent; ascent is negative, so this is the full height of a
        // line at the current size.
        float currentTextHeightPx = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;

        // Drops 2 px per step from the view's current size until the line fits. A size that
        // already fits is returned unchanged.
        while ((currentTextHeightPx ) > availableHeightPx) {

            lastFittingTextSize -= 2;
            textPaint.setTextSize(lastFittingTextSize);

            currentTextHeightPx = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;
        }

        // The result is in pixels, so callers apply it with COMPLEX_UNIT_PX.
        return lastFittingTextSize;
    }

    private void loadGifts(final String response, final int requestCode) {

        // 清空list在來load
        gifts = null;
        // Fresh list before parsing. If parsing fails part way, the items added before the failure
        // are kept. An empty or unparsable response leaves the list empty, and an empty list still
        // gets built.
        gifts = new ArrayList<ToolSetting>();


        try{
            JSONObject json = null;
            json = new JSONObject(response);

            // Data is read as text and then parsed a second time as an array.
            JSONArray array = new JSONArray(json.getString("Data"));


            for (int i = 0 ;i < array.length(); i++){
                // Fields go into ToolSetting slots by position: Title as code (the row's left
                // text), Description as action type (the right text) and Url as icon name (the
                // link a tap opens).
                ToolSetting tool = new ToolSetting();
                tool.setCode(array.getJSONObject(i).getString("Title"));
                tool.setActionType(array.getJSONObject(i).getString("Description"));
                tool.setIconName(array.getJSONObject(i).getString("Url"));
                gifts.add(tool);
            }
        }catch (Exception ex){
            android.util.Log.d("", "Exception");
            android.util.Log.i("", ex.toString());
        }


        // 更新包裹內容
        if (refreshing){
            // After a pull the old list is torn down: the spinner stops, the old scroll view and
            // the whole content area are cleared, and refreshLayout is nulled so buildGiftViews
            // makes a new one.
            android.util.Log.d("", "setRefreshing(false)");
            refreshLayout.setRefreshing(false);
            refreshLayout.removeAllViews();

            refreshLayout = null;

            contentLayout.removeAllViews();

            if (giftList != null){
                giftList.setChildClickable(true);
            }
        }

        // On a first load contentLayout still holds the spinner, which buildGiftViews removes.
        buildGiftViews();
    }


    private void initApiClient(){
        android.util.Log.e("", "createVIPHttpClient");
        // One client per dialog; calling this again only replaces the callback.
        if (apiClient == null){
            apiClient = new ToolListHttpClient(activity);
        }

        apiClient.setVipCallback(new ToolListHttpClient.VipCallback() {
            @Override
            public void onResult(int statusCode, final String message, final String response, int requestCode) {
                android.util.Log.e("NPVIPLog", "Code = " + statusCode);

                // Closes a loading dialog if one is showing, before the status is examined.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // Only status 1 for the gift list request rebuilds the list. Any other status for it
                // ends the wait: a pull keeps the list shown, a first load shows an empty list that
                // can be pulled again.
                switch (statusCode) {
                    // 成功
                    case 1:
                        // api回應後處理
                        if (requestCode == ApiEndpoint.GetVIPGiftListInfo.getCode()){
                            loadGifts(response, requestCode );
                        }

                        break;
                    // 失敗
                    case 2:
                    default:
                        // 收不到api回應
                        android.util.Log.d("", "callback code default");
                        if (requestCode == ApiEndpoint.GetVIPGiftListInfo.getCode()) {
                            if (refreshing) {
                                refreshing = false;
                                refreshLayout.setRefreshing(false);
                            } else {
                                // Parsing the empty string fails, so loadGifts builds the header
                                // with no rows and removes the spinner.
                                loadGifts("", requestCode);
                            }
                        }
                        break;

                }
            }
        });
    }

    private void buildGiftViews(){

        // Removes the spinner only if it is still inside contentLayout, found by the id buildView
        // gave it. After a pull the content area has already been cleared.
        if (progressBar != null){
            if (contentLayout.findViewById(progressBar.getId()) != null){
                contentLayout.removeView(progressBar);
                progressBar = null;
            }

        }
        // Clears pull mode before building, so the next pull starts again from false.
        refreshing = false;

        // 外層
        LinearLayout parent = new LinearLayout(activity);
        parent.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        parent.setLayoutParams(params);
        contentLayout.addView(parent);

        // 表頭
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);

        // 計算基礎尺寸
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Header padding is 1/48 of the base side; in the landscape example that is 1080/48 = 22
        // px top and bottom.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            head.setPadding(0, longSide / 48, 0, longSide / 48);
        }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){
            head.setPadding( 0, shortSide / 48, 0, shortSide / 48);
        }
        head.setLayoutParams(headParams);


        parent.addView(head);


        // 基礎尺寸
        float textSize = 0;

        // 測試長字串
        TextView textTest = new TextView(activity);
        // A 50 sp probe view is sized by BindingView.fitTextSize against 1/14 of the base side
        // (1920/14 = 137 px in the landscape example). The result sizes header and row text alike.
        textTest.setTextSize(50);
        // The sample is the first gift's title, or empty when there are no gifts.
        String sampleText = gifts.isEmpty() ? "" : gifts.get(0).getCode();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ){
            textSize = BindingView.fitTextSize(textTest, shortSide/14, sampleText);
        }else if (orientation == Configuration.ORIENTATION_PORTRAIT){
            textSize = BindingView.fitTextSize(textTest, longSide/14, sampleText);
        }


        // 表頭標題
        TextView titleleft = new TextView(activity);
        // The left header cell is a third of longSide wide, the same width as each row's title
        // cell, so the columns line up.
        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
                longSide/3,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleleft.setText(label);
        titleleft.setTextColor(Color.parseColor("#5B5B5B"));
        titleleft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleleft.setGravity(Gravity.CENTER);
        titleleft.setLayoutParams(paramsLeft);
        head.addView(titleleft);


        // value
        TextView titleRight = new TextView(activity);
        LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the value cell take the rest of the header width.
        paramsRight.weight = 1;
        titleRight.setLayoutParams(paramsRight);
        titleRight.setText(value);
        titleRight.setTextColor(Color.parseColor("#5B5B5B"));
        titleRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleRight.setGravity(Gravity.CENTER);
        head.addView(titleRight);


        // 禮物區域
        if (refreshLayout == null) refreshLayout = new SwipeRefreshLayout(activity);
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llparams.weight = 1;
        refreshLayout.setLayoutParams(llparams); // 設定"重新整理"長寬屬性
        // A pull sets refreshing and repeats the first request. The callback then rebuilds the
        // list, or on failure just stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {

                //Prepare for Swipe Refresh!
                refreshing = true;

                apiClient.requestToolList(activity,
                        ApiEndpoint.GetVIPGiftListInfo, -1, "");

            }
        });

        parent.addView(refreshLayout);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // SwipeRefreshLayout takes a single scrollable child, so the rows sit inside a ScrollView.
        refreshLayout.addView(scrollView);






        // 禮物區-內層
        giftList = null;
        giftList = new ChildClickBlockLayout(activity);
        // Touch splitting off keeps two rows from receiving a tap at the same time.
        giftList.setMotionEventSplittingEnabled(false);
        giftList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llparams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        giftList.setLayoutParams(llparams2);
        scrollView.addView(giftList);


        // 處理礼品列表
        int key = 0;
        // One row per gift, in list order. key counts rows, so each row's tag is its gift's index.
        for (ToolSetting item : gifts) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            // The row background is a drawable looked up by name at run time.
            linearLayout.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "np_vip_gift_item")));
            linearLayout.setClickable(true);

            // 點擊回傳int
            linearLayout.setTag(key);


            // Shared listener; the tag tells it which gift was tapped.
            linearLayout.setOnClickListener(itemClickListener);


            LinearLayout.LayoutParams paramsParent = null;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE ){
                // Row height is a fifth of width (1920/5 = 384 px). Padding and the gap below each
                // row are 1/60 of the base side (1080/60 = 18 px).
                paramsParent = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        width/5);

                linearLayout.setPadding(longSide/60, longSide/60, longSide/60, longSide/60);
                paramsParent.setMargins(0, 0, 0, longSide/60);

            }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){
                paramsParent = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        width/5);

                linearLayout.setPadding(shortSide/60, shortSide/60, shortSide/60, shortSide/60);
                paramsParent.setMargins(0, 0, 0, shortSide/60);
            }
            linearLayout.setLayoutParams(paramsParent);




            // Title cell: one line ending in an ellipsis, a third of longSide wide.
            TextView w = new TextView(activity);
            w.setSingleLine(true);
            w.setEllipsize(TextUtils.TruncateAt.END);
            w.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE ){
                w.setMaxWidth(longSide*2/3);
            }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){
                w.setMaxWidth(longSide *2/3);
            }
            LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(longSide/3, LinearLayout.LayoutParams.WRAP_CONTENT);
            w.setLayoutParams(codeParams);
            w.setText(item.getCode());
            w.setTextColor(Color.parseColor("#5B5B5B"));


            linearLayout.addView(w);


            // Vertical divider width/250 px wide (1920/250 = 7), spaced height/60 from the title.
            View l = new View(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    width/250, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(height/60, 0, 0, 0);
            l.setBackgroundColor(Color.parseColor("#2E2E2E"));
            l.setLayoutParams(layoutParams);
            linearLayout.addView(l);



            // Description cell: up to two lines, with weight 1 so it fills the space between the
            // divider and the arrow.
            TextView t = new TextView(activity);
            t.setMaxLines(2);
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE ){
                t.setMaxWidth(longSide*2/3);
            }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){
                t.setMaxWidth(longSide *2/3);
            }
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.setMargins(height/60, 0, 0, 0);
            layoutParams2.weight = 1;
            t.setLayoutParams(layoutParams2);
            t.setText(item.getActionType());
            t.setTextColor(Color.parseColor("#5B5B5B"));

            linearLayout.addView(t);

            // 禮物右方箭頭
            ImageView i = new ImageView(activity);
            LinearLayout.LayoutParams params2 = null;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                // The arrow is width/13 tall and 100/177 of that wide, with integer division:
                // 1920/13 = 147, and 147*100/177 = 83 px.
                params2 = new LinearLayout.LayoutParams(width/13*100/177, width/13);
            }else if ( orientation == Configuration.ORIENTATION_PORTRAIT){
                params2 = new LinearLayout.LayoutParams(width/13*100/177, width/13);
            }

            params2.setMargins(height/60, 0, 0, 0);
            i.setLayoutParams(params2);
            i.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                    ResourceHelper.getDrawableId(activity, "arrow_1")));
            linearLayout.addView(i);


            giftList.addView(linearLayout);
            key++;
        }


    }

    /**
     * Sets the callback, builds the frame showing a spinner and then starts the gift list request.
     * loadGifts adds views to contentLayout, so the response, which comes at once when offline,
     * must be handled after buildView has returned.
     */
    public View createView(){

        initApiClient();

        View view = buildView(VipPage.VIP_SERIAL_NUMBER);

        // Its response reaches the callback set by initApiClient above.
        apiClient.requestToolList(activity, ApiEndpoint.GetVIPGiftListInfo, -1, "");


        return view;
    }

    public View buildView(VipPage page){

        // Frame and root are kept across calls, and each call sizes them longSide by shortSide.
        if (rootFrame == null){
            rootFrame = new FrameLayout(activity);
        }

        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
                longSide, shortSide);

        rootFrame.setLayoutParams(flParams);


        if (rootLayout == null) {
            rootLayout = new RelativeLayout(activity);
        }

        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                longSide, shortSide);

        rootLayout.setLayoutParams(rootLayoutParams);

        rootLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));

        rootFrame.addView(rootLayout);



        // 直向
        LinearLayout linearLayout = new LinearLayout(activity);

        // Centered column 90% of longSide wide (1080 - 108 = 972 px), holding the title bar over
        // the content area.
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
        // The title bar is 2/11 of the base side tall (1920*2/11 = 349 px in the landscape
        // example).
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
                // Only reports code 0 to the owner; the dialog does not remove itself.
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

        // The title starts at 53 sp and shrinks to fit 1/11 of the base side, which is half the
        // bar height.
        titleview.setTextSize(53);
        float textSize = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ){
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
        // Weight 1 gives the content area all the height below the title bar.
        contentLayoutParams.weight = 1;
        contentLayout.setLayoutParams(contentLayoutParams);

        linearLayout.addView(contentLayout);


        // 讀取
        if (progressBar == null){
            progressBar = new ProgressBar(activity);
        }

        //給progerssbar id，用來顯示與隱藏
        progressBar.setId(progressBar.generateViewId());

        RelativeLayout.LayoutParams flParamsProgress = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        flParamsProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(flParamsProgress);

        progressBar.setIndeterminateDrawable(
                activity.getResources().getDrawable(
                        ResourceHelper.getDrawableId(activity, "toollsit_progress_round")));



        // The spinner stays until the first response is handled.
        contentLayout.addView(progressBar);


        return rootFrame;
    }

    /**
     * Opens the tapped gift's link in a GiftWebDialog laid over the list in rootFrame.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 禮品列表暫停點擊
            giftList.setChildClickable(false);
            // 從整包資料中取得所選取的禮品
            int i = (int)v.getTag();
            // loadGifts stored the gift's Url field as its icon name.
            String url = gifts.get(i).getIconName();

            // 呼叫webview開啟url
            webDialog = new GiftWebDialog(activity, orientation, width, height, title, url, new GiftWebDialog.CloseListener() {
                @Override
                public void onClose(int statusCode, String response) {

                    // Only code 0, sent by the web page's back button, closes the page and turns
                    // row taps back on.
                    switch (statusCode) {
                        // 成功
                        case 0:
                            rootFrame.removeView(currentView);
                            giftList.setChildClickable(true);
                            break;


                    }
                }
            });

            // Added last to the frame, so it draws on top of the list.
            currentView = webDialog.createView();
            rootFrame.addView(currentView);

        }
    };
}
