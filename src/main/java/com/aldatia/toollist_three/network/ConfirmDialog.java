/*
 * Builds an AlertDialog from the fragment's arguments each time onCreateDialog runs. Each button
 * key present in the arguments adds a button whose handler forwards to the matching listener field
 * at tap time. The listeners are plain fields and not arguments, so a fragment the system
 * recreates starts with them null, and its buttons then only close the dialog.
 */
package com.aldatia.toollist_three.network;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with buttons, configured by its arguments: "content" is the message; "leftbtn" and
 * "rightbtn" give two buttons, or "canterbtn" one centre button. Each button calls its listener.
 */
public class ConfirmDialog extends DialogFragment {

    private ConfirmLeftListener leftListener = null;
    private ConfirmRightListener rightListener = null;
    private DialogListener centerListener = null;

    public interface ConfirmLeftListener {
        void onClick(DialogInterface dialog, int which);
    }

    public interface ConfirmRightListener {
        void onClick(DialogInterface dialog, int which);
    }

    public interface DialogListener {
        void onClick(DialogInterface dialog, int which);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments at all, the dialog has an empty message and no buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(args.getString("content", ""));
        // Each key is checked on its own, so anything from no buttons to all three can appear.
        // "leftbtn" fills the negative slot and "rightbtn" the positive one, and their places on
        // screen follow the platform's button order.
        if (args.containsKey("leftbtn")) {
            builder.setNegativeButton(args.getString("leftbtn"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The null check lets a button with no listener still close the dialog, since
                    // AlertDialog buttons dismiss after their handler runs.
                    if (leftListener != null) leftListener.onClick(dialog, which);
                }
            });
        }
        if (args.containsKey("rightbtn")) {
            builder.setPositiveButton(args.getString("rightbtn"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (rightListener != null) rightListener.onClick(dialog, which);
                }
            });
        }
        // The key is matched exactly as "canterbtn", so callers must use that spelling for the
        // centre button to appear.
        if (args.containsKey("canterbtn")) {
            builder.setNeutralButton(args.getString("canterbtn"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (centerListener != null) centerListener.onClick(dialog, which);
                }
            });
        }
        return builder.create();
    }

    public void setLeftListener(ConfirmLeftListener listener) {
        this.leftListener = listener;
    }

    public void setRightListener(ConfirmRightListener listener) {
        this.rightListener = listener;
    }

    /** The centre button's listener; setListener and setDialogListener are the same call. */
    public void setConfirmListener(DialogListener listener) {
        this.centerListener = listener;
    }

    public void setListener(DialogListener listener) {
        // Delegates, so whichever of the three setters runs last sets the centre listener.
        setConfirmListener(listener);
    }

    public void setDialogListener(DialogListener listener) {
        setConfirmListener(listener);
    }
}
