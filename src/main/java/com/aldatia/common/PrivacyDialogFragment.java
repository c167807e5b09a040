/*
 * Builds a consent dialog entirely in code, from values the caller stores through the chained
 * setters before showing it. onCreateView reads those fields to make the views, and the checkbox
 * row toggles the checked field. The accept button only dismisses and reports while that field is
 * true. Because the instance is retained, its texts, state and listeners outlive a rebuild of the
 * view.
 */
package com.aldatia.common;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldatia.toollist_three.network.ResourceHelper;

/**
 * Privacy consent dialog: a top image, a title, a text, the terms with their links, a checkbox and
 * two buttons. The first button declines (which -1); the second accepts (which 1) once the
 * checkbox is ticked, and calls the cancel listener while it is not. Configure it through the
 * chained setters before it is shown, like MembershipDialogFragment.
 */
public class PrivacyDialogFragment extends DialogFragment {
	/**
	 * Images and texts are read only in onCreateView, so a setter called after the dialog is shown
	 * changes nothing until the view is rebuilt.
	 */
	private BitmapDrawable topImage = null;
	private BitmapDrawable uncheckedImage = null;
	private BitmapDrawable checkedImage = null;
	private Spanned contentHtml = null;
	private String title = "";
	private String contentText = "";
	private String checkboxText = "";
	private String firstButtonText = "";
	private String secondButtonText = "";
	/**
	 * Lives on the retained instance, so a ticked box stays ticked after rotation.
	 */
	private boolean checked = false;
	private OnDialogButtonListener buttonListener = null;
	private OnViewClickListener cancelListener = null;

	public interface OnDialogButtonListener {
		void onButtonClick(View view, int which);
	}

	public interface OnViewClickListener {
		void onViewClick(View view);
	}

	public static PrivacyDialogFragment newInstance() {
		return new PrivacyDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("NPPrivacyDialogFragment", "onCreate");
		setCancelable(false); //不能使用Back鍵離開
		// Kept across a configuration change, so the texts, images and listeners set by the caller
		// stay.
		setRetainInstance(true);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout rootLayout = new LinearLayout(getActivity());
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		rootLayout.setPadding(30, 30, 30, 30);
		rootLayout.setBackgroundResource(ResourceHelper.getDrawableId(getActivity(), "np_custom_bg_dialog"));

		ImageView topView = new ImageView(getActivity());
		// Without a top image the empty ImageView is still added, which keeps the layout order the
		// same.
		if (topImage != null) {
			topView.setImageDrawable(topImage);
		}
		rootLayout.addView(topView);
		rootLayout.addView(newText(title, 20));
		rootLayout.addView(newText(contentText, 14));
		TextView htmlView = newText("", 14);
		if (contentHtml != null) {
			htmlView.setText(contentHtml);
		}
		// LinkMovementMethod makes the links in the Spanned terms respond to taps; without it they
		// would show but do nothing.
		htmlView.setMovementMethod(LinkMovementMethod.getInstance());
		rootLayout.addView(htmlView);

		LinearLayout checkLayout = new LinearLayout(getActivity());
		checkLayout.setGravity(Gravity.CENTER_VERTICAL);
		final ImageView checkboxView = new ImageView(getActivity());
		// Draws the current state, so a view rebuilt after rotation shows the user's last choice.
		// If the images were never set, the box shows nothing.
		checkboxView.setImageDrawable(checked ? checkedImage : uncheckedImage);
		checkLayout.addView(checkboxView);
		checkLayout.addView(newText(checkboxText, 14));
		// The whole row, text included, toggles the box, not only the image.
		checkLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				checked = !checked;
				checkboxView.setImageDrawable(checked ? checkedImage : uncheckedImage);
			}
		});
		rootLayout.addView(checkLayout);

		LinearLayout buttonLayout = new LinearLayout(getActivity());
		Button firstButton = new Button(getActivity());
		firstButton.setText(firstButtonText);
		firstButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declining does not dismiss the dialog; closing it is left to the listener.
				if (buttonListener != null) buttonListener.onButtonClick(view, -1);
			}
		});
		Button secondButton = new Button(getActivity());
		secondButton.setText(secondButtonText);
		secondButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// While the box is unticked, the dialog stays open and buttonListener is not
				// called; only the cancel listener hears of the tap.
				if (!checked) {
					if (cancelListener != null) cancelListener.onViewClick(view);
					return;
				}
				// Dismisses before reporting, so the dialog is already closing when the listener
				// receives which 1.
				dismiss();
				if (buttonListener != null) buttonListener.onButtonClick(view, 1);
			}
		});
		// Weight 1 with zero width splits the row evenly between the two buttons, whatever the
		// length of their texts.
		buttonLayout.addView(firstButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttonLayout.addView(secondButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		rootLayout.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// 無標題列
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		//去除background
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return rootLayout;
	}

	private TextView newText(String text, int size) {
		TextView textView = new TextView(getActivity());
		textView.setText(text);
		textView.setTextSize(size);
		textView.setTextColor(Color.BLACK);
		return textView;
	}

	/**
	 * Each setter stores its value and returns this for chaining; the value takes effect when
	 * onCreateView next runs.
	 */
	public PrivacyDialogFragment setTopImage(BitmapDrawable image) {
		this.topImage = image;
		return this;
	}

	/**
	 * A null image leaves the box blank in that state.
	 */
	public PrivacyDialogFragment setCheckboxImages(BitmapDrawable unchecked, BitmapDrawable checked) {
		this.uncheckedImage = unchecked;
		this.checkedImage = checked;
		return this;
	}

	public PrivacyDialogFragment setContentHtml(Spanned html) {
		this.contentHtml = html;
		return this;
	}

	public PrivacyDialogFragment setTitle(String text) {
		this.title = text;
		return this;
	}

	public PrivacyDialogFragment setContentText(String text) {
		this.contentText = text;
		return this;
	}

	public PrivacyDialogFragment setCheckboxText(String text) {
		this.checkboxText = text;
		return this;
	}

	public PrivacyDialogFragment setFirstButtonText(String text) {
		this.firstButtonText = text;
		return this;
	}

	public PrivacyDialogFragment setSecondButtonText(String text) {
		this.secondButtonText = text;
		return this;
	}

	public PrivacyDialogFragment setOnDialogButtonListener(OnDialogButtonListener listener) {
		this.buttonListener = listener;
		return this;
	}

	/**
	 * Not called on dismissal; it fires only when the second button is tapped while the box is
	 * unticked.
	 */
	public PrivacyDialogFragment setOnCancelListener(OnViewClickListener listener) {
		this.cancelListener = listener;
		return this;
	}
}
