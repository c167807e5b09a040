package com.aldatia.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import com.aldatia.common.AndroidUtils;

/**
 * Drives the account switch and bind prompts through one shared PromptDialog. Each click moves to
 * another state by calling notifyState again, or dismisses the dialog and reports the close
 * through dispatchEvent.
 */
public class LoginManager2 {
    /**
     * Callback that also carries the event type. Every dispatch in this class passes
     * "AldaTiaLogin" as that type.
     */
    public interface EventListener {
        public void onResult(String eventType, int resultCode, String message, Bundle extras);
    }

    /**
     * Callback variant without an event type, for a single result code, message and extras bundle.
     */
    public interface ResultListener {
        public void onResult(int resultCode, String message, Bundle extras);
    }

    private Activity activity;
    LoginHelper loginHelper;
    private PromptDialog switchBindDialog;

    /**
     * Set true only by the switch paths, just before onPause(). This class never sets it back to
     * false.
     */
    private boolean googleSignInPending;
    /**
     * Set true only by the bind paths in states 5 and 12, just before onPause(). This class never
     * sets it back to false.
     */
    private boolean bindPending;

    /**
     * Configures the switch/bind dialog for the given state; status is appended to some messages.
     */
    private void notifyState( int state, int status){

        // There is no default case, so a state outside 1 to 13 leaves the dialog's contents and
        // listeners as they were. Nothing here calls show, so the dialog is reconfigured in place.
        switch(state){
            // State 1 is the entry choice: the left button switches accounts, the right button
            // goes to the bind prompt in state 5.
            case 1:{
                final int width = 300;
                final int height = 200;
                switchBindDialog.setSize(width, height).setMode(2)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_switch_dialog_description"))
                        .setLeftButton(AndroidUtils.getString(activity, "bind_switch_dialog_button1"), 0)
                        .setRightButton(AndroidUtils.getString(activity, "bind_switch_dialog_button2"), 0)
                        .setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {
                            @Override
                            public void onClick(View view) {
                                EventLogger.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "Switching");
                                if(isGooglePlayInstalled()){
                                    // A switch goes ahead only if checkBoundPlatform returns
                                    // exactly 1 for GooglePlay or FB. Any other value, for both
                                    // platforms, leads to the progress-loss warning in state 8.
                                    if(checkBoundPlatform("GooglePlay") == 1 || checkBoundPlatform("FB") == 1){
                                        if(isSignedIn())
                                            signOut2();
                                        // The flag is set before onPause() runs, so anything
                                        // onPause reads sees it set. Signing out comes first and
                                        // is skipped when no one is signed in.
                                        googleSignInPending = true;
                                        onPause();
                                    }else{
                                        notifyState(8, 0);
                                    }
                                }else{
                                    // Without Google Play installed, no switch is tried and only
                                    // the notice in state 3 is shown.
                                    notifyState(3, 0);
                                }
                            }
                        })
                        .setOnRightClickListener(new PromptDialog.OnRightClickListener() {
                            @Override
                            public void onClick(View view) {
                                notifyState(5, 0);
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                // Every dismissal path reports -26 "SwitchBindDialogClose", except
                                // in state 10, which reports -25.
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            // State 2 says a GooglePlay binding already exists. It only has close and primary
            // buttons, and both end the flow.
            case 2:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title_fail"))
                        .setMessage(AndroidUtils.getString(activity, "bind_switch_dialog_prompt2"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
                // The event log is sent after the dialog is set up, and it does not depend on
                // which button is pressed later.
                EventLogger.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "The current game account is tied to a Google Account.");
            }
            break;
            // State 3 is the end point when Google Play is not installed. It is reached from state
            // 1's left button.
            case 3:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_switch_dialog_prompt1"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
                EventLogger.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "Device No Google Service");
            }
            break;
            case 4:{
                // Any signed-in session is ended before the failure message is shown, so a failed
                // bind leaves no one signed in.
                if(isSignedIn()) signOut2();
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title_fail"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt_fail"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            case 5:{
                final int width = 300;
                final int height = 170;
                // States 5 and 12 share the same message and the same primary logic. They differ
                // only in title and in where bound and back lead.
                switchBindDialog.setSize(width, height).setMode(-1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt1"))
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                EventLogger.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "Binding");
                                // If GooglePlay is already bound, state 2 is shown instead of
                                // starting a new bind.
                                if(checkBoundPlatform("GooglePlay") == 1){
                                    notifyState(2, 0);
                                }else if(isGooglePlayInstalled()) {
                                    if(isSignedIn())
                                        signOut2();
                                    bindPending = true;
                                    onPause();
                                }
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Back returns to the entry choice in state 1 instead of closing.
                                notifyState(1, 0);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            case 6:{
                final int width = 300;
                final int height = 170;
                // The success state centres the dialog and signs no one out.
                switchBindDialog.setSize(width, height).setGravity(Gravity.CENTER).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title_success"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt_success"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            case 7: {
                // States 7, 9 and 10 sign out first and add status in brackets to the message,
                // e.g. status 3 shows the prompt text followed by "(3)".
                if (isSignedIn()) signOut2();
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setGravity(Gravity.CENTER).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt4") + "(" + status + ")")
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            case 8:{
                final int width = 300;
                final int height = 240;
                // State 8 is taller (240) than the other states (170 to 200) to fit its longer
                // warning. Its left button still lets the user switch.
                switchBindDialog.setSize(width, height).setMode(2)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "switch_dialog_prompt1"))
                        .setLeftButton(AndroidUtils.getString(activity, "bind_switch_dialog_button3"), 0)
                        .setRightButton(AndroidUtils.getString(activity, "bind_switch_dialog_button5"), 0)
                        .setOnLeftClickListener(new PromptDialog.OnLeftClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Unlike state 1, this switch does not check any bound platform.
                                // The user has already been warned that progress will be lost.
                                if(isSignedIn()) {
                                    Log.d("NPGameLog","isSignedIn");
                                    signOut2();
                                }
                                googleSignInPending = true;
                                onPause();
                            }
                        })
                        .setOnRightClickListener(new PromptDialog.OnRightClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Back goes to state 1, not to the state that came before 8.
                                notifyState(1, 0);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
                EventLogger.sendLogAsync(activity, "Auth", "switchBindCustomDialog", "UserAction", "Log", "No Google account bound, if you switch to another Google account now all your progress will be lost. Suggest: Tap cancel, then bind your account to a Google account before switching.");
            }
            break;
            case 9: {
                if (isSignedIn()) signOut2();
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setGravity(Gravity.CENTER).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt5") + "(" + status + ")")
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            case 10:{
                if(isSignedIn()) signOut2();
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setGravity(Gravity.CENTER).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_switch_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "switch_dialog_prompt2") + "(" + status + ")")
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                // State 10 reports -25 "switch account error" rather than the
                                // usual close code, so listeners can tell a failed switch from a
                                // plain close.
                                dispatchEvent("AldaTiaLogin", -25, "switch account error", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -25, "switch account error", null);
                            }
                        });
            }
            break;
            case 11:{
                final int width = 300;
                final int height = 180;
                // States 11 to 13 form a bind-only chain, separate from the switch flow that
                // starts in state 1. Its primary button moves forward to 12.
                switchBindDialog.setSize(width, height).setMode(-2)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt0"))
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                notifyState(12, 0);
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            case 12:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(-1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_dialog_prompt1"))
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Here an existing GooglePlay binding goes to state 13, which has
                                // the same message as state 2 but a different title.
                                if(checkBoundPlatform("GooglePlay") == 1){
                                    notifyState(13, 0);

                                }else if(isGooglePlayInstalled()) {
                                    if(isSignedIn())
                                        signOut2();
                                    bindPending = true;
                                    onPause();
                                }
                            }
                        })
                        .setOnBackClickListener(new PromptDialog.OnBackClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Back steps to state 11, keeping the user inside the bind-only
                                // chain.
                                notifyState(11, 0);
                            }
                        })
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
            case 13:{
                final int width = 300;
                final int height = 170;
                switchBindDialog.setSize(width, height).setMode(1)
                        .setTitle(AndroidUtils.getString(activity, "bind_dialog_title"))
                        .setMessage(AndroidUtils.getString(activity, "bind_switch_dialog_prompt2"))
                        .setOnCloseClickListener(new PromptDialog.OnCloseClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        })
                        .setOnPrimaryClickListener(new PromptDialog.OnPrimaryClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchBindDialog.dismiss();
                                dispatchEvent("AldaTiaLogin", -26, "SwitchBindDialogClose", null);
                            }
                        });
            }
            break;
        }

    }

}
