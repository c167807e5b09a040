package com.aldatia.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import com.aldatia.common.AndroidUtils;
import com.aldatia.common.PermissionDialogFragment;

/**
 * Drives the account-transfer and login error dialogs. The transfer flow is a state machine in
 * notifyStateWithExtras, and its current state is mirrored in loginStep.
 */
public class LoginManager2
{
	public interface ResultListener
	{
		void onResult(int status, String message, Bundle bundle);
	}

	public interface EventListener
	{
		void onResult(String eventName, int code, String description, Bundle bundle);
	}

	public static String gameName = "";
	private static LoginManager2 instance;

	private Activity activity;

	/**
	 * Holds 0 when no transfer step is active. Otherwise it holds the state last passed to
	 * notifyStateWithExtras (1 to 15). Every close path resets it to 0.
	 */
	public static int loginStep;
	public static int loginResultCode;
	private String accountId;
	private String accountEmail;
	public static String accountId2 = "";
	private String googleAccessToken;
	private PromptDialog switchBindDialog;
	private PromptDialog accountTransferDialog;
	private PermissionDialogFragment progressDialog;
	private PromptDialog errorDialog;
	/**
	 * Also serves as the run flag of the countdown thread started in state 5. Clearing it ends
	 * that thread within about one second.
	 */
	private boolean activityPaused;

	/**
	 * Whole minutes remaining, written by the countdown thread.
	 */
	private long lastRefreshTime;
	/**
	 * Seconds within the current minute remaining, written by the countdown thread.
	 */
	private long lastRequestTime;

	/**
	 * Receives message 888 from the countdown thread once per tick.
	 */
	Handler handler;

	/**
	 * Reconfigures the single shared accountTransferDialog for the given state and records that
	 * state in loginStep. An unknown state changes nothing. Back buttons step to an earlier state:
	 * 2 and 4 return to 1, 5 returns to 2, and 8 to 10 return to 4. Close buttons end the flow
	 * with event -35. Only state 12 uses dataBundle, and only state 13 uses errorCode.
	 */
	private void notifyStateWithExtras(int state, int errorCode, final Bundle dataBundle) {
		switch (state) {
		case 1: // switch 1

			accountTransferDialog.setSize(300, 200)
					.setMode(2)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_description"))
					.setLeftButton(AndroidUtils.getString(activity,"transfer_dialog_button1"), View.VISIBLE)
					.setRightButton(AndroidUtils.getString(activity,"transfer_dialog_button2"), View.VISIBLE)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onClick5(View view) {
							notifyStateWithExtras(2, 0, null);
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onClick6(View view) {
							notifyStateWithExtras(4, 0, null);
						}
					})
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onClick2(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 1;
			// This log is sent every time state 1 is entered, including returns through back
			// buttons.
			ReceiptVerifyTask.sendLogAsync(activity, "Auth", "switchTransferCustomDialog", "UserAction", "Log",
					"Transfering");
			break;
		case 2: // step 1

			accountTransferDialog.setSize(300, 190)
					.setMode(2)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt1"))
					.setLeftButton(AndroidUtils.getString(activity,"transfer_dialog_button3"), View.GONE)
					.setRightButton(AndroidUtils.getString(activity,"transfer_dialog_button4"), View.GONE)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onClick5(View view) {
							notifyStateWithExtras(3, 0, null);
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onClick6(View view) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									clearCache();
								}
							});
						}
					})
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onClick2(View view) {
							notifyStateWithExtras(1, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 2;
			break;
		case 3: // step 2

			accountTransferDialog.setSize(300, 250)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt2"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 3;
			break;
		case 4: // step 3 input account token

			accountTransferDialog.setSize(300, 325)
					.setMode(3)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt3"))
					.setHint(AndroidUtils.getString(activity,"transfer_dialog_ps1"))
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onClick2(View view) {
							notifyStateWithExtras(1, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnInputConfirmListener(new PromptDialog.OnInputConfirmListener() {
						@Override
						public void onInputConfirm(View view, String accessTokenInputText) {
							// Kept so that the migrate request sent from state 8 can use it.
							googleAccessToken = accessTokenInputText;
							// Continues only when a non-empty open id is stored. Otherwise state
							// 14 is shown and the entered token is not sent.
							if(UserDataStore.readOpenId(activity,false).compareTo("") != 0 && UserDataStore.readOpenId(activity,false).length() != 0)
							{
								handleLoginResponse(accessTokenInputText);
							}else{
								notifyStateWithExtras(14, 0, null);
							}
						}
					});
			loginStep = 4;
			break;
		case 5: // step 4 token with countdown

			accountTransferDialog.setSize(300, 310)
					.setMode(4)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt4"))
					.setInputText(UserDataStore.readToken(activity,true))
					.setHint(AndroidUtils.getString(activity,"transfer_dialog_ps2"))
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onClick2(View view) {
							notifyStateWithExtras(2, 0, null);
							// Stops the countdown thread. The thread also stops on its own once
							// loginStep is no longer 5.
							activityPaused = false;
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							activityPaused = false;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 5;
			// Ticks once per second off the UI thread. All display work goes through handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					activityPaused = true;

					String dateString;
					long lastReceiveTime;

					// Set countdown timer reference, a period of 3 minutes.
					dateString = UserDataStore.readLoginTime(activity,true);
					// Throws NumberFormatException if the stored login time is not a decimal
					// number, which ends the thread before the first tick.
					lastReceiveTime = Long.parseLong(dateString);
					// For example, a time saved 45 seconds ago gives 135, which is posted as 2
					// minutes and 15 seconds.
					long countdownSecond = 180 - ((System.currentTimeMillis() - lastReceiveTime) / 1000);

					while (activityPaused) {
						// The loop ends on the first tick after another state replaces step 5.
						if (loginStep == 5) {
							// Remaining minutes and seconds, shown by the handler.
							lastRefreshTime = countdownSecond / 60;
							lastRequestTime = countdownSecond % 60;
							Message message = new Message();
							message.what = 888;
							handler.sendMessage(message);
							// Decremented after posting, so the first message shows the full time
							// remaining.
							countdownSecond--;
						} else {
							activityPaused = false;
						}

						try {
							// Interrupting the thread also stops the countdown.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							activityPaused = false;
							e.printStackTrace();
						}
					}
				}
			}).start();
			break;
		case 6: // step 5

			accountTransferDialog.setSize(300, 250)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt5"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 6;
			break;
		case 7: // step 6

			accountTransferDialog.setSize(300, 210)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt6"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 7;
			break;
		case 8: // step 7

			accountTransferDialog.setSize(300, 250)
					.setMode(2)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setLeftButton(AndroidUtils.getString(activity,"transfer_dialog_button6"), View.VISIBLE)
					.setRightButton(AndroidUtils.getString(activity,"transfer_dialog_button7"), View.VISIBLE)
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt7_1") + accountEmail
							+ AndroidUtils.getString(activity,"transfer_dialog_prompt7_2") + accountId)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onClick5(View view) {
							// Sends the token entered in state 4.
							startAccountMigrate(RequestType.UseAccountMigrate, UserDataStore.readOpenId(activity,true),
									"GooglePlay", "", "", "",  UserDataStore.readGameUid(activity,true), googleAccessToken);
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onClick6(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onClick2(View view) {
							notifyStateWithExtras(4, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 8;
			break;
		case 9: // step 8

			accountTransferDialog.setSize(300, 220)
					.setMode(5)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt8"))
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onClick2(View view) {
							notifyStateWithExtras(4, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 9;
			break;
		case 10: // step 9

			accountTransferDialog.setSize(300, 200)
					.setMode(5)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt9"))
					.setOnBackClickListener(new PromptDialog.OnBackClickListener() {

						@Override
						public void onClick2(View view) {
							notifyStateWithExtras(4, 0, null);
						}
					})
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});

			loginStep = 10;
			break;
		case 11: // step 10

			accountTransferDialog.setSize(300, 210)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt10"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 11;
			break;
		case 12: // step 11

			accountTransferDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt11"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							// This is the only path that reports success (code 35) and the only
							// one that passes dataBundle on.
							dispatchEvent("AldaTiaLogin", 35,
									"Account transfer success", dataBundle);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", 35,
									"Account transfer success", dataBundle);
						}
					});
			loginStep = 12;
			break;
		case 13: // step 12

			accountTransferDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt12") + "(" + errorCode + ")")
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 13;
			break;
		case 14:
			accountTransferDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt16"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 14;
			break;
		case 15:
			accountTransferDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"transfer_dialog_title"))
					.setMessage(AndroidUtils.getString(activity,"transfer_dialog_prompt17"))
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							accountTransferDialog.dismiss();
							loginStep = 0;
							dispatchEvent("AldaTiaLogin", -35,
									"AccountTransferDialogClose", null);
						}
					});
			loginStep = 15;
			break;
		}
	}

	/**
	 * Configures errorDialog for the state, then closes any open bind or transfer dialog and sends
	 * its close event. Does nothing while errorDialog is null. Every dismiss here sets it to null,
	 * so a new dialog must be assigned before the next call takes effect.
	 */
	private void notifyError(final int state, int errorCode, final String action) {
		if (errorDialog == null) {
			return;
		}
		switch (state) {
		case 0: // login failed
			errorDialog.setSize(300, 150)
					.setGravity(Gravity.CENTER)
					.setMode(1)
					.setTitle(AndroidUtils.getString(activity,"login_fail_title"))
					.setMessage(AndroidUtils.getString(activity,"login_fail") + "(" + errorCode + ")")
					.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

						@Override
						public void onClick3(View view) {
							errorDialog.dismiss();
							// Cleared so that later calls return early until a new dialog is
							// assigned.
							errorDialog = null;
							dispatchEvent("AldaTiaLogin", -1, action, null);
						}
					})
					.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

						@Override
						public void onClick4(View view) {
							errorDialog.dismiss();
							errorDialog = null;
							dispatchEvent("AldaTiaLogin", -1, action, null);
						}
					});
			ReceiptVerifyTask.sendLogAsync(activity, "Auth", "showLoginCustomDialog", "UserAction", "Log",
					"login fail");
			break;
		case 1: // login expired
			errorDialog.setSize(300, 170)
					.setGravity(Gravity.CENTER)
					.setMode(10)
					.setCancelable2(false)
					.setTitle(AndroidUtils.getString(activity,"np_login_expired_title"))
					.setMessage(AndroidUtils.getString(activity,"np_login_expired"))
					.setLeftButton(AndroidUtils.getString(activity, "bind_switch_dialog_button5"), 9)
					.setRightButton(AndroidUtils.getString(activity, "bind_switch_dialog_button4"), 9)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onClick5(View view) {
							// States 1 and 2 switch into each other with the left button, reusing
							// the same dialog.
							notifyError(2, 1, "");
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onClick6(View view) {
							errorDialog.dismiss();
							errorDialog = null;
							// The right button on the expired prompt signs out instead of
							// retrying.
							signOut2();
							onPause();
						}
					});
			ReceiptVerifyTask.sendLogAsync(activity, "Auth", "showLoginCustomDialog", "UserAction", "Log",
					"login expired");
			break;
		case 2: // exit confirmation
			errorDialog.setSize(300, 150)
					.setGravity(Gravity.CENTER)
					.setMode(10)
					.setCancelable2(false)
					.setTitle(AndroidUtils.getString(activity,"np_login_expired_title"))
					.setMessage(AndroidUtils.getString(activity,"np_login_exit"))
					.setLeftButton(AndroidUtils.getString(activity,"np_login_back"), 9)
					.setRightButton(AndroidUtils.getString(activity, "bind_switch_dialog_button4"), 9)
					.setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {

						@Override
						public void onClick5(View view) {
							notifyError(1, 1, "");
						}
					})
					.setOnRightClickListener(new PromptDialog.OnRightClickListener() {

						@Override
						public void onClick6(View view) {
							errorDialog.dismiss();
							errorDialog = null;
							// Ends the whole process.
							System.exit(0);
						}
					});
			break;
		}

		// This cleanup runs for every state, including each switch between states 1 and 2.
		if (switchBindDialog != null && switchBindDialog.isShowing()) {
			switchBindDialog.dismiss();
			dispatchEvent("AldaTiaLogin", -26,
					"SwitchBindDialogClose", null);
		}
		if (accountTransferDialog != null && accountTransferDialog.isShowing()) {
			accountTransferDialog.dismiss();
			loginStep = 0;
			dispatchEvent("AldaTiaLogin", -35,
					"AccountTransferDialogClose", null);
		}
	}

	/**
	 * Builds a fresh dialog on the UI thread for each call and reports event 45 with the given
	 * bundle when either button is pressed. errorCode is not shown.
	 */
	private void sendResult(final int errorCode, final Bundle bundle) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final PromptDialog dialog = new PromptDialog(activity, 300, 200, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				// Replaces the 300 by 200 size passed to the constructor.
				dialog.setSize(300, 170)
						.setGravity(Gravity.CENTER)
						.setMode(1)
						.setTitle("")
						.setMessage(AndroidUtils.getString(activity,"np_informallogin_toast"))
						.setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {

							@Override
							public void onClick3(View view) {
								dialog.dismiss();
								dispatchEvent("NPInformalLogin", 45,
										"informal sign in success", bundle);
							}
						})
						.setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {

							@Override
							public void onClick4(View view) {
								dialog.dismiss();
								dispatchEvent("NPInformalLogin", 45,
										"informal sign in success", bundle);
							}
						});
				dialog.show();
				ReceiptVerifyTask.sendLogAsync(activity, "Auth", "informalLoginDialog", "UserAction", "Log",
						"Not logged in with original account, please restart game");
			}
		});
	}

	// Status 0 means success; otherwise the message is reported, "null" standing for a missing one.
	private void handleResult(int status, String source, String message) {
		if (status == 0) {
			handleResultSuccess(activity);
			return;
		}
		// compareTo is called on message, so a Java null here throws NullPointerException. Only a
		// status of 0 avoids reading it.
		if (message.compareTo("null") == 0) {
			handleResultFailure(source, "system error");
		} else {
			handleResultFailure(source, message);
		}
	}

	/**
	 * Replaces any visible progress dialog with a new fragment. A listener passed as null is not
	 * set.
	 */
	private void sendRequest(int buttonNum, String message, String buttonLeftText, String buttonRightText,
							 PermissionDialogFragment.OnPrimaryClickListener primaryListener,
							 PermissionDialogFragment.OnSecondaryClickListener secondaryListener, int dialogHeightDp) {
		// Dismissed first so that two fragments tagged "dialog" are never shown at once.
		if (progressDialog != null && progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
			progressDialog.getDialog().dismiss();
		}
		progressDialog = null;
		progressDialog = PermissionDialogFragment.newInstance();
		progressDialog.setHeightDp(dialogHeightDp);
		progressDialog.setButtonCount(buttonNum);
		progressDialog.setContentText(message);
		progressDialog.setFirstText(buttonLeftText);
		progressDialog.setSecondText(buttonRightText);
		if (primaryListener != null) progressDialog.setPrimaryListener(primaryListener);
		if (secondaryListener != null) progressDialog.setSecondaryListener(secondaryListener);
		progressDialog.show(activity.getFragmentManager(), "dialog");
	}

	/**
	 * Takes the remaining minutes and seconds. For example, (2, 15) shows both parts and (0, 40)
	 * shows seconds only. Only when both are exactly 0 does it clear the stored login tokens, move
	 * to state 6 and stop the countdown.
	 */
	private void updateCountdown(long minute, long second) {
		if (accountTransferDialog != null) {
			if (minute != 0) {
				accountTransferDialog.setPrompt(AndroidUtils.getString(activity,"transfer_dialog_prompt13") + minute
						+ AndroidUtils.getString(activity,"transfer_dialog_prompt14") + second
						+ AndroidUtils.getString(activity,"transfer_dialog_prompt15"));
			} else if (second != 0) {
				accountTransferDialog.setPrompt(AndroidUtils.getString(activity,"transfer_dialog_prompt13") + second
						+ AndroidUtils.getString(activity,"transfer_dialog_prompt15"));
			} else {
				UserDataStore.clearLoginTokens(activity);
				notifyStateWithExtras(6, 0, null);
				activityPaused = false;
			}
		}
	}

	/**
	 * Opens WebViewActivity with the url extra. Its result comes back under request code 553.
	 */
	private void openWebPage(Activity act, String url) {

		Intent intent = new Intent();
		intent.setClass(act.getApplicationContext(), WebViewActivity.class);
		intent.putExtra("url", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivityForResult(intent, 553);
	}
}
