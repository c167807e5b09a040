/*
 * Shows one draggable button in an application-panel window over the host activity. The button
 * docks to the left or right edge on release, slides half off-screen after ten idle seconds, and
 * on a tap logs a click event and starts the configured activity. setup stores the activity and
 * images, computes the pending-log flags and screen metrics, then builds the views through
 * setDefaultY; show then adds or updates the window, and destroy removes it. The touch listener,
 * the CountDownTimer and the Handler share the layout params, the hidden flag and the progress
 * bar, and the dock side and y position are kept in static LoginManager2 fields so a rebuild
 * restores them.
 */
package com.aldatia.toollist_three.floating;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.aldatia.common.AndroidUtils;
import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.UserDataStore;
import com.aldatia.login.LoginManager2;
import com.aldatia.analytics.EventTracker;
import com.aldatia.toollist_three.network.ResourceHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FloatingToolList {
	private WindowManager windowManager;
	private Activity activity;
	/**
	 * Static, and replaced with a new ImageButton on every build, so only the latest build's
	 * button is dimmed or restored.
	 */
	private static ImageButton button;

	/**
	 * Created lazily by getInstance and then reused, so fields keep their values across setup
	 * calls.
	 */
	private static FloatingToolList instance;

	private FrameLayout rootLayout;
	private LinearLayout contentLayout;
	private RelativeLayout buttonContainer;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * These metrics are static and set by initMetrics, so they must be filled before buildLayout
	 * or the touch listener reads them.
	 */
	private static int screenWidth;
	private static int screenHeight;

	private static int shortSide;
	private static int longSide;

	private static int defaultY;
	private static int defaultMargin;

	/**
	 * topBound and bottomBound are the y values the button snaps to on release. For example, on a
	 * 1080x1920 screen they are 192 and 1728 - 129 = 1599.
	 */
	private static int topBound;
	private static int bottomBound;

	private boolean hidden = false;

	private AnimatorSet animatorSet = null;
	/**
	 * Set by checkLogDates; either one being true turns on showProgress.
	 */
	public static boolean groupLogPending;
	public static boolean vipLogPending;

	private ProgressBar progressBar = null;
	private boolean showProgress = false;

	private Bitmap normalImage = null;
	private Bitmap expandedImage = null;

	private List<String> functionList = null;
	private Class<?> targetClass = null;
	private Bundle extras = null;
	private boolean notLoggedIn = false;
	private static boolean destroyed;
	private boolean monkeyPopupGone = false;
	/**
	 * Set to true only by show, and only for the normal (non-expanded) form. While it is true,
	 * buildLayout skips its whole body.
	 */
	boolean added = false;

	CountDownTimer hideTimer;

	/**
	 * Maps a function key to a fully qualified activity class name, which setFunctionList resolves
	 * with Class.forName.
	 */
	public static final Map<String, String> activityClasses;

	static {
		Map<String, String> tempMap = new HashMap<>();
		tempMap.put("Toollist", "com.aldatia.toollist_three.main.NPToolListActivity");
		tempMap.put("Chatroom", "com.aldatia.chat_three.NPChatActivity");
		activityClasses = Collections.unmodifiableMap(tempMap);

	}

	/**
	 * There is no locking here, so the first caller's thread creates the instance, and with it the
	 * Handler bound to that thread's looper.
	 */
	public static FloatingToolList getInstance() {
		Log.i("NPToolList", "getInstance()");
		if (instance == null) {
			instance = new FloatingToolList();
		}

		return instance;
	}


	/**
	 * Orders the two screen sides by length so the sizes do not depend on orientation. For
	 * example, 1920x1080 gives shortSide 1080 and longSide 1920.
	 */
	private void initMetrics(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		int[] sizes = getScreenSize(windowManager);
		FloatingToolList.screenWidth = sizes[0];
		FloatingToolList.screenHeight = sizes[1];

		if (screenWidth < screenHeight) {
			Log.d("NPToolList", "直");
			shortSide = screenWidth;
			longSide = screenHeight;
		} else {
			Log.d("NPToolList", "橫");
			shortSide = screenHeight;
			longSide = screenWidth;
		}

		// Sets defaultMargin to one tenth of the screen height. It is also the fallback
		// setDefaultY uses for a negative argument.
		defaultMargin = screenHeight / 10;
		defaultY = defaultMargin;
		topBound = screenHeight / 10;
		// Subtracts the button size (shortSide * 0.12, the same factor buildLayout uses) so the
		// button's bottom edge stays at 90% of the screen height.
		bottomBound = screenHeight / 10 * 9 - (int) (shortSide * 0.12);
	}

	/**
	 * Returns {widthPixels, heightPixels} from the default display's metrics.
	 */
	private int[] getScreenSize(WindowManager wm) {
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int[] size = {width, height};
		return size;
	}

	/**
	 * Acts only on the view with id 106, the button. It records the raw touch point and window
	 * position on down and moves the window by the finger delta. It always returns false, so the
	 * event is not consumed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		int downX;
		int downY;

		int startX;
		int startY;

		boolean touchHandled = false;
		boolean moved = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == 106) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						buttonContainer.isFocusableInTouchMode();
						// Raw coordinates are relative to the screen, so they stay stable while
						// the window itself moves under the finger.
						downX = (int) event.getRawX();
						downY = (int) event.getRawY();

						startX = layoutParams.x;
						startY = layoutParams.y;

						// Undoes the 0.5 alpha set when the button hides, and stops the idle
						// countdown while the finger is down.
						button.setAlpha(1f);

						if (showProgress && progressBar != null) {
							progressBar.setAlpha(1f);
						}
						if (hideTimer != null) {
							hideTimer.cancel();
						}
						break;
					case MotionEvent.ACTION_UP:

						// If y lies strictly between topBound and threshold, it snaps to topBound;
						// if strictly between threshold and bottomBound, it snaps to bottomBound.
						// With a 1080x1920 screen and a 129 px container, threshold is 960 - 64 =
						// 896, so y = 500 becomes 192 and y = 1200 becomes 1599. A y above
						// topBound's band is left as is.
						int halfWidth = screenWidth / 2;
						int threshold = screenHeight/2 - buttonContainer.getWidth()/2;

						if (isNotLoggedIn()) {
							// In the expanded form a release does not act as a tap. reapplyLayout
							// marks the status as 1 and rebuilds the normal button.
							reapplyLayout();
						} else {
							// A release on a hidden button only slides it back in; it cannot open
							// the activity.
							if (hidden) {
								hidden = false;
								slideIn();
							} else {
								//click button
								if (Math.abs(downX - event.getRawX()) < 15 && Math.abs(downY - event.getRawY()) < 15) {
									// Reached when the finger moved less than 15 px on both axes,
									// which counts as a tap. With no targetClass the tap does
									// nothing.
									if (targetClass != null) {
										Intent intent = new Intent(activity, targetClass);
										if (extras != null) {
											intent.putExtras(extras);
										}

										Log.d("intentClass", "start intentClass");

										EventTracker eventTracker = new EventTracker(activity);

										// Build an event object which you build all you want
										Bundle eventParams = new Bundle();

										eventParams.putString("Appid", AuthHttpClient.appId);
										eventParams.putString("Type", "0");
										eventParams.putString("SubType", "0");

										// log the event
										eventTracker.logEventWithBundle("EventToollistTrackClick", eventParams);

										activity.startActivity(intent);

										// The enter and exit animations are looked up by resource
										// name at runtime.
										activity.overridePendingTransition(AndroidUtils.getAnimId(activity, "anim_enter"), AndroidUtils.getAnimId(activity, "anim_out"));
									}

								} else {
									// A window starting in the left half docks at x = 0 and
									// records side 0; otherwise it docks at screenWidth minus the
									// container width and records side 1.
									if (layoutParams.x < halfWidth) {
										LoginManager2.floatingButtonSide = 0;
										layoutParams.x = 0;
										if (layoutParams.y <threshold&&layoutParams.y >topBound) {
											layoutParams.y = topBound;
										}else if (layoutParams.y >threshold&&layoutParams.y <bottomBound) {
											layoutParams.y = bottomBound;
										}

										windowManager.updateViewLayout(rootLayout, layoutParams);

										// The progress bar is recreated rather than moved so that
										// it picks up the drawable for this side: "progress_new_r"
										// when docked left.
										if (showProgress && progressBar != null) {
											buttonContainer.removeView(progressBar);
											progressBar = null;
											progressBar = new ProgressBar(activity);
											progressBar.generateViewId();

											LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
											button.setScaleType(ImageView.ScaleType.FIT_XY);
											progressBar.setLayoutParams(buttonParams);
											progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(ResourceHelper.getDrawableResource(activity, "progress_new_r")));

											buttonContainer.addView(progressBar);
										}
									} else {
										LoginManager2.floatingButtonSide = 1;
										layoutParams.x = screenWidth - buttonContainer.getWidth();
										if (layoutParams.y <threshold&&layoutParams.y >topBound) {
											layoutParams.y = topBound;
										}else if (layoutParams.y >threshold&&layoutParams.y <bottomBound) {
											layoutParams.y = bottomBound;
										}

										windowManager.updateViewLayout(rootLayout, layoutParams);

										// When docked right, the progress bar uses the
										// "progress_new_l" drawable instead.
										if (showProgress && progressBar != null) {
											buttonContainer.removeView(progressBar);
											progressBar = null;
											progressBar = new ProgressBar(activity);
											progressBar.generateViewId();

											LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
											button.setScaleType(ImageView.ScaleType.FIT_XY);
											progressBar.setLayoutParams(buttonParams);
											progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(ResourceHelper.getDrawableResource(activity, "progress_new_l")));

											buttonContainer.addView(progressBar);
										}
									}

									// The docked y is saved here; buildLayout reads it back to
									// place the next window.
									LoginManager2.loginResultCode = layoutParams.y;

								}

							}
						}

						// Every release restarts the ten-second countdown to hiding.
						resetHideTimer();

						break;
					case MotionEvent.ACTION_MOVE:
						// Drags are ignored in the expanded form and while hidden, so the window
						// moves only in the normal, visible state. Positions are not clamped while
						// moving.
						if (isNotLoggedIn()) {
							return false;
						}
						if (hidden) {
							return false;
						}else {
							int dx = (int) event.getRawX() - downX;
							int dy = (int) event.getRawY() - downY;

							Log.d("NPToolList", "dx = " + dx);
							Log.d("NPToolList", "dy = " + dy);

							layoutParams.x = startX + dx;
							layoutParams.y = startY + dy;

							Log.d("NPToolList", "params.x = " + layoutParams.x);
							Log.d("NPToolList", "params.y = " + layoutParams.y);

							if (rootLayout != null) {
								windowManager.updateViewLayout(rootLayout, layoutParams);
							}
						}
						break;
				}
			}
			return false;
		}
	};

	int buttonSize;

	/**
	 * Returns true when the stored value is empty or parses to 0. A non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private Boolean isNotLoggedIn() {
		String monkeyPopupStatus = UserDataStore.readMonkeyPopup(activity, true);
		return monkeyPopupStatus.equals("") || monkeyPopupStatus.length() == 0 || Integer.parseInt(monkeyPopupStatus) == 0;
	}


	/**
	 * Builds the frame, content, container and button views and the window params. The views are
	 * not attached; show does that. Sizes come from shortSide, so for a short side of 1080 the
	 * button is 129 px square, or 129 * 637 / 200 = 410 px wide in the expanded form.
	 */
	private void buildLayout() {

		notLoggedIn = isNotLoggedIn();

		buttonSize = (int) (shortSide * 0.12);
		int myButtonWidth = buttonSize;
		int myButtonHeight = buttonSize;

		if (notLoggedIn) {
			myButtonWidth = buttonSize * 637 / 200;
			myButtonHeight = buttonSize;
		}

		Log.e("NPToolList", "onStartCommand");


		if (!added) {
			Log.i("NPToolList", "update no");

			if (rootLayout == null) {
				rootLayout = new FrameLayout(activity);
			}
			// The ids 101 to 106 are fixed, and the touch listener depends on 106 to recognise the
			// button.
			rootLayout.setId(101);
			FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			rootLayout.setLayoutParams(rootParams);

			if (!notLoggedIn) rootLayout.removeAllViews();
			contentLayout = null;
			contentLayout = new LinearLayout(activity);

			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					myButtonHeight);
			contentLayout.setId(103);
			contentLayout.setLayoutParams(contentParams);

			rootLayout.addView(contentLayout);

			buttonContainer = null;
			buttonContainer = new RelativeLayout(activity);
			RelativeLayout.LayoutParams buttonContainerLayoutParams = new RelativeLayout.LayoutParams(myButtonWidth, myButtonHeight);
			buttonContainer.setLayoutParams(buttonContainerLayoutParams);
			buttonContainer.setId(105);

			contentLayout.addView(buttonContainer);

			button = null;
			button = new ImageButton(activity);

			if (notLoggedIn) {
				button.setBackground(new BitmapDrawable(activity.getResources(), expandedImage));
			} else {
				button.setBackground(new BitmapDrawable(activity.getResources(), normalImage));
			}
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(myButtonWidth, myButtonHeight);
			button.setScaleType(ImageView.ScaleType.FIT_XY);
			button.setLayoutParams(buttonParams);
			button.setOnTouchListener(touchListener);
			button.setId(106);

			buttonContainer.addView(button);

			// A progress bar overlays the button only in the normal form and only while a log is
			// pending.
			if (!notLoggedIn && showProgress) {
				progressBar = null;
				progressBar = new ProgressBar(activity);
				progressBar.generateViewId();

				LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(myButtonWidth, myButtonHeight);
				button.setScaleType(ImageView.ScaleType.FIT_XY);
				progressBar.setLayoutParams(progressParams);
				progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(ResourceHelper.getDrawableResource(activity, "progress_new_r")));


				buttonContainer.addView(progressBar);
			}

			resetHideTimer();

			// TYPE_APPLICATION_PANEL attaches the window to the activity's window. NOT_FOCUSABLE
			// with NOT_TOUCH_MODAL passes touches outside the button and key input to the
			// activity.
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
			layoutParams.format = PixelFormat.RGBA_8888;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// With LEFT | TOP gravity, x and y are offsets from the top-left corner, which the
			// docking and snapping arithmetic assumes.
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

			// Side 1 places the window flush with the right edge. Otherwise x keeps its default of
			// 0.
			if (LoginManager2.floatingButtonSide != 0) {
				layoutParams.x = screenWidth - myButtonWidth;
			}

			// Either branch leaves y equal to LoginManager2.loginResultCode, the position saved on
			// the last drag release.
			if(LoginManager2.loginResultCode == defaultY){
				layoutParams.y = defaultY;
			}else {
				layoutParams.y = LoginManager2.loginResultCode;
			}

		}


	}


	/**
	 * If the expanded form was just dismissed, this sends message 2 at once so the new button
	 * hides immediately. Otherwise it creates the ten-second timer once and afterwards cancels and
	 * restarts it.
	 */
	private void resetHideTimer() {
		if (monkeyPopupGone) {
			Log.d("NPToolList", "isMonkeyPopupGone");
			handler.sendEmptyMessage(2);
			monkeyPopupGone = false;
		} else {
			if (hideTimer == null) {
				hideTimer = new CountDownTimer(10000, 1000) {
					@Override
					public void onTick(long l) {

					}

					@Override
					public void onFinish() {
						// The expanded form collapses through message 1, and the normal form hides
						// through message 2.
						if (notLoggedIn) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				}.start();
			} else {
				hideTimer.cancel();
				hideTimer.start();
			}
		}
	}


	/**
	 * Message 1 sets monkeyPopupGone and rebuilds. That rebuild runs resetHideTimer, which sees
	 * the flag, sends message 2 and clears the flag. So the new normal button appears and slides
	 * half out straight away.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				monkeyPopupGone = true;
				reapplyLayout();
			} else if (msg.what == 2) {
				hidden = true;
				button.setAlpha(0.5f);

				if (showProgress && progressBar != null) {
					progressBar.setAlpha(0.5f);
				}

				slideOut();
			}
		}
	};

	/**
	 * Writes status 1 first so the buildLayout that follows sees isNotLoggedIn() as false. An
	 * exception from updateViewLayout is only logged.
	 */
	private void reapplyLayout() {
		UserDataStore.setMonkeyPopup(activity, 1);
		buildLayout();
		try {
			windowManager.updateViewLayout(rootLayout, layoutParams);
		} catch (Exception ex) {
			Log.d("changeMonkeyStatus", "Exception :" + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Shifts contentLayout half the container width toward its docked edge over 300 ms, for
	 * example 64 px for a 129 px container. The window params are not changed.
	 */
	private void slideOut() {

		int halfWidth = screenWidth / 2;

		if (layoutParams.x < halfWidth) {
			animatorSet = null;
			animatorSet = new AnimatorSet();
			ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationX", 0, 0 - (buttonContainer.getWidth() / 2));
			animator.setDuration(300);
			animatorSet.play(animator);
			animatorSet.start();

		} else {
			animatorSet = null;
			animatorSet = new AnimatorSet();
			ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationX", 0, 0 + (buttonContainer.getWidth() / 2));
			animator.setDuration(300);

			animatorSet.play(animator);
			animatorSet.start();
		}
	}

	/**
	 * Reverses slideOut over 100 ms, starting from the same half-width offset back to zero.
	 */
	private void slideIn() {
		int halfWidth = screenWidth / 2;

		if (layoutParams.x < halfWidth) {
			animatorSet = null;
			animatorSet = new AnimatorSet();
			ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationX", 0 - (buttonContainer.getWidth() / 2), 0);
			animator.setDuration(100);
			animatorSet.play(animator);
			animatorSet.start();
		} else {
			animatorSet = null;
			animatorSet = new AnimatorSet();
			ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationX", 0 + (buttonContainer.getWidth() / 2), 0);
			animator.setDuration(100);
			animatorSet.play(animator);
			animatorSet.start();
		}
	}

	/**
	 * For each of the group and VIP values: an empty current value means not pending, and a
	 * missing stored record means pending. Otherwise pending is true when the stored integer under
	 * the key is smaller than the current one, for example 5 against 7. A missing key also means
	 * pending.
	 */
	private void checkLogDates() {
		//群組
		if (LoginManager2.groupLogDate.equals("") && LoginManager2.groupLogDate.length() == 0) {
			groupLogPending = false;
		} else {
			if (UserDataStore.readToolListLogDate(activity, false).equals("")) {
				groupLogPending = true;
			} else {
				try {
					Log.d("NPToolList", "boardLogdate = " + LoginManager2.groupLogDate);

					JSONObject logDates = new JSONObject(UserDataStore.readToolListLogDate(activity, true));

					if (logDates.has("NP9SGROUPLOGDATE")) {
						groupLogPending = (Integer.parseInt(logDates.getString("NP9SGROUPLOGDATE")) < Integer.parseInt(LoginManager2.groupLogDate));
					} else {
						groupLogPending = true;
					}

				} catch (Exception e) {
					Log.d("abc", "JSONException = " + e.toString());
					// If parsing fails, the stored record is cleared and the whole check runs
					// again.
					UserDataStore.clearToolListLogDate(activity);
					checkLogDates();
				}
			}
		}
		//VIP

		if (LoginManager2.vipLogDate.equals("") && LoginManager2.vipLogDate.length() == 0) {
			vipLogPending = false;
		} else {
			if (UserDataStore.readToolListLogDate(activity, false).equals("")) {
				// The VIP flag is changed only when bindSuccess is set; otherwise it keeps its
				// previous value.
				if (LoginManager2.bindSuccess) {
					vipLogPending = true;
				}
			} else {
				Log.d("abc", "vipLogdate = " + LoginManager2.vipLogDate);

				JSONObject logDates = null;
				try {
					logDates = new JSONObject(UserDataStore.readToolListLogDate(activity, true));
					if (LoginManager2.bindSuccess) {
						if (logDates.has("NP9SVIPLOGDATE")) {
							vipLogPending = Integer.parseInt(logDates.getString("NP9SVIPLOGDATE")) < Integer.parseInt(LoginManager2.vipLogDate);
						} else {
							vipLogPending = true;
						}
					}
				} catch (Exception e) {
					Log.d("abc", "JSONException = " + e.toString());
					UserDataStore.clearToolListLogDate(activity);
					checkLogDates();
				}
			}
		}


		// Sets the flag that decides whether builds and docking add a progress bar.
		showProgress = (groupLogPending || vipLogPending);
	}

	/**
	 * A negative Y falls back to defaultMargin. Each call then rebuilds the views, but only while
	 * the window has not been added.
	 */
	public void setDefaultY(int Y) {
		Log.d("NPToolList", "onStartCommand");
		try {
			defaultY = (Y>=0)?Y:defaultMargin;
		} catch (Exception ex) {
			defaultY = defaultMargin;
		}
		buildLayout();

	}

	/**
	 * The order matters: the activity must be set before the log check reads storage, and the
	 * metrics and images must be in place before setDefaultY builds views that use them.
	 */
	public void setup(Activity activity, Bitmap normalImage, Bitmap expandedImage, int defaultY) {
		this.activity = activity;
		checkLogDates();
		initMetrics(activity);
		this.normalImage = normalImage;
		this.expandedImage = expandedImage;
		setDefaultY(defaultY);
	}

	/**
	 * A null argument is ignored and the previous extras are kept.
	 */
	public void setExtras(Bundle extras) {
		if (extras != null) {
			this.extras = extras;

		}
	}

	/**
	 * null selects the "Toollist" activity, and an empty list does nothing. A single entry selects
	 * the activityClasses match, leaving targetClass unchanged if there is none. A longer list is
	 * only stored and does not change targetClass. Class lookup failures are logged.
	 */
	public void setFunctionList(List functionList) {
		try {

			if (functionList == null) {
				targetClass = Class.forName(activityClasses.get("Toollist"));
				return;
			} else if (functionList.size() == 0) {
				Log.d("NPToolList", "Toollist function not set");
				return;
			} else if (functionList.size() == 1) {
				for (Object key : activityClasses.keySet()) {

					if (functionList.get(0).equals(key)) {
						targetClass = Class.forName(activityClasses.get(key));
					}
				}
			} else {
				this.functionList = functionList;
			}
		} catch (Exception e) {
			Log.d("NPToolList", "NPToolList " + e.toString());
		}
	}

	/**
	 * Clearing showProgress also stops later docking and rebuilds from adding a progress bar
	 * again.
	 */
	public void removeProgressBar() {
		try {
			if (windowManager != null && showProgress) {
				buttonContainer.removeView(progressBar);
				progressBar = null;
				showProgress = false;
				windowManager.updateViewLayout(rootLayout, layoutParams);
			}
		} catch (Exception ex) {
			Log.d("NPToolList", ex.toString());
		}
	}


	/**
	 * Because added stays false in the expanded form, each call in that form goes through addView
	 * again, and any exception is logged.
	 */
	public void show() {
		try {
			if (added) {
				windowManager.updateViewLayout(rootLayout, layoutParams);
			} else {
				windowManager.addView(rootLayout, layoutParams);
				if (!notLoggedIn && rootLayout != null) {
					added = true;
				}
			}
		} catch (Exception e) {
			Log.d("NPToolList", e.toString());
		}
	}

	/**
	 * False before the first build and after destroy, because rootLayout is null then.
	 */
	public boolean isShowing() {
		if (rootLayout != null) {
			return rootLayout.isShown();
		} else {
			return false;
		}
	}

	/**
	 * Nulling rootLayout and clearing added let the next build create fresh views and the next
	 * show call addView again.
	 */
	public void destroy() {
		if (rootLayout != null) {
			windowManager.removeView(rootLayout);
		}
		rootLayout = null;
		destroyed = true;
		added = false;
	}


}
