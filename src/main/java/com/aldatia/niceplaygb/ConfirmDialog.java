/*
 * A title-less dialog built from the host app's custom_dialog layout, found by name at runtime. It
 * shows a message and a single confirm button. By default the button only dismisses the dialog.
 * setOnConfirmListener replaces that handler, so a custom listener must call dismiss itself if the
 * dialog should close.
 */
package com.aldatia.niceplaygb;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmDialog extends Dialog {

	private Context context;
	private TextView messageView;
	private Button confirmButton;
	private String message;
	private View.OnClickListener clickListener;
	private View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	public ConfirmDialog(Context context) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout and view IDs are found by name, so the host app must define custom_dialog,
		// text_content and btn_confirm.
		int layoutId = context.getResources().getIdentifier("custom_dialog", "layout", context.getPackageName());
		setContentView(layoutId);
		bindViews();
	}

	private void bindViews() {
		int messageId = context.getResources().getIdentifier("text_content", "id", context.getPackageName());
		int buttonId = context.getResources().getIdentifier("btn_confirm", "id", context.getPackageName());
		messageView = (TextView) findViewById(messageId);
		confirmButton = (Button) findViewById(buttonId);
		confirmButton.setOnClickListener(dismissListener);
	}

	public void	setOnConfirmListener(View.OnClickListener listener) {
		this.clickListener = listener;
		confirmButton.setOnClickListener(clickListener);
	};
	
	public void setMessage(String msg) {
		this.message = msg;
		messageView.setText(this.message);
	}

	
	
}
