/*
 * Shows a non-cancellable dialog with a text and one or two buttons created in code. Callers
 * configure it with newInstance and the chained setters before showing it. onCreateView inflates
 * the layout and finds its views by resource name. onViewCreated then restores saved state, sizes
 * the content area from a dp height, builds the buttons and attaches the listeners. Saved state
 * keeps the button count and height as ints, and the texts and listeners in a PermissionState
 * parcelable, which is why both listener interfaces extend Parcelable.
 */
package com.aldatia.common;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldatia.toollist_three.network.ResourceHelper;

public class PermissionDialogFragment extends DialogFragment {
	private LinearLayout contentLayout = null; // 最底層layout
	private TextView contentView = null; // 對話框內容
	private LinearLayout buttonLayout; // 布局
	private Button firstButton; // 按鈕1
	private Button secondButton; // 按鈕2
	
	private String firstText = "";
	private String secondText = "";
	private String contentText = ""; // 對話框內文字
	/**
	 * A value of 1 builds a single full-width button and 2 builds two that share the width. Any
	 * other value builds none, so neither listener is attached.
	 */
	private int buttonCount = 1;
	/**
	 * Height of the content layout in dp, converted to pixels in onViewCreated.
	 */
	private int heightDp = 200;
	
	private OnPrimaryClickListener primaryListener = null; 
	private OnSecondaryClickListener secondaryListener = null; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("NPPermissionDialog", "onCreate");
		// Unlike the membership dialog, this fragment is not retained, so after a configuration
		// change its fields come only from the saved Bundle.
		setCancelable(false); //不能使用Back鍵離開
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("NPPermissionDialog", "onCreateView");
		View dialogView = inflater.inflate(
						AndroidUtils.getLayoutId(getActivity(), "np_permission_dialog"),
						container, false);
		
		// Ids come from resource names; a name missing from the package gives id 0 and a null
		// view.
		contentLayout = (LinearLayout) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "np_layout"));
		contentLayout.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getDrawableId(getActivity(), "np_custom_bg_dialog")));
		contentView = (TextView) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "permission_content"));
		contentView.setTextColor(Color.BLACK);
		buttonLayout = (LinearLayout) dialogView.findViewById(AndroidUtils.getViewId(getActivity(), "button_layout"));
		
		// 無標題列
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		//去除background
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		return dialogView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("NPPermissionDialog", "onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("NPPermissionDialog", "onStop");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("NPPermissionDialog", "onSaveInstanceState");
		// Texts and listeners are packed into a PermissionState; buttonCount and heightDp are
		// saved beside it.
		outState.putInt("buttonCount", buttonCount);
		outState.putInt("heightDp", heightDp);
		PermissionState myData = new PermissionState();
		myData.setFirstText(firstText);
		myData.setSecondText(secondText);
		myData.setContentText(contentText);
		myData.setPrimaryListener(primaryListener);
		myData.setSecondaryListener(secondaryListener);
		outState.putParcelable("myData", myData);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("NPPermissionDialog", "onStop");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		Log.d("NPPermissionDialog", "onViewCreated");
		if (savedInstanceState != null) {
			try {
				// The two ints are read before the parcelable. If reading myData throws, they are
				// already restored, and the catch leaves the remaining fields as the setters or
				// defaults left them.
				buttonCount = savedInstanceState.getInt("buttonCount", buttonCount);
				heightDp = savedInstanceState.getInt("heightDp", heightDp);
				PermissionState myData = savedInstanceState.getParcelable("myData");
				firstText = myData.getFirstText();
				secondText = myData.getSecondText();
				contentText = myData.getContentText();
				primaryListener = myData.getPrimaryListener();
				secondaryListener = myData.getSecondaryListener();
			} catch (Exception e) {
				Log.d("NPPermissionDialog", "Exception = " + e.toString());
			}
		}
		
		// 設定布局高度
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
		// applyDimension multiplies dp by the display density, and the cast drops the fraction:
		// 200 dp at density 1.5 is 300 px, while 201 dp gives 301.5 and then 301.
		float pxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
		params.height = (int)pxHeight;
        contentLayout.setLayoutParams(params);
		
		// An empty content text leaves the layout's own text in place.
		if (!contentText.equals("")) {
			contentView.setText(contentText);
		}
		// Only the single button gets 5 dp of bottom padding.
		if (buttonCount == 1) {
			firstButton = new Button(getActivity());
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			param.weight = 1.0f;
			firstButton.setLayoutParams(param);
			firstButton.setText(firstText);
			firstButton.setTextColor(Color.parseColor("#00AAAA"));
			firstButton.setBackgroundColor(Color.TRANSPARENT);
			firstButton.setPadding(0, 0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
			buttonLayout.addView(firstButton);
		}else if(buttonCount == 2){
			// Both buttons share this one LayoutParams with weight 1, so each takes half of the
			// row.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			param.weight = 1.0f;
			firstButton = new Button(getActivity());
			firstButton.setLayoutParams(param);
			firstButton.setText(firstText);
			firstButton.setTextColor(Color.parseColor("#00AAAA"));
			firstButton.setBackgroundColor(Color.TRANSPARENT);
			buttonLayout.addView(firstButton);
			
			
			secondButton = new Button(getActivity());
			secondButton.setLayoutParams(param);
			secondButton.setText(secondText);
			secondButton.setTextColor(Color.parseColor("#00AAAA"));
			secondButton.setBackgroundColor(Color.TRANSPARENT);
			buttonLayout.addView(secondButton);
		}
		// The null checks cover button counts for which no button was built.
		if (primaryListener != null && firstButton != null) {
			firstButton.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View view) {
			    // Each button dismisses the dialog before calling its listener.
			    dismiss();
			    primaryListener.onClick(view);
			  }
			});
		}
		if (secondaryListener != null && secondButton != null) {
			secondButton.setOnClickListener(new OnClickListener() {
  			  @Override
  			  public void onClick(View view) {
  				dismiss();
  			    secondaryListener.onClick(view);
  			  }
  			});
		}
	}
	
	/**
	 * Extends Parcelable so a listener can be written into the saved state.
	 */
	public interface OnSecondaryClickListener extends Parcelable {
	    void onClick(View view);
	}
	
	public static PermissionDialogFragment newInstance() {		
		return new PermissionDialogFragment();
	}
	
	/**
	 * Callback for the first button; it is Parcelable for the same reason as the secondary one.
	 */
	public interface OnPrimaryClickListener extends Parcelable {
	    void onClick(View view);
	}
	
	/**
	 * The setters only store values and return this. They take effect when onViewCreated runs, so
	 * call them before the dialog is shown.
	 */
	public PermissionDialogFragment setHeightDp(int height) {
		this.heightDp = height;
		return this;
	}
	
	public PermissionDialogFragment setSecondaryListener(OnSecondaryClickListener secondaryListener) {
		this.secondaryListener = secondaryListener;
		return this;
	}
	
	public PermissionDialogFragment setPrimaryListener(OnPrimaryClickListener primaryListener) {
		this.primaryListener = primaryListener;
		return this;
	}
	
	public PermissionDialogFragment setContentText(String text) {
		this.contentText = text;
		return this;
	}
	
	public PermissionDialogFragment setButtonCount(int count) {
		this.buttonCount = count;
		return this;
	}
	
	public PermissionDialogFragment setFirstText(String text) {
		this.firstText = text;
		return this;
	}
	
	public PermissionDialogFragment setSecondText(String text) {
		this.secondText = text;
		return this;
	}
	
	/**
	 * Carries the three texts and two listeners through onSaveInstanceState as one Parcelable.
	 */
	class PermissionState implements Parcelable
	{
	    private String firstText = "";
	    private String secondText = "";
	    private String contentText = "";
		private OnPrimaryClickListener primaryListener = null; 
		private OnSecondaryClickListener secondaryListener = null; 

		public String getFirstText() {
			return firstText;
		}

		public void setSecondaryListener(OnSecondaryClickListener secondListener) {
			this.secondaryListener = secondListener;
		}

		public void setPrimaryListener(OnPrimaryClickListener firstListener) {
			this.primaryListener = firstListener;
		}

		public void setFirstText(String firstText) {
			this.firstText = firstText;
		}

		public String getSecondText() {
			return secondText;
		}

		public void setSecondText(String secondText) {
			this.secondText = secondText;
		}

		public String getContentText() {
			return contentText;
		}

		public void setContentText(String contentText) {
			this.contentText = contentText;
		}

		public OnPrimaryClickListener getPrimaryListener() {
			return primaryListener;
		}

		/**
		 * 0 means the parcel carries no file descriptors.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		public OnSecondaryClickListener getSecondaryListener() {
			return secondaryListener;
		}

		/**
		 * The write order must match the read order in createFromParcel: first, second and content
		 * text, then the primary and secondary listeners.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(firstText);
			dest.writeString(secondText);
			dest.writeString(contentText.toString());
			dest.writeParcelable(primaryListener, flags);
			dest.writeParcelable(secondaryListener, flags);
		}

        /**
         * Rebuilds a PermissionState by reading the fields in the order writeToParcel wrote them.
         */
        public final Parcelable.Creator<PermissionState> creator = new Parcelable.Creator<PermissionState>(){

			@Override
			public PermissionState createFromParcel(Parcel source) {
		        PermissionState ns = new PermissionState();
		        ns.setFirstText(source.readString());
		        ns.setSecondText(source.readString());
		        ns.setContentText(source.readString());
		        // Listeners are unparcelled with the class loader that loaded their interfaces.
		        ns.setPrimaryListener((OnPrimaryClickListener) source.readParcelable(OnPrimaryClickListener.class.getClassLoader()));
		        ns.setSecondaryListener((OnSecondaryClickListener) source.readParcelable(OnSecondaryClickListener.class.getClassLoader()));
		        return ns;
			}
			@Override
			public PermissionState[] newArray(int size) {
				return new PermissionState[size];
			}
        };
	 }
}
