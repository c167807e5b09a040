/*
 * Shows a birthday-gift dialog with a gift code that can be copied and a checkbox for not showing
 * the dialog again. The constructor reads the display texts from a Bundle and sizes the window
 * from banner dimensions computed for the screen. It then builds the view tree through
 * createContent and createData and attaches an SdkState response listener. The close button reads
 * dontShowAgain, which the checkbox row toggles, to decide whether to save the current year and
 * month through UserDataStore. A successful CheckBirthdaySerial response rebuilds the content, and
 * any other code shows its message as a toast.
 */
package com.aldatia.toollist_three.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldatia.common.AndroidUtils;
import com.aldatia.login.UserDataStore;
import com.aldatia.vip.ApiAction;
import com.aldatia.niceplaygb.LoadingDialog;
import com.aldatia.vip.SdkState;
import com.aldatia.toollist_three.vip.BindingView;

import java.util.Calendar;

public class BirthdayGiftDialog extends Dialog{

    public static interface ResultListener{
        public void onResult(int responseCode, String message);
    }
    /**
     * Compared with layoutPosition in createData: horizontal puts the code label left of the code
     * box and the copy button right of it, while vertical puts the label above the box, aligned to
     * its left edge.
     */
    public static int LAYOUT_VERTICAL = 1;
    public static int LAYOUT_HORIZONTAL = 2;
    private static int DEFAULT_LAYOUT = LAYOUT_HORIZONTAL;
    private ResultListener listener = null;
    private SdkState sdkState = null;
    private LoadingDialog loadingDialog = null;
    /**
     * Starts true, and each tap on the checkbox row flips it. The close button saves the year and
     * month only when it is false, which happens after an odd number of taps.
     */
    private boolean dontShowAgain = true;
    private boolean checker = false;
    /**
     * -1 until the constructor sets it. A value equal to neither layout constant adds no placement
     * rule, so the code label and copy button fall back to the top-left corner of their
     * RelativeLayout row.
     */
    private int layoutPosition = -1;
    private int dialogLayout = 0;
    /**
     * Set in createContent and passed as the sample text to every BindingView.fitTextSize call in
     * createData.
     */
    private String sampleText = "";
    private boolean onclicked = false;
    /**
     * Both stay -1 until initDialogSize fills them from the banner sizes. The constructor applies
     * them to the window only when both are positive.
     */
    private int dialogHeight = -1 ;
    private int dialogWidth = -1 ;
    /**
     * The short side sets almost every child size and margin in createContent and createData, and
     * the long side sets only the copy button width.
     */
    private int bannerShortSide = -1;
    private int bannerLongSide = -1;
    private String birthdayText1= "";
    private String birthdayText2= "";
    private String birthdayText3= "";
    private String birthdayText4= "";
    private String birthdayText5= "";
    private String buttonText1= "";
    private String gift= "";
    private String buttonText3= "";
    private String buttonText4= "";
    private float widthScale = 0;
    private float heightScale = 0 ;
    private float textScale = 0;
    private RelativeLayout relative = null ;
    private LinearLayout lineRoot = null ;
    private RelativeLayout relativeLayout = null;
    private ImageView checkIcon = null;
    private Activity context;

    /**
     * mode is stored as dialogLayout and b as onclicked. outExtra is read directly by getTexts, so
     * it must not be null. Texts and sizes are loaded before createContent builds the views
     * because the views use them. requestWindowFeature must come before the setContentView call
     * inside createContent.
     */
    public BirthdayGiftDialog(Activity ctx,int mode,boolean b, Bundle outExtra,int layoutPosition,int themeResId,ResultListener listener) {
        super(ctx, themeResId);
        dialogLayout = mode;
        this.context = ctx;
        this.layoutPosition = layoutPosition;
        this.onclicked=b;
        this.listener=listener;
        getTexts(outExtra);
        initDialogSize();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        createContent();
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // If BannerSizer produced no positive size, the window keeps the size given by the theme.
        if (dialogWidth > 0 && dialogHeight > 0) {
            params.width = dialogWidth;
            params.height = dialogHeight;
        }
        params.gravity = Gravity.CENTER;
        // Together with FLAG_DIM_BEHIND below, this dims whatever is behind the dialog to 40
        // percent.
        params.dimAmount = 0.4F;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initHttpClient();
    }
    /**
     * Creates the SdkState only if there is none yet, then installs the response listener. On
     * every response the listener first dismisses the loading dialog if it is showing. A code
     * other than 1 then shows the message as a toast. Code 1 from CheckBirthdaySerial rebuilds the
     * content, and code 1 from any other API does nothing more.
     */
    private void initHttpClient() {
        Log.e("", "createVIPHttpClient");
        if(sdkState==null){
            sdkState= new SdkState(context);
        }
        sdkState.setResponseListener(new SdkState.ResponseListener() {
            @Override
            public void onResponse(int code,String message,String json, int api) {
                Log.e("NPVIPLog","Code = "+code);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Here a code of 1 counts as success. The toast is posted through runOnUiThread so
                // it is created on the UI thread, whichever thread delivers the response.
                if (code != 1) {
                    Runnable toastRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                    };
                    context.runOnUiThread(toastRunnable);
                }else if(api == ApiAction.CheckBirthdaySerial.getCode()){

                    // Builds a fresh view tree and calls setContentView again, which replaces the
                    // previous views. dontShowAgain keeps its current value, while the new
                    // checkbox image starts unticked.
                    createContent();
                }
            }
        });
    }
    /**
     * A key missing from the Bundle falls back to the built-in default given next to it. Watch the
     * mapping: "GiftTitle" feeds the label beside the code, "Gift" is the code that is shown and
     * copied, "Checknotshow" is the checkbox caption, and "GiftName" is appended to the heading.
     */
    private void getTexts(Bundle outExtra) {
        birthdayText1=outExtra.getString("BirthdayText1","XXXGAMEHUB祝您生日快樂~!");
        birthdayText2=outExtra.getString("BirthdayText2","GAMEHUB準備了生日禮物：");
        birthdayText3=outExtra.getString("GiftTitle","生日禮物序號：");
        birthdayText4=outExtra.getString("BirthdayText4","一個序號只能兌換一次。");
        birthdayText5=outExtra.getString("BirthdayText5","這是您的專屬禮物請不要提供給別人喔");
        buttonText1=outExtra.getString("copy","拷貝");
        gift=outExtra.getString("Gift","xxxxxxxxxx");
        buttonText3=outExtra.getString("Checknotshow","已兌換獎勵了，本月不再顯示");
        buttonText4=outExtra.getString("GiftName","TEST123456789");
    }
    /**
     * Below API 11 it writes through the older text ClipboardManager, and otherwise as plain-text
     * ClipData with the given label. It then reads the clipboard back through getClipboardText. An
     * empty read-back shows the copy_err toast, and any other result shows copy_success.
     */
    private void copyToClipboard(String label, String text) {
        if(android.os.Build.VERSION.SDK_INT < 11) {
            ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setText(text);
        }else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }
        if(getClipboardText().length() == 0) context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, AndroidUtils.getString(context,"copy_err"), Toast.LENGTH_LONG).show();
            }
        });
        else context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, AndroidUtils.getString(context,"copy_success"), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Always passes the longer screen side first to BannerSizer. It then assigns the banner's long
     * and short sides to width and height so the dialog follows the screen orientation. For
     * example, a 1080x1920 portrait screen calls computeSizes with 1920 and 1080, and the dialog
     * is the short side wide and the long side tall. A square screen takes the landscape branch.
     */
    private void initDialogSize() {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int deviceWPixels = dm.widthPixels;
        int deviceHPixels = dm.heightPixels;

        // 取得banner尺寸，並設定到dialog上
        Bundle sizeResult;
        if (deviceHPixels > deviceWPixels) {
            sizeResult = BannerSizer.computeSizes("", deviceHPixels, deviceWPixels);
        } else {
            sizeResult = BannerSizer.computeSizes("", deviceWPixels, deviceHPixels);
        }
        // getInt returns 0 for a missing key. The window would then keep the theme size, and the
        // children sized from these values would get zero sizes.
        bannerShortSide = sizeResult.getInt("bannershortside");
        bannerLongSide = sizeResult.getInt("bannerlongside");
        Log.d("vip", "bannershortside = " + this.bannerShortSide + " , bannerlongside = " + this.bannerLongSide);

        if (deviceHPixels > deviceWPixels) {
            // 視窗是直向的
            this.dialogWidth = bannerShortSide;
            this.dialogHeight = bannerLongSide;
        } else {
            // 視窗是橫向的
            this.dialogWidth = bannerLongSide;
            this.dialogHeight = bannerShortSide;
        }
    }
    /**
     * Wraps everything in a full-screen RelativeLayout. Centred in it is a vertical column of
     * dialogWidth by dialogHeight with the background image. The column holds a top bar with the
     * close button on its right, then a weight-1 area filled by createData. For example, with a
     * 660 px short side the bar is 120 px tall with a 22 px bottom margin, and the close button is
     * 47 px square. Each call creates new views and ends with setContentView.
     */
    private void createContent(){
        sampleText = " 安安你好";
        relative = null ;
        relative = new RelativeLayout(context);
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relative.setLayoutParams(linearParams);
        lineRoot = null ;
        lineRoot = new LinearLayout(context);
        linearParams = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
        linearParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        lineRoot.setLayoutParams(linearParams);
        lineRoot.setOrientation(LinearLayout.VERTICAL);
        lineRoot.setBackgroundResource(ResourceHelper.getDrawableId(context,"birthgift_bg_land"));
        relative.addView(lineRoot);

        RelativeLayout relativeTopDialog = new RelativeLayout(context);
        linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ((bannerShortSide * 2) / 11));
        linearParams.setMargins(0, 0, 0, (bannerShortSide/30));
        relativeTopDialog.setLayoutParams(linearParams);
        lineRoot.addView(relativeTopDialog);

        ImageButton closeButton = new ImageButton(context);
        RelativeLayout.LayoutParams addParams = new RelativeLayout.LayoutParams((bannerShortSide/ 14), (bannerShortSide/ 14));
        addParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addParams.setMargins(0, 0, (bannerShortSide / 80), 0  );
        closeButton.setLayoutParams(addParams);
        closeButton.setBackgroundResource(ResourceHelper.getDrawableId(context,"vip_clear"));
        relativeTopDialog.addView(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only when the box has been ticked (dontShowAgain is false) does it clear the
                // stored year and month and save the current ones. Calendar.MONTH counts from 0,
                // so it adds 1 to store 1 to 12. The dialog is dismissed in both cases.
                if (!dontShowAgain) {
                    Calendar calendar = Calendar.getInstance();
                    final int year = calendar.get(Calendar.YEAR);
                    final  int month =calendar.get(Calendar.MONTH) + 1;
                    UserDataStore.clearBirthGiftYear(context);
                    UserDataStore.clearBirthGiftMonth(context);
                    UserDataStore.setBirthGiftYear(context, Integer.toString(year));
                    UserDataStore.setBirthGiftMonth(context, Integer.toString(month));
                }
                BirthdayGiftDialog.this.dismiss();
            }
        });
        relativeLayout = null;
        relativeLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets this area fill the column height left below the top bar.
        weightParams.weight = 1;
        relativeLayout.setLayoutParams(weightParams);
        lineRoot.addView(relativeLayout);
        relativeLayout.addView(createData());
        this.setContentView(relative);
    }
    /**
     * Builds the dialog body as a vertical column. From top to bottom it holds the bold heading, a
     * fixed-height row with the code box flanked by its label and copy button, the two-line
     * notice, and the clickable checkbox row. Every text size comes from BindingView.fitTextSize
     * against a fraction of the banner short side and is applied in pixels.
     */
    private ViewGroup createData(){
        LinearLayout lineMiddleDialog=new LinearLayout(context);
        RelativeLayout.LayoutParams middleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        middleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        lineMiddleDialog.setLayoutParams(middleParams);
        lineMiddleDialog.setOrientation(LinearLayout.VERTICAL);


        LinearLayout lineDialog = new LinearLayout(context);
        lineDialog.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) lineDialog.getLayoutParams()).weight = 1;
        lineDialog.setOrientation(LinearLayout.VERTICAL);
        lineMiddleDialog.addView(lineDialog);

        TextView top = new TextView(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(0, (bannerShortSide / 40), 0, (bannerShortSide / 50));
        top.setLayoutParams(linearParams);
        linearParams.gravity = Gravity.CENTER;
        top.setGravity(Gravity.CENTER);
        top.setText(birthdayText1 + "\n" + birthdayText2 + buttonText4);
        top.setTextColor(Color.parseColor("#000000"));
        // This 55f is replaced three lines down by the fitted pixel size.
        top.setTextSize(55f);
        top.setTypeface(Typeface.DEFAULT_BOLD);
        // The target is bannerShortSide/14, for example 47 for a 660 px short side. The resulting
        // newSize is also used for the code text and its label so the three match.
        float newSize = BindingView.fitTextSize(top, (bannerShortSide/14), sampleText);
        top.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        lineDialog.addView(top);

        RelativeLayout topDialog = new RelativeLayout(context);
        // The code row is 1/8 of the short side tall, for example 82 px for a 660 px short side.
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (bannerShortSide / 8));
        topDialog.setLayoutParams(linearParams);
        lineDialog.addView(topDialog);

        FrameLayout middleFrame = new FrameLayout(context);
        // The generated id lets the label and the copy button position themselves against this box
        // with LEFT_OF, RIGHT_OF and ABOVE.
        middleFrame.setId(FrameLayout.generateViewId());
        middleFrame.setBackgroundResource(ResourceHelper.getDrawableId(context,"vip_btn"));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        middleFrame.setLayoutParams(params);
        topDialog.addView(middleFrame);

        final TextView buttonTextView = new TextView(context);
        buttonTextView.setFocusable(false);
        buttonTextView.setFocusableInTouchMode(false);
        buttonTextView.setTextColor(Color.parseColor("#2E2E2E"));
        buttonTextView.setBackground(null);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        params2.setMargins((bannerShortSide / 60), 0, bannerShortSide / 60, 0);
        buttonTextView.setLayoutParams(params2);
        // Keeps the gift code on a single line inside the box.
        buttonTextView.setSingleLine(true);
        buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        buttonTextView.setText(gift);
        middleFrame.addView(buttonTextView);

        TextView codeLabel = new TextView(context);
        codeLabel.setTextColor(Color.parseColor("#666666"));
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (layoutPosition == LAYOUT_HORIZONTAL) {
            params.addRule(RelativeLayout.LEFT_OF, middleFrame.getId());
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.setMargins(0, 0, bannerShortSide / 60, 0);
        } else if (layoutPosition == LAYOUT_VERTICAL) {
            params.setMargins(0, 0, 0, bannerShortSide / 60);
            params.addRule(RelativeLayout.ABOVE, middleFrame.getId());
            params.addRule(RelativeLayout.ALIGN_LEFT, middleFrame.getId());
        }
        codeLabel.setLayoutParams(params);
        codeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        codeLabel.setText(birthdayText3);
        topDialog.addView(codeLabel);

        Button buttonCopy = new Button(context);
        // The button is 1/11 of the long side wide and 1/10 of the short side tall.
        params = new RelativeLayout.LayoutParams((bannerLongSide/ 11), (bannerShortSide / 10));
        if (layoutPosition == LAYOUT_HORIZONTAL) {
            params.addRule(RelativeLayout.RIGHT_OF, middleFrame.getId());
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.setMargins((bannerShortSide / 60), 0, (bannerShortSide / 60), 0);
        } else if (layoutPosition == LAYOUT_VERTICAL) {
            params.setMargins(0, 0, 0, (bannerShortSide/60));
            params.addRule(RelativeLayout.RIGHT_OF, middleFrame.getId());
        }
        // These margins replace the ones set in either branch above. Both layouts therefore end up
        // with the same left and right margins and no bottom margin.
        params.setMargins((bannerShortSide/90),0, (bannerShortSide / 60), 0);
        buttonCopy.setLayoutParams(params);
        buttonCopy.setPadding(0, 0, 0, 0);
        buttonCopy.setTextSize(42f);
        buttonCopy.setBackground(context.getResources().getDrawable( AndroidUtils.getDrawableId(context, "btn_click_vip")));
        // The 42f above is overridden here by a size fitted to 1/16 of the short side.
        buttonCopy.setTextSize(TypedValue.COMPLEX_UNIT_PX, BindingView.fitTextSize(buttonCopy, (bannerShortSide / 16), sampleText));
        buttonCopy.setTextColor(Color.WHITE);
        buttonCopy.setText(buttonText1);
        buttonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies only when the displayed code is not empty, so an empty code never reaches
                // the clipboard.
                if (!(buttonTextView.getText().toString().compareTo("")==0||buttonTextView.getText().toString().length()==0)) {
                    copyToClipboard("GiftCopy",buttonTextView.getText().toString());
                }
            }
        });
        topDialog.addView(buttonCopy);

        LinearLayout bottomDialog = new LinearLayout(context);
        bottomDialog.setId(LinearLayout.generateViewId());
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(0,(bannerShortSide/90),0,(bannerShortSide / 90));
        linearParams.gravity = Gravity.CENTER;
        bottomDialog.setLayoutParams(linearParams);
        lineDialog.addView(bottomDialog);

        TextView bottomDialogData = new TextView(context);
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        linearParams.setMargins((bannerShortSide / 120), (bannerShortSide / 90), bannerShortSide / 120, (bannerShortSide / 60));
        bottomDialogData.setLayoutParams(linearParams);
        bottomDialogData.setGravity(Gravity.CENTER);
        linearParams.gravity = Gravity.CENTER;
        bottomDialogData.setText(birthdayText4 + "\n" + birthdayText5);
        bottomDialogData.setTextColor(Color.parseColor("#000000"));
        bottomDialogData.setTextSize(45f);
        // The notice uses the same 1/14 target as the heading, but its size is fitted separately
        // because it is its own view.
        bottomDialogData.setTextSize(TypedValue.COMPLEX_UNIT_PX, BindingView.fitTextSize(bottomDialogData, (bannerShortSide / 14), sampleText));
        bottomDialogData.setTypeface(Typeface.DEFAULT_BOLD);
        bottomDialog.addView(bottomDialogData);
        LinearLayout parantLayout = new LinearLayout(context);
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (bannerShortSide / 8));
        parantLayout.setLayoutParams(linearParams);
        parantLayout.setOrientation(LinearLayout.HORIZONTAL);
        parantLayout.setGravity(Gravity.CENTER);
        linearParams.gravity = Gravity.CENTER;
        // Tapping anywhere in the row swaps the checkbox image and flips dontShowAgain. The ticked
        // image goes with dontShowAgain being false.
        parantLayout.setClickable(true);
        parantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dontShowAgain) {
                    checkIcon.setImageDrawable(context.getResources().getDrawable( AndroidUtils.getDrawableId(context, "vipcheckbox_tick")));
                    dontShowAgain = false;
                } else {
                    checkIcon.setImageDrawable(context.getResources().getDrawable( AndroidUtils.getDrawableId(context, "vipcheckbox")));
                    dontShowAgain = true;
                }
            }
        });
        lineDialog.addView(parantLayout);

        // checkIcon is a field because the row's listener, created above, reads it when clicked.
        // It is assigned here, before any click can arrive.
        checkIcon = null;
        checkIcon = new ImageView(context);
        checkIcon.setImageDrawable(context.getResources().getDrawable( AndroidUtils.getDrawableId(context, "vipcheckbox")));
        checkIcon.setLayoutParams(new LinearLayout.LayoutParams((bannerShortSide / 15),
                (bannerShortSide / 15)));
        parantLayout.addView(checkIcon);

        TextView checkFont = new TextView(context);
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins((bannerShortSide / 40), 0, 0, 0);
        checkFont.setLayoutParams(linearParams);
        // The checkbox caption gets its own fitted size against 1/12 of the short side.
        float newSize1 = BindingView.fitTextSize(checkFont, (bannerShortSide / 12), sampleText);
        checkFont.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize1);
        checkFont.setTextColor(Color.parseColor("#2E2E2E"));
        checkFont.setGravity(Gravity.CENTER);
        linearParams.gravity = Gravity.CENTER;
        checkFont.setTypeface(Typeface.DEFAULT_BOLD);
        checkFont.setText(buttonText3);

        parantLayout.addView(checkFont);
        return lineMiddleDialog;


    }
     /**
      * Returns the clipboard text that copyToClipboard reads back after copying. That method
      * treats an empty string as a failed copy.
      */
     private String getClipboardText() {
         int sdk = Build.VERSION.SDK_INT;
         if (sdk < Build.VERSION_CODES.HONEYCOMB) {
             android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
             StringBuffer toastContents = new StringBuffer();
             for (int i = 0; i < clipboard.getPrimaryClip().getItemCount(); ++i) {
                 toastContents.append(clipboard.getPrimaryClip().getItemAt(i).getText());
             }
             return toastContents.toString();
         } else {
             ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
             return clipboard.getText().toString();
         }
     }
}
