/*
 * A centered progress dialog whose layout, style, message view and spinner drawable are found by
 * name in the host app's resources. show, newInstance and create all build a fresh dialog and
 * store it in the static instance. None of them calls Dialog.show(), so the caller must display
 * it. On every window focus change, the loading image's background is set to the animation
 * drawable and started.
 */
package com.aldatia.niceplaygb;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

	private static LoadingDialog instance = null;
	private Context context = null;

	private static int layoutId;
	private static int loadingImageId;
	private static int messageId;
	private static int styleId;
	private static int drawableId;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public static LoadingDialog show(Context context) {

		// The resource IDs are static, so the last context passed to show supplies them for every
		// dialog.
		layoutId = context.getResources().getIdentifier("custom_progressdialog", "layout", context.getPackageName());
		loadingImageId = context.getResources().getIdentifier("loadingImageView", "id", context.getPackageName());
		messageId = context.getResources().getIdentifier("id_tv_loadingmsg", "id", context.getPackageName());
		styleId = context.getResources().getIdentifier("CustomProgressDialog", "style", context.getPackageName());
		drawableId = context.getResources().getIdentifier("iap_progress_round", "drawable", context.getPackageName());

		instance = new LoadingDialog(context, styleId);
		instance.setContentView(layoutId);
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		return instance;
	}

	public static LoadingDialog newInstance(Context context) {
		return show(context);
	}

	public static LoadingDialog create(Context context) {
		return show(context);
	}

	public LoadingDialog setMessage(String msg) {
		TextView msgView = (TextView) findViewById(messageId);
		if (msgView != null) {
			msgView.setText(msg);
		}
		// Returns the most recently created dialog, which may differ from this one if show was
		// called again since.
		return instance;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// instance stays null only until the first call to show.
		if (instance == null) {
			return;
		}
		ImageView imageView = (ImageView) findViewById(loadingImageId);
		imageView.setBackgroundResource(drawableId);
		// Throws ClassCastException if iap_progress_round is not an animation-list drawable.
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

}
