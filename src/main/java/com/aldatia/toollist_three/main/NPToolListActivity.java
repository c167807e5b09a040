/*
 * Shows a dimmed, centered window with a tab strip built from `LoginManager2.toolItems`, where
 * each item's badge picks one of five fragments and one tab button. `onCreate` runs in a fixed
 * order: it dims the window, computes pixel sizes from the screen, reads the orientation, creates
 * the fragments and adds the first item's fragment, then builds a side-column (landscape) or
 * bottom-row (portrait) layout around one shared fragment container. Tab clicks go through
 * `tabClickListener` to `switchTab`, which swaps button images, clears pending red dots and their
 * stored dates, and swaps fragments. Scanner results are handed to the member fragment.
 */
package com.aldatia.toollist_three.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.aldatia.common.ScanResult;
import com.aldatia.analytics.EventTracker;
import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.banner.BannerFragment;
import com.aldatia.toollist_three.banner.BoardFragment;
import com.aldatia.toollist_three.banner.CustomerServiceFragment;
import com.aldatia.toollist_three.banner.MemberLoginFragment;
import com.aldatia.toollist_three.banner.VipFragment;
import com.aldatia.toollist_three.floating.FloatingToolList;
import com.aldatia.toollist_three.network.BannerSizer;
import com.aldatia.toollist_three.network.ImageLoader;
import com.aldatia.toollist_three.network.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NPToolListActivity extends Activity {
	/**
	 * Single host view for every tab fragment; `initFragments` creates it and gives it a fresh id,
	 * and the layout builders place it in the tree, so it must exist before either builder runs.
	 */
	private FrameLayout fragmentContainer = null;
	/**
	 * Pixel size of the fragment container, set by `loadLayoutSizes` and also passed to each
	 * fragment in its arguments.
	 */
	private int bannerWidth;
	private int bannerHeight;
	/**
	 * Holds a `Configuration` orientation value once `readOrientation` runs; -1 means it has not
	 * been read yet.
	 */
	private int orientation = -1;
	/**
	 * `titleButtonSize` is the tab strip's cross size and `tabSize` its length; in landscape
	 * `titleButtonSize` equals `bannerHeight`, and in portrait `tabSize` equals `bannerWidth`.
	 */
	private int titleButtonSize;
	private int tabSize;
	private int cancelButtonSize;
	/**
	 * Outer box that holds the close bar and the main area, centered in the window.
	 */
	private int contentWidth;
	private int contentHeight;
	/**
	 * Size of the close bar above the main area; its height is whatever `contentHeight` leaves
	 * after the banner and the tab strip.
	 */
	private int innerWidth;
	private int innerHeight;

	/**
	 * Tab whose button shows its selected image; it stays at its default 0 (`bannerTab`) when the
	 * first item has no matching badge.
	 */
	int currentTab;
	/**
	 * Tab ids used in `switchTab`; the analytics `Type` sent on a click is each id plus one, for
	 * example `vipTab` 4 gives "5".
	 */
	final int bannerTab = 0, boardTab = 1, memberTab = 2, suggestTab = 3, vipTab = 4;
	/**
	 * Each fragment stays null unless a tool item carries its badge, so code that uses one must
	 * allow for null.
	 */
	private BannerFragment bannerFragment = null;
	private BoardFragment boardFragment = null;
	private MemberLoginFragment memberFragment = null;
	private CustomerServiceFragment suggestFragment = null;
	private VipFragment vipFragment = null;
	private String lastTag = "", lastValue = "";
  
	/**
	 * Each button is created only if its badge appears; its tag holds the index of its item in
	 * `toolItems` so `switchTab` can look up its normal and selected images.
	 */
	private Button bannerBtn;
	private Button boardBtn;
	private Button memberBtn;
	private Button suggestBtn;
	private Button vipBtn;
	/**
	 * Red-dot markers exist only when the matching `FloatingToolList` pending flag was set while
	 * the layout was built.
	 */
	private ImageView boardReddot = null;
	private ImageView vipReddot = null;
	/**
	 * Replaced with a new loader on every `onCreate` and reachable statically without a reference
	 * to this activity.
	 */
	public static ImageLoader imageLoader;

	/**
	 * Builds the scan result from the result intent of the QR code scanner.
	 */
	private ScanResult parseScanResult(int requestCode, int resultCode, Intent intent) {
		ScanResult scanResult = null;
		// Any request code other than the scanner one falls through and returns null.
		switch (requestCode) {
			// QR code scanner request
			case 120374:
				if (resultCode == RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");
					String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
					byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");
					int intentOrientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
					// `Integer.MIN_VALUE` is the default used when the extra is absent, so it maps
					// to a null orientation rather than a real angle.
					Integer orientation = (intentOrientation == Integer.MIN_VALUE) ? null : intentOrientation;
					String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
					String imagePath = intent.getStringExtra("SCAN_RESULT_IMAGE_PATH");
					scanResult = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, imagePath);
				} else {
					// A cancelled or failed scan still yields a non-null, empty `ScanResult`, so
					// the fragment is always told the scan ended.
					scanResult = new ScanResult();
				}
				break;
			}
	
		return scanResult;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("ToolMenu", "requestCode = "+ requestCode + " , resultCode = "+resultCode+" , data = "+data);
		
	
		// Only the scanner request code is handled; others just get the super call and the log
		// line.
		switch (requestCode) {
		case 120374:
			ScanResult scanResult = parseScanResult(requestCode, resultCode, data);
			// The catch also covers `memberFragment` being null when no "Account" item exists,
			// leaving only a log entry.
			try {
				memberFragment.handleScanResult(scanResult);
			} catch (Exception e) {
				Log.e("ToolMenu","ScanningResult Fail");
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void setDimmedWindow() {
		// set the background opacity
		WindowManager.LayoutParams winParams = getWindow().getAttributes();
		// 0.5 darkens whatever is behind the window by half; `dimAmount` has effect only together
		// with `FLAG_DIM_BEHIND`.
		winParams.dimAmount = 0.5f;
		getWindow().setAttributes(winParams);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setDimmedWindow();
		Log.d("ToolMenu", "NPToolListActivity onCreate");
		
		// Created before any fragment exists so fragments can reach it through the static field.
		imageLoader = new ImageLoader(this);
		
		// Sizes must be computed before `initFragments`, because the fragment arguments copy
		// `bannerWidth` and `bannerHeight`.
		loadLayoutSizes();

		readOrientation();
		// Also creates `fragmentContainer`, which both layout builders attach, so this must run
		// before them.
		initFragments(savedInstanceState);

		// 根據螢幕方向，載入佈局
		try {
			View layout;
			// Layout choice follows the configuration orientation, while the sizes come from
			// comparing the display's pixel height and width.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				layout = buildLandscapeLayout();
			}
			else if ( orientation == Configuration.ORIENTATION_PORTRAIT )
			{
				layout = buildPortraitLayout();
			}
			else
			{
				Log.i("ToolMenu", "Orientation = " + orientation);
				// An undefined orientation leaves the activity with no content view at all.
				return;
			}
			this.setContentView(layout);
		}
		catch(IllegalStateException e)
		{
			// Any `IllegalStateException` while building or setting the layout, such as adding a
			// view that already has a parent, closes the window instead of showing part of it.
			Log.i("ToolMenu", "IllegalStateException = " + e.toString());
			finish();
		}
	}
  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ToolMenu", "onDestroy()");
    
		// Drops references to fragments and views so the destroyed activity's objects are not kept
		// reachable through these fields.
		fragmentContainer = null;
		bannerFragment = null;
		boardFragment = null;
		memberFragment = null;
		suggestFragment = null;
		vipFragment = null;
		boardReddot = null;
		vipReddot = null;
		bannerBtn = null;
		boardBtn = null;
		memberBtn = null;
		suggestBtn = null;
		vipBtn = null;
	}
  
	@Override
	protected void onResume()
	{
		super.onResume();

		// On API 24 and later the locale is reapplied each time the window returns to the
		// foreground.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ResourceHelper.applyLocale(this);
		}

		// With no tool items there is nothing to show, so the window closes; this also covers the
		// null path in `onCreate`, which still displays an empty frame.
		if (LoginManager2.toolItems==null || LoginManager2.toolItems.size()==0) {
			finish();
		}
	}

	private void switchTab(int toTab) {
		// The current page returns to the button non-selected image.
		switch (currentTab) {
		case bannerTab:
			bannerBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)bannerBtn.getTag()).getNormalImage()));
			break;
		case boardTab:
			boardBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)boardBtn.getTag()).getNormalImage()));
			break;
		case memberTab:
			memberBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)memberBtn.getTag()).getNormalImage()));
			break;
		case suggestTab:
			suggestBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)suggestBtn.getTag()).getNormalImage()));
			break;
		case vipTab:
			// VIP can be shown first without its button (not bound); then there is no image to reset.
			if (vipBtn != null)
			vipBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)vipBtn.getTag()).getNormalImage()));
			break;
		}
  
		// Falls back to the banner fragment if `toTab` matches no case; `tabClickListener` only
		// passes the five known ids.
		Fragment fragment = bannerFragment;
		switch (toTab) {
		case bannerTab: {
			fragment = bannerFragment;
			bannerBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)bannerBtn.getTag()).getSelectedImage()));
			break;
		}
		case boardTab: {
			fragment = boardFragment;
			boardBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)boardBtn.getTag()).getSelectedImage()));
			
			// The first visit to the board tab while its log is pending hides the dot, saves the
			// current group log date and clears the flag, so later visits skip this block.
			if( FloatingToolList.groupLogPending && boardReddot != null ){
				boardReddot.setVisibility(View.GONE);				
				saveLogDate("NP9SGROUPLOGDATE", LoginManager2.groupLogDate.toString());
				Log.d("ToolMenu", "save9SGroupLogdate = "+LoginManager2.groupLogDate.toString());
				
				FloatingToolList.groupLogPending = false;
				// The floating list's progress bar is removed only once neither the group nor the
				// VIP log is pending.
				if (!FloatingToolList.groupLogPending && !FloatingToolList.vipLogPending)
				FloatingToolList.getInstance().removeProgressBar();
			}
			break;
		}
		case memberTab: {
			fragment = memberFragment;
			memberBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)memberBtn.getTag()).getSelectedImage()));
			break;
		}
		
		case suggestTab: {
			fragment = suggestFragment;
			suggestBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)suggestBtn.getTag()).getSelectedImage()));
			break;
		}
		
		case vipTab: {
			fragment = vipFragment;
			vipBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get((Integer)vipBtn.getTag()).getSelectedImage()));
			
			if( FloatingToolList.vipLogPending && vipReddot != null ){
				vipReddot.setVisibility(View.GONE);				
				saveLogDate("NP9SVIPLOGDATE", LoginManager2.vipLogDate.toString());
				Log.d("ToolMenu", "save9SGroupLogdate = "+LoginManager2.vipLogDate.toString());
				
				FloatingToolList.vipLogPending = false;
				if (!FloatingToolList.groupLogPending && !FloatingToolList.vipLogPending)
				FloatingToolList.getInstance().removeProgressBar();
			}
			
			break;
		}
		}

		// Clicking the active tab detaches and reattaches its fragment to rebuild its view;
		// `commit` only schedules that, so `releaseWebView` runs before the rebuild takes effect.
		if (currentTab == toTab) {
			getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
			if (toTab==bannerTab) {
				bannerFragment.releaseWebView();
			} else if (toTab == boardTab){
				boardFragment.releaseWebView();
			} else if (toTab == vipTab) {
				vipFragment.releaseWebView();
			}
		} else {
			// A different tab replaces whatever fragment the container holds.
			getFragmentManager().beginTransaction().replace(fragmentContainer.getId(), fragment).commit();
		}

		// Updated last, so the reset at the top of the next call targets this tab's button.
		currentTab = toTab;
	}

	/* This function loads the WebView Fragment's */
	private void initFragments(Bundle savedInstanceState) {
		// Records the tab id for the badge being handled; only the index-0 branch copies it into
		// `currentTab`.
		int tmpTab = 0;

		if (fragmentContainer == null) {
			fragmentContainer = new FrameLayout(this);
		}
		// A fresh generated id each call, so `add` and `replace` always target this container.
		fragmentContainer.setId(View.generateViewId());

		// Returns after creating the container, so the layouts can still attach it while every
		// fragment stays null.
		if (LoginManager2.toolItems == null) {
			Log.d("ToolMenu", "npBookMarkDataList is null");
			return;
		}
		
		// Create a TabFragment for each tab type,add the fragment to the container and display the first tab.
		Bundle args = new Bundle();
		// One `Bundle` object is given to every fragment, so all of them see the same sizes and
		// orientation.
		args.putInt("bannerWidth", bannerWidth);
		args.putInt("bannerHeight", bannerHeight);
		args.putInt("npToolListOrientation", orientation);
		
		// Adds each item's value under its badge name, so any fragment can read any item's value;
		// a duplicate badge keeps the later item's value.
		for (int i=0; i < LoginManager2.toolItems.size(); i++) {
			
			args.putString(LoginManager2.toolItems.get(i).getBadge(), LoginManager2.toolItems.get(i).getValue() );
			
		}

		// Each known badge creates its fragment; a repeated badge replaces the field with a new
		// instance, and "Active6", "Active7" or an unknown badge create nothing.
		for(int i=0; i < LoginManager2.toolItems.size(); i++) {
			String badge = LoginManager2.toolItems.get(i).getBadge();
			
			if(badge.equalsIgnoreCase("Banner")){
				tmpTab = bannerTab;
				bannerFragment = new BannerFragment();
				bannerFragment.setArguments(args);

				// Only the item at index 0 is shown at start, matching the layouts, which give
				// only index 0 its selected image.
				if (i == 0) {
					getFragmentManager().beginTransaction().add(fragmentContainer.getId(), bannerFragment).commit();
					currentTab = tmpTab;
				}
			} else if (badge.equalsIgnoreCase("9sGroup")){
				tmpTab = boardTab;
				boardFragment = new BoardFragment();
				boardFragment.setArguments(args);

				if (i == 0) {
					getFragmentManager().beginTransaction().add(fragmentContainer.getId(), boardFragment).commit();
					currentTab = tmpTab;
				}
			} else if (badge.equalsIgnoreCase("Account")){
				tmpTab = memberTab;
				memberFragment = new MemberLoginFragment();
				memberFragment.setArguments(args);
				
				if (i == 0) {
					getFragmentManager().beginTransaction().add(fragmentContainer.getId(), memberFragment).commit();
					currentTab = tmpTab;
				}
			} else if (badge.equalsIgnoreCase("9sCs")) {
				tmpTab = suggestTab;
				suggestFragment = new CustomerServiceFragment();
				suggestFragment.setArguments(args);
				
				if (i == 0) {
					getFragmentManager().beginTransaction().add(fragmentContainer.getId(), suggestFragment).commit();
					currentTab = tmpTab;
				}
			} else if (badge.equalsIgnoreCase("VIP")) {
				tmpTab = vipTab;
				vipFragment = new VipFragment();
				vipFragment.setArguments(args);
				
				if (i == 0) {
					getFragmentManager().beginTransaction().add(fragmentContainer.getId(), vipFragment).commit();
					currentTab = tmpTab;
				}
			} else if (badge.equalsIgnoreCase("Active6")) {
			} else if (badge.equalsIgnoreCase("Active7")) {
			}
		}
	}
  
	/**
	 * Builds the landscape window: a centered box whose close bar sits above a horizontal row made
	 * of a vertical, scrollable tab column on the left and the fragment container on the right.
	 * The heights add up to `contentHeight` because `innerHeight` plus `bannerHeight` equals it.
	 */
	private View buildLandscapeLayout()
	{
		// RelativeLayout的設定與調整
		RelativeLayout rl1 = new RelativeLayout(this);
		RelativeLayout.LayoutParams rl1lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl1.setLayoutParams(rl1lp);
		
		// LinearLayout的設定與調整
		RelativeLayout.LayoutParams lallp = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
		LinearLayout lal = new LinearLayout(this);
		// Centers the whole box in the full-screen root, leaving the dimmed area around it.
		lallp.addRule(RelativeLayout.CENTER_IN_PARENT);
		lal.setLayoutParams(lallp);
		lal.setOrientation(LinearLayout.VERTICAL);
		rl1.addView(lal);
		
		//cancel bar
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(innerWidth, innerHeight);
		// Close bar row: `innerWidth` wide and `innerHeight` tall, holding the close button at its
		// right edge.
		RelativeLayout rl2 = new RelativeLayout(this);
		rl2.setLayoutParams(rlp);
		lal.addView(rl2);
		
		Button cancelBtn = new Button(this);
		cancelBtn.setBackgroundResource(ResourceHelper.getResId(this, "toollist_btn_close"));
		RelativeLayout.LayoutParams cancelrlp = new RelativeLayout.LayoutParams(cancelButtonSize, cancelButtonSize);
		cancelrlp.addRule(RelativeLayout.CENTER_VERTICAL);
		cancelrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelBtn.setLayoutParams(cancelrlp);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rl2.addView(cancelBtn);
		
		// main layout
		LinearLayout.LayoutParams mainll = new LinearLayout.LayoutParams(contentWidth, bannerHeight);
		// The main row is only `bannerHeight` tall because the tab column sits beside the banner,
		// not below it.
		LinearLayout llMain = new LinearLayout(this);
		llMain.setBackgroundColor(Color.parseColor("#F4F4F4"));
		llMain.setLayoutParams(mainll);
		llMain.setOrientation(LinearLayout.HORIZONTAL);
		lal.addView(llMain);
  
		ScrollView sv = new ScrollView(this);
		sv.setVerticalScrollBarEnabled(false);
		sv.setBackgroundColor(Color.parseColor("#2E2E2E"));
		// The column's height is `titleButtonSize`, which equals `bannerHeight` in landscape, so
		// the tabs scroll inside the banner's height.
		LinearLayout.LayoutParams llv = new LinearLayout.LayoutParams(tabSize, titleButtonSize);
		sv.setLayoutParams(llv);
		llMain.addView(sv);
  
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(tabSize, LinearLayout.LayoutParams.MATCH_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll);
  
		// Without items the window keeps its close bar and an empty tab column, and no fragment
		// container is attached.
		if (LoginManager2.toolItems == null) {
			Log.d("ToolMenu", "npBookMarkDataList is null");
			return rl1;
		}
  
		// One square cell per item is added before the badge is checked, so a badge that adds no
		// button still leaves an empty cell.
		for (int i = 0; i < LoginManager2.toolItems.size(); i++) {
			
			RelativeLayout rl3 = new RelativeLayout(this);
			LinearLayout.LayoutParams lprll = new LinearLayout.LayoutParams(tabSize, tabSize);
			lprll.gravity = Gravity.CENTER_HORIZONTAL;
			// Gap above each tab cell; with `tabSize` 150 it is 15 pixels.
			lprll.topMargin = tabSize/10;
			rl3.setLayoutParams(lprll);
			ll.addView(rl3);
			
			String badge = LoginManager2.toolItems.get(i).getBadge();
  
			if (badge.equalsIgnoreCase("Banner")){
				// Reuses a button kept from an earlier build, then gives it a new id that
				// `tabClickListener` compares against.
				bannerBtn = bannerBtn != null ? bannerBtn : new Button(this);
	            bannerBtn.setId(View.generateViewId());
	            Log.d("ToolMenu", "bannerBtn setId = " + View.generateViewId());
	            Log.d("ToolMenu", "bannerBtn getId = " + bannerBtn.getId());
	            // The item index stored here is what `switchTab` reads back to find this button's
	            // images.
	            bannerBtn.setTag(Integer.valueOf(i));
	            // Index 0 is the fragment `initFragments` added, so only that button starts
	            // selected.
	            if (i==0)
	            	bannerBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
	            else
	    			bannerBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
	    		
	    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tabSize, tabSize);
	    		bannerBtn.setLayoutParams(lp);
	    		bannerBtn.setOnClickListener(tabClickListener);
           		rl3.addView(bannerBtn);
			} else if (badge.equalsIgnoreCase("9sGroup")){
				boardBtn = boardBtn != null ? boardBtn : new Button(this);
				boardBtn.setId(View.generateViewId());
				Log.d("ToolMenu", "boardBtn setId = " + View.generateViewId());
				Log.d("ToolMenu", "boardBtn getId = " + boardBtn.getId());
				boardBtn.setTag(Integer.valueOf(i));
				if (i==0)
					boardBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
				else
					boardBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
				
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( tabSize, tabSize );
				boardBtn.setLayoutParams(lp);
				boardBtn.setOnClickListener(tabClickListener);
				rl3.addView(boardBtn);
				
				// The dot is drawn only while a group log is pending; `switchTab` hides it on the
				// first visit to the tab.
				if( FloatingToolList.groupLogPending ){
					boardReddot = null;
					boardReddot = new ImageView(this);
					boardReddot.setBackgroundResource(ResourceHelper.getResId(this, "reddot"));
					// Dot size is a fifth of the cell with a tenth as right margin; for `tabSize`
					// 150 that is a 30-pixel dot inset 15 pixels.
					RelativeLayout.LayoutParams reddotrlp = new RelativeLayout.LayoutParams(tabSize/5, tabSize/5);
					reddotrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					reddotrlp.addRule(RelativeLayout.CENTER_VERTICAL);
					reddotrlp.setMargins( 0,0,tabSize/10,0);
					boardReddot.setLayoutParams(reddotrlp);
					rl3.addView(boardReddot);
				}
			} else if (badge.equalsIgnoreCase("Account")){
				memberBtn = memberBtn != null ? memberBtn : new Button(this);
				memberBtn.setId(View.generateViewId());
				Log.d("ToolMenu", "memberBtn setId = " + View.generateViewId());
				Log.d("ToolMenu", "memberBtn getId = " + memberBtn.getId());
				memberBtn.setTag(Integer.valueOf(i));
				if (i==0)
					memberBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
				else
					memberBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( tabSize, tabSize );
				memberBtn.setLayoutParams(lp);
				memberBtn.setOnClickListener(tabClickListener);
				rl3.addView(memberBtn);
			} else if (badge.equalsIgnoreCase("9sCs")) {
				suggestBtn = suggestBtn != null ? suggestBtn : new Button(this);
				suggestBtn.setId(View.generateViewId());
				Log.d("ToolMenu", "suggestBtn setId = " + View.generateViewId());
				Log.d("ToolMenu", "suggestBtn getId = " + suggestBtn.getId());
				suggestBtn.setTag(Integer.valueOf(i));
				if (i==0)
					suggestBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
				else
					suggestBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
	    		
	    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tabSize, tabSize);
	    		suggestBtn.setLayoutParams(lp);
	    		suggestBtn.setOnClickListener(tabClickListener);
	    		rl3.addView(suggestBtn);
			} else if (badge.equalsIgnoreCase("VIP")) {
				// Without a successful bind the VIP tab gets no button, so it cannot be selected
				// from this layout.
				if( !LoginManager2.bindSuccess )
					continue;
				
				vipBtn = vipBtn != null ? vipBtn : new Button(this);
				vipBtn.setId(View.generateViewId());
				Log.d("ToolMenu", "vipBtn setId = " + View.generateViewId());
				Log.d("ToolMenu", "vipBtn getId = " + vipBtn.getId());
				vipBtn.setTag(Integer.valueOf(i));
				if (i==0)
					vipBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
				else
					vipBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
	    		
	    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tabSize, tabSize);
	    		vipBtn.setLayoutParams(lp);
	    		vipBtn.setOnClickListener(tabClickListener);
	    		rl3.addView(vipBtn);
	    		
	    		if( FloatingToolList.vipLogPending ){
					vipReddot = null;
					vipReddot = new ImageView(this);
					vipReddot.setBackgroundResource(ResourceHelper.getResId(this, "reddot"));
					RelativeLayout.LayoutParams reddotrlp = new RelativeLayout.LayoutParams(tabSize/5, tabSize/5);
					reddotrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					reddotrlp.addRule(RelativeLayout.CENTER_VERTICAL);
					reddotrlp.setMargins( 0,0,tabSize/10,0);
					vipReddot.setLayoutParams(reddotrlp);
					rl3.addView(vipReddot);
				}
			} else if (badge.equalsIgnoreCase("Active6")) {
			} else if (badge.equalsIgnoreCase("Active7")) {
			}
		}

		// banner layout
		RelativeLayout.LayoutParams bannerrlp = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
		// Attached last, so in landscape the container sits to the right of the tab column.
		fragmentContainer.setLayoutParams(bannerrlp);
		llMain.addView(fragmentContainer);
		return rl1;
  }
  
  /**
   * Merges one key/date pair into the JSON object kept by `UserDataStore`, replacing any earlier
   * date under that key. If the stored text fails to parse, the error is logged and nothing is
   * written.
   */
  private void saveLogDate(String name,String date)
  {
	  JSONObject jLogDate;
	  // An empty stored string means no object exists yet, so the else branch starts a new object
	  // instead of parsing.
	  if( !UserDataStore.readToolListLogDate(NPToolListActivity.this, false).equals("") ){
		  try {
			  // Keys already stored under other names are carried over, so saving the VIP date
			  // keeps the group date and the reverse.
			  jLogDate = new JSONObject(UserDataStore.readToolListLogDate(NPToolListActivity.this, true));
			  jLogDate.put(name, date);
			  UserDataStore.setToolListLogDate(NPToolListActivity.this , jLogDate.toString());				
		  } catch (JSONException e) {
			  Log.d("ToolMenu", "JSONException = " +e.toString());
		  }
	  } else {
		  try {
			// Starts a new object holding only this key.
			jLogDate = new JSONObject();
	  		jLogDate.put(name, date);
	  		UserDataStore.setToolListLogDate(NPToolListActivity.this , jLogDate.toString()); 
		  } catch (JSONException e) {
			  Log.d("ToolMenu", "JSONException = " +e.toString());
		  }	
	  }
	  Log.d("ToolMenu", "LocalToollistLogdate = "+UserDataStore.readToolListLogDate(NPToolListActivity.this, true));
  }
  
  /**
   * Builds the portrait window: a centered box whose close bar sits above a vertical stack of the
   * fragment container and a horizontally scrolling tab row below it. `innerHeight`,
   * `bannerHeight` and `titleButtonSize` together add up to `contentHeight`.
   */
  private View buildPortraitLayout()
  {
	// RelativeLayout的設定與調整
	RelativeLayout rl1 = new RelativeLayout(this);
	RelativeLayout.LayoutParams rl1lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	rl1.setLayoutParams(rl1lp);
	
	// LinearLayout的設定與調整
	RelativeLayout.LayoutParams lallp = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
	LinearLayout lal = new LinearLayout(this);
	lallp.addRule(RelativeLayout.CENTER_IN_PARENT);
	lal.setLayoutParams(lallp);
	lal.setOrientation(LinearLayout.VERTICAL);
	rl1.addView(lal);
	
	//cancel bar
	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(innerWidth, innerHeight);
	RelativeLayout rl2 = new RelativeLayout(this);
	rl2.setLayoutParams(rlp);
	lal.addView(rl2);
	
	Button cancelBtn = new Button(this);
	cancelBtn.setBackgroundResource(ResourceHelper.getResId(this, "toollist_btn_close"));
	RelativeLayout.LayoutParams cancelrlp = new RelativeLayout.LayoutParams(cancelButtonSize, cancelButtonSize);
	cancelrlp.addRule(RelativeLayout.CENTER_VERTICAL);
	cancelrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	cancelBtn.setLayoutParams(cancelrlp);
	cancelBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	});
	rl2.addView(cancelBtn);
	
	// main layout
	LinearLayout.LayoutParams mainll = new LinearLayout.LayoutParams(contentWidth, bannerHeight + titleButtonSize);
	// Tall enough for the banner plus one tab row.
	LinearLayout llMain = new LinearLayout(this);
	llMain.setBackgroundColor(Color.parseColor("#F4F4F4"));
	llMain.setLayoutParams(mainll);
	llMain.setOrientation(LinearLayout.VERTICAL);
	lal.addView(llMain);

	// banner layout
	RelativeLayout.LayoutParams bannerrlp = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
	// Attached before the tab row, so in portrait the banner is on top and the tabs are below;
	// unlike landscape, it is attached even when there are no items.
	fragmentContainer.setLayoutParams(bannerrlp);
	llMain.addView(fragmentContainer);

	HorizontalScrollView hsv = new HorizontalScrollView(this);
	hsv.setBackgroundColor(Color.parseColor("#2E2E2E"));
	hsv.setHorizontalScrollBarEnabled(false);
	// The row is `tabSize` wide, which equals `bannerWidth` in portrait, and one `titleButtonSize`
	// tall.
	LinearLayout.LayoutParams llv = new LinearLayout.LayoutParams(tabSize, titleButtonSize);
	hsv.setLayoutParams(llv);
	llMain.addView(hsv);

	LinearLayout ll = new LinearLayout(this);
	ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleButtonSize));
	ll.setOrientation(LinearLayout.HORIZONTAL);
	hsv.addView(ll);

	if (LoginManager2.toolItems == null) {
		Log.d("ToolMenu", "npBookMarkDataList is null");
		return rl1;
	}

	for (int i = 0; i < LoginManager2.toolItems.size(); i++) {
		
		RelativeLayout rl3 = new RelativeLayout(this);
		LinearLayout.LayoutParams lprll = new LinearLayout.LayoutParams(titleButtonSize, titleButtonSize);
		lprll.gravity = Gravity.CENTER_HORIZONTAL;
		// Side margins of a tenth of the button size; with 120 that is 12 pixels on each side.
		lprll.leftMargin = titleButtonSize/10;
		lprll.rightMargin = titleButtonSize/10;
		rl3.setLayoutParams(lprll);
		ll.addView(rl3);
		
		String badge = LoginManager2.toolItems.get(i).getBadge();

		if (badge.equalsIgnoreCase("Banner")){
			bannerBtn = bannerBtn != null ? bannerBtn : new Button(this);
            bannerBtn.setId(View.generateViewId());
            bannerBtn.setTag(Integer.valueOf(i));
            if (i==0)
            	bannerBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
            else
    			bannerBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
    		
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(titleButtonSize, titleButtonSize);
    		lp.gravity = Gravity.CENTER_HORIZONTAL;
    		bannerBtn.setLayoutParams(lp);
    		bannerBtn.setOnClickListener(tabClickListener);
       		rl3.addView(bannerBtn);
		} else if (badge.equalsIgnoreCase("9sGroup")){
			boardBtn = boardBtn != null ? boardBtn : new Button(this);
			boardBtn.setId(View.generateViewId());
			
			boardBtn.setTag(Integer.valueOf(i));
			if (i==0)
				boardBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
			else
				boardBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( titleButtonSize, titleButtonSize );
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			boardBtn.setLayoutParams(lp);
			boardBtn.setOnClickListener(tabClickListener);
			rl3.addView(boardBtn);
			
			if( FloatingToolList.groupLogPending ){
				boardReddot = null;
				boardReddot = new ImageView(this);
				boardReddot.setBackgroundResource(ResourceHelper.getResId(this, "reddot"));
				RelativeLayout.LayoutParams reddotrlp = new RelativeLayout.LayoutParams(titleButtonSize/5, titleButtonSize/5);
				reddotrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				reddotrlp.addRule(RelativeLayout.CENTER_VERTICAL);
				reddotrlp.setMargins( 0,0,titleButtonSize/10,0);
				boardReddot.setLayoutParams(reddotrlp);
				rl3.addView(boardReddot);
			}
		} else if (badge.equalsIgnoreCase("Account")){
			memberBtn = memberBtn != null ? memberBtn : new Button(this);
			memberBtn.setId(View.generateViewId());
			
			memberBtn.setTag(Integer.valueOf(i));
			if (i==0)
				memberBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
			else
				memberBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( titleButtonSize, titleButtonSize );
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			memberBtn.setLayoutParams(lp);
			memberBtn.setOnClickListener(tabClickListener);
			rl3.addView(memberBtn);
		} else if (badge.equalsIgnoreCase("9sCs")) {
			suggestBtn = suggestBtn != null ? suggestBtn : new Button(this);
			suggestBtn.setId(View.generateViewId());
			
			suggestBtn.setTag(Integer.valueOf(i));
			if (i==0)
				suggestBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
			else
				suggestBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
    		
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(titleButtonSize, titleButtonSize);
    		lp.gravity = Gravity.CENTER_HORIZONTAL;
    		suggestBtn.setLayoutParams(lp);
    		suggestBtn.setOnClickListener(tabClickListener);
    		rl3.addView(suggestBtn);
		} else if (badge.equalsIgnoreCase("VIP")) {
			// As in landscape, an unbound VIP item adds no button but keeps its empty cell.
			if( !LoginManager2.bindSuccess )
				continue;
			
			vipBtn = vipBtn != null ? vipBtn : new Button(this);
			vipBtn.setId(View.generateViewId());
			
			vipBtn.setTag(Integer.valueOf(i));
			if (i==0)
				vipBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getSelectedImage()));
			else
				vipBtn.setBackground(new BitmapDrawable(getResources(), LoginManager2.toolItems.get(i).getNormalImage()));
    		
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(titleButtonSize, titleButtonSize);
    		lp.gravity = Gravity.CENTER_HORIZONTAL;
    		vipBtn.setLayoutParams(lp);
    		vipBtn.setOnClickListener(tabClickListener);
    		rl3.addView(vipBtn);
    		
    		if( FloatingToolList.vipLogPending ){
				vipReddot = null;
				vipReddot = new ImageView(this);
				vipReddot.setBackgroundResource(ResourceHelper.getResId(this, "reddot"));
				RelativeLayout.LayoutParams reddotrlp = new RelativeLayout.LayoutParams(titleButtonSize/5, titleButtonSize/5);
				reddotrlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				reddotrlp.addRule(RelativeLayout.CENTER_VERTICAL);
				reddotrlp.setMargins( 0,0,titleButtonSize/10,0);
				vipReddot.setLayoutParams(reddotrlp);
				rl3.addView(vipReddot);
			}
		} else if (badge.equalsIgnoreCase("Active6")) {
		} else if (badge.equalsIgnoreCase("Active7")) {
		}
	}
	return rl1;
  }
  
  /**
   * Finds the tapped tab by comparing view ids with each button that exists, switches to it, then
   * logs an "EventToollistTrackClick" event. The event carries the app id, a `Type` from "1" to
   * "5" by tab and a `SubType` of "0".
   */
  final private Button.OnClickListener tabClickListener = new Button.OnClickListener() { 
		@Override
		public void onClick(final View v) {
	  		int rid = v.getId();
	  		Log.d("ToolMenu", "getID = "+rid);
	  		EventTracker logTool = new EventTracker(NPToolListActivity.this);
	  		
	  		// The null checks matter because only buttons whose badge appeared were created.
	  		if (bannerBtn != null && rid == bannerBtn.getId()) {
	  			Log.d("ToolMenu", "bannerBtn.getId() = " + bannerBtn.getId());
	  			switchTab(bannerTab);
	  			// `Type` "1" marks the banner tab; the other branches send "2" to "5" in tab-id
	  			// order.
	  			Bundle ToollistTrackClick = new Bundle();
	  			ToollistTrackClick.putString("Appid", AuthHttpClient.appId);
	  		    ToollistTrackClick.putString("Type", "1");
	  		    ToollistTrackClick.putString("SubType", "0");
	  			logTool.logEventWithBundle("EventToollistTrackClick", ToollistTrackClick);
	  		} else if (boardBtn != null && rid == boardBtn.getId()) {
	  			Log.d("ToolMenu", "boardBtn.getId() = " + boardBtn.getId());
	  			switchTab(boardTab);
	  			Bundle ToollistTrackClick = new Bundle();
	  			ToollistTrackClick.putString("Appid", AuthHttpClient.appId);
	  		    ToollistTrackClick.putString("Type", "2");
	  		    ToollistTrackClick.putString("SubType", "0");
	  			logTool.logEventWithBundle("EventToollistTrackClick", ToollistTrackClick);
	  		} else if (memberBtn != null && rid == memberBtn.getId()) {
	  			Log.d("ToolMenu", "memberBtn.getId() = " + memberBtn.getId());
	  			switchTab(memberTab);
	  			Bundle ToollistTrackClick = new Bundle();
	  			ToollistTrackClick.putString("Appid", AuthHttpClient.appId);
	  		    ToollistTrackClick.putString("Type", "3");
	  		    ToollistTrackClick.putString("SubType", "0");
	  			logTool.logEventWithBundle("EventToollistTrackClick", ToollistTrackClick);
	  		} else if (suggestBtn != null && rid == suggestBtn.getId()) {
	  			Log.d("ToolMenu", "suggestBtn.getId() = " + suggestBtn.getId());
	  			switchTab(suggestTab);
	  			Bundle ToollistTrackClick = new Bundle();
	  			ToollistTrackClick.putString("Appid", AuthHttpClient.appId);
	  		    ToollistTrackClick.putString("Type", "4");
	  		    ToollistTrackClick.putString("SubType", "0");
	  			logTool.logEventWithBundle("EventToollistTrackClick", ToollistTrackClick);
	  		} else if (vipBtn != null && rid == vipBtn.getId()) {
	  			Log.d("ToolMenu", "vipBtn.getId() = " + vipBtn.getId());
	  			switchTab(vipTab);
	  			Bundle ToollistTrackClick = new Bundle();
	  			ToollistTrackClick.putString("Appid", AuthHttpClient.appId);
	  		    ToollistTrackClick.putString("Type", "5");
	  		    ToollistTrackClick.putString("SubType", "0");
	  			logTool.logEventWithBundle("EventToollistTrackClick", ToollistTrackClick);
	  		}
	  	}
	};
	
	/**
	 * Must run before `initFragments`, whose arguments copy this value, and before `onCreate`
	 * picks a layout.
	 */
	private void readOrientation()
	{
		orientation = getResources().getConfiguration().orientation;
	}
	
  /**
   * Derives every size from the display's pixel height and width through `BannerSizer`, swapping
   * the long and short values depending on which screen side is longer. The close bar takes
   * whatever height the banner and the tab strip leave in the content box.
   */
  private void loadLayoutSizes()
  {
	int height;
	int width;
	Bundle bundle;
	  
	// 計算螢幕大小
	DisplayMetrics dm = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	// `n` is the pixel height and `m` the pixel width; a taller-than-wide screen takes the
	// portrait branch.
	int n = dm.heightPixels;
	int m = dm.widthPixels;

	// 縱向橫向不同的值
	if(n > m)
	{
		// In portrait the height goes first; the landscape branch passes the width first, so the
		// larger dimension always leads.
		bundle = BannerSizer.computeSizes("", n, m);
	  
		titleButtonSize = bundle.getInt("titlebutton");
		bannerWidth = bundle.getInt("bannershortside" );
		bannerHeight = bundle.getInt("bannerlongside" );
		// The bottom tab row spans the banner's full width.
		tabSize = bannerWidth;
	  
		contentWidth = bundle.getInt("webviewshortport");
		contentHeight = bundle.getInt("webviewlongport");
	  
		// Example: `contentHeight` 1000, `bannerHeight` 700 and `titleButtonSize` 120 leave an
		// `innerHeight` of 180 for the close bar.
		height = contentHeight - bannerHeight;
		width = contentWidth;
		innerHeight = height - titleButtonSize;
		innerWidth = width;
	}
	else
	{
		bundle = BannerSizer.computeSizes("", m, n);
	  
		tabSize = bundle.getInt("titlebutton");
		bannerWidth = bundle.getInt("bannerlongside" );
		bannerHeight = bundle.getInt("bannershortside" );
		// The side tab column is as tall as the banner.
		titleButtonSize = bannerHeight;
	  
		contentWidth = bundle.getInt("webviewlongland");
		contentHeight = bundle.getInt("webviewshortland");
	  
		height = contentHeight;
		width = contentWidth;
		// Because `titleButtonSize` equals `bannerHeight` here, `contentHeight` 800 with
		// `bannerHeight` 650 gives an `innerHeight` of 150.
		innerHeight = height - titleButtonSize;
		innerWidth = width;
	}
	// Same bundle key in both branches, so the close button keeps one size whichever way the
	// screen is held.
	cancelButtonSize = bundle.getInt("cancelbutton");
  }
}
