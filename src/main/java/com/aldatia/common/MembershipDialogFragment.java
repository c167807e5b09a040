/*
 * Shows a non-cancellable dialog with an icon, a title, a WebView page and two buttons. Callers
 * build it with newInstance and the chained setters, then show it. onCreateView inflates the
 * layout and finds the views by resource name; onViewCreated copies saved or set values onto those
 * views and wires the click listeners. The fragment is retained, so its fields, including the icon
 * and listeners, outlive a configuration change while the views are rebuilt.
 */
package com.aldatia.common;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldatia.toollist_three.network.ResourceHelper;

public class MembershipDialogFragment extends DialogFragment {
	private LinearLayout rootLayout = null; // 最底層layout
	private ImageView iconView = null; // 信箭圖片
	private TextView titleView = null; // 對話框標題
	private WebView webView = null;
	private Button rightButton; // 按鈕
	private Button leftButton; // 按鈕
	/**
	 * Custom icon from setIcon; when it is null, onViewCreated uses the "shield" drawable instead.
	 */
	private BitmapDrawable iconDrawable = null; // 信箭圖片
	
	/**
	 * An empty URL leaves the WebView unloaded.
	 */
	private String memberUrl = ""; // 會員說明URL
	private String leftText = "";
	private String rightText = "";
	public String toastText = "";
	private String membershipTitle = ""; // 說明標題文字
	private OnRightClickListener rightListener = null; 
	private OnLeftClickListener leftListener = null; 
	
	private BitmapDrawable []defaultIcons = new BitmapDrawable[2];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("NPMemberDialogFragment", "onCreate");
		setCancelable(false); //不能使用Back鍵離開
		// Kept across a configuration change, so the listeners set by the caller stay attached.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("NPMemberDialogFragment", "onCreateView");
		// Layout and view ids are looked up by name; a name missing from the package gives id 0
		// and a null view.
		View dialogView = inflater.inflate(
						AndroidUtils.getLayoutId(getActivity(), "np_membership_dialog"),
						container, false);
		
		rootLayout = (LinearLayout) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "np_m_layout"));
		rootLayout.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getDrawableId(getActivity(), "np_custom_bg_dialog")));
		
		iconView = (ImageView) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "np_icon"));
		titleView = (TextView) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "membership_title"));
		// The title text is forced to black whatever the theme.
		titleView.setTextColor(Color.BLACK);
		webView = (WebView) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "membership_webview"));
		rightButton = (Button) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "np_r_button"));
		leftButton = (Button) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "np_l_button"));
		
		// 無標題列
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		//去除background
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		return dialogView;
	}

	@Override
	public void onDestroyView() {
		// The retained fragment's old dialog closes without its dismiss message, which would
		// otherwise remove the fragment once it is recreated.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("NPMemberDialogFragment", "onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("NPMemberDialogFragment", "onStop");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("NPMemberDialogFragment", "onSaveInstanceState");
		// Only the texts and the URL are saved. The icon and both listeners are not, so a dialog
		// restored in a new process shows the default icon and its buttons get no click
		// handlers; across a configuration change the retained instance keeps them.
		outState.putString("Ltxt", leftText);
		outState.putString("Rtxt", rightText);
		outState.putString("ToastTxt", toastText);
		outState.putString("memberURL", memberUrl);
		outState.putString("membershipTitle", membershipTitle);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("NPMemberDialogFragment", "onStop");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		Log.d("NPMemberDialogFragment", "onViewCreated");
		// Saved values replace whatever the setters stored, using the keys onSaveInstanceState
		// wrote; a missing key falls back to "".
		if (savedInstanceState != null) {
			try {
				leftText = savedInstanceState.getString("Ltxt", "");
				rightText = savedInstanceState.getString("Rtxt", "");
				toastText = savedInstanceState.getString("ToastTxt", "");
				memberUrl = savedInstanceState.getString("memberURL", "");
				membershipTitle = savedInstanceState.getString("membershipTitle", "");
			} catch (Exception e) {
				Log.d("NPMemberDialogFragment", "Exception = " + e.toString());
			}
		}
		
		if (iconDrawable != null) { // 有自訂圖示
			iconView.setBackground(iconDrawable);
		} else { // 使用預設圖示
			// The default bitmap is decoded afresh each time the view is created.
			Resources res = getActivity().getResources(); 
			Bitmap defaultIcon1 = BitmapFactory.decodeResource(res, ResourceHelper.getDrawableId(getActivity(), "shield"));
			Drawable basicIcon = new BitmapDrawable(res, defaultIcon1);
			iconView.setBackground(basicIcon);
		}

		// loadUrl runs on every view creation, so the page reloads after a configuration change.
		if (!memberUrl.equals("")) {
			webView.loadUrl(memberUrl);
		}
		// Empty texts leave the layout's own button and title text in place.
		if (!leftText.equals("")) {
			leftButton.setText(leftText);
		}
		if (!rightText.equals("")) {
			rightButton.setText(rightText);
		}
		// The right button dismisses the dialog before calling the listener. Without a listener it
		// has no click handler, and since the dialog is non-cancellable, nothing on that button
		// closes it.
		if (rightListener != null) {
			rightButton.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View view) {
			    dismiss();
			    rightListener.onClick(view);
			  }
			});
		}
		// The left button does not dismiss: the dialog stays open unless the listener closes it.
		if (leftListener != null) {
			leftButton.setOnClickListener(new OnClickListener() {
  			  @Override
  			  public void onClick(View view) {
  			    leftListener.onClick(view);
  			  }
  			});
		}
		
		if(!membershipTitle.equals("")){
			titleView.setText(membershipTitle);
		}
	}
	
	/**
	 * Click callback for the left button; it receives the clicked view.
	 */
	public interface OnLeftClickListener {
	    void onClick(View view);
	}
	
	/**
	 * Creates a fragment with no arguments; everything is configured through the setters.
	 */
	public static MembershipDialogFragment newInstance() {		
		return new MembershipDialogFragment();
	}
	
	/**
	 * Click callback for the right button, called after the dialog has been dismissed.
	 */
	public interface OnRightClickListener {
	    void onClick(View view);
	}
	
	/**
	 * The setters only store values and return this for chaining. They must run before
	 * onViewCreated, since later calls do not update views already built.
	 */
	public MembershipDialogFragment setIcon(BitmapDrawable _iconDrawable) {
		this.iconDrawable = _iconDrawable;
		return this;
	}
	
	public MembershipDialogFragment setLeftListener(OnLeftClickListener leftListener) {
		this.leftListener = leftListener;
		return this;
	}
	
	public MembershipDialogFragment setRightListener(OnRightClickListener rightListener) {
		this.rightListener = rightListener;
		return this;
	}
	
	public MembershipDialogFragment setMembershipTitle(String text) {
		this.membershipTitle = text;
		return this;
	}
	
	public MembershipDialogFragment setMemberUrl(String url) {
		this.memberUrl = url;
		return this;
	}
	
	public MembershipDialogFragment setRightText(String text) {
		this.rightText = text;
		return this;
	}
	
	public MembershipDialogFragment setLeftText(String text) {
		this.leftText = text;
		return this;
	}
	
	public MembershipDialogFragment setToastText(String text) {
		this.toastText = text;
		return this;
	}
}
