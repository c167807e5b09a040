/*
 * Shows a full-screen banner carousel above a bottom strip that holds a confirm toggle and a close
 * button. onCreate measures the screen, reads the orientation, registers a banner callback,
 * requests the banner list and builds the view tree. When the callback reports success,
 * parseBannerJson turns the JSON into sorted BannerItems, binds them to the ViewPager, replaces
 * the spinner with indicator dots and shows the go button for linked banners. The paging listener
 * keeps currentPage, the dots and the go button in step. The go button opens the current banner's
 * link in a WebView over the carousel, and closing with the toggle on stores today's date through
 * UserDataStore.
 */
package com.aldatia.news_three;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.aldatia.common.DebugLog;
import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.network.ApiEndpoint;
import com.aldatia.toollist_three.network.BannerSizer;
import com.aldatia.toollist_three.network.ResourceHelper;
import com.aldatia.toollist_three.network.ToolListHttpClient;
import com.aldatia.toollist_three.network.ToolListHttpClient.BannerCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NPNewsActivity extends Activity{

	/**
	 * Pixel sizes filled by loadScreenSize and read by the layout builders and the parser; if a
	 * builder ran before loadScreenSize, every size it uses would be 0.
	 */
	private int bannerWidth = 0;
	private int bannerHeight = 0;
	private int webViewHeight = 0;
	private int savedBannerWidth = 0;

	/**
	 * The centred content box: the banner on top plus a strip of webViewHeight below it, so
	 * contentHeight minus bannerHeight equals webViewHeight in both branches of loadScreenSize.
	 */
	private int contentWidth = 0;
	private int contentHeight = 0;

	/**
	 * Index of the selected banner. It is set only by onPageSelected and read by the go button and
	 * the scroll listener.
	 */
	private int currentPage = 0;

	/**
	 * Configuration orientation captured once in onCreate. It picks the layout builder and decides
	 * which banner side scales the dots and the go button.
	 */
	private int orientation;

	/*** UI ***/

	private ViewPager viewPager = null;

	private LinearLayout dotsLayout = null;

	private ImageButton goButton = null;

	private RelativeLayout bannerContainer = null;

	private ProgressBar progressBar = null;

	private WebView webView = null;

	private ToolListHttpClient toolListHelper = null;

	/**
	 * Created on the first parse and shared with the adapter, so the pager, the dots and the click
	 * handler all index the same sorted items.
	 */
	private List<BannerItem> banners = null;

	private BannerPagerAdapter bannerAdapter;
	private ImageButton confirmButton = null;

	private ImageButton closeButton = null;

	/**
	 * Toggled by the confirm button; decides whether closing stores today's date.
	 */
	private boolean confirmChecked = false;
	

	/**
	 * One handler serves all three buttons, told apart by view id. The ids come from
	 * generateViewId in the layout builders, so a builder must have run before any click.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if(id == goButton.getId()) {
				// The WebView is created once and reused. Each tap reapplies its settings, points
				// it at the current banner's Url and stacks it over the pager inside
				// bannerContainer with full-size params.
				if(webView == null)
					webView = new WebView(NPNewsActivity.this);
				
				if(Build.VERSION.SDK_INT >= 24)
					ResourceHelper.prepareWebView(NPNewsActivity.this);
				
				webView.setId(webView.generateViewId());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				webView.setLayoutParams(lp);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setUseWideViewPort(true);

				webView.requestFocus();
				webView.setWebViewClient(webViewClient);
				// currentPage indexes the list the parser sorted by Index, so the link matches the
				// page on screen.
				webView.loadUrl(banners.get(currentPage).getUrl());
				bannerContainer.addView(webView);
			}
			else if(id == confirmButton.getId()) {
				// Swaps the button background between two drawables to show the checked state;
				// confirmChecked is the only record of that state.
				if(!confirmChecked) {
					confirmButton.setBackgroundResource(ResourceHelper.getResourceId(NPNewsActivity.this, "btn_confirm2"));
					confirmChecked = true;
				}
				else {
					confirmButton.setBackgroundResource(ResourceHelper.getResourceId(NPNewsActivity.this, "btn_confirm"));
					confirmChecked = false;
				}
			}
			else if(id == closeButton.getId()) {

				// Only when checked, the date is formatted in the default time zone as a
				// four-digit year, two-digit month and two-digit day, and stored after the VIP
				// date is cleared; finish runs either way.
				if(confirmChecked) {
					Calendar NOW = Calendar.getInstance(TimeZone.getDefault());
					CharSequence todayDate = DateFormat.format("yyyy-MM-dd", NOW.getTime());
					Log.d("NPNEWSLOG","CharSequence = "+todayDate);
					
					UserDataStore.clearVipDate(NPNewsActivity.this);
					UserDataStore.setNewsData(NPNewsActivity.this,todayDate.toString());
				}
				NPNewsActivity.this.finish();
			}
		}
		
	};

	/**
	 * Keeps every followed link inside the same WebView. Both overloads reload the target URL in
	 * that view and return true; the request-based overload is used from API 24 on and the string
	 * overload on older devices.
	 */
	private WebViewClient webViewClient= new WebViewClient() {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Defers to the default handling of certificate errors, which cancels the load.
			super.onReceivedSslError(view, handler, error);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			String mUrl = uri.toString();
			view.loadUrl(mUrl);
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			view.loadUrl(url);
			return true;
		}
	};

	private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

			// Shows and hides the go button as paging starts and stops; SETTLING changes nothing.
			switch(state) {

				case ViewPager.SCROLL_STATE_SETTLING:

					break;

				case ViewPager.SCROLL_STATE_DRAGGING:
					// The go button comes off as soon as a drag starts; looking it up by id first
					// confirms it is currently inside bannerContainer.
					if(bannerContainer.findViewById(goButton.getId()) != null)
						bannerContainer.removeView(goButton);

					break;

				case ViewPager.SCROLL_STATE_IDLE:
					// When paging comes to rest, the button returns only if the page now shown has
					// a link (type 1).
					if(banners.get(currentPage).getType() == 1)
						bannerContainer.addView(goButton);

					break;

			}
		}

		@Override
		public void onPageSelected(int position) {
			// Repaints every dot: black for the selected position and white for the rest. For
			// example, selecting position 2 of 4 gives white, white, black, white.
			currentPage = position;

			for(int i =0; i < banners.size(); i++) {
				if(i == position)
					banners.get(position).getView().setBackgroundResource(ResourceHelper.getResourceId(NPNewsActivity.this, "dot_black"));
				else
					banners.get(i).getView().setBackgroundResource(ResourceHelper.getResourceId(NPNewsActivity.this, "dot_white"));
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

		}
	};

	/**
	 * Registers the result handler on a lazily created client. This must run before
	 * requestBanners, which calls the client without a null check. Code 1 passes the data string
	 * and the language to parseBannerJson; any other code is only logged.
	 */
	private void setupToolList() {

		if(toolListHelper == null)
			toolListHelper = new ToolListHttpClient(this);

		toolListHelper.setBannerCallback(new BannerCallback() {

			@Override
			public void onResult(int code, String result, String data, int language) {
				switch(code) {

					case 1:// request banner success
						parseBannerJson(data, language);
						break;

					default:
						Log.d("NPNEWSLOG","callback code default");

						break;
				}

			}
		});

	}

	/**
	 * Results come back through the callback registered in setupToolList.
	 */
	private void requestBanners(ApiEndpoint apiEndpoint) {

		toolListHelper.requestToolList(this, apiEndpoint,-1, "");
	}

	/**
	 * Builds one BannerItem per element of the "Data" array, sorts the items by Index, then binds
	 * them to the pager and draws the dots. It uses viewPager, bannerContainer, dotsLayout and
	 * goButton, so the layout must be built before data reaches it.
	 */
	private void parseBannerJson(String jsonString, int language) {

		// The list is created once and then appended to, so a second successful response adds its
		// items to the first ones before the sort.
		if(banners == null)
			banners = new ArrayList<BannerItem>();

		try{

			DebugLog.debug("NPNEWSLOG","BannerJson = "+jsonString);

			JSONObject totalObj = new JSONObject(jsonString);

			// "Data" is read as a string and reparsed, so either a nested array or JSON text
			// holding an array is accepted; each element is reparsed the same way below.
			JSONArray dataJson = new JSONArray(totalObj.getString("Data"));

			for(int i = 0; i < dataJson.length(); ++i)
			{

				JSONObject eachDataJson = new JSONObject(dataJson.get(i).toString());

				BannerItem bannerItem = new BannerItem();
				bannerItem.setIndex(eachDataJson.getInt("Index"));
				bannerItem.setPicUrl(eachDataJson.getString("PicUrl"));
				bannerItem.setUrl(eachDataJson.getString("Url"));
				// A non-empty Url marks the banner as linked (type 1), which later makes the go
				// button appear on that page.
				if(eachDataJson.getString("Url").compareTo("") != 0)
					bannerItem.setType(1);
				else
					bannerItem.setType(0);

				// Each banner gets its own ImageView sized to the whole banner area, with a plain
				// background colour that shows until the picture loads.
				ImageView imageView = new ImageView(this);
				imageView.setBackgroundColor(Color.parseColor("#fffdf0"));
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(bannerWidth, bannerHeight));;
				bannerItem.setImageView(imageView);

				// This bare View becomes the banner's indicator dot; its size and drawable are set
				// when the dots are laid out below.
				View itemView = new View(NPNewsActivity.this);

				bannerItem.setView(itemView);
				banners.add(bannerItem);
				Log.d("abc", "npBannerDataList size = "+banners.size());
			}

			// Sorts in ascending Index order. For example, Index values 3, 1, 2 come out as 1, 2,
			// 3, so page order follows Index rather than the order of the JSON array.
			Collections.sort(banners, new Comparator<BannerItem>() {

				public int compareItems(BannerItem item1, BannerItem item2) {
					return item1.getIndex() - item2.getIndex();
				}

				@Override
				public int compare(BannerItem item1, BannerItem item2) {
					
					return compareItems(item1,item2);
				}
			});


		}catch(Exception e) {
			// Any parse failure, such as a missing key, ends the loop. Items built so far stay in
			// the list, and the binding steps below still run with them.
			Log.i("ToolClient", e.toString());
		}

		// The adapter is made once around the shared list; setAdapter and the listener
		// registration run on every call.
		if(bannerAdapter == null)
			bannerAdapter = new BannerPagerAdapter(this, banners);

		viewPager.setAdapter(bannerAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);

		// The spinner is removed and the field cleared, so the removal happens only on the first
		// parse.
		if(progressBar != null) {
			bannerContainer.removeView(progressBar);
			progressBar = null;
		}

		// dotsLayout
		for(int i = 0; i < banners.size(); i++) {

			// Each dot sits in a container one fortieth of the banner's long side wide.
			// bannerWidth is the long side in landscape and bannerHeight in portrait when the
			// configuration matches the screen shape. For example, a long side of 1300 px gives 32
			// px containers holding 20 px dots (1300/65).
			RelativeLayout dotContainer = new RelativeLayout(NPNewsActivity.this);
			dotContainer.setGravity(Gravity.CENTER);
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(
					bannerWidth/40,//width
					LayoutParams.MATCH_PARENT//height
				);
				dotContainer.setLayoutParams(containerLp);
			}
			else if(orientation == Configuration.ORIENTATION_PORTRAIT){
				RelativeLayout.LayoutParams containerLp = new RelativeLayout.LayoutParams(
					bannerHeight/40,//width
					LayoutParams.MATCH_PARENT//height
				);
				dotContainer.setLayoutParams(containerLp);
			}
			dotsLayout.addView(dotContainer);

			View view = banners.get(i).getView();
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					bannerWidth/65,
					bannerWidth/65
				);
				view.setLayoutParams(lp);
			}
			else if(orientation == Configuration.ORIENTATION_PORTRAIT){
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					bannerHeight/65,
					bannerHeight/65
				);
				view.setLayoutParams(lp);
			}
			// The first dot starts black to match page 0, which the pager shows after setAdapter.
			if(i == 0)
				view.setBackgroundResource(ResourceHelper.getResourceId(this, "dot_black"));
			else
				view.setBackgroundResource(ResourceHelper.getResourceId(this, "dot_white"));

			dotContainer.addView(view);
		}

		// The emptiness check keeps get() from failing when the response had no items. The go
		// button appears only when the current page is linked.
		if(!banners.isEmpty() && banners.get(currentPage).getType() == 1)
			bannerContainer.addView(goButton);
	}

	/**
	 * Builds a full-screen root holding a centred vertical box of contentWidth by contentHeight.
	 * The box contains the banner area (pager, bottom-aligned dots and a centred spinner) above a
	 * strip holding the confirm button, its label and the close button. The go button is sized and
	 * wired but left unattached; parseBannerJson and the scroll listener attach it.
	 */
	private View buildLandscapeLayout(){
		RelativeLayout rlyt = new RelativeLayout(this);
		rlyt.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

		LinearLayout llyt = new LinearLayout(this);
		llyt.setBackgroundColor(Color.parseColor("#fffdf0"));
		LayoutParams layoutLp = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
		layoutLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		llyt.setLayoutParams(layoutLp);
		llyt.setOrientation(LinearLayout.VERTICAL);
		rlyt.addView(llyt);

		// These views are kept in fields so the parser and listeners can reach them; a builder
		// reuses any that already exist and gives them fresh ids.
		if(bannerContainer == null)
			bannerContainer = new RelativeLayout(this);

		LayoutParams bannerContainerLp = new LayoutParams(bannerWidth, bannerHeight);

		bannerContainer.setLayoutParams(bannerContainerLp);
		llyt.addView(bannerContainer);

		if(viewPager == null)
			viewPager = new ViewPager(NPNewsActivity.this);

		RelativeLayout.LayoutParams viewPagerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		viewPager.setLayoutParams(viewPagerLp);
		viewPager.setFocusable(true);
		bannerContainer.addView(viewPager);

		if(dotsLayout == null)
			dotsLayout = new LinearLayout(NPNewsActivity.this);
		LayoutParams dotLayoutLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dotLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		dotsLayout.setLayoutParams(dotLayoutLp);
		dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
		dotsLayout.setGravity(Gravity.CENTER);
		dotsLayout.setPadding(5, 5, 5, 25);
		bannerContainer.addView(dotsLayout);

		if(goButton == null)
			goButton = new ImageButton(this);
		goButton.setId(goButton.generateViewId());

		RelativeLayout.LayoutParams goButtonLp = null;

		// The go button is sized from the long side: width long/9 and height (long/9*2)/5 in
		// integer steps. For example, 1300 gives 144 by 57, with right and bottom margins of 26.
		// goButtonLp stays null for other orientations, but onCreate calls the builders only for
		// these two.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			goButtonLp = new RelativeLayout.LayoutParams(bannerWidth/9, (bannerWidth/9*2)/5);
			goButtonLp.setMargins(0,0,bannerWidth/50,bannerWidth/50);
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Same sizing from the long side, but the bottom margin uses /20 instead of /50,
			// giving 65 instead of 26 for 1300.
			goButtonLp = new RelativeLayout.LayoutParams(bannerHeight/9, (bannerHeight/9*2)/5);
			goButtonLp.setMargins(0,0,bannerHeight/50,bannerHeight/20);
		}

		goButton.setBackgroundResource(ResourceHelper.getResourceId(this, "btn_go"));
		goButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		goButtonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		goButton.setLayoutParams(goButtonLp);
		goButton.setOnClickListener(buttonClickListener);

		if(progressBar == null)
			progressBar = new ProgressBar(this);

		RelativeLayout.LayoutParams progressBarLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLp);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(ResourceHelper.getResourceId(this, "toollsit_progress_round")));
		bannerContainer.addView(progressBar);

		RelativeLayout bottomBar = new RelativeLayout(NPNewsActivity.this);
		// The strip's height, contentHeight minus bannerHeight, equals webViewHeight.
		bottomBar.setLayoutParams(new LayoutParams(contentWidth,contentHeight-bannerHeight));
		llyt.addView(bottomBar);

		if(confirmButton == null)
			confirmButton = new ImageButton(NPNewsActivity.this);
		confirmButton.setId(confirmButton.generateViewId());
		confirmButton.setBackgroundResource(ResourceHelper.getResourceId(this, "btn_confirm"));
		// The confirm and close buttons are squares 20 px smaller than the strip height, centred
		// vertically; a 140 px strip gives 120 px buttons.
		LayoutParams confirmButtonLp = new RelativeLayout.LayoutParams(contentHeight-bannerHeight-20, contentHeight-bannerHeight-20);
		confirmButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		confirmButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
		confirmButtonLp.setMargins(25, 0, 0, 0);
		confirmButton.setOnClickListener(buttonClickListener);
		confirmButton.setLayoutParams(confirmButtonLp);
		bottomBar.addView(confirmButton);

		TextView tv = new TextView(NPNewsActivity.this);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setText("今日內不在顯示");
		LayoutParams tvLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tvLp.setMargins(25, 0, 0, 0);
		// The RIGHT_OF rule refers to the confirm button's id, so that id has to be assigned
		// first, as it is above.
		tvLp.addRule(RelativeLayout.RIGHT_OF,confirmButton.getId());
		tvLp.addRule(RelativeLayout.CENTER_VERTICAL);
		tv.setLayoutParams(tvLp);
		bottomBar.addView(tv);

		if(closeButton == null)
			closeButton = new ImageButton(NPNewsActivity.this);
		closeButton.setId(closeButton.generateViewId());
		closeButton.setBackgroundResource(ResourceHelper.getResourceId(this, "btn_close"));

		LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(contentHeight-bannerHeight-20, contentHeight-bannerHeight-20);
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButtonLp.setMargins(0, 0, 25, 0);
		closeButton.setOnClickListener(buttonClickListener);

		closeButton.setLayoutParams(closeButtonLp);
		bottomBar.addView(closeButton);

		return rlyt;

	}

	/**
	 * Builds the same tree as buildLandscapeLayout, step for step. Go button sizing still follows
	 * the orientation field, not which builder ran.
	 */
	private View buildPortraitLayout(){
		RelativeLayout rlyt = new RelativeLayout(this);
		rlyt.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

		LinearLayout llyt = new LinearLayout(this);
		llyt.setBackgroundColor(Color.parseColor("#fffdf0"));
		LayoutParams layoutLp = new RelativeLayout.LayoutParams(contentWidth, contentHeight);
		layoutLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		llyt.setLayoutParams(layoutLp);
		llyt.setOrientation(LinearLayout.VERTICAL);
		rlyt.addView(llyt);

		if(bannerContainer == null)
			bannerContainer = new RelativeLayout(this);

		// In portrait, bannerWidth is the short side and bannerHeight the long side.
		LayoutParams bannerContainerLp = new LayoutParams(bannerWidth, bannerHeight);

		bannerContainer.setLayoutParams(bannerContainerLp);
		llyt.addView(bannerContainer);

		if(viewPager == null)
			viewPager = new ViewPager(NPNewsActivity.this);

		RelativeLayout.LayoutParams viewPagerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		viewPager.setLayoutParams(viewPagerLp);
		viewPager.setFocusable(true);
		bannerContainer.addView(viewPager);

		if(dotsLayout == null)
			dotsLayout = new LinearLayout(NPNewsActivity.this);
		LayoutParams dotLayoutLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dotLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		dotsLayout.setLayoutParams(dotLayoutLp);
		dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
		dotsLayout.setGravity(Gravity.CENTER);
		dotsLayout.setPadding(5, 5, 5, 25);
		bannerContainer.addView(dotsLayout);

		if(goButton == null)
			goButton = new ImageButton(this);
		goButton.setId(goButton.generateViewId());

		RelativeLayout.LayoutParams goButtonLp = null;

		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			goButtonLp = new RelativeLayout.LayoutParams(bannerWidth/9, (bannerWidth/9*2)/5);
			goButtonLp.setMargins(0,0,bannerWidth/50,bannerWidth/50);
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			goButtonLp = new RelativeLayout.LayoutParams(bannerHeight/9, (bannerHeight/9*2)/5);
			goButtonLp.setMargins(0,0,bannerHeight/50,bannerHeight/20);
		}

		goButton.setBackgroundResource(ResourceHelper.getResourceId(this, "btn_go"));
		goButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		goButtonLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		goButton.setLayoutParams(goButtonLp);
		goButton.setOnClickListener(buttonClickListener);

		if(progressBar == null)
			progressBar = new ProgressBar(this);

		RelativeLayout.LayoutParams progressBarLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLp);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(ResourceHelper.getResourceId(this, "toollsit_progress_round")));
		bannerContainer.addView(progressBar);

		RelativeLayout bottomBar = new RelativeLayout(NPNewsActivity.this);
		bottomBar.setLayoutParams(new LayoutParams(contentWidth,contentHeight-bannerHeight));
		llyt.addView(bottomBar);

		if(confirmButton == null)
			confirmButton = new ImageButton(NPNewsActivity.this);
		confirmButton.setId(confirmButton.generateViewId());
		confirmButton.setBackgroundResource(ResourceHelper.getResourceId(this, "btn_confirm"));
		LayoutParams confirmButtonLp = new RelativeLayout.LayoutParams(contentHeight-bannerHeight-20, contentHeight-bannerHeight-20);
		confirmButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		confirmButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
		confirmButtonLp.setMargins(25, 0, 0, 0);
		confirmButton.setOnClickListener(buttonClickListener);
		confirmButton.setLayoutParams(confirmButtonLp);
		bottomBar.addView(confirmButton);

		TextView tv = new TextView(NPNewsActivity.this);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setText("今日內不在顯示");
		LayoutParams tvLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tvLp.setMargins(25, 0, 0, 0);
		tvLp.addRule(RelativeLayout.RIGHT_OF,confirmButton.getId());
		tvLp.addRule(RelativeLayout.CENTER_VERTICAL);
		tv.setLayoutParams(tvLp);
		bottomBar.addView(tv);

		if(closeButton == null)
			closeButton = new ImageButton(NPNewsActivity.this);
		closeButton.setId(closeButton.generateViewId());
		closeButton.setBackgroundResource(ResourceHelper.getResourceId(this, "btn_close"));

		LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(contentHeight-bannerHeight-20, contentHeight-bannerHeight-20);
		closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButtonLp.setMargins(0, 0, 25, 0);
		closeButton.setOnClickListener(buttonClickListener);

		closeButton.setLayoutParams(closeButtonLp);
		bottomBar.addView(closeButton);

	return rlyt;
	}

	/**
	 * Both branches pass the longer screen side first to BannerSizer, and a square screen takes
	 * the landscape branch. In portrait the banner is short side by long side, and the strip gets
	 * the long-side webview size minus the banner and the title button. In landscape the banner is
	 * long side by short side, and the strip gets the short-side webview size minus the banner.
	 * Example: webviewshortland 700 and bannershortside 560 give a 140 px strip and a 700 px box.
	 */
	private void loadScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();

		NPNewsActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;

		Bundle sizes;
		boolean portrait;

		// 直的
		if(screenHeight > screenWidth) {
			sizes = BannerSizer.computeSizes("", screenHeight, screenWidth);
			int titleButtonLong = sizes.getInt("titlebutton");
			bannerWidth = sizes.getInt("bannershortside");
			bannerHeight = sizes.getInt("bannerlongside");
			webViewHeight = sizes.getInt("webviewlongport") - bannerHeight - titleButtonLong;

			savedBannerWidth = bannerWidth;

			contentHeight = bannerHeight + webViewHeight;
			contentWidth = bannerWidth;

			portrait = true;
		}
		// 橫的
		else {
			sizes = BannerSizer.computeSizes("", screenWidth, screenHeight);
			bannerWidth = sizes.getInt("bannerlongside");
			bannerHeight = sizes.getInt("bannershortside");
			webViewHeight = sizes.getInt("webviewshortland") - bannerHeight;

			// 暫存橫屏banner寬
			savedBannerWidth = bannerWidth;

			contentHeight = bannerHeight + webViewHeight;
			contentWidth = bannerWidth;

			portrait = false;
		}

		String orientationText = (portrait == true) ? "直的":"橫的";
		Log.d("NPNEWSLOG",orientationText);

	}

	/**
	 * This configuration value is kept apart from the screen-shape test in loadScreenSize, and the
	 * two can disagree.
	 */
	private void readOrientation() {
		orientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Sizes and orientation must be known before a builder reads them, and setupToolList must come
	 * before requestBanners. parseBannerJson needs the views built here, so results must reach it
	 * only after the layout exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadScreenSize();

		readOrientation();

		setupToolList();

		requestBanners(ApiEndpoint.GetToollistBanner);

		View mLayout = null;

		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLayout = buildLandscapeLayout();
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			mLayout = buildPortraitLayout();
		}
		else {
			// Any other orientation value is logged, and onCreate returns without setting a
			// content view after the banner request has already gone out.
			Log.i("NPNEWSLOG","Orientation = "+orientation);
			return;
		}

		setContentView(mLayout);
	}

}
