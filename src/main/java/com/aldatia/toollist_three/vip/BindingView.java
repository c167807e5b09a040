/*
 * Builds, entirely in code, a two-page panel sized from the two screen sides given at
 * construction: page 0 is a phone-binding form and page 1 is a gift page with a banner and up to
 * two link buttons. createView stores the page, JSON payload and token and parses the payload into
 * fields, then buildView rebuilds the tree under one reused root and gift container. On page 0 the
 * send button asks the shared HTTP client for a verification check, and its callback sets verified
 * and stores the number the bind button later submits. A successful bind reports to the Callback
 * and requests pre-login data, whose callback swaps the container to the gift page.
 */
package com.aldatia.toollist_three.vip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.aldatia.common.AndroidUtils;
import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.Marker;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.widget.ImageDownloadTask;
import com.aldatia.niceplaygb.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindingView {

    /**
     * The two screenMode values: STYLE_WIDE makes longSide the panel width and shortSide its
     * height, STYLE_NARROW the reverse. Most sizing branches test one value or the other, so any
     * other value skips those branches.
     */
    public static int STYLE_WIDE = 2;
    public static int STYLE_NARROW = 1;

    private int screenMode = -1;

    private Marker config = null;
    /**
     * Called directly with 899 and the server message after a successful bind, so it must be
     * non-null by then.
     */
    private Callback listener = null;

    /**
     * Created lazily by either setup method and shared by both; both callbacks are registered on
     * it and every request here goes through it. The send and bind buttons need it, and only the
     * page-0 path of createView creates it before they exist.
     */
    private ToolListHttpClient httpClient = null;
    /**
     * Made on the first bind click and reused; shown non-cancelable until a callback dismisses it.
     */
    private LoadingDialog loadingDialog = null;

    private RelativeLayout rootLayout = null;
    /**
     * Its parent is the LinearLayout content column of the latest build; the binding form or the
     * gift page is drawn inside it.
     */
    private RelativeLayout giftContainer = null;
    // 預載進度
    private ProgressBar progressBar = null;
    /**
     * Holds the number to verify; its trimmed text, prefixed with selectedAreaCode, becomes
     * verifyPhone.
     */
    private EditText codeInput = null;
    private Spinner areaSpinner = null;
    private Button sendButton = null;
    /**
     * Its trimmed text is sent together with bindPhone in the BindPhoneAccount request.
     */
    private EditText phoneInput = null;
    private TextView privacyText = null;
    private CheckBox agreeCheckBox= null;
    /**
     * The verify callback restyles this after a successful check; it is null until the first
     * page-0 build, which the callback guards against.
     */
    private Button bindButton = null;

    private int shortSide = -1;
    private int longSide = -1;
    /**
     * When true the form is read-only: both inputs lose focus and key input, codeInput shows
     * savedPhone, the spinner is disabled and offers only the empty-area-code entry, and the bind
     * button is hidden with no handler.
     */
    private boolean locked = false;
    /**
     * Set only by a successful CheckVerifyCode result; until then a bind click sends nothing.
     */
    private boolean verified = false;
    /**
     * Mirrors the checkbox; the bind click needs it as well as verified.
     */
    private boolean privacyAgreed = false;

    /**
     * Copied from bindPhone once binding succeeds; shown in codeInput when locked.
     */
    private String savedPhone = "";

    /**
     * Page-0 title from Page1[0].BigTitle; title below is the page-1 title from Data[0].Title.
     */
    private String bigTitle = "";
    private String title = "";

    private String[] areaNames = null;
    /**
     * Parallel arrays filled from the AreaCode JSON array: index i gives the spinner label, the
     * prefix stored in selectedAreaCode and the hint shown in codeInput.
     */
    private String[] areaLabels = null;
    private String[] areaCodes = null;
    private String[] areaHints = null;

    /**
     * The number that passed verification; the bind request sends this rather than codeInput's
     * current text, so editing the field after verifying does not change what is bound.
     */
    private String bindPhone = "";
    /**
     * Last number sent for verification; empty when the field was blank.
     */
    private String verifyPhone = "";
    /**
     * Updated by the spinner's selection listener; empty until a selection is reported.
     */
    private String selectedAreaCode = "";

    private BindingView fallbackView = null;

    private String headerText = "";
    private String footerText = "";
    private String dialogText = "";
    private String hintText = "";

    private String mainTitle = "";
    private String subTitle1 = "";
    private String subTitle2 = "";
    private String extraText = "";
    private String sendButtonText = "";
    private String bindButtonText = "";
    private String placeholder1 = "";
    private String placeholder2 = "";
    private String statusText = "";
    private String language = "";

    /**
     * From BtnStatus_A and BtnStatus_C: 0 hides that gift-page button and 1 shows it; each also
     * chooses the other button's margins.
     */
    private int btnStatusA = 1;
    private int btnStatusC = 1;

    /**
     * btnContentC picks the C button's image from three fixed strings, bannerUrl is loaded into
     * the banner, and btnUrlA and btnUrlC are opened when their buttons are tapped.
     */
    private String btnContentC = "";
    private String bannerUrl = "";
    private String modalContent = "";
    private String btnUrlA = "";
    private String btnUrlC = "";
    private String errorText = "";



    private boolean ready = false;

    private Activity activity;

    /**
     * Derived in the constructor from screenMode; buildView sizes the root with these.
     */
    private int screenWidth;
    private int screenHeight;

    private TextView titleView = null;
    private EditText extraInput = null;

    /**
     * 0 shows the binding form, 1 the gift page; the pre-login callback switches it to 1.
     */
    private int selectedPage = -1;
    /**
     * Passed to fetchPreLoginModal after a successful bind.
     */
    private String token ="";
    /**
     * Payload of the current page; replaced by the data the pre-login callback receives.
     */
    private String jsonData = "";

    /**
     * Maps the two sides onto width and height: with shortSide 1080 and longSide 1920,
     * STYLE_NARROW gives 1080 wide by 1920 tall and every other mode gives 1920 wide by 1080 tall.
     */
    public BindingView(Activity activity, int screenMode, int shortSide, int longSide, Marker config, Callback listener) {
        this.activity = activity;
        this.screenMode = screenMode;
        this.config = config;
        this.headerText = headerText;
        this.shortSide = shortSide;
        this.longSide = longSide;
        this.listener = listener;
        if (this.screenMode == BindingView.STYLE_NARROW) {
            this.screenWidth = shortSide;
            this.screenHeight = longSide;
        } else {
            this.screenWidth = longSide;
            this.screenHeight = shortSide;
        }
    }


    /**
     * Returns a pixel size at which one line of the view's current font fits in height minus the
     * vertical padding minus 10. The view's paint is copied, so the view itself keeps its size,
     * and the copy is lowered 2 px at a time from its current size until descent minus ascent
     * fits. For height 60 and no padding the target is 50. Callers apply the result with
     * COMPLEX_UNIT_PX.
     */
    public static float fitTextSize(TextView tv, int height, String text) {


        int avaiHeight = height - tv.getPaddingTop() - tv.getPaddingBottom()-10;
        Log.d("abc","avaiHeight = "+avaiHeight);
        // No usable height, so the loop is skipped and a fixed 20 is returned.
        if (avaiHeight <= 0) {
            return 20;
        }

        TextPaint tp = new TextPaint(tv.getPaint());
        float textSize = tp.getTextSize();
        // 字型高度超出可用高度時逐步縮小字級
        while (tp.getFontMetrics().descent - tp.getFontMetrics().ascent > avaiHeight) {
            Log.d("abc","height12 = "+(tp.getFontMetrics().descent - tp.getFontMetrics().ascent));

            // Steps are 2 px, so the result can land up to 2 px below the largest size that would
            // fit.
            textSize -= 2;
            tp.setTextSize(textSize);

        }

        return textSize;
    }

    /**
     * Rebuilds the whole tree for the given page: a root of screenWidth by screenHeight, a centred
     * vertical column, a title bar and the gift container below it holding a spinning progress
     * bar. Page 0 then fills the container with the binding form, page 1 re-parses jsonData and
     * draws the gift page, and any other page leaves only the progress bar.
     */
    private View buildView(int selectedPage) {

        if (rootLayout == null) {
            rootLayout = new RelativeLayout(activity);
        }
        // The tree of an earlier build is dropped, so the root holds only this one.
        rootLayout.removeAllViews();
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        rootLayout.setLayoutParams(rootLayoutParams);

        LinearLayout contentLayout = new LinearLayout(activity);
        // Nine tenths of the width, centred: for screenWidth 1080 that is 1080 - 108 = 972 px.
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(screenWidth - (screenWidth / 10), screenHeight);
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        rootLayout.addView(contentLayout);
        //titleLayout
        RelativeLayout titleLayout = new RelativeLayout(activity);
        titleLayout.setBackgroundResource(ResourceHelper.getDrawableId(activity, "titie"));
        RelativeLayout.LayoutParams titleLayout_params = null;
        // Both modes size the title bar from the short side: 2/11 of 1080 gives 196 px after
        // integer division.
        if (screenMode == BindingView.STYLE_WIDE) {
            titleLayout_params = new RelativeLayout.LayoutParams(-1, screenHeight * 2 / 11);
        }
        if (screenMode == BindingView.STYLE_NARROW) {
            titleLayout_params = new RelativeLayout.LayoutParams(-1, screenWidth * 2 / 11);
        }

        titleLayout.setLayoutParams(titleLayout_params);
        contentLayout.addView(titleLayout);


        float textSize = 0;
        // title
        titleView = null;
        titleView = new TextView(activity);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        if (screenMode == BindingView.STYLE_WIDE) {
            titleView.setMaxWidth(screenWidth * 2 / 3);
        } else if (screenMode == BindingView.STYLE_NARROW) {
            titleView.setMaxWidth(screenWidth * 5 / 6);
        }


        // A large starting size in sp; fitTextSize shrinks it to fit short side / 11, which is 98
        // px for 1080, about half the bar.
        titleView.setTextSize(56);

        if (screenMode == BindingView.STYLE_WIDE) {
            int unitSize = screenHeight;
            textSize = fitTextSize(titleView, unitSize / 11, bigTitle);

        } else if (screenMode == BindingView.STYLE_NARROW) {
            int unitSize = screenWidth;
            textSize = fitTextSize(titleView, unitSize / 11, bigTitle);

        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


        // Page 0 shows bigTitle and page 1 title; buildGiftView sets title again when it runs.
        if (selectedPage == 0) {
            titleView.setText(bigTitle);
        }
        if (selectedPage == 1) {
            titleView.setText(title);
        }

        titleView.setTextColor(Color.parseColor("#2E2E2E"));

        RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleViewLayoutParams);
        titleLayout.addView(titleView);


        // 禮券父頁面
        if (giftContainer == null) {
            giftContainer = new RelativeLayout(activity);
        } else {
            // Taken out of the earlier tree and emptied; this build fills it again.
            ((LinearLayout) giftContainer.getParent()).removeView(giftContainer);
            giftContainer.removeAllViews();
        }
        // Weight 1 in the vertical column gives the container the height the title bar leaves.
        LinearLayout.LayoutParams giftContainerLayoutParams= new LinearLayout.LayoutParams(-1, -1);
        giftContainerLayoutParams.weight = 1;

        giftContainer.setLayoutParams(giftContainerLayoutParams);
        // Adding works only because the container was detached above; Android throws
        // IllegalStateException when a view that still has a parent is added again.
        contentLayout.addView(giftContainer);

        // progressBar
        if (progressBar == null) {
            progressBar = new ProgressBar(activity);
        }
        // A fresh id on every build lets buildBindingView find the bar inside the container by id.
        progressBar.setId(ProgressBar.generateViewId());
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(ResourceHelper.getDrawableId(activity, "toollsit_progress_round")));
        giftContainer.addView(progressBar);

        // Page 0 uses the fields parseMainJson filled in createView; page 1 parses jsonData again
        // here, so a rebuild after the pre-login callback shows its data.
        if (selectedPage == 0) {
            buildBindingView(selectedPage);

        }
        if (selectedPage == 1) {

            parseGiftJson(jsonData, selectedPage);
            buildGiftView();
        }
        return rootLayout;
    }


    /**
     * Reads the binding page: each AreaCode entry's Area, AreaCode and Description into the three
     * parallel arrays, then the texts of the first Page1 object into the title, sub-title, button
     * and placeholder fields. Any failure is logged, and fields not yet reached keep their earlier
     * values.
     */
    private void parseMainJson(String jsonData, int selectedPage) {
        try {

            JSONObject root = new JSONObject(jsonData);
            JSONArray viewNodes = root.getJSONArray("Page1");
            JSONArray areaCodeNodes = root.getJSONArray("AreaCode");
            // A failing area entry is logged here so the page texts are still read; the arrays
            // were allocated at full length, so entries from the failing one onward stay null.
            try {
                areaLabels = new String[areaCodeNodes.length()];
                areaCodes = new String[areaCodeNodes.length()];
                areaHints = new String[areaCodeNodes.length()];
                for (int j = 0; j < areaCodeNodes.length(); j++) {
                    areaLabels[j] = areaCodeNodes.getJSONObject(j).getString("Area");
                    areaCodes[j] = areaCodeNodes.getJSONObject(j).getString("AreaCode");
                    areaHints[j] = areaCodeNodes.getJSONObject(j).getString("Description");
                }
            } catch (Exception e) {
                Log.e("AreaCode Array", "Exception e = " + e.toString());
            }

            // If BigTitle is missing it stays null, since the read throws before assigning, and
            // every later field keeps its earlier value.
            bigTitle = null;
            bigTitle = viewNodes.getJSONObject(0).getString("BigTitle");
            mainTitle = viewNodes.getJSONObject(0).getString("MainTitle");
            subTitle1 = viewNodes.getJSONObject(0).getString("SubTitle1");
            subTitle2 = viewNodes.getJSONObject(0).getString("SubTitle2");
            sendButtonText = viewNodes.getJSONObject(0).getString("ButtonText1_1");
            bindButtonText = viewNodes.getJSONObject(0).getString("ButtonText3");
            placeholder1 = viewNodes.getJSONObject(0).getString("TextBox_Placeholder1");
            placeholder2 = viewNodes.getJSONObject(0).getString("TextBox_Placeholder2");

        } catch (Exception ex) {
            Log.i("VIPClient", ex.toString());
        }
    }

    /**
     * Creates the shared client if needed and registers the handler for all results of requests
     * from the binding form. Code 1 counts as success; any other code only shows the message. On
     * success the request type picks the branch: a passed check enables binding, a finished bind
     * starts loading the gift page, and pre-login data redraws it.
     */
    private void setupVerifyCallback() {
        Log.e("", "createVIPHttpClient");
        if (httpClient == null) {
            httpClient = new ToolListHttpClient(activity);
        }
        httpClient.setVerifyCallback(new ToolListHttpClient.VerifyCodeCallback() {



            @Override
            public void onResult(int resultCode, final String msg,
                                 String data, int requestType) {

                Log.e("NPVIPLog", "Code = " + resultCode);
                // Dismissed for every result, whatever the request type.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Toasts go through runOnUiThread so they show on the UI thread whichever thread
                // delivers this result.
                if (resultCode != 1) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    if (requestType == ApiEndpoint.CheckVerifyCode.getCode()) {

                        if (null != bindButton) {
                            // Freezes the number just verified; the bind click sends this value
                            // later.
                            bindPhone = verifyPhone;
                            bindButton.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "pre_bind_seletor")));
                            bindButton.setText(bindButtonText);
                            bindButton.setTextColor(Color.parseColor("#FFFFFF"));
                            verified = true;
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (requestType == ApiEndpoint.BindPhoneAccount.getCode()) {

                        Log.d("BindPhoneAccount code ", "BindPhoneAccount code = " + resultCode);


                        // After a bind the number is kept as savedPhone and the listener gets 899
                        // with the message; the pre-login callback is registered before
                        // fetchPreLoginModal so the fetch result reaches it, and a PreLoginModal
                        // request follows whose result lands in the branch below.
                        savedPhone = bindPhone;
                        listener.onResult(899, msg);
                        setupPreLoginCallback();
                        httpClient.fetchPreLoginModal(token);
                        parseGiftJson(jsonData, selectedPage);
                        httpClient.requestVipConnection(activity, ApiEndpoint.PreLoginModal, UserDataStore.readUid(activity, true),
                                AuthHttpClient.appId, "", "", "", "");

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity,msg, Toast.LENGTH_LONG).show();
                            }
                        });



                    } else if (requestType == ApiEndpoint.PreLoginModal.getCode()) {

                        // Redraws the gift page from the fields parsed most recently.
                        buildGiftView();


                    }
                }
            }
        });
    }

    /**
     * Fills the gift container with the binding form: main title, a row with the area spinner,
     * number field and send button, a divider, then the code field, the terms checkbox with linked
     * text, and the bind button. WIDE places each label beside its controls, NARROW stacks them.
     * Each call replaces the input, spinner, button and checkbox fields with new views.
     */
    private void buildBindingView(int selectedPage) {

        // The bar is removed and nulled once the form is shown, so the next buildView creates a
        // new one.
        if (progressBar != null) {
            if (giftContainer.findViewById(progressBar.getId()) != null) {
                giftContainer.removeView(progressBar);
                progressBar = null;
            }
        }
        Log.d("testdemo", "into BingingView  " + selectedPage);
        if (selectedPage == 0) {
            titleView.setText(bigTitle);
        }
        if (selectedPage == 1) {

            titleView.setText(title);
            buildGiftView();

        }

        // 最大layout
        LinearLayout linearMain = new LinearLayout(activity);
        RelativeLayout.LayoutParams lParamsMain = new RelativeLayout.LayoutParams(-1,-1);
        lParamsMain.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearMain.setLayoutParams(lParamsMain);
        linearMain.setOrientation(LinearLayout.VERTICAL);

        giftContainer.addView(linearMain);
        // 主 layout
        LinearLayout parent = new LinearLayout(activity);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(-1, -1);
        parentParams.weight = 1;
        parent.setLayoutParams(parentParams);
        parent.setOrientation(LinearLayout.VERTICAL);
        linearMain.addView(parent);


        // 第一組
        // 主標題
        TextView MainTitle = new TextView(activity);
        LinearLayout.LayoutParams MainTitle_params = new LinearLayout.LayoutParams(-2, -2);
        // Margins are fractions of the short side: for 1080, 54 px above and 13 px below.
        MainTitle_params.setMargins(0, shortSide / 20, 0, shortSide / 80);
        MainTitle_params.gravity = Gravity.CENTER_HORIZONTAL;
        MainTitle.setLayoutParams(MainTitle_params);
        MainTitle.setText(mainTitle);
        MainTitle.setTextSize(20);

        MainTitle.setTextColor(Color.parseColor("#2E2E2E"));
        // Fitted to short side / 14, which is 77 px for 1080; setTextSize(20) above is only the
        // starting size.
        float textSize = fitTextSize(MainTitle, shortSide / 14, mainTitle);
        MainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        parent.addView(MainTitle);


        // 第二組
        LinearLayout subParent = new LinearLayout(activity);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(-1,-2);

        subParent.setLayoutParams(params3);
        subParent.setOrientation(LinearLayout.VERTICAL);
        parent.addView(subParent);

        // 第三組
        LinearLayout titleColumn = new LinearLayout(activity);
        // Used only in WIDE mode, where it holds the label and the spinner row at two thirds of
        // the long side.
        LinearLayout.LayoutParams params2_0 = new LinearLayout.LayoutParams(longSide * 2 / 3,-1);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleColumn.setLayoutParams(params2_0);

        LinearLayout subLayout1 = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.weight = 1;
        // WIDE puts the label column and the send button side by side; NARROW stacks label,
        // spinner row and button.
        if (screenMode == BindingView.STYLE_WIDE) {
            params.setMargins(0, shortSide / 40, 0, shortSide / 40);
            subLayout1.setOrientation(LinearLayout.HORIZONTAL);
        } else if (screenMode == BindingView.STYLE_NARROW) {
            params.setMargins(0, longSide / 70, 0, (longSide / 20));
            subLayout1.setOrientation(LinearLayout.VERTICAL);
        }
        subLayout1.setLayoutParams(params);
        subParent.addView(subLayout1);

        // 第二小標題
        TextView subTitle1 = new TextView(activity);
        subTitle1.setText(this.subTitle1);
        subTitle1.setTextColor(Color.parseColor("#2E2E2E"));
        textSize = fitTextSize(subTitle1, shortSide / 10, this.subTitle1);
        subTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (screenMode == BindingView.STYLE_WIDE) {
            titleColumn.addView(subTitle1);
        }
        if (screenMode == BindingView.STYLE_NARROW) {
            subLayout1.addView(subTitle1);
        }

        // 第四組(Spinner,TextBox)
        LinearLayout subLayout2 = new LinearLayout(activity);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(-2, -2);
        subLayout2.setLayoutParams(params4);
        if (screenMode == BindingView.STYLE_WIDE) {
            params4.setMargins(0, shortSide / 120, 0, shortSide / 80);
            // This later setTextSize is in sp and replaces the fitted pixel size set above.
            subTitle1.setWidth(longSide / 5);
            subTitle1.setTextSize(16);

        } else if (screenMode == BindingView.STYLE_NARROW) {
            params4.setMargins(0, longSide / 80, 0, 0);
            // Locales other than en_US get 17sp instead of 16sp.
            if (!AndroidUtils.getLocale(activity).toString().equals("en_US")) {
                subTitle1.setTextSize(17);
            } else {
                subTitle1.setTextSize(16);
            }
        }

        subLayout2.setOrientation(LinearLayout.HORIZONTAL);
        if (screenMode == BindingView.STYLE_WIDE) {
            titleColumn.addView(subLayout2);
            subLayout1.addView(titleColumn);
        }
        if (screenMode == BindingView.STYLE_NARROW) {
            subLayout1.addView(subLayout2);
        }


        // 手機號碼輸入
        codeInput = null;
        codeInput = new EditText(activity);
        // Height is long side / 13: 147 px for 1920.
        LinearLayout.LayoutParams codeInput_params = new LinearLayout.LayoutParams(-1, longSide / 13);
        if (screenMode == BindingView.STYLE_NARROW) {
            codeInput_params.setMargins(shortSide / 30, 0, 0, shortSide / 20);
            codeInput.setWidth(longSide * 4/5);
        } else if (screenMode == BindingView.STYLE_WIDE) {
            codeInput_params.setMargins(longSide / 80, 0, 0, shortSide / 60);
            codeInput.setWidth(longSide / 2);
        }

        codeInput.setLayoutParams(codeInput_params);
        // Read-only when locked: no focus and no key listener, showing the saved number.
        if (locked) {
            codeInput.setFocusable(false);
            codeInput.setFocusableInTouchMode (false);
            codeInput.setKeyListener(null);
            codeInput.setText(savedPhone);
        }
        codeInput.setRawInputType(InputType.TYPE_CLASS_PHONE);

        codeInput.setTextColor(Color.BLACK);
        codeInput.setSingleLine(true);
        codeInput.setHintTextColor(Color.GRAY);
        // Takes the sub-title size first so fitTextSize starts from it, then the fitted size below
        // replaces it.
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Needs at least one parsed area entry; the spinner listener replaces the hint when an
        // entry is selected.
        codeInput.setHint(areaHints[0]);
        codeInput.setBackgroundResource(AndroidUtils.getDrawableId(activity, "np_edittext_border"));
        // The number field accepts at most 20 characters, the code field below 10.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        // Computed once and reused for phoneInput, so both fields share one size.
        float inputTextSize = fitTextSize(codeInput, (shortSide / 12), savedPhone);
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Layouts are looked up by name at run time; getIdentifier returns 0 when a name is
        // absent.
        int spinnerDropDownItem = activity.getResources().getIdentifier("np_drop_down_item", "layout", activity.getPackageName());
        int spinnerItem = activity.getResources().getIdentifier("np_spinner_item", "layout", activity.getPackageName());
        ArrayAdapter locationAdapter = null;
        // When locked the spinner offers only the label whose area code is empty; if several match
        // the last one wins, and if none match no adapter is set.
        if (locked) {
            for (int i = 0; i < areaCodes.length; i++) {
                if (areaCodes[i].equals("")) {
                    locationAdapter = new ArrayAdapter(this.activity, spinnerItem, new String[]{areaLabels[i]});
                    locationAdapter.setDropDownViewResource(spinnerDropDownItem);
                }
            }
        } else {
            locationAdapter = new ArrayAdapter(this.activity, spinnerItem, areaLabels);
            locationAdapter.setDropDownViewResource(spinnerDropDownItem);
        }


        areaSpinner = null;
        areaSpinner = new Spinner(activity, null);
        if (locked) {
            areaSpinner.setEnabled(false);
        }
        areaSpinner.setBackgroundResource(ResourceHelper.getDrawableId(activity, "vip_menu"));
        LinearLayout.LayoutParams areaSpinner_Params = new LinearLayout.LayoutParams(-1, longSide / 13);
        areaSpinner.setLayoutParams(areaSpinner_Params);


        if (locationAdapter != null) {
            areaSpinner.setAdapter(locationAdapter);
        }
        subLayout2.addView(areaSpinner);

        // Keeps selectedAreaCode and the hint in step with the chosen index of the parallel
        // arrays.
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedAreaCode = areaCodes[position];
                codeInput.setHint(areaHints[position]);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        subLayout2.addView(codeInput);


        // sendButton
        sendButton = null;
        sendButton = new Button(activity);
        sendButton.setPadding(0, shortSide / 90, 0, 0);
        sendButton.setId(Button.generateViewId());
        RelativeLayout.LayoutParams sendButton_params = new RelativeLayout.LayoutParams(-1, -1);
        if (screenMode == BindingView.STYLE_NARROW) {
            sendButton.setHeight(longSide / 12);
        }
        sendButton.setLayoutParams(sendButton_params);
        // Locked: same look but no click handler.
        if (locked) {
            sendButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "pre_sendmsg_seletor"));
            sendButton.setText(sendButtonText);
            sendButton.setTextColor(Color.parseColor("#FFFFFF"));
            sendButton.setOnClickListener(null);
        } else {
            sendButton.setText(sendButtonText);
            sendButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "pre_sendmsg_seletor"));
            sendButton.setTextColor(Color.parseColor("#FFFFFF"));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank field sends an empty number without the area prefix; otherwise area
                    // code and digits are joined, so area "81" and " 9012 " give "819012".
                    if (codeInput.getText().toString().trim().equalsIgnoreCase("")) {
                        verifyPhone = "";
                    } else {
                        verifyPhone = selectedAreaCode + codeInput.getText().toString().trim();
                    }
                    // The locale string goes as the last argument; the result arrives in the
                    // verify callback.
                    httpClient.requestVipConnection(activity, ApiEndpoint.CheckVerifyCode, (UserDataStore.readUid(activity, true)),
                            AuthHttpClient.appId, verifyPhone, "", "", AndroidUtils.getLocale(activity).toString());
                    Log.d("mlanguage", "mlanguage = " + AndroidUtils.getLocale(activity).toString());

                }
            });
        }

        // Starts at 50sp and is fitted to short side / 12, which is 90 px for 1080.
        sendButton.setTextSize(50);
        textSize = fitTextSize(sendButton, (shortSide / 12), sendButtonText);
        sendButton.setBackgroundResource(ResourceHelper.getDrawableId(activity, "pre_sendmsg_seletor"));
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        subLayout1.addView(sendButton);


        // 標示線
        View line = new View(activity);
        // Divider height is short side / 200: 5 px for 1080.
        LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(-1, shortSide / 200);
        line.setBackgroundColor(Color.parseColor("#BDBDBD"));
        line.setLayoutParams(line_params);
        subParent.addView(line);


        // 第五組
        LinearLayout subLayout3 = new LinearLayout(activity);
        LinearLayout.LayoutParams params3_0 = new LinearLayout.LayoutParams(-1, -2);
        params3_0.weight = 1;
        // Same split as the first row: side by side in WIDE, stacked in NARROW.
        if (screenMode == BindingView.STYLE_WIDE) {
            subLayout3.setOrientation(LinearLayout.HORIZONTAL);
            params3_0.setMargins(0, shortSide / 20, 0, shortSide / 40);
        } else if (screenMode == BindingView.STYLE_NARROW) {
            subLayout3.setOrientation(LinearLayout.VERTICAL);
            params3_0.setMargins(0, (longSide / 20), 0, (longSide / 30));
        }
        subLayout3.setLayoutParams(params3_0);
        subParent.addView(subLayout3);

        TextView subTitle2 = new TextView(activity);
        subTitle2.setText(this.subTitle2);
        subTitle2.setTextColor(Color.parseColor("#2E2E2E"));
        subTitle2.setTextSize(16);
        textSize = fitTextSize(subTitle1, (shortSide / 12), this.subTitle1);
        subTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        subLayout3.addView(subTitle2);


        // 第六組
        LinearLayout subLayout4 = new LinearLayout(activity);
        LinearLayout.LayoutParams params4_0 = new LinearLayout.LayoutParams(-2, -2);
        subLayout4.setOrientation(LinearLayout.VERTICAL);
        subLayout4.setLayoutParams(params4_0);
        subLayout3.addView(subLayout4);

        // 驗證碼輸入
        phoneInput = null;
        phoneInput = new EditText(activity);
        LinearLayout.LayoutParams phoneInput_params = new LinearLayout.LayoutParams(-1,longSide / 12);
        if (screenMode == BindingView.STYLE_NARROW) {
            phoneInput_params.setMargins(0, longSide / 60, 0, 0);
            phoneInput.setWidth(longSide);
        } else if (screenMode == BindingView.STYLE_WIDE) {
            phoneInput_params.setMargins(longSide / 80, 0, longSide / 40, 0);
            phoneInput.setWidth(longSide * 4/11);
        }



        phoneInput.setLayoutParams(phoneInput_params);

        // Locked: the field can be neither focused nor typed into.
        if (locked) {
            phoneInput.setFocusable(false);
            phoneInput.setFocusableInTouchMode (false);
            phoneInput.setKeyListener(null);

        }
        phoneInput.setSingleLine(true);
        phoneInput.setPadding(0, 0, 0, 0);
        phoneInput.setTextColor(Color.BLACK);
        phoneInput.setHintTextColor(Color.GRAY);
        phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);
        phoneInput.setHint(placeholder2);
        phoneInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setBackgroundResource(AndroidUtils.getDrawableId(activity, "np_edittext_border"));
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        subLayout4.addView(phoneInput);


        // 第七組(同意條款)
        LinearLayout subLayout5 = new LinearLayout(activity);
        LinearLayout.LayoutParams params5_0 = new LinearLayout.LayoutParams(-1, -1);
        subLayout5.setOrientation(LinearLayout.HORIZONTAL);
        subLayout5.setLayoutParams(params5_0);
        subLayout4.addView(subLayout5);

        //checkbox
        agreeCheckBox = null;
        agreeCheckBox = new CheckBox(activity);
        LinearLayout.LayoutParams params5_1 = new LinearLayout.LayoutParams(-2, -2);
        // The bind click reads the privacyAgreed flag this listener keeps, not the checkbox.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                     privacyAgreed = isChecked ? true:false;
            }
        });
        params5_1.setMargins(0, shortSide / 50, 0, 0);
        agreeCheckBox.setLayoutParams(params5_1);
        agreeCheckBox.setTextColor(Color.parseColor("#2E2E2E"));
        subLayout5.addView(agreeCheckBox);

        privacyText = null;
        privacyText = new TextView(activity);
        privacyText.setId(TextView.generateViewId());
        // HTML built from string resources with two anchors, to the service terms and privacy
        // policy URLs; Html.fromHtml turns it into spans and LinkMovementMethod makes the links
        // tappable.
        String adString = AndroidUtils.getString(activity, "np_privacy_dialog_content1")
                + "<a href=\"" + LoginManager2.serviceTermsUrl  + "\">"
                + AndroidUtils.getString(activity, "np_privacy_service") + "</a>"
                + AndroidUtils.getString(activity, "np_privacy_dialog_content2")
                + "<a href=\"" + LoginManager2.privacyPolicyUrl + "\">"
                + AndroidUtils.getString(activity, "np_privacy_privacy") + "</a>"
                + AndroidUtils.getString(activity, "np_privacy_dialog_content3");
        privacyText.setText(Html.fromHtml(adString));
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setTextSize(10);
        // Fitted against short side / 8 using the plain text of the HTML.
        textSize = fitTextSize(privacyText, shortSide / 8, Html.fromHtml(adString).toString());
        privacyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        privacyText.setTextColor(Color.parseColor("#2E2E2E"));
        LinearLayout.LayoutParams privacyText_params = new LinearLayout.LayoutParams(-2, -2);
        // Fixed box: WIDE is 1/5 of the short side tall and 5/13 of the long side wide, NARROW is
        // 1/8 of the long side tall and 4/5 of the short side wide.
        if (screenMode == BindingView.STYLE_WIDE) {
            privacyText.setHeight(shortSide / 5);
            privacyText.setWidth(longSide * 5 / 13);
        }
        if (screenMode == BindingView.STYLE_NARROW) {
            privacyText.setHeight(longSide / 8);
            privacyText.setWidth(shortSide * 4 / 5);
        }

        privacyText.setLayoutParams(privacyText_params);

        subLayout5.addView(privacyText);


        // bindButton
        bindButton = null;
        bindButton = new Button(activity);
        bindButton.setPadding(shortSide / 90, shortSide / 80, 0, 0);

        bindButton.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "pre_bind_seletor")));
        bindButton.setId(Button.generateViewId());
        bindButton.setTextSize(55);
        // Starts from 55sp and is fitted to short side / 11, which is 98 px for 1080.
        textSize = fitTextSize(bindButton, (shortSide / 11), sendButtonText);
        bindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        RelativeLayout.LayoutParams bindButton_params = new RelativeLayout.LayoutParams(-2, longSide / 8);
        if (screenMode == BindingView.STYLE_NARROW) {
            bindButton_params.setMargins(0, shortSide / 120, 0, 0);
            bindButton.setWidth(shortSide);
        } else if (screenMode == BindingView.STYLE_WIDE) {
            bindButton.setWidth(longSide / 3);
        }
        bindButton.setLayoutParams(bindButton_params);

        // Locked: the button is hidden and gets neither text nor handler.
        if (locked) {
            subLayout3.removeView(bindButton);
            bindButton.setVisibility(View.GONE);
        } else {
            bindButton.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "pre_bind_seletor")));
            bindButton.setText(bindButtonText);
            bindButton.setTextColor(Color.parseColor("#ffffff"));
            // A click always warns when the terms box is unchecked; only when verified and
            // privacyAgreed are both true does it show the blocking dialog and send
            // BindPhoneAccount, whose result comes back in the verify callback.
            bindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!privacyAgreed) {
                        Toast.makeText(activity, AndroidUtils.getString(activity, "np_provicy_check"), Toast.LENGTH_LONG).show();
                    }
                    if (verified ) {

                        if (privacyAgreed) {
                            if (loadingDialog == null) {
                                loadingDialog = LoadingDialog.newInstance(activity);
                            }
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();


                            // Sends bindPhone and the trimmed code text, plus the fixed argument
                            // "10".
                            httpClient.requestVipConnection(activity, ApiEndpoint.BindPhoneAccount,
                                    UserDataStore.readUid(activity, true), AuthHttpClient.appId, bindPhone, phoneInput.getText().toString().trim(), "10", "");

                        }
                    }
                }
            });
        }
        bindButton.setTypeface(Typeface.DEFAULT_BOLD);

        subLayout3.addView(bindButton);


    }


    /**
     * Reads the first object of the Data array into the gift-page fields: title, language, both
     * button statuses, the C button content, the banner URL, the modal text and both link URLs. A
     * missing key stops parsing there and is logged, leaving that field and the later ones
     * unchanged; if Data exists but lacks Title, title is left null.
     */
    private void parseGiftJson(String jsonData, int selectedPage) {
        try {

            JSONObject root = new JSONObject(jsonData);
            JSONArray viewNodes = root.getJSONArray("Data");

            title = null;
            title = viewNodes.getJSONObject(0).getString("Title");
            language = viewNodes.getJSONObject(0).getString("Language");
            btnStatusA = viewNodes.getJSONObject(0).getInt("BtnStatus_A");
            btnStatusC = viewNodes.getJSONObject(0).getInt("BtnStatus_C");
            btnContentC = viewNodes.getJSONObject(0).getString("BtnContent_C");
            bannerUrl = viewNodes.getJSONObject(0).getString("BannerURL");
            modalContent = viewNodes.getJSONObject(0).getString("ModalContent");
            btnUrlA = viewNodes.getJSONObject(0).getString("BtnUrl_A");
            btnUrlC = viewNodes.getJSONObject(0).getString("BtnUrl_C");

        } catch (Exception ex) {
            Log.i("VIPClient", ex.toString());
        }
    }


    /**
     * Registers the handler for the pre-login fetch made after a bind. On code 1 it switches to
     * page 1, stores the returned data as jsonData and redraws the container as the gift page;
     * other codes only dismiss the dialog.
     */
    private void setupPreLoginCallback() {
        Log.e("", "createVIPHttpClient");
        if (httpClient == null) {
            httpClient = new ToolListHttpClient(activity);
        }
        httpClient.setPreLoginCallback(new ToolListHttpClient.PreLoginModalCallback() {

            @Override
            public void onResult(int resultCode, String message, String data,int requestType) {

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (resultCode == 1) {

                    // Stored so a later getView rebuilds page 1 from this data.
                    BindingView.this.selectedPage = 1;
                    jsonData = data;
                    parseGiftJson(jsonData, BindingView.this.selectedPage);
                    buildGiftView();
                }
            }
        });
    }

    /**
     * Replaces the container's contents with the gift page: a fixed-height area holding the banner
     * and modal text, and below it a row of up to two link buttons. Images, visibility and margins
     * come from the fields parseGiftJson set, so a parse must come first.
     */
    private void buildGiftView() {


        // Clears the form or progress bar so only the gift page remains.
        giftContainer.removeAllViews();

        Log.d("GiftView", "into GiftView");

        titleView.setText(title);


        LinearLayout linearMain = new LinearLayout(activity);
        RelativeLayout.LayoutParams lParamsMain = new RelativeLayout.LayoutParams(-1,-1);
        lParamsMain.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearMain.setLayoutParams(lParamsMain);
        linearMain.setOrientation(LinearLayout.VERTICAL);
        giftContainer.addView(linearMain);


        RelativeLayout contentLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams contentLayout_params = new RelativeLayout.LayoutParams(
                -1, -2);

        contentLayout_params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Content height: WIDE uses 15/28 of the short side (578 px for 1080), NARROW 205/299 of
        // the long side (1316 px for 1920).
        if (screenMode == BindingView.STYLE_WIDE) {
            contentLayout_params.height = shortSide * 15 / 28;
        }

        if (screenMode == BindingView.STYLE_NARROW) {
            contentLayout_params.height = longSide * 205 / 299;
        }

        contentLayout.setLayoutParams(contentLayout_params);
        linearMain.addView(contentLayout);


        // banner 禮券圖片
        ImageView img = new ImageView(activity);
        LinearLayout.LayoutParams img_params = new LinearLayout.LayoutParams(-1, -1);
        img_params.weight = 1;
        if (screenMode == BindingView.STYLE_WIDE) {
            img_params.setMargins(0, shortSide / 30, 0, shortSide / 60);
        } else if (screenMode == BindingView.STYLE_NARROW) {
            img_params.setMargins(0, shortSide / 20, 0, shortSide / 60);
        }
        img.setLayoutParams(img_params);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Banner loading is handed to ImageDownloadTask with bannerUrl; the image view is added at
        // once.
        ImageDownloadTask task = new ImageDownloadTask(img);
        task.execute(new String[]{bannerUrl});
        contentLayout.addView(img);



        TextView modalContent = new TextView(activity);
        modalContent.setId(TextView.generateViewId());
        modalContent.setText(this.modalContent);
        modalContent.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        modalContent.setWidth(longSide*9/10);
        modalContent.setHeight(shortSide/6);

        modalContent.setTextSize(17);
        // Fitted to short side / 14 after a 17sp start; the text box is short side / 6 tall.
        float textSize = fitTextSize(modalContent, shortSide/14, this.modalContent);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


        modalContent.setTextColor(Color.parseColor("#2E2E2E"));

        LinearLayout.LayoutParams modalContent_params = new LinearLayout.LayoutParams(-1, -1);
        modalContent_params.gravity = Gravity.BOTTOM;
        // The width is set again per mode, replacing the 9/10 set above.
        if(screenMode == BindingView.STYLE_WIDE)
        {
            modalContent.setWidth(longSide);
            modalContent_params.setMargins(longSide*15/299,0,longSide*13/299,shortSide*5/168);
        }
        else if(screenMode == BindingView.STYLE_NARROW)
        {
            modalContent.setWidth(shortSide);
            modalContent_params.setMargins(shortSide*7/112,0,shortSide*17/336,shortSide/30);
        }

        modalContent.setLayoutParams(modalContent_params);

        contentLayout.addView(modalContent);


        LinearLayout contentLayout2 = new LinearLayout(activity);
        LinearLayout.LayoutParams contentLayout_params2 = new LinearLayout.LayoutParams(-1, -1);
        contentLayout_params2.setMargins(0, shortSide / 30, 0, shortSide / 60);
        contentLayout2.setLayoutParams(contentLayout_params2);
        contentLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearMain.addView(contentLayout2);

        // 領取案背景圖片
        Button brand = new Button(activity);
        brand.setPadding(0, 0, 0, 0);
        brand.setId(Button.generateViewId());
        // 0 hides and 1 shows; any other value leaves the default visibility.
        if (btnStatusA == 0) {
            brand.setVisibility(View.GONE);
        }
        if (btnStatusA == 1) {
            brand.setVisibility(View.VISIBLE);
        }
        // The image follows the language code; a code not listed leaves the default button
        // background.
        if (language.equals("zh_TW")) {
            brand.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "gp_tw")));
        }
        if (language.equals("ko_KR")) {
            brand.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "gp_kr")));
        }
        if (language.equals("ja_JP")) {
            brand.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "gp_jp")));
        }
        if (language.equals("en_US")) {
            brand.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "gp_en")));
        }
        if (language.equals("zh_CN")) {
            brand.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "gp_cn")));
        }


        LinearLayout.LayoutParams brand_Params = new LinearLayout.LayoutParams(-2, -2);
        brand_Params.gravity = Gravity.CENTER_VERTICAL;
        brand_Params.gravity = Gravity.RIGHT;

        // The left margin places the button: with C hidden it is pushed by two thirds of the long
        // side, otherwise by 247/598 to leave room for C. For 1920 by 1080 that is 1280 or 793 px,
        // and the button is 452 by 147 px.
        if (screenMode == BindingView.STYLE_WIDE) {

            contentLayout_params2.weight = 5;
            if(btnStatusC ==0) {
                brand_Params.setMargins(longSide * 2 / 3, shortSide / 90, shortSide / 150, shortSide / 90);
            }
            if(btnStatusC==1) {
                brand_Params.setMargins(longSide * 247 / 598, shortSide / 90, shortSide / 50, shortSide / 90);
            }
            brand.setWidth(longSide* 141 /598);
            brand.setHeight(shortSide * 23 / 168);
        } else if (screenMode == BindingView.STYLE_NARROW) {
            contentLayout_params2.weight = 5;
            if(btnStatusC == 0) {
                brand_Params.setMargins(shortSide * 10 / 21, shortSide / 30, shortSide / 200, shortSide / 20);
            }
            if(btnStatusC == 1){
                brand_Params.setMargins(shortSide / 28, shortSide / 30, shortSide / 200, shortSide / 20);
            }
            brand_Params.width = longSide* 141 /598;
            brand_Params.height = shortSide * 23 / 168;
        }



        brand.setLayoutParams(brand_Params);
        contentLayout2.addView(brand);
        // Opens btnUrlA with ACTION_VIEW, letting the system choose the handler.
        brand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse(btnUrlA);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });



        // 粉絲頁連結
        Button facebook = new Button(activity);
        facebook.setPadding(0, 0, 0, 0);
        facebook.setId(Button.generateViewId());

        if (btnStatusC == 0) {
            facebook.setVisibility(View.GONE);
        }
        if (btnStatusC == 1) {
            facebook.setVisibility(View.VISIBLE);
        }
        // The image depends on btnContentC, and for one of its three values also on language;
        // unlisted values keep the default background.
        if (btnContentC.equals("Line@")) {
            if (language.equals("zh_TW")) {
                facebook.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "line_tw")));
            }
            if (language.equals("ja_JP")) {
                facebook.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "line_jp")));
            }
            if (language.equals("zh_CN")) {
                facebook.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "line_cn")));
            }
            if (language.equals("ko_KR")) {
                facebook.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "line_kr")));
            }
            if (language.equals("en_US")) {
                facebook.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "line_en")));
            }
        }
        if (btnContentC.equals("FB")) {
            facebook.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "fb")));
        }
        if (btnContentC.equals("Cafe")) {
            facebook.setBackground(activity.getResources().getDrawable(AndroidUtils.getDrawableId(activity, "cafe")));
        }

        LinearLayout.LayoutParams facebook_Params = new LinearLayout.LayoutParams(-2, -2);

        facebook_Params.gravity = Gravity.CENTER_VERTICAL;
        facebook_Params.gravity = Gravity.RIGHT;
        if (screenMode == BindingView.STYLE_WIDE) {
            contentLayout_params2.weight = 5;

            facebook_Params.width = longSide * 141 / 598;
            facebook_Params.height = shortSide * 23 / 168;
            // Mirrors the A button's rule: when A is hidden, C takes the large left margin so it
            // sits where A would be.
            if (btnStatusA == 0) {
                facebook_Params.setMargins(longSide * 2 / 3, shortSide / 90, shortSide / 150, shortSide / 90);
            }
            if (btnStatusA == 1) {
                facebook_Params.setMargins(shortSide / 150, shortSide / 90, shortSide / 150, shortSide / 90);
            }
        } else if (screenMode == BindingView.STYLE_NARROW) {
            contentLayout_params2.weight = 5;
            if (btnStatusA == 0) {
                facebook_Params.setMargins(shortSide * 10 / 21, shortSide / 30, shortSide / 200, shortSide / 20);
            }
            if (btnStatusA == 1) {
                facebook_Params.setMargins(shortSide / 70, shortSide / 30, shortSide / 200, shortSide / 20);
            }
            facebook_Params.width = longSide * 141 / 598;
            facebook_Params.height = shortSide * 23 / 168;
        }
        facebook.setLayoutParams(facebook_Params);
        contentLayout2.addView(facebook);
        // Opens btnUrlC the same way as the A button.
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse(btnUrlC);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        });

    }



    /**
     * Saves token, page and payload, then for page 0 registers the verify callback and parses the
     * binding JSON, or for page 1 parses the gift JSON, and returns a freshly built tree. The
     * form's buttons can send requests only after a page-0 call, since only that path creates the
     * HTTP client before they exist.
     */
    public View createView(int selectedPage, String jsonData, String token) {
        this.token = token;
        this.selectedPage = selectedPage;
        this.jsonData = jsonData;
        if (this.selectedPage == 0)
        {
            setupVerifyCallback();
            parseMainJson(jsonData, this.selectedPage);
            Log.d("jsonData","Data =  "+ jsonData);
        }
        if (this.selectedPage == 1) {
            parseGiftJson(jsonData, this.selectedPage);
        }
        return getView();
    }

    /**
     * Builds a new content tree on every call, in place of the last one. rootLayout, giftContainer
     * and progressBar are created once and reused.
     */
    public View getView() {
        return buildView(selectedPage);
    }

    /**
     * Told 899 once the phone is bound.
     */
    public static interface Callback {
        /**
         * message carries the server text of the bind result.
         */
        void onResult(int code, String message);
    }
}
