/*
 * Builds an AlertDialog but does not show it. The dialog holds a five-star RatingBar with
 * whole-star steps, a submit button and a later button. The submit handler reads the rating, opens
 * the store page for appId only on five stars, and passes every rating to the listener. The later
 * button only closes the dialog. The dialog's width is fixed each time it is shown, from the
 * orientation given to the constructor.
 */
package com.aldatia.niceplayfivestarrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.aldatia.common.AndroidUtils;

/**
 * Five-star rating dialog: title, content and a five-star bar. Five stars open the store page of
 * the given app id; any rating is passed to the listener.
 */
public class NPRateBuilder {

	/**
	 * The value the orientation argument is compared with; any other value gets the wider,
	 * portrait-style dialog.
	 */
	public static int LandScape = 0;

	/**
	 * Every method has an empty default, so a caller may implement none.
	 */
	public interface OnFiveStarDialogListener {
		default void onRated(int stars) {
		}
	}

	private final Activity activity;
	private final int orientation;
	private final String title;
	private final String content;
	private final String appId;
	/**
	 * Starts as an empty implementation, so the submit handler can call onRated even when no
	 * listener was set.
	 */
	private OnFiveStarDialogListener listener = new OnFiveStarDialogListener() {};

	public NPRateBuilder(Activity activity, int orientation, String title, String content, String id) {
		this.activity = activity;
		this.orientation = orientation;
		this.title = title;
		this.content = content;
		// A null or empty id falls back to this app's own package name.
		this.appId = (id == null || id.isEmpty()) ? activity.getPackageName() : id;
	}

	public NPRateBuilder setFiveStarDialogListener(OnFiveStarDialogListener listener) {
		this.listener = listener;
		return this;
	}

	public AlertDialog create() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setGravity(android.view.Gravity.CENTER);
		final RatingBar ratingBar = new RatingBar(activity);
		ratingBar.setNumStars(5);
		// A step of 1 makes the bar snap to whole stars, so the int cast in the submit handler
		// loses nothing, and no selection reads as 0.
		ratingBar.setStepSize(1);
		ratingBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(ratingBar);

		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(content)
				.setView(layout)
				.setPositiveButton(AndroidUtils.getString(activity, "np_rate_submit"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						int stars = (int) ratingBar.getRating();
						// Only a full five opens the store; four stars still reach the listener
						// but open nothing.
						if (stars == 5) {
							openStorePage();
						}
						listener.onRated(stars);
					}
				})
				.setNegativeButton(AndroidUtils.getString(activity, "np_rate_later"), null)
				.create();

		// Landscape games get a dialog half the screen wide, others 90 %.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				// The width is computed when the dialog shows, e.g. a 1080 px wide screen gives
				// 540 px for LandScape and 1080 * 9 / 10 = 972 px otherwise; the height wraps the
				// content.
				int width = (orientation == LandScape) ? dm.widthPixels / 2 : dm.widthPixels * 9 / 10;
				dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
		return dialog;
	}

	private void openStorePage() {
		try {
			// The market: scheme is tried first. If no activity can handle it, the same app id is
			// opened as a web URL instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
		}
	}
}
