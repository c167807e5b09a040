/*
 * Builds a customer-service panel as a stack of layers inside one FrameLayout: layer 1 is a
 * pull-to-refresh list of service entries, 3 and 7 are a WebView page, 4 is a list of question
 * types, 5 is a question form with up to three image attachments, and 6 shows the upload result.
 * onCreateView installs a single server callback, requests the list and builds layer 1. Each reply
 * returns through that callback, which dispatches on result code and API code to a parser that
 * builds the next layer on top of the ones below. Layer views are kept in fields and nulled when a
 * layer is torn down, and currentLayer tells the back button what to remove. The list must load
 * first, because buildToolList sets textSize and toolListView, which later layers use.
 */
package com.aldatia.toollist_three.banner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldatia.analytics.EventTracker;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.SessionState;
import com.aldatia.niceplaygb.LoadingDialog;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.model.ToolCell;
import com.aldatia.toollist_three.model.ToolNotice;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.ChildClickBlockLayout;
import com.aldatia.toollist_three.network.ConfirmDialog;
import com.aldatia.toollist_three.network.DateTimePickerFragment;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.network.ViewHelper;
import com.aldatia.toollist_three.vip.DataBindView;
import com.aldatia.toollist_three.vip.BindingView;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CustomerServiceFragment extends Fragment {
    private String logTag = "ToollistSuggest";
    /**
     * Host activity, set in onAttach. It is the Context for every view, dialog and request here,
     * so nothing can be built before the fragment is attached.
     */
    private Activity activity;
    /**
     * Pending file-chooser callback from the web page. While it is non-null, the next image-pick
     * result goes back to the page and not to the form's attachments.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * One request code serves both image picks, from the page's file chooser and from the form's
     * add button. onActivityResult tells them apart by whether filePathCallback is set.
     */
    private final int REQUEST_PICK_IMAGE = 566;
    /**
     * Request code for the storage-read permission. onRequestPermissionsResult acts only on this
     * code.
     */
    private final int REQUEST_PERMISSION = 599;
    /**
     * Banner size in pixels, read from the arguments in onCreate. Every width, height, margin and
     * text size in the layers is derived from these two values and the orientation.
     */
    private int bannerWidth, bannerHeight;
    /**
     * Size passed to the binding overlay. It stays -1 until onCreate reads arguments, and it is
     * the banner size swapped in landscape.
     */
    private int toolWidth = -1, toolHeight = -1;
    /**
     * Service entries parsed from the list reply and sorted by their Index. Each row's view tag is
     * a position in this list, so the list must not be reordered while those rows are shown.
     */
    private List<ToolNotice> toolItems = null;
    /**
     * Entry whose LinkType is "CSQuery". If several exist, the last one parsed is kept. Layer 7
     * and the result button read its title and URL, so they need a reply that contained such an
     * entry.
     */
    private ToolNotice csQueryItem = null;
    /**
     * Position of the last tapped row. The page layer and the binding overlay's result read it.
     */
    private int selectedItemIndex = -1;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * True from a pull-to-refresh until the list is rebuilt or the request fails. It tells the
     * list reply to replace the old rows rather than remove the first-load progress bar.
     */
    private boolean refreshing = false;
    /**
     * Configuration orientation from the arguments. Only landscape and portrait are handled; any
     * other value leaves sizes at zero and some layout params at null.
     */
    private int orientation;
    /**
     * Single root returned to the framework. Each layer container is added to it in turn, so later
     * layers draw over earlier ones until they are removed.
     */
    private FrameLayout rootLayer = null;
    /**
     * One container per layer number. Layer 7 reuses layer3Layout, so the back button and
     * handleUrlLoad tear both down the same way.
     */
    private RelativeLayout layer1Layout = null, layer3Layout = null, layer4Layout = null, layer5Layout = null, layer6Layout = null;
    /**
     * Content area of layers 1, 4, 5 and 6, placed below each layer's title bar.
     */
    private RelativeLayout listContainer = null, questionContainer = null, formLayer = null, resultLayer = null;
    /**
     * Spinner shown in layers 1 and 5 until their data arrives. It is set to null once removed, so
     * buildLayer creates a new one the next time either layer opens.
     */
    private ProgressBar progressBar = null;
    private ViewHelper helper = null;
    //Layer3
    private RelativeLayout webContainer = null;
    /**
     * Page view for layers 3 and 7. It is dropped when the page layer closes, so the next open
     * creates a new WebView.
     */
    private WebView webView = null;
    /**
     * Title of the tapped row. It is shown in the title bar of layers 3 to 6 and passed to the
     * binding overlay.
     */
    private String webTitle = "";
    /**
     * Vertical list of rows. Child clicks are blocked while a row's action runs and unblocked
     * again when that layer closes or the action is abandoned.
     */
    private ChildClickBlockLayout toolListView = null;
    /**
     * Number of the layer most recently built, or 4 after the form is cancelled. The back button
     * reads it at click time, not the number of the layer the button belongs to.
     */
    private int currentLayer = -1;
    /**
     * Title of layer 1, read from the "9sCs" argument.
     */
    private String bannerTitle = "";
    private ToolListHttpClient apiClient;
    /**
     * Question types from the server, each row holding a display name at [0] and a type code at
     * [1].
     */
    private String[][] questionTypes = null;
    /**
     * Blocking progress dialog shown while a request runs. The server callback dismisses it first
     * for every result.
     */
    private LoadingDialog loadingDialog = null;
    /**
     * Heading shown above the question-type buttons, taken from the "Title" of the question-type
     * reply.
     */
    private String formTitle = "";
    /**
     * Text size in pixels, fitted once in buildToolList and reused by the question-type view, the
     * form and the result view. It is 0 until the list has been built.
     */
    private float textSize = 0;
    private String selectedQuestionTypeName = "";
    /**
     * Code of the chosen question type. It is sent to fetch the form labels and again as the
     * form's QuestionType value.
     */
    private String selectedQuestionType = "";
    /**
     * Form labels and error messages from the service-info reply. It is null until that reply
     * arrives, so showing the form's messages and dialogs depends on it.
     */
    private Bundle serviceInfo = null;
    /**
     * Date text of the current form. The date picker writes into it and submit reads it.
     */
    private TextView dateText = null;
    private String serverId;
    /**
     * Row that holds attachment thumbnails. It is replaced each time the form is built, and
     * onActivityResult adds new thumbnails to the current row.
     */
    private LinearLayout attachmentContainer = null;
    /**
     * Base size for the form: a third of bannerHeight in landscape or of bannerWidth in portrait.
     * The description box, thumbnails, the add button and most form margins are fractions of it.
     */
    private int descSize = 0;
    /**
     * Time of the last accepted question-type tap, in milliseconds. isDoubleClick reads and
     * updates it.
     */
    private long lastClickTime;
    /**
     * Highest number of attachments. openImagePicker refuses to open the picker once the list
     * holds this many.
     */
    private final int MAX_IMAGES = 3;
    /**
     * Picked images, each a ToolCell built from the file path, its thumbnail container and its
     * delete button. It is reset to null on back and cancel, and uploaded with the form.
     */
    private List<ToolCell> attachments = null;
    /**
     * Values sent with the upload, keyed by the names that validateForm checks.
     */
    private Map<String, String> formData = null;
    private final String EMAIL_PATTERN = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$" ;
    /**
     * Horizontal scroller around the thumbnail row. It is scrolled to its right end after each new
     * thumbnail is added.
     */
    private HorizontalScrollView attachmentScroll = null;
    //Layer6
    private String resultMessage = "";
    /**
     * Overlay added over the root by the binding dialog's right button. Both the overlay's own
     * result and the question-type reply remove it from the root.
     */
    private View bindingView = null;

    /**
     * Keeps every navigation inside the app. Each URL is first checked for the close address, then
     * loaded into the same view, and also handed to an outside viewer when it ends in ".pdf".
     * Returning true tells the WebView that the app has handled the load.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        // Request-based variant, used on API 24 and up. The String variant below serves older
        // versions, and both take the same three steps.
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The close check runs first. It can remove the page layer and null the webView field,
            // which is why the load below goes through the view parameter.
            handleUrlLoad(request.getUrl().toString());
            view.loadUrl(request.getUrl().toString());
            openPdf(request.getUrl().toString());
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handleUrlLoad(url);
            view.loadUrl(url);
            openPdf(url);
            return true;
        }
    };

    /**
     * Answers the page's file input with the same image picker the form uses. Returning true
     * commits to calling the callback later, which onActivityResult does with the picked URI or
     * with null.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                WebChromeClient.FileChooserParams params) {
            filePathCallback = callback;
            openImagePicker();
            return true;
        }
    };

    /**
     * Returns the largest power of two that still leaves both halved dimensions at or above the
     * requested size. With 3000x2000 and 800x800, the halves are 1500x1000; 1500/1 and 1000/1 both
     * reach 800, so the result becomes 2; then 1500/2 = 750 is below 800 and the loop stops,
     * giving 2. With 700x900, the halves 350x450 already fall short, so the result stays 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options op, int reqWidth, int reqHeight) {
        final int height = op.outHeight;
        final int width = op.outWidth;
        int inSampleSize = 1;

        Log.d(logTag, "height = " + height + " , width = " + width);

        // No down-sampling is needed when the image fits within the requested size in both
        // dimensions.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width at least the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        Log.d(logTag, "inSampleSize = " + inSampleSize);

        return inSampleSize;
    }

    /**
     * Adds the container for the given layer onto the root, then a centred vertical column holding
     * a title bar (with a back button above layer 1), then a content area that fills the rest.
     * Layers 4 and 6 get their content at once, while layers 1 and 5 get a spinner until their
     * reply arrives. Lower layers are never removed here, so a new layer simply covers them. The
     * method always returns rootLayer, and only onCreateView uses that value.
     */
    private View buildLayer(int layer) {
        Log.d(logTag, "currentBoardLayer = " + layer);
        currentLayer = layer;
        FrameLayout.LayoutParams rootFl;
        RelativeLayout.LayoutParams rootRl, orientRl, titleLr, titlebtnRl, titleTextRl, webviewRl, progressbarRl;
        LinearLayout.LayoutParams listContainerLl, webContainerLl, questionContainerLl, formLayerLl, resultLayerLl;

        // The root is created once and reused. Only layer 1 sets its size, so the other layers
        // depend on layer 1 having been built first.
        if (layer == 1) {
            if (rootLayer == null) {
                rootLayer = new FrameLayout(activity);
            }
            rootFl = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
            rootLayer.setLayoutParams(rootFl);
        }

        // Each layer container is reused if it still exists and is added to the root last, which
        // puts it above every layer already there. Numbers other than 1 and 3 to 7 get no
        // container, and the column built below then has no parent.
        switch (layer) {
            case 1:
                if (layer1Layout == null) {
                    layer1Layout = new RelativeLayout(activity);
                }
                rootRl = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
                layer1Layout.setLayoutParams(rootRl);
                layer1Layout.setBackgroundColor(Color.parseColor("#F4F4F4"));
                rootLayer.addView(layer1Layout);
                break;
            case 3:
            case 7:
                if (layer3Layout == null) {
                    layer3Layout = new RelativeLayout(activity);
                }
                rootRl = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
                layer3Layout.setLayoutParams(rootRl);
                layer3Layout.setBackgroundColor(Color.parseColor("#F4F4F4"));
                rootLayer.addView(layer3Layout);
                break;
            case 4:
                if (layer4Layout == null) {
                    layer4Layout = new RelativeLayout(activity);
                }
                rootRl = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
                layer4Layout.setLayoutParams(rootRl);
                layer4Layout.setBackgroundColor(Color.parseColor("#F4F4F4"));
                rootLayer.addView(layer4Layout);
                break;
            case 5:
                if (layer5Layout == null) {
                    layer5Layout = new RelativeLayout(activity);
                }
                rootRl = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
                layer5Layout.setLayoutParams(rootRl);
                layer5Layout.setBackgroundColor(Color.parseColor("#F4F4F4"));
                rootLayer.addView(layer5Layout);
                break;
            case 6:
                if (layer6Layout == null) {
                    layer6Layout = new RelativeLayout(activity);
                }
                rootRl = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
                layer6Layout.setLayoutParams(rootRl);
                layer6Layout.setBackgroundColor(Color.parseColor("#F4F4F4"));
                rootLayer.addView(layer6Layout);
                break;
            default:
                break;
        }


        LinearLayout orientLayout = new LinearLayout(activity);
        // Column width is nine tenths of the banner width in integer maths: 1080 - 1080/10 = 972
        // pixels, centred in the layer.
        orientRl = new RelativeLayout.LayoutParams(bannerWidth - (bannerWidth/10), bannerHeight);
        orientRl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        orientLayout.setLayoutParams(orientRl);
        orientLayout.setOrientation(LinearLayout.VERTICAL);

        switch (layer) {
            case 1:
                layer1Layout.addView(orientLayout);
                break;
            case 3:
            case 7:
                layer3Layout.addView(orientLayout);
                break;
            case 4:
                layer4Layout.addView(orientLayout);
                break;
            case 5:
                layer5Layout.addView(orientLayout);
                break;
            case 6:
                layer6Layout.addView(orientLayout);
                break;
            default:
                break;
        }

        RelativeLayout titleLayout = new RelativeLayout(activity);
        titleLayout.setBackgroundResource(ResourceHelper.getResId(activity, "titie"));

        // Title bar height is 2/11 of bannerHeight in landscape and of bannerWidth in portrait,
        // for example 1080 * 2 / 11 = 196 pixels.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                titleLr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight * 2 / 11);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                titleLr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerWidth * 2 / 11);
                break;
            default:
                titleLr = null;
                break;
        }
        titleLayout.setLayoutParams(titleLr);

        orientLayout.addView(titleLayout);

        // Every layer above 1 gets a back button. Its square side is 2/23 of the same dimension,
        // for example 1080 * 2 / 23 = 93 pixels.
        if (layer != 1) {
            ImageButton previousButton = new ImageButton(activity);
            previousButton.setBackgroundResource(ResourceHelper.getResId(activity, "btn_prev"));
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    titlebtnRl = new RelativeLayout.LayoutParams(bannerHeight * 2 / 23, bannerHeight * 2 / 23);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    titlebtnRl = new RelativeLayout.LayoutParams(bannerWidth * 2 / 23, bannerWidth * 2 / 23);
                    break;
                default:
                    titlebtnRl = null;
                    break;
            }

            titlebtnRl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            titlebtnRl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            previousButton.setLayoutParams(titlebtnRl);
            // Acts on currentLayer at click time. From 3 or 7 it closes the page; from 4 it closes
            // the question types; from 5 it closes only the form and steps back to 4; from 6 it
            // removes layers 4, 5 and 6 at once. Any other value leaves everything as it is.
            // Attachments are dropped before any of these branches run.
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachments = null;
                    if ((currentLayer == 3) || (currentLayer == 7)) {
                        // Rows are unblocked before the early return, so the list becomes usable
                        // again even when the layer is already gone.
                        toolListView.setChildClickable(true);
                        if (layer3Layout == null) {
                            return;
                        }
                        rootLayer.removeView(layer3Layout);
                        if (layer3Layout != null) {
                            layer3Layout.removeAllViews();
                            layer3Layout = null;
                        }

                        if (webContainer != null) {
                            webContainer.removeAllViews();
                            webContainer = null;
                        }

                        if (webView != null) {
                            try {
                                // onPause is reached through reflection, and any failure is only
                                // logged. The field is nulled either way, so the next page layer
                                // creates a fresh WebView.
                                Class.forName("android.webkit.WebView")
                                        .getMethod("onPause")
                                        .invoke(webView);
                            } catch (Exception e) {
                                Log.i(logTag, e.toString());
                            }
                            webView = null;
                        }

                    } else if (currentLayer == 4) {
                        toolListView.setChildClickable(true);
                        if (layer4Layout == null) {
                            return;
                        }
                        rootLayer.removeView(layer4Layout);
                        if (layer4Layout != null) {
                            layer4Layout.removeAllViews();
                            layer4Layout = null;
                        }

                        if (questionContainer != null) {
                            questionContainer.removeAllViews();
                            questionContainer = null;
                        }
                    } else if (currentLayer == 5) {
                        if (layer5Layout == null) {
                            return;
                        }
                        rootLayer.removeView(layer5Layout);
                        if (layer5Layout != null) {
                            layer5Layout.removeAllViews();
                            layer5Layout = null;
                        }

                        if (formLayer != null) {
                            formLayer.removeAllViews();
                            formLayer = null;
                        }

                        // Returning here skips the reset to 1 below, so layer 4 stays on screen
                        // and the next back press removes it.
                        currentLayer = 4;
                        return;
                    } else if (currentLayer == 6) {
                        toolListView.setChildClickable(true);
                        if (layer4Layout != null) {
                            rootLayer.removeView(layer4Layout);
                            if (layer4Layout != null) {
                                layer4Layout.removeAllViews();
                                layer4Layout = null;
                            }

                            if (questionContainer != null) {
                                questionContainer.removeAllViews();
                                questionContainer = null;
                            }
                        }

                        if (layer5Layout != null) {
                            rootLayer.removeView(layer5Layout);
                            if (layer5Layout != null) {
                                layer5Layout.removeAllViews();
                                layer5Layout = null;
                            }

                            if (formLayer != null) {
                                formLayer.removeAllViews();
                                formLayer = null;
                            }
                        }

                        if (layer6Layout != null) {
                            rootLayer.removeView(layer6Layout);
                            if (layer6Layout != null) {
                                layer6Layout.removeAllViews();
                                layer6Layout = null;
                            }

                            if (resultLayer != null) {
                                resultLayer.removeAllViews();
                                resultLayer = null;
                            }
                        }
                    } else {
                        return;
                    }
                    // Reached after the page, question-type and result branches, all of which
                    // leave only the list showing.
                    currentLayer = 1;
                }
            });
            titleLayout.addView(previousButton);
        }

        TextView titleText = new TextView(activity);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_LANDSCAPE:
                // Title text is one end-ellipsized line, at most two thirds of the banner width.
                titleText.setMaxWidth(bannerWidth * 2 / 3);
                break;
            default:
                break;
        }

        // 53 sp is only the starting size. The size returned by fitTextSize for the banner title,
        // with a target of bannerHeight/11 in landscape or bannerWidth/11 in portrait, replaces it
        // in pixels, and it stays 0 for an unknown orientation.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 53F);
        float titleTextSize = 0F;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                titleTextSize = BindingView.fitTextSize(titleText, bannerHeight / 11, bannerTitle);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                titleTextSize = BindingView.fitTextSize(titleText, bannerWidth / 11, bannerTitle);
                break;
            default:
                break;
        }
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        // Layer 1 shows the banner title, layers 3 to 6 the tapped row's title, and layer 7 the
        // title of the CSQuery entry.
        if (layer == 1) {
            titleText.setText(bannerTitle);
        } else if ((layer == 3) || (layer == 4) || (layer == 5) || (layer == 6)) {
            titleText.setText(webTitle);
        } else if (layer == 7) {
            titleText.setText(csQueryItem.getTitle());
        }

        titleText.setTextColor(Color.parseColor("#2E2E2E"));
        titleTextRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextRl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        titleText.setLayoutParams(titleTextRl);
        titleLayout.addView(titleText);

        // Each content area has weight 1, so it takes all the height below the title bar.
        if (layer == 1) {
            if (listContainer == null) {
                listContainer = new RelativeLayout(activity);
            }

            listContainerLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            listContainerLl.weight = 1.0f;
            listContainer.setLayoutParams(listContainerLl);
            orientLayout.addView(listContainer);

        } else if ((layer == 3) || (layer == 7)) {
            if (webContainer == null) {
                webContainer = new RelativeLayout(activity);
            }

            webContainerLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            webContainerLl.weight = 1.0f;
            webContainer.setLayoutParams(webContainerLl);
            orientLayout.addView(webContainer);

            // The WebView is created only when no page view is kept. A fresh view id is assigned
            // on every build.
            if (webView == null) {
                webView = new WebView(activity);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ResourceHelper.configureWebView(activity);
            }

            webView.setId(View.generateViewId());

            webviewRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(webviewRl);

            // JavaScript, zoom, content access and wide-viewport overview mode are switched on
            // before any URL is loaded.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.requestFocus();
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setKeepScreenOn(true);

            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);

            // Layer 3 opens the tapped row's URL, which is stored as its footer. Layer 7 opens the
            // CSQuery entry's URL.
            if (layer == 3) {
                webView.loadUrl(toolItems.get(selectedItemIndex).getFooter());
            } else if (layer == 7) {
                webView.loadUrl(csQueryItem.getFooter());
            }

            webContainer.addView(webView);

            EditText mInput = new EditText(activity);
            webContainer.addView(mInput);
            mInput.setVisibility(View.GONE);
            Log.d(logTag, "Language : " + getLocale(activity));
        } else if (layer == 4) {
            if (questionContainer == null) {
                questionContainer = new RelativeLayout(activity);
            }

            questionContainerLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            questionContainerLl.weight = 1.0f;
            questionContainer.setLayoutParams(questionContainerLl);
            orientLayout.addView(questionContainer);
        } else if (layer == 5) {
            if (formLayer == null) {
                formLayer = new RelativeLayout(activity);
            }

            formLayerLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            formLayerLl.weight = 1.0f;
            formLayer.setLayoutParams(formLayerLl);
            orientLayout.addView(formLayer);
        } else if (layer == 6) {
            if (resultLayer == null) {
                resultLayer = new RelativeLayout(activity);
            }

            resultLayerLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            resultLayerLl.weight = 1.0f;
            resultLayer.setLayoutParams(resultLayerLl);
            orientLayout.addView(resultLayer);
        }


        // Layers 1 and 5 wait for a reply and show a spinner, which buildToolList or
        // buildQuestionForm later removes. Layers 4 and 6 use data already received, so their
        // content is built at once.
        if ((layer == 1) || (layer == 5)) {
            if (progressBar == null) {
                progressBar = new ProgressBar(activity);
                Log.d(logTag, "new ProgressBar(mAct)");
            }
            progressBar.setId(View.generateViewId());
            progressbarRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressbarRl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            progressBar.setLayoutParams(progressbarRl);
            progressBar.setIndeterminateDrawable(getResources().getDrawable(ResourceHelper.getResId(activity, "toollsit_progress_round")));
            if (layer == 1) {
                listContainer.addView(progressBar);
            } else if (layer == 5) {
                formLayer.addView(progressBar);
            }
        } else if (layer == 4) {
            buildQuestionTypeView();
        } else if (layer == 6) {
            buildResultView();
        }

        return rootLayer;
    }


    // Android 4.4之後包含4.4的SDK, Android 4.0之後包含4.0的SDK
    private String getFilePathFromUri(Context context, Uri uri) {
        // From API 19 on, picked URIs may be document URIs, so they go through document
        // resolution. Older versions query the media data column directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getDocumentFilePath(context, uri);
        } else {
            return getDataColumn(uri, null, null);
        }
    }

    /**
     * Returns the media DATA column of the first matching row. The result is null when no row
     * matches, the cursor is null or the query throws. The cursor is closed in every case.
     */
    private String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = { column };

        try {
            cursor = activity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            // The path stays unknown when the query fails
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Matches URIs served by the system downloads document provider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Matches URIs served by the system media document provider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Turns a picked URI into a file path. A media document id such as "image:42" is split on ':'
     * and "42" is looked up by _ID among external images. A downloads document id is parsed as a
     * long and appended to the public downloads URI. A non-document content URI is queried
     * directly, and a file URI gives its own path. Every other case returns null.
     */
    @SuppressLint("NewApi")
    private String getDocumentFilePath(Context context, Uri uri) {
        String path = null;

        if (DocumentsContract.isDocumentUri(activity, uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);

            if (isMediaDocument(uri)) {
                String id = wholeID.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=?";
                path = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, new String[]{id});
            } else if (isDownloadsDocument(uri)) {
                path = getDataColumn(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(wholeID)), null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(uri, null, null);
        }

        else if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        }

        return path;
    }

    /**
     * Returns the error text for the first required entry that is null or empty, or "" when all
     * are filled. Keys not listed are skipped. The map is a HashMap, so when several fields are
     * empty, which message appears depends on iteration order. Email format is checked separately
     * by the caller.
     */
    private String validateForm (Map<String, String> values) {
        String error = "";
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if ((entry.getValue() == null) || (entry.getValue().toString().equals(""))) {
                if (entry.getKey().equals("ServerID")) {
                    error = serviceInfo.getString("ErrorForServerID");
                } else if (entry.getKey().equals("RoleID")) {
                    error = serviceInfo.getString("ErrorForRoleID");
                } else if (entry.getKey().equals("Email")) {
                    error = serviceInfo.getString("ErrorForEmail");
                } else if (entry.getKey().equals("ReturnContent")) {
                    error = serviceInfo.getString("ErrorForReturnContent");
                } else if (entry.getKey().equals("QuestionType")) {
                    error = serviceInfo.getString("ErrorForQuestionType");
                } else if (entry.getKey().equals("QuestionDate")) {
                    error = serviceInfo.getString("ErrorForQuestionDate");
                } else {
                    continue;
                }
                return error;
            }
        }

        return error;
    }

    /**
     * Creates the HTTP client once, then installs the one callback that receives every reply. This
     * must happen before any request is made.
     */
    private void setupApiCallback() {
        // 宣告ToolListHttpClient
        if (apiClient == null)
            apiClient = new ToolListHttpClient(activity);

        apiClient.setCustomerServiceCallback(new ToolListHttpClient.CustomerServiceCallback() {
            @Override
            public void onResult(int resultCode, String message, String responseContent, int api) {
                if ((loadingDialog != null) && (loadingDialog.isShowing())) {
                    loadingDialog.dismiss();
                }
                // Result codes: 1 success, dispatched by API; -2 from CheckBinded still opens the
                // page; -5 from upload shows the server message; -103 from question types asks for
                // binding. Any other code shows the raw number in a toast, and for the list it
                // also ends a refresh, whose rows stay shown.
                switch (resultCode) {
                    case 1:
                        if (api == ApiEndpoint.GetCustomerServicePage.getCode()) {
                            onToolListLoaded(responseContent, api);
                        } else if (api == ApiEndpoint.CSQuestionType.getCode()) {
                            onQuestionTypesLoaded(responseContent, api);
                            // After the binding flow's question-type request succeeds, the overlay
                            // is removed, but only if it is still a child of the root.
                            if (bindingView != null) {
                                if (bindingView.getParent() == rootLayer) {
                                    rootLayer.removeView(bindingView);
                                }
                            }
                        } else if (api == ApiEndpoint.GetCustomerServicesInfo.getCode()) {
                            onServiceInfoLoaded(responseContent, api);
                        } else if (api == ApiEndpoint.CSUploadPicture.getCode()) {
                            // The message is stored before layer 6 is built, because
                            // buildResultView reads resultMessage.
                            onUploadResult(responseContent, api);
                            buildLayer(6);
                        } else if (api == ApiEndpoint.CheckBinded.getCode()) {
                            // When the stored language reads 4 the page opens without the
                            // binding dialog.
                            if (UserDataStore.readLanguage(activity, true).equals("4")) {
                                buildLayer(3);
                            } else {
                                showBindingDialog();
                            }
                        }
                        break;
                    case -2:
                        if (api == ApiEndpoint.CheckBinded.getCode()) {
                            buildLayer(3);
                        }
                        break;
                    case -5:
                        if (api == ApiEndpoint.CSUploadPicture.getCode()) {
                            onUploadResult(responseContent, api);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        break;
                    case -103:
                        if (api == ApiEndpoint.CSQuestionType.getCode()) {
                            showBindingDialog();
                        }
                        break;
                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "callback code " + resultCode, Toast.LENGTH_LONG).show();
                            }
                        });
                        Log.d(logTag, "callback code default");
                        // Only the list request ends a refresh here, and the old rows stay on
                        // screen.
                        if (refreshing && (api == ApiEndpoint.GetCustomerServicePage.getCode())) {
                            refreshing = false;
                            refreshLayout.setRefreshing(false);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Request with empty key and value, used when the endpoint needs no extra parameter.
     */
    private void requestApi(ApiEndpoint api, int layer) {
        requestApiWithParams(api, layer, "", "");
    }

    /**
     * Every request in this class passes -1 as the layer. An empty string goes in the fourth
     * argument position, with the key and value forwarded after it.
     */
    private void requestApiWithParams(ApiEndpoint api, int layer, String key, String value) {
        apiClient.requestToolListWithParams(activity, api, layer, "", key, value);
    }

    // Closes the web page layer when the page navigates to the close address
    private void handleUrlLoad(String url) {
        // Only an exact match with the close address closes the page. Teardown matches the back
        // button's page branch, except that currentLayer is left unchanged.
        if (url.compareTo("https://service-webpage.example/Contact/Close") == 0) {
            toolListView.setChildClickable(true);
            if (layer3Layout != null) {
                rootLayer.removeView(layer3Layout);
                if (layer3Layout != null) {
                    layer3Layout.removeAllViews();
                    layer3Layout = null;
                }

                if (webContainer != null) {
                    webContainer.removeAllViews();
                    webContainer = null;
                }

                if (webView != null) {
                    try {
                        Class.forName("android.webkit.WebView")
                                .getMethod("onPause")
                                .invoke(webView);
                    } catch (Exception e) {
                        Log.i(logTag, e.toString());
                    }
                    webView = null;
                }
            }
        }
    }

    /**
     * Replaces the list with the entries under "Data" (read as text, then parsed as an array).
     * Index becomes the code, Title the title, LinkType the message and Url the footer. Entries
     * are sorted by code, so indexes 3, 1, 2 come out as 1, 2, 3. If parsing fails partway, the
     * entries read so far stay, unsorted.
     */
    private void onToolListLoaded(String responseContent, int api) {
        toolItems = null;
        toolItems = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(responseContent);
            JSONArray data = new JSONArray(json.getString("Data"));

            for (int i = 0; i < data.length(); i++) {
                ToolNotice item = new ToolNotice();
                item.setCode(data.getJSONObject(i).getInt("Index"));
                item.setTitle(data.getJSONObject(i).getString("Title"));
                item.setMessage(data.getJSONObject(i).getString("LinkType"));
                item.setFooter(data.getJSONObject(i).getString("Url"));
                toolItems.add(item);
                // Each CSQuery entry overwrites the previous one, so the last such entry in the
                // reply wins.
                if (data.getJSONObject(i).getString("LinkType").equals("CSQuery")) {
                    csQueryItem = item;
                }
            }

            Collections.sort(toolItems, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareIndex((ToolNotice) o1, (ToolNotice) o2);
                }

                public int compareIndex(ToolNotice p1, ToolNotice p2) {
                    // Ascending order by code, computed by subtraction.
                    return p1.getCode() - p2.getCode();
                }
            });
        } catch (Exception e) {
            Log.d(logTag, "Exception");
            Log.i(logTag, e.toString());
        }

        // On a refresh, the old refresh layout and its rows are discarded so that buildToolList
        // builds a new one in the emptied container.
        if (refreshing) {
            Log.d(logTag, "setRefreshing(false)");
            refreshLayout.setRefreshing(false);
            refreshLayout.removeAllViews();
            refreshLayout = null;
            listContainer.removeAllViews();
        }

        buildToolList();
    }

    /**
     * Builds a SwipeRefreshLayout holding a ScrollView, which holds the row list, with one row per
     * entry. Pulling down sets refreshing and re-requests the list, and the reply comes back
     * through onToolListLoaded. The refreshing check comes first in the condition, so the
     * progressBar field, nulled after the first load, is never read on a refresh.
     */
    private void buildToolList() {
        if ((!refreshing) && (listContainer.findViewById(progressBar.getId()) != null)) {
            listContainer.removeView(progressBar);
            progressBar = null;
        }

        refreshing = false;

        if (refreshLayout == null) {
            refreshLayout = new SwipeRefreshLayout(activity);
        }
        LinearLayout.LayoutParams refreshLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        refreshLl.weight = 1.0f;
        refreshLayout.setLayoutParams(refreshLl);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                requestApi(ApiEndpoint.GetCustomerServicePage, -1);
            }
        });

        listContainer.addView(refreshLayout);

        // 宣告ScrollView物件，並設定其版面配置
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        refreshLayout.addView(scrollView);

        // 宣告LinearLayout物件，並設定其版面配置
        toolListView = null;
        // A new row list is made each time. Back handlers and dialogs reach the newest one through
        // the field.
        toolListView = new ChildClickBlockLayout(activity);
        toolListView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        toolListView.setDividerDrawable(getResources().getDrawable(ResourceHelper.getResId(activity, "line")));
        toolListView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams servicePageSv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toolListView.setLayoutParams(servicePageSv);

        scrollView.addView(toolListView);

        // 建立服務項目
        TextView titleText = new TextView(activity);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        textSize = 0F;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // One text size, fitted to the first item's title at 1/14 of the short side, is
                // used for every row and later for levels 4, 5 and 6.
                textSize = BindingView.fitTextSize(titleText, bannerHeight / 14, toolItems.isEmpty() ? "" : toolItems.get(0).getTitle());
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                textSize = BindingView.fitTextSize(titleText, bannerWidth / 14, toolItems.isEmpty() ? "" : toolItems.get(0).getTitle());
                break;
            default:
                break;
        }

        int idx = 0;
        for (ToolNotice notice : toolItems) {
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setClickable(true);
            // set notice index to view tag, capture the index on item click
            container.setTag(idx);
            idx++;
            // Blocks the other rows, then branches on the entry's link type, ignoring case.
            // "Webview" opens the page layer at once. The two other types require binding to one
            // of two platforms; without it a notice is shown and the rows are unblocked. Otherwise
            // a loading dialog is shown and a request is sent, either for question types or for
            // the binding check, whose reply decides what opens next.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolListView.setChildClickable(false);
                    int index = (int)v.getTag();
                    selectedItemIndex = index;
                    Log.d(logTag, "Type : " + toolItems.get(index).getMessage());
                    if (toolItems.get(index).getMessage().compareToIgnoreCase("Webview") == 0) {
                        Log.d(logTag, "Language : " + getLocale(activity));
                        Log.d(logTag, "Url : " + toolItems.get(index).getFooter());
                        webTitle = toolItems.get(index).getTitle();
                        buildLayer(3);
                    } else if (toolItems.get(index).getMessage().compareToIgnoreCase("BananaCS") == 0) {
                        // hasPlatform returns 1 only for a bound platform. Both 0 (not bound) and
                        // -1 (unreadable stored list) lead to the notice.
                        if ((hasPlatform("GooglePlay") != 1) && (hasPlatform("FB") != 1)) {
                            toolListView.setChildClickable(true);
                            ConfirmDialog noPasswordDialog = new ConfirmDialog();
                            Bundle bundle = new Bundle();
                            bundle.putString("content", ResourceHelper.getResString(activity, "web_password_none2"));
                            bundle.putString("canterbtn", ResourceHelper.getResString(activity, "to_browser_btn_1"));
                            noPasswordDialog.setArguments(bundle);
                            noPasswordDialog.setListener(new ConfirmDialog.DialogListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            noPasswordDialog.show(activity.getFragmentManager(), "TAG");
                            return;
                        }
                        webTitle = toolItems.get(index).getTitle();
                        loadingDialog = null;
                        loadingDialog = LoadingDialog.create(activity);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        requestApi(ApiEndpoint.CSQuestionType, -1);
                    } else if (toolItems.get(index).getMessage().compareToIgnoreCase("CSQuery") == 0) {
                        if ((hasPlatform("GooglePlay") != 1) && (hasPlatform("FB") != 1)) {
                            toolListView.setChildClickable(true);
                            ConfirmDialog noPasswordDialog = new ConfirmDialog();
                            Bundle bundle = new Bundle();
                            bundle.putString("content", ResourceHelper.getResString(activity, "web_password_none2"));
                            bundle.putString("canterbtn", ResourceHelper.getResString(activity, "to_browser_btn_1"));
                            noPasswordDialog.setArguments(bundle);
                            noPasswordDialog.setListener(new ConfirmDialog.DialogListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            noPasswordDialog.show(activity.getFragmentManager(), "TAG");
                            return;
                        }
                        Log.d(logTag, "Language : " + getLocale(activity));
                        Log.d(logTag, "Url : " + toolItems.get(index).getFooter());
                        webTitle = toolItems.get(index).getTitle();
                        loadingDialog = null;
                        loadingDialog = LoadingDialog.create(activity);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        requestApi(ApiEndpoint.CheckBinded, -1);
                    }
                    container.setClickable(true);
                }
            });

            LinearLayout.LayoutParams containerSl = null;

            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    containerSl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Vertical row padding is 1/48 of bannerWidth in landscape and of bannerHeight
                    // in portrait, for example 1920 / 48 = 40 pixels.
                    container.setPadding(0, bannerWidth / 48, 0, bannerWidth / 48);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    containerSl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    container.setPadding(0, bannerHeight / 48, 0, bannerHeight / 48);
                    break;
                default:
                    containerSl = null;
                    break;
            }

            // Fixed 20-pixel side margins. They do not scale with the banner size.
            containerSl.setMargins(20, 0, 20, 0);
            container.setLayoutParams(containerSl);

            TextView mText = new TextView(activity);

            mText.setSingleLine(true);
            mText.setEllipsize(TextUtils.TruncateAt.END);

            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                case Configuration.ORIENTATION_LANDSCAPE:
                    mText.setMaxWidth(bannerWidth * 2 / 3);
                    break;
                default:
                    break;
            }

            // Every row uses the shared fitted size, so titles longer than the first entry's title
            // are cut off with an ellipsis at the maximum width.
            mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            LinearLayout.LayoutParams textSl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            textSl.setMargins(0, 0, 20, 0);

            mText.setLayoutParams(textSl);
            mText.setText(notice.getTitle());
            mText.setTextColor(Color.parseColor("#2E2E2E"));

            container.addView(mText);


            toolListView.addView(container);
        }
    }

    // 問題種類
    private void onQuestionTypesLoaded(String responseContent, int api) {
        // Reads the heading and the name/code pairs, then builds layer 4 from them. If parsing
        // fails, only a log line is written and no layer opens, while the loading dialog has
        // already been dismissed by the callback.
        try {
            JSONObject json = new JSONObject(responseContent);
            formTitle = json.getString("Title");
            JSONArray data = new JSONArray(json.getString("Data"));
            questionTypes = null;
            questionTypes = new String[data.length()][2];
            for (int i = 0; i < data.length(); i++) {
                questionTypes[i][0] = data.getJSONObject(i).getString("QuestionTypeName");
                questionTypes[i][1] = data.getJSONObject(i).getString("QuestionType");
            }

            buildLayer(4);
        } catch (Exception e) {
            Log.d(logTag, "Exception");
            Log.i(logTag, e.toString());
        }
    }

    // Checks whether the user's account is bound with the given platform
    private int hasPlatform(String platform) {
        // Returns 1 when the stored channel list, a JSON array of names, holds exactly the given
        // name, for example "B" in ["A","B"]. Returns 0 when nothing is stored or the name is
        // absent, and -1 when the stored text is not a JSON array.
        int isBind = 0, target = 1;

        if ((UserDataStore.readBindingChannel(activity, false).compareTo("") == 0) ||(UserDataStore.readBindingChannel(activity, false).length() == 0)) {
            return isBind;
        } else {
            String channels = UserDataStore.readBindingChannel(activity, true);
            try {
                JSONArray platforms = new JSONArray(channels);
                int size = platforms.length();
                for (int i = 0; i < size; i++) {
                    if (platforms.getString(i).compareTo(platform) == 0) {
                        return target;
                    }
                }
            } catch (Exception e) {
                return -1;
            }
            return isBind;
        }
    }

    /**
     * The whole string must match the pattern, so surrounding spaces make it fail.
     */
    private boolean isValidEmail(String email) {
        if (Pattern.matches(EMAIL_PATTERN, email)) {
            return true;
        }
        return false;
    }

    /**
     * Fills layer 4 with the heading, a thin rule and a scrollable column of buttons, one for each
     * question type. A tap on a button stores the chosen name and code, opens layer 5 with its
     * spinner, and requests the service info, whose reply builds the form.
     */
    private void buildQuestionTypeView() {
        LinearLayout questionTypeContainerLay = new LinearLayout(activity);
        questionTypeContainerLay.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams questionTypeContainerRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        questionTypeContainerLay.setLayoutParams(questionTypeContainerRl);

        TextView questionTypeTitle = new TextView(activity);
        LinearLayout.LayoutParams questionTypeTitleLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        questionTypeTitleLl.gravity = Gravity.CENTER_HORIZONTAL;
        int margin = 0;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Vertical margin is 1/50 of the short banner dimension for this orientation, for
                // example 1080 / 50 = 21 pixels.
                margin = bannerHeight / 50;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                margin = bannerWidth / 50;
                break;
            default:
                break;
        }

        questionTypeTitleLl.setMargins(0, margin, 0, margin);
        questionTypeTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        questionTypeTitle.setLayoutParams(questionTypeTitleLl);
        questionTypeTitle.setText(formTitle);
        questionTypeTitle.setTextColor(Color.BLUE);
        questionTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        questionTypeTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        questionTypeContainerLay.addView(questionTypeTitle);

        View questionTypeTitleLine = new View(activity);
        LinearLayout.LayoutParams questionTypeTitleLineLl = null;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Rule thickness is 1/400 of the same dimension, so 1080 gives 2 pixels, and
                // anything below 400 gives 0.
                questionTypeTitleLineLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight / 400);
                questionTypeTitleLine.setLayoutParams(questionTypeTitleLineLl);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                questionTypeTitleLineLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerWidth / 400);
                questionTypeTitleLine.setLayoutParams(questionTypeTitleLineLl);
                break;
            default:
                break;
        }
        questionTypeTitleLine.setBackgroundColor(Color.parseColor("#B3A26A"));
        questionTypeContainerLay.addView(questionTypeTitleLine);

        ScrollView questionTypeSv = new ScrollView(activity);
        questionTypeSv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        questionTypeContainerLay.addView(questionTypeSv);

        LinearLayout questionTypeList = new LinearLayout(activity);
        questionTypeList.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        questionTypeList.setDividerDrawable(getResources().getDrawable(ResourceHelper.getResId(activity, "line")));
        questionTypeList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams questionTypeListLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        questionTypeListLl.weight = 1.0f;
        questionTypeList.setLayoutParams(questionTypeListLl);
        questionTypeSv.addView(questionTypeList);

        for (int i = 0; i < questionTypes.length; i++) {
            final int idx = i;
            Button questionTypeBtn = new Button(activity);
            questionTypeBtn.setText(questionTypes[i][0]);

            LinearLayout.LayoutParams questionTypeBtnLl = null;
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // Button width is half of bannerWidth in landscape and half of bannerHeight in
                    // portrait.
                    questionTypeBtnLl = new LinearLayout.LayoutParams(bannerWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    questionTypeBtnLl = new LinearLayout.LayoutParams(bannerHeight / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
                    break;
                default:
                    break;
            }
            questionTypeBtnLl.setMargins(0, margin, 0, margin);
            questionTypeBtnLl.gravity = Gravity.CENTER_HORIZONTAL;
            questionTypeBtn.setLayoutParams(questionTypeBtnLl);
            questionTypeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            questionTypeBtn.setTextColor(Color.WHITE);
            questionTypeBtn.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getResId(getActivity(), "np_cs_btn_selector")));
            questionTypeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap within one second of an accepted tap is ignored, so a quick
                    // double tap cannot open two forms or send two requests.
                    if (!isDoubleClick()) {
                        selectedQuestionTypeName = questionTypes[idx][0];
                        selectedQuestionType = questionTypes[idx][1];

                        buildLayer(5);
                        requestApiWithParams(ApiEndpoint.GetCustomerServicesInfo, -1, "", selectedQuestionType);
                    }
                }
            });

            questionTypeList.addView(questionTypeBtn);

        }

        questionContainer.addView(questionTypeContainerLay);
    }

    /**
     * Only URLs ending in the exact lower-case ".pdf" are handed to an outside viewer. The WebView
     * has already been told to load the same URL.
     */
    private void openPdf(String url) {
        if (url.endsWith(".pdf")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Copies the first entry under "Data" into a fresh Bundle of labels and messages, then builds
     * the form. A missing key throws before buildQuestionForm runs, so the form is not built and
     * only the log records it.
     */
    private void onServiceInfoLoaded(String responseContent, int apiCode) {
        serviceInfo = null;
        serviceInfo = new Bundle();
        try {
            JSONObject json = new JSONObject(responseContent);
            JSONArray data = new JSONArray(json.getString("Data"));
            serviceInfo.putString("Type", data.getJSONObject(0).getString("Type"));
            serviceInfo.putString("ServerID", data.getJSONObject(0).getString("ServerID"));
            serverId = data.getJSONObject(0).getString("ServerID");
            Log.i(logTag, "serverID = " + serverId);
            serviceInfo.putString("RoleID", data.getJSONObject(0).getString("RoleID"));
            serviceInfo.putString("Email", data.getJSONObject(0).getString("Email"));
            serviceInfo.putString("Time", data.getJSONObject(0).getString("Time"));
            serviceInfo.putString("DescriptionTitle", data.getJSONObject(0).getString("DescriptionTitle"));
            serviceInfo.putString("DescriptionHint", data.getJSONObject(0).getString("DescriptionHint"));
            serviceInfo.putString("Picture", data.getJSONObject(0).getString("Picture"));
            serviceInfo.putString("File", data.getJSONObject(0).getString("File"));
            serviceInfo.putString("NoFile", data.getJSONObject(0).getString("NoFile"));
            serviceInfo.putString("FileHint", data.getJSONObject(0).getString("FileHint"));
            serviceInfo.putString("Submit", data.getJSONObject(0).getString("Submit"));
            serviceInfo.putString("Cancel", data.getJSONObject(0).getString("Cancel"));
            serviceInfo.putString("ErrorForServerID", data.getJSONObject(0).getString("ErrorForServerID"));
            serviceInfo.putString("ErrorForRoleID", data.getJSONObject(0).getString("ErrorForRoleID"));
            serviceInfo.putString("ErrorForEmail", data.getJSONObject(0).getString("ErrorForEmail"));
            serviceInfo.putString("ErrorForEmailForFormat", data.getJSONObject(0).getString("ErrorForEmailForFormat"));
            serviceInfo.putString("ErrorForQuestionType", data.getJSONObject(0).getString("ErrorForQuestionType"));
            serviceInfo.putString("ErrorForQuestionDate", data.getJSONObject(0).getString("ErrorForQuestionDate"));
            serviceInfo.putString("ErrorForReturnContent", data.getJSONObject(0).getString("ErrorForReturnContent"));
            serviceInfo.putString("ErrorForImageSize", data.getJSONObject(0).getString("ErrorForImageSize"));
            serviceInfo.putString("ErrorForImageCount", data.getJSONObject(0).getString("ErrorForImageCount"));
            serviceInfo.putString("ErrorForImageOther1", data.getJSONObject(0).getString("ErrorForImageOther1"));
            serviceInfo.putString("ErrorForImageOther2", data.getJSONObject(0).getString("ErrorForImageOther2"));

            serviceInfo.putString("SelectDate", data.getJSONObject(0).getString("SelectDate"));
            serviceInfo.putString("SelectTime", data.getJSONObject(0).getString("SelectTime"));
            serviceInfo.putString("Next", data.getJSONObject(0).getString("Next"));
            serviceInfo.putString("Confirm", data.getJSONObject(0).getString("Confirm"));
            serviceInfo.putString("ErrorForPermission1", data.getJSONObject(0).getString("ErrorForPermission1"));
            serviceInfo.putString("ErrorForPermission2", data.getJSONObject(0).getString("ErrorForPermission2"));

            buildQuestionForm();
        } catch (Exception e) {
            Log.d(logTag, "Exception");
            Log.i(logTag, e.toString());
        }

    }

    /**
     * Replaces layer 5's spinner with a scrollable form: question type (read only), server id,
     * role id, email, a date-time picker, description, pictures, and cancel and submit buttons.
     * Server id and role id are prefilled from LoginManager2. Rows are 1/7 of bannerHeight in
     * landscape or of bannerWidth in portrait tall, for example 1080 / 7 = 154 pixels.
     */
    private void buildQuestionForm() {

        // progressBar must be non-null here. It is, because the question-type button calls
        // buildLayer(5) before sending the request that leads here.
        if ((!refreshing) && (formLayer.findViewById(progressBar.getId()) != null)) {
            formLayer.removeView(progressBar);
            progressBar = null;
        }

        // An open event is logged every time the form is built.
        EventTracker eventCS = new EventTracker(activity);
        eventCS.logEvent("EventCSOpen");

        ScrollView questionFormSv = new ScrollView(activity);
        questionFormSv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout questionFormContainer = new LinearLayout(activity);
        questionFormContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        questionFormContainer.setDividerDrawable(getResources().getDrawable(ResourceHelper.getResId(activity, "line")));
        questionFormContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams questionFormContainerLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        questionFormContainer.setLayoutParams(questionFormContainerLl);
        questionFormSv.addView(questionFormContainer);

        LinearLayout questionTypeLay = new LinearLayout(activity);
        questionTypeLay.setOrientation(LinearLayout.HORIZONTAL);
        int rowHeight = 0;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                rowHeight = bannerHeight / 7;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                rowHeight = bannerWidth / 7;
                break;
            default:
                break;
        }
        LinearLayout.LayoutParams questionTypeLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        questionTypeLay.setLayoutParams(questionTypeLl);
        questionTypeLay.setGravity(Gravity.CENTER_VERTICAL);
        questionFormContainer.addView(questionTypeLay);

        TextView listTypeId = new TextView(activity);
        LinearLayout.LayoutParams listTypeIdLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listTypeId.setLayoutParams(listTypeIdLl);
        listTypeId.setTextColor(Color.RED);
        listTypeId.setText("*");
        listTypeId.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        questionTypeLay.addView(listTypeId);

        TextView listType = new TextView(activity);
        descSize = 0;
        int labelWidth, inputWidth, emailWidth;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Division happens before doubling: 1920 / 11 = 174, then times 2 = 348 pixels for
                // labels. In the same landscape case, inputs are 640, email is 960 and descSize is
                // 1080 / 3 = 360.
                labelWidth = bannerWidth / 11 * 2;
                inputWidth = bannerWidth / 3;
                emailWidth = bannerWidth / 2;
                descSize = bannerHeight / 3;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                labelWidth = bannerHeight / 11 * 2;
                inputWidth = bannerHeight / 4;
                emailWidth = bannerHeight / 4;
                descSize = bannerWidth / 3;
                break;
            default:
                labelWidth = 0;
                inputWidth = 0;
                emailWidth = 0;
                break;
        }
        LinearLayout.LayoutParams listTypeLl = new LinearLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        listType.setLayoutParams(listTypeLl);
        listType.setText(serviceInfo.getString("Type"));
        listType.setTextColor(Color.BLUE);
        listType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        questionTypeLay.addView(listType);

        TextView listTypeText = new TextView(activity);
        LinearLayout.LayoutParams listTypeTextLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listTypeText.setLayoutParams(listTypeTextLl);
        listTypeText.setText(selectedQuestionTypeName);
        questionTypeLay.addView(listTypeText);
        //Server ID
        LinearLayout serverIdLay = new LinearLayout(activity);
        serverIdLay.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams serverIdLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        serverIdLay.setLayoutParams(serverIdLl);
        serverIdLay.setGravity(Gravity.CENTER_VERTICAL);
        questionFormContainer.addView(serverIdLay);

        TextView serverIdId = new TextView(activity);
        LinearLayout.LayoutParams serverIdIdLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverIdId.setLayoutParams(serverIdIdLl);
        serverIdId.setTextColor(Color.RED);
        serverIdId.setText("*");
        serverIdId.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        serverIdLay.addView(serverIdId);

        TextView serverIdType = new TextView(activity);
        LinearLayout.LayoutParams serverIdTypeLl = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverIdType.setLayoutParams(serverIdTypeLl);
        serverIdType.setText(serviceInfo.getString("ServerID"));
        serverIdType.setTextColor(Color.BLUE);
        serverIdType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        serverIdLay.addView(serverIdType);

        final EditText serverInput = new EditText(activity);
        serverInput.requestFocus();
        serverInput.setBackgroundResource(AndroidUtils.getDrawableId(activity, "np_edittext_border"));
        LinearLayout.LayoutParams serverInputLl = new LinearLayout.LayoutParams(inputWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverInput.setLayoutParams(serverInputLl);
        serverInput.setSingleLine();

        serverInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        serverInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        serverInput.setText(LoginManager2.serverId);

        serverIdLay.addView(serverInput);

        LinearLayout roleIdLay = new LinearLayout(activity);
        roleIdLay.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams roleIdLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        roleIdLay.setLayoutParams(roleIdLl);
        roleIdLay.setGravity(Gravity.CENTER_VERTICAL);
        questionFormContainer.addView(roleIdLay);

        TextView roleIdId = new TextView(activity);
        LinearLayout.LayoutParams roleIdIdLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        roleIdId.setLayoutParams(roleIdIdLl);
        roleIdId.setTextColor(Color.RED);
        roleIdId.setText("*");
        roleIdId.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        roleIdLay.addView(roleIdId);

        TextView roleIdType = new TextView(activity);
        LinearLayout.LayoutParams roleIdTypeLl = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        roleIdType.setLayoutParams(roleIdTypeLl);
        roleIdType.setText(serviceInfo.getString("RoleID"));
        roleIdType.setTextColor(Color.BLUE);
        roleIdType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        roleIdLay.addView(roleIdType);

        final EditText roleInput = new EditText(activity);
        roleInput.setBackgroundResource(AndroidUtils.getDrawableId(activity, "np_edittext_border"));
        LinearLayout.LayoutParams roleInputLl = new LinearLayout.LayoutParams(inputWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        roleInput.setLayoutParams(roleInputLl);
        roleInput.setSingleLine();

        roleInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        roleInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        roleInput.setText(LoginManager2.roleId);

        roleIdLay.addView(roleInput);

        LinearLayout emailLay = new LinearLayout(activity);
        emailLay.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams emailLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        emailLay.setLayoutParams(emailLl);
        emailLay.setGravity(Gravity.CENTER_VERTICAL);
        questionFormContainer.addView(emailLay);

        TextView emailId = new TextView(activity);
        LinearLayout.LayoutParams emailIdLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emailId.setLayoutParams(emailIdLl);
        emailId.setTextColor(Color.RED);
        emailId.setText("*");
        emailId.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        emailLay.addView(emailId);

        TextView emailType = new TextView(activity);
        LinearLayout.LayoutParams emailTypeLl = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        emailType.setLayoutParams(emailTypeLl);
        emailType.setText(serviceInfo.getString("Email"));
        emailType.setTextColor(Color.BLUE);
        emailType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        emailLay.addView(emailType);

        final EditText emailInput = new EditText(activity);
        emailInput.setBackgroundResource(AndroidUtils.getDrawableId(activity, "np_edittext_border"));
        LinearLayout.LayoutParams emailInputLl = new LinearLayout.LayoutParams(emailWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        emailInput.setLayoutParams(emailInputLl);
        emailInput.setSingleLine();

        emailInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        emailLay.addView(emailInput);

        LinearLayout time = new LinearLayout(activity);
        time.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams timeLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        time.setLayoutParams(timeLl);
        time.setGravity(Gravity.CENTER_VERTICAL);
        questionFormContainer.addView(time);

        TextView timeId = new TextView(activity);
        LinearLayout.LayoutParams timeIdLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeId.setLayoutParams(timeIdLl);
        timeId.setTextColor(Color.RED);
        timeId.setText("*");
        timeId.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        time.addView(timeId);

        TextView timeType = new TextView(activity);
        LinearLayout.LayoutParams timeTypeLl = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeType.setLayoutParams(timeTypeLl);
        timeType.setText(serviceInfo.getString("Time"));
        timeType.setTextColor(Color.BLUE);
        timeType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        time.addView(timeType);

        LinearLayout timeBtn = new LinearLayout(activity);
        timeBtn.setClickable(true);
        timeBtn.setOrientation(LinearLayout.HORIZONTAL);
        timeBtn.setBackgroundResource(AndroidUtils.getDrawableId(activity, "np_edittext_border"));
        LinearLayout.LayoutParams timeBtnLl = new LinearLayout.LayoutParams(inputWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        timeBtn.setLayoutParams(timeBtnLl);
        // Opens a date-then-time picker labelled from serviceInfo. The chosen values are written
        // to dateText with no zero padding, so minute 5 appears as ":5", unlike the initial
        // "HH:mm" text.
        timeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("selectDateTitle", serviceInfo.getString("SelectDate"));
                bundle.putString("selectTimeTitle", serviceInfo.getString("SelectTime"));
                bundle.putString("selectDateBtn1", serviceInfo.getString("Next"));
                bundle.putString("selectDateBtn2", serviceInfo.getString("Confirm"));

                DateTimePickerFragment dateTimePickerFragment = DateTimePickerFragment.newInstance().withArguments(bundle);
                dateTimePickerFragment.withListener(new DateTimePickerFragment.DateTimeResultListener() {
                    @Override
                    public void onDateTimeSet(int requestCode, Bundle dateTime) {
                        int year = dateTime.getInt("year");
                        int month = dateTime.getInt("month");
                        int day = dateTime.getInt("day");

                        int hour = dateTime.getInt("hour");
                        int minute = dateTime.getInt("minute");

                        String date = String.format("%d-%d-%d %d:%d",year, month, day, hour, minute);
                        dateText.setText(date);
                    }
                });
                dateTimePickerFragment.show(activity.getFragmentManager(), "dialog");
            }
        });
        time.addView(timeBtn);

        // The date field starts with the current time as "yyyy-MM-dd HH:mm", so the QuestionDate
        // check passes unless the text is later replaced.
        Date cDate = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String todayDate = simpleDateFormat.format(cDate);

        dateText = null;
        dateText = new TextView(activity);
        dateText.setText(todayDate);

        timeBtn.addView(dateText);

        LinearLayout returnLayout = new LinearLayout(activity);
        returnLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams returnLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        returnLayout.setLayoutParams(returnLl);
        // Vertical padding is a tenth of descSize, for example 360 / 10 = 36 pixels.
        returnLayout.setPadding(0, descSize / 10, 0, descSize / 10);
        questionFormContainer.addView(returnLayout);

        TextView returnContentId = new TextView(activity);
        LinearLayout.LayoutParams returnContentIdLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        returnContentId.setLayoutParams(returnContentIdLl);
        returnContentId.setTextColor(Color.RED);
        returnContentId.setText("*");
        returnContentId.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        returnLayout.addView(returnContentId);

        TextView returnContentType = new TextView(activity);
        LinearLayout.LayoutParams returnContentTypeLl = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        returnContentType.setLayoutParams(returnContentTypeLl);
        returnContentType.setText(serviceInfo.getString("DescriptionTitle"));
        returnContentType.setTextColor(Color.BLUE);
        returnContentType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        returnLayout.addView(returnContentType);

        final EditText descInput = new EditText(activity);
        descInput.setBackgroundResource(AndroidUtils.getDrawableId(activity, "np_edittext_border"));
        LinearLayout.LayoutParams descInputLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, descSize);
        descInput.setLayoutParams(descInputLl);
        descInput.setGravity(Gravity.TOP);
        descInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        descInput.setHint(serviceInfo.getString("DescriptionHint"));
        descInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        returnLayout.addView(descInput);

        // Let the description box scroll by itself inside the form's ScrollView
        descInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false still lets the EditText handle the touch itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        LinearLayout image = new LinearLayout(activity);
        image.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams imageLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(imageLl);
        image.setPadding(0, descSize / 10, 0, descSize / 10);

        questionFormContainer.addView(image);

        LinearLayout photo = new LinearLayout(activity);
        photo.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams photoLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        photoLl.setMargins(0, 0, 0, descSize / 10);
        photo.setLayoutParams(photoLl);
        image.addView(photo);

        TextView photoId = new TextView(activity);
        LinearLayout.LayoutParams photoIdLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        photoId.setLayoutParams(photoIdLl);
        photoId.setTextColor(Color.RED);
        photoId.setText("*");
        photoId.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // INVISIBLE keeps the asterisk's width, so this row lines up with the required rows
        // without looking required. No attachment check exists in validateForm.
        photoId.setVisibility(View.INVISIBLE);
        photo.addView(photoId);

        TextView photoType = new TextView(activity);
        LinearLayout.LayoutParams photoTypeLl = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        photoType.setLayoutParams(photoTypeLl);
        photoType.setText(serviceInfo.getString("Picture"));
        photoType.setTextColor(Color.BLUE);
        photoType.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        photo.addView(photoType);

        LinearLayout addPhotoContainer = new LinearLayout(activity);
        addPhotoContainer.setOrientation(LinearLayout.HORIZONTAL);
        addPhotoContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams addPhotoContainerLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addPhotoContainer.setLayoutParams(addPhotoContainerLl);
        photo.addView(addPhotoContainer);

        Button addPhotoButton = new Button(activity);
        addPhotoButton.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getResId(getActivity(), "toollist_add")));
        // The add button is a square a quarter of descSize wide, for example 90 pixels.
        LinearLayout.LayoutParams addPhotoLl = new LinearLayout.LayoutParams(descSize / 4, descSize / 4);
        addPhotoLl.setMargins(0, 0, descSize / 10, 0);
        addPhotoButton.setLayoutParams(addPhotoLl);
        // On API 23 and up, if storage read permission is missing, an explanation dialog is shown
        // first. Its button asks for the permission, and a grant opens the picker from
        // onRequestPermissionsResult. Older versions go straight to the picker.
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Log.i(logTag, "SDK_INT > LOLLIPOP_MR1 check Permission");
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();

                        Log.i(logTag, "Request Permission from the User");
                        return;
                    }
                } else {
                    Log.i(logTag, "SDK_INT < LOLLIPOP_MR1 check Permission");
                }

                openImagePicker();
            }
        });
        addPhotoContainer.addView(addPhotoButton);

        RelativeLayout textLayout = new RelativeLayout(activity);
        textLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textLayoutLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayout.setLayoutParams(textLayoutLl);
        addPhotoContainer.addView(textLayout);

        TextView photoText = new TextView(activity);
        photoText.setText(serviceInfo.getString("FileHint"));
        photoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        RelativeLayout.LayoutParams photoTextRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        photoText.setLayoutParams(photoTextRl);
        textLayout.addView(photoText);

        // Scroller and thumbnail row are recreated with each form. Any earlier row is discarded.
        attachmentScroll = null;
        attachmentScroll = new HorizontalScrollView(activity);
        attachmentScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams attachmentScrollLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        attachmentScroll.setLayoutParams(attachmentScrollLl);
        image.addView(attachmentScroll);

        attachmentContainer = null;
        attachmentContainer = new LinearLayout(activity);
        attachmentContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams attachmentContainerLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        attachmentContainer.setLayoutParams(attachmentContainerLl);
        attachmentScroll.addView(attachmentContainer);

        //Submit and cancel
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams btnsLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
        btnsLl.setMargins(0, descSize / 10, 0, descSize / 10);
        btnsLl.gravity = Gravity.CENTER;
        buttons.setLayoutParams(btnsLl);
        buttons.setGravity(Gravity.CENTER);
        questionFormContainer.addView(buttons);

        Button cancel = new Button(activity);
        cancel.setText(serviceInfo.getString("Cancel"));
        cancel.setTextColor(Color.parseColor("#2E2E2E"));
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        cancel.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getResId(getActivity(), "toollist_cancel_btn")));
        LinearLayout.LayoutParams cancelLl = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelLl.setMargins(0, 0, descSize / 10, 0);
        cancel.setLayoutParams(cancelLl);
        buttons.addView(cancel);
        // Does the same as the back button on layer 5: attachments are dropped, the form layer is
        // removed, and currentLayer returns to 4. It does nothing if the form layer is already
        // gone.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachments = null;
                if (layer5Layout != null) {
                    rootLayer.removeView(layer5Layout);
                    if (layer5Layout != null) {
                        layer5Layout.removeAllViews();
                        layer5Layout = null;
                    }

                    if (formLayer != null) {
                        formLayer.removeAllViews();
                        formLayer = null;
                    }

                    currentLayer = 4;
                }
            }
        });

        Button submit = new Button(activity);
        submit.setText(serviceInfo.getString("Submit"));
        submit.setTextColor(Color.WHITE);
        submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        submit.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getResId(getActivity(), "toollist_submit_btn")));
        LinearLayout.LayoutParams submitLl = new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        submitLl.setMargins(descSize / 10, 0, 0, 0);
        submit.setLayoutParams(submitLl);
        // Collects the fields, URL-encoding description, server id and role id as UTF-8, while
        // email, type and date stay raw. Encoding does not make an empty value non-empty, so
        // validation still catches blanks. Then come the empty-field check, the email format
        // check, a loading dialog, and the upload on a new thread. The reply returns through the
        // callback: 1 opens layer 6, and -5 shows the server message.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    formData = null;
                    formData = new HashMap<>();
                    formData.put("QuestionType", selectedQuestionType);
                    formData.put("Email", emailInput.getText().toString());
                    formData.put("QuestionDate", dateText.getText().toString());
                    formData.put("ReturnContent", URLEncoder.encode(descInput.getText().toString(), "UTF-8"));
                    formData.put("ServerID", URLEncoder.encode(serverInput.getText().toString(), "UTF-8"));
                    formData.put("RoleID", URLEncoder.encode(roleInput.getText().toString(), "UTF-8"));

                    // The send event is logged before validation, so a tap that later fails
                    // validation is counted too.
                    EventTracker csSend = new EventTracker(activity);
                    csSend.logEvent("EventCSSend");

                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Exception = " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    });

                    return;
                }

                String error = validateForm(formData);

                if (!error.equals("")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        }
                    });

                    return;
                } else if (!isValidEmail(formData.get("Email"))) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, serviceInfo.getString("ErrorForEmailForFormat"), Toast.LENGTH_LONG).show();
                        }
                    });

                    return;
                } else {
                    loadingDialog = null;
                    loadingDialog = LoadingDialog.create(activity);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                }

                // With no pictures chosen, an empty list is uploaded rather than null.
                if (attachments == null) {
                    attachments = new ArrayList<>();
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        apiClient.uploadFile(ApiEndpoint.CSUploadPicture, attachments, formData);
                    }
                }).start();
            }
        });
        buttons.addView(submit);

        formLayer.addView(questionFormSv);
    }

    /**
     * Stores "Msg" from the upload reply. If parsing fails, the previous message is kept.
     */
    private void onUploadResult(String responseContent, int apiCode) {
        try {
            JSONObject json = new JSONObject(responseContent);
            resultMessage = json.getString("Msg");
        } catch (Exception e) {
            Log.d(logTag, "Exception");
            Log.i(logTag, e.toString());
        }
    }

    /**
     * Shows the upload message and one button labelled with the CSQuery entry's title. Margin is
     * 1/30 and button width 1/5 of the dimension chosen by orientation, for example 1920 / 5 = 384
     * pixels.
     */
    private void buildResultView() {
        int margin = 0;
        int marginLeft = 0, btnWidth = 0;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                margin = bannerHeight / 30;
                marginLeft = bannerWidth / 2;
                btnWidth = bannerWidth / 5;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                margin = bannerWidth / 30;
                marginLeft = bannerHeight / 2;
                btnWidth = bannerHeight / 5;
                break;
            default:
                break;
        }

        RelativeLayout resultMainContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams resultMainContainerRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        resultMainContainer.setLayoutParams(resultMainContainerRl);

        LinearLayout resultContainer = new LinearLayout(activity);
        resultContainer.setOrientation(LinearLayout.VERTICAL);
        resultContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams resultContainerRl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        resultContainer.setLayoutParams(resultContainerRl);
        resultMainContainer.addView(resultContainer);

        TextView resultText = new TextView(activity);
        resultText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams resultTextLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultTextLl.setMargins(0, margin, 0, margin);
        resultTextLl.gravity = Gravity.CENTER_HORIZONTAL;
        resultText.setLayoutParams(resultTextLl);
        resultText.setFocusable(false);
        resultText.setText(resultMessage);
        resultContainer.addView(resultText);

        Button btn = new Button(activity);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        btn.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getResId(getActivity(), "toollist_submit_btn")));
        LinearLayout.LayoutParams btnLl = new LinearLayout.LayoutParams(btnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(btnLl);
        btn.setText(csQueryItem.getTitle());
        resultContainer.addView(btn);

        // Opens layer 7 first and then removes layers 4, 5 and 6, which leaves the query page
        // directly over the list. currentLayer is then 7, so the next back press closes the page.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildLayer(7);
                if (layer4Layout != null) {
                    rootLayer.removeView(layer4Layout);
                    if (layer4Layout != null) {
                        layer4Layout.removeAllViews();
                        layer4Layout = null;
                    }

                    if (questionContainer != null) {
                        questionContainer.removeAllViews();
                        questionContainer = null;
                    }
                }

                if (layer5Layout != null) {
                    rootLayer.removeView(layer5Layout);
                    if (layer5Layout != null) {
                        layer5Layout.removeAllViews();
                        layer5Layout = null;
                    }

                    if (formLayer != null) {
                        formLayer.removeAllViews();
                        formLayer = null;
                    }
                }

                if (layer6Layout != null) {
                    rootLayer.removeView(layer6Layout);
                    if (layer6Layout != null) {
                        layer6Layout.removeAllViews();
                        layer6Layout = null;
                    }

                    if (resultLayer != null) {
                        resultLayer.removeAllViews();
                        resultLayer = null;
                    }
                }
            }
        });

        resultLayer.addView(resultMainContainer);
    }

    /**
     * The list is created if needed so its size can be checked. Below three attachments, the
     * system picker is started for images. At three, the count message from serviceInfo is shown
     * instead, and page requests count against the form's list too.
     */
    private void openImagePicker() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        if (attachments.size() < MAX_IMAGES) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, serviceInfo.getString("ErrorForImageCount"), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Non-cancelable explanation dialog. Its button requests storage read permission on API 23 and
     * up, then dismisses.
     */
    private void showPermissionDialog() {
        ConfirmDialog permissionErrorDialog = new ConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putString("content", serviceInfo.getString("ErrorForPermission2"));
        bundle.putString("canterbtn", ResourceHelper.getResString(activity, "to_browser_btn_1"));
        permissionErrorDialog.setArguments(bundle);
        permissionErrorDialog.setCancelable(false);
        permissionErrorDialog.setListener(new ConfirmDialog.DialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                permissionErrorDialog.dismiss();
            }
        });
        permissionErrorDialog.show(activity.getFragmentManager(), "TAG");
    }

    /**
     * Shown after storage permission is refused. Its only button dismisses it.
     */
    private void showImageErrorDialog() {
        ConfirmDialog permissionErrorDialog = new ConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putString("content", serviceInfo.getString("ErrorForImageOther2"));
        bundle.putString("canterbtn", ResourceHelper.getResString(activity, "to_browser_btn_1"));
        permissionErrorDialog.setArguments(bundle);
        permissionErrorDialog.setCancelable(false);
        permissionErrorDialog.setListener(new ConfirmDialog.DialogListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionErrorDialog.dismiss();
            }
        });
        permissionErrorDialog.show(activity.getFragmentManager(), "TAG");
    }

    /**
     * Asks the user to bind an account. The left button only unblocks the rows. The right button
     * lays a binding overlay over the whole root, sized by toolWidth and toolHeight. Overlay
     * result 0 removes it and unblocks the rows. Result 899 continues the tapped action: for a
     * CSQuery row it removes the overlay and opens the page; for the other type it requests
     * question types, and that reply removes the overlay. Other results are ignored.
     */
    private void showBindingDialog() {
        ConfirmDialog bindingDialog = new ConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putString("content", ResourceHelper.getResString(activity, "np_binding_dialog_message"));
        bundle.putString("leftbtn", ResourceHelper.getResString(activity, "to_browser_btn_1"));
        bundle.putString("rightbtn", ResourceHelper.getResString(activity, "to_browser_btn_2"));
        bindingDialog.setArguments(bundle);
        bindingDialog.setCancelable(false);
        bindingDialog.setLeftListener(new ConfirmDialog.ConfirmLeftListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toolListView.setChildClickable(true);
            }
        });
        bindingDialog.setRightListener(new ConfirmDialog.ConfirmRightListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataBindView dataBindView = new DataBindView(activity, orientation, toolWidth, toolHeight, webTitle, SessionState.toolController, new DataBindView.DataBindListener() {
                    @Override
                    public void onResult(int resultCode, String message) {
                        switch (resultCode) {
                            case 0:
                                rootLayer.removeView(bindingView);
                                toolListView.setChildClickable(true);
                                break;
                            case 899:
                                if (toolItems.get(selectedItemIndex).getMessage().equals("CSQuery")) {
                                    if (bindingView.getParent() == rootLayer) {
                                        rootLayer.removeView(bindingView);
                                    }
                                    buildLayer(3);
                                } else if (toolItems.get(selectedItemIndex).getMessage().equals("BananaCS")) {
                                    loadingDialog = null;
                                    loadingDialog = LoadingDialog.create(activity);
                                    loadingDialog.setCancelable(false);
                                    loadingDialog.show();

                                    requestApi(ApiEndpoint.CSQuestionType, -1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                bindingView = dataBindView.getView();

                rootLayer.addView(bindingView);
            }
        });
        bindingDialog.show(activity.getFragmentManager(), "TAG");
    }

    /**
     * True when less than 1000 ms have passed since the last accepted click. Only accepted clicks
     * move the base time. With a click at 0, a tap at 600 is rejected and a tap at 1200 is
     * accepted and becomes the new base. The first click passes because lastClickTime starts at 0.
     */
    private boolean isDoubleClick() {
        long currentDate = System.currentTimeMillis();

        long timeInterval = currentDate - lastClickTime;
        if (0 < timeInterval && timeInterval < 1000) {
            return true;
        }

        lastClickTime = currentDate;
        return false;
    }

    /**
     * On API 24 and up, returns the first locale in the configuration's list. Earlier versions use
     * the single locale field. Here it is only logged.
     */
    public Locale getLocale(Context context) {
        Locale l;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            l = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            l = context.getResources().getConfiguration().locale;
        }
        return l;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick the web page asked for goes back to the page: the picture, or null when
        // cancelled, so the page can ask again.
        if ((requestCode == REQUEST_PICK_IMAGE) && (filePathCallback != null)) {
            filePathCallback.onReceiveValue(((resultCode == Activity.RESULT_OK) && (data != null) && (data.getData() != null)) ? new Uri[]{data.getData()} : null);
            filePathCallback = null;
            return;
        }
        // Otherwise only successful results of the form's image pick are handled; cancel and
        // other requests do nothing here.
        if ((requestCode == REQUEST_PICK_IMAGE) && (resultCode == Activity.RESULT_OK)) {
            // Resolves the file, refuses files over 3 MiB (3 * 1024 * 1024 = 3,145,728 bytes),
            // decodes a down-sampled bitmap aimed at 800x800, and appends a thumbnail with a
            // delete button. Any exception, including one raised for a path that cannot be
            // resolved, is only logged and adds nothing.
            Log.d(logTag, "data = " + data);
            Uri uri = data.getData();

            try {
                String path = getFilePathFromUri(activity, uri);
                Log.d(logTag, "path = " + path);
                File file = new File(path);
                long fileSize = file.length();
                Log.d(logTag, "size = " + fileSize);
                if (fileSize > 3 * 1024 * 1024) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, serviceInfo.getString("ErrorForImageSize"), Toast.LENGTH_LONG).show();
                        }
                    });

                    return;
                }
                Bitmap bm = null;
                if (file.exists()) {
                    BitmapFactory.Options op = new BitmapFactory.Options();

                    // Read only the image bounds first
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, op);

                    // Bounds decoding fills outWidth and outHeight, which drive the power-of-two
                    // sample size. For example, 3000x2000 decodes at 1500x1000.
                    final int sampleSize = calculateInSampleSize(op, 800, 800);
                    op.inSampleSize = sampleSize;
                    op.inJustDecodeBounds = false;

                    // Decode the scaled-down image
                    bm = BitmapFactory.decodeFile(path, op);
                }
                Log.d(logTag, "bm = " + bm.getWidth());
                Log.d(logTag, "bm = " + bm.getHeight());
                final RelativeLayout file_attach_container = new RelativeLayout(activity);
                file_attach_container.setBackgroundColor(Color.parseColor("#F5F5F5"));
                // Each thumbnail is a descSize square with side margins of descSize/15, for
                // example 360 and 24 pixels.
                LinearLayout.LayoutParams file_attach_container_ll = new LinearLayout.LayoutParams(descSize, descSize);
                file_attach_container_ll.setMargins(descSize/15, 0, descSize/15, 0);
                file_attach_container.setLayoutParams(file_attach_container_ll);

                attachmentContainer.addView(file_attach_container);

                final ImageView imageview = new ImageView(activity);
                RelativeLayout.LayoutParams imageview_rl = new RelativeLayout.LayoutParams(descSize, descSize);
                imageview_rl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                imageview.setLayoutParams(imageview_rl);
                imageview.setImageBitmap(bm);
                imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);

                file_attach_container.addView(imageview);

                final ImageView deleteButton = new ImageView(activity);
                deleteButton.setId(View.generateViewId());
                deleteButton.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getResId(getActivity(), "toollist_delete")));
                // The delete button is a quarter of the thumbnail wide and sits at its top right
                // corner.
                RelativeLayout.LayoutParams deleteButtonRl = new RelativeLayout.LayoutParams(descSize/4, descSize/4);
                deleteButtonRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                deleteButtonRl.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
                deleteButton.setLayoutParams(deleteButtonRl);

                file_attach_container.addView(deleteButton);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finds the entry whose icon view id equals this button's generated id,
                        // then removes its container from the row and the entry from the list. The
                        // loop stops at the first match.
                        for (int i = 0; i < attachments.size(); i++) {
                            int imageId = attachments.get(i).getIcon().getId();
                            if (deleteButton.getId() == imageId) {
                                attachmentContainer.removeView(attachments.get(i).getContainer());
                                attachments.remove(attachments.get(i));
                                break;
                            }
                        }
                    }
                });

                if (attachments == null) {
                    attachments = new ArrayList<>();
                }

                attachments.add(new ToolCell(path, file_attach_container, deleteButton));

                // The scroll is posted with a 100 ms delay, not run at once. fullScroll then shows
                // the rightmost, newest thumbnail.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attachmentScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 100);
            } catch (Exception e) {
                Log.d(logTag, "Exception = " + e.toString());
            }
        }
    }

    /**
     * On API 23 and up, the Context overload below sets the field. This one does so only on older
     * versions, where the framework calls just this overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.activity = activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /**
     * Reads size, orientation and title from the arguments. toolWidth and toolHeight follow the
     * banner in portrait and are swapped otherwise, so a 1920x1080 landscape banner gives
     * 1080x1920. Without arguments, sizes stay 0 and the tool size stays -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bannerWidth = getArguments().getInt("bannerWidth");
            bannerHeight = getArguments().getInt("bannerHeight");
            orientation = getArguments().getInt("npToolListOrientation");
            bannerTitle = getArguments().getString("9sCs");

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                toolWidth = bannerWidth;
                toolHeight = bannerHeight;
            } else {
                toolWidth = bannerHeight;
                toolHeight = bannerWidth;
            }
        }
    }

    /**
     * The callback is installed before the first request, so the list reply is dispatched. Layer 1
     * is returned showing its spinner until that reply arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupApiCallback();
        requestApi(ApiEndpoint.GetCustomerServicePage, -1);
        return buildLayer(1);
    }

    /**
     * Empties and drops every layer, container and list reference, so the next onCreateView builds
     * everything again from a fresh root.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootLayer != null) {
            rootLayer.removeAllViews();
        }

        if (listContainer != null) {
            listContainer.removeAllViews();
        }

        if (attachmentContainer != null) {
            attachmentContainer.removeAllViews();
        }

        if (questionContainer != null) {
            questionContainer.removeAllViews();
        }

        if (formLayer != null) {
            formLayer.removeAllViews();
        }

        if (resultLayer != null) {
            resultLayer.removeAllViews();
        }


        rootLayer = null;
        layer1Layout = null;
        layer4Layout = null;
        layer5Layout = null;
        layer6Layout = null;
        layer3Layout = null;
        listContainer = null;
        questionContainer = null;
        formLayer = null;
        resultLayer = null;
        toolItems = null;
        progressBar = null;
        webContainer = null;
        webView = null;
        refreshLayout = null;
        toolListView = null;
        attachmentContainer = null;
        attachments = null;
        attachmentScroll = null;
        // A refresh still pending is dropped with its views, so the next view loads afresh.
        refreshing = false;
    }

    /**
     * Only one permission is ever requested, so grantResults[0] is its result. A grant opens the
     * picker, and a refusal shows the image error dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            Log.d(logTag, "onRequestPermissionsResult");
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                showImageErrorDialog();
            }

        }
    }

}
