/*
 * Builds a dialog in code, with no layout file, whose widgets depend on an integer mode. Every
 * mode gets a title row with back and close buttons and a message line. Depending on the mode it
 * then adds a 12-character text input with a confirm button (3), read-only input text with a
 * prompt and a hint (4), a single primary button (1, -1, -2, 9), or a left and right button pair
 * (2, 10). setMode must be called before any text setter, because it creates the views those
 * setters write into. setSize and setGravity only take effect if they are called before setMode.
 * Clicks go to optional listener interfaces that are read when the click happens.
 */
package com.aldatia.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldatia.common.AndroidUtils;

public class PromptDialog extends Dialog {

	private static int defaultWidth = 300;
	private static int defaultHeight = 200;
	/**
	 * Used both as the view context and for looking up drawables and strings by name through
	 * AndroidUtils.
	 */
	private Activity activity;
	/**
	 * Each listener may be null, and a click on its widget then does nothing; setters may replace
	 * a listener at any time because handlers read these fields on every click.
	 */
	private OnBackClickListener backListener;
	private OnCloseClickListener closeListener;
	private OnPrimaryClickListener primaryListener;
	private OnInputConfirmListener inputConfirmListener;
	private OnLeftClickListener leftListener;
	private OnRightClickListener rightListener;
	/**
	 * Each of these views is assigned only by a setMode call whose mode creates it, and stays null
	 * until then.
	 */
	private TextView titleView, messageView, hintView, inputView, promptView;
	private Button leftButton, rightButton, primaryButton, confirmButton;
	private EditText inputField;
	/**
	 * width and height are in dp and are scaled by density in setMode; gravity holds -1 until
	 * setGravity is called.
	 */
	private int width, height , gravity ;
	/**
	 * Converts dp to pixels: at density 2.0, a 30 dp button becomes 60 px.
	 */
	private float density;
	/**
	 * Drawable resource names, turned into ids by AndroidUtils.getDrawableId each time the content
	 * is built.
	 */
	private String 
	backgroundName = "bg_horizontal",
	horizontalButtonName = "btn_horizontal",
	closeButtonName = "btn_close",
	backButtonName = "btn_back" ,
	noneResourceName = "none" ,
	inputBackgroundName = "input" ,
	confirmButtonName = "btn_confirm" ,
	confirmDisabledName = "btn_confirm2" ,
	inputTitleBackgroundName = "input"
	;

	/**
	 * Selects which widgets createContentView builds; 0 gives only the title row and message.
	 */
	private int mode = 0 ;
	/**
	 * Set by the input watcher in mode 3; true only while the field holds exactly 12 characters,
	 * and it gates the confirm click.
	 */
	private boolean inputValid = false;
       
        private int state = 0;

	/**
	 * width and height are in dp; a value of 0 or less in either leaves the window at its theme
	 * size when setMode runs.
	 */
	public PromptDialog(Activity activity, int width, int height, int theme) {
		super(activity, theme);
		this.activity = activity;
		this.height = height;
		this.width = width;
		density = getDisplayDensity(activity);
		// Android only accepts window features before content is added, so this has to run here,
		// before setMode calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog cannot be dismissed by a tap outside it; whether back dismisses it is set by
		// setDialogCancelable.
		setCanceledOnTouchOutside(false);
		this.gravity = -1 ;
        
	}

	private float getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Builds a fresh view tree each time it is called, and reassigns the view fields so the
	 * setters target the newest widgets; mode and gravity are read here, so they must be set
	 * first.
	 */
	private View createContentView( final Activity activity ){
	
		RelativeLayout root = new RelativeLayout(activity);
		root.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		root.setBackgroundResource( AndroidUtils.getDrawableId(this.activity, backgroundName));
		root.setMinimumHeight(100);

		LinearLayout contentLayout = new LinearLayout(activity);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		root.addView(contentLayout);

		LinearLayout titleLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are given in dp and truncated to whole pixels: at density 1.5, 12 dp gives 18
		// px.
		titleLayoutParams.setMargins((int)(12 * density), (int)(10 * density), (int)(12 * density), 0);
		titleLayout.setLayoutParams(titleLayoutParams);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(titleLayout);


		Button backButton = new Button(activity);
		LinearLayout.LayoutParams backButtonLayoutParams = new LinearLayout.LayoutParams((int)(30 * density),(int)(30 * density));
		// This margin is 2 raw pixels, not scaled by density.
		backButtonLayoutParams.rightMargin = 2;
		backButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// In modes 1, 10 and 9 the back button shows the none drawable and so appears empty.
		if( mode == 1 || mode == 10 || mode == 9 ) {
			backButton.setBackgroundResource( AndroidUtils.getDrawableId(this.activity, noneResourceName));
		}
		else backButton.setBackgroundResource( AndroidUtils.getDrawableId(this.activity, backButtonName));
		backButton.setLayoutParams(backButtonLayoutParams);
		titleLayout.addView(backButton);
		// The click handler is left off only in modes 1 and 10; in mode 9 the empty-looking back
		// button still forwards clicks.
		if( mode != 1 && mode != 10 ) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( backListener != null ){
						backListener.onBackClick(v);
					}
				}
			});
		}

		titleView = new TextView(activity);
		LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 lets the title fill the width left between the two 30 dp buttons.
		titleViewLayoutParams.weight = 1;
		titleView.setGravity(Gravity.CENTER);
		titleView.setLayoutParams(titleViewLayoutParams);
		titleView.setTextColor(Color.BLACK);
		titleLayout.addView(titleView);	

		Button closeButton = new Button(activity);
		LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams((int)(30 * density),(int)(30 * density));
		closeButtonLayoutParams.rightMargin = 2;
		closeButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// The close icon is hidden in modes 10 and 9, but the close handler below is attached in
		// every mode.
		if( mode == 10 || mode == 9 ) closeButton.setBackgroundResource( AndroidUtils.getDrawableId(this.activity, noneResourceName));
		else closeButton.setBackgroundResource( AndroidUtils.getDrawableId(this.activity, closeButtonName));
		closeButton.setLayoutParams(closeButtonLayoutParams);
		titleLayout.addView(closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( closeListener != null ){
					closeListener.onCloseClick(v);
				}
			}
		});

		messageView = new TextView(activity);
		LinearLayout.LayoutParams messageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// In modes below 3 (including -1 and -2), 9 and 10, weight 1 makes the message take the
		// spare height, so the buttons below it sit at the bottom.
		if( mode < 3 || mode == 10 || mode == 9 ) messageViewLayoutParams.weight = 1;
		if( mode == 0 ) messageViewLayoutParams.setMargins((int)(20 * density), 0, (int)(20 * density), (int)(25 * density));
		if( mode == 3 ) {
			messageView.setTextSize(11);
			messageViewLayoutParams.setMargins((int)(20 * density), 0, (int)(20 * density), (int)(6 * density));
		}
		else messageViewLayoutParams.setMargins((int)(20 * density), 0, (int)(20 * density), 0);
		// -1 and -2 mean no custom gravity was set
		if( gravity != -1 && gravity != -2 ) messageView.setGravity(gravity);
		else {
			messageView.setGravity(Gravity.LEFT);
			messageView.setGravity(Gravity.CENTER_VERTICAL);
		}
		messageView.setLayoutParams(messageViewLayoutParams);
		messageView.setTextColor(Color.BLACK);
		contentLayout.addView(messageView);	

		if( mode == 3 ){
			LinearLayout inputLayout = new LinearLayout(activity);
			LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			inputLayoutParams.setMargins((int)(20 * density), 0, (int)(20 * density), 0);
			inputLayout.setLayoutParams(inputLayoutParams);
			inputLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentLayout.addView(inputLayout);

			inputField = new EditText(activity);
			inputField.setTextColor(Color.BLACK);
			inputField.setSingleLine();
			inputField.setInputType( InputType.TYPE_CLASS_TEXT);
			InputFilter[] FilterArray = new InputFilter[1];
			// The length filter caps the field at 12 characters; with the length check below, the
			// confirm button turns active only when the field is full.
			FilterArray[0] = new InputFilter.LengthFilter(12);
			inputField.setFilters(FilterArray);
			LinearLayout.LayoutParams inputViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(40 * density));
			inputViewLayoutParams.setMargins((int)(5 * density), 0, (int)(2 * density), 0);
			inputViewLayoutParams.weight = 1;
			inputField.setGravity(Gravity.LEFT);
			inputField.setGravity(Gravity.CENTER_VERTICAL);
			inputField.setLayoutParams(inputViewLayoutParams);
			inputField.setPadding((int)(10 * density), 0, 0, 0);
			inputField.setBackgroundResource( AndroidUtils.getDrawableId( this.activity, inputBackgroundName));
			inputLayout.addView(inputField);	
			// the confirm button is enabled only when exactly 12 characters are entered
			inputField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Example: typing the twelfth character sets inputValid to true and shows the
					// active icon; deleting one character sets it back to false.
					if (inputField.getText().length() == 12) {
						confirmButton.setBackgroundResource( AndroidUtils.getDrawableId( PromptDialog.this.activity, confirmButtonName));
						inputValid = true;

					} else {
						confirmButton.setBackgroundResource( AndroidUtils.getDrawableId( PromptDialog.this.activity, confirmDisabledName));
						inputValid = false;
					}
				}
			});

			// confirmButton is assigned after the watcher that uses it is registered; the watcher
			// runs only when the text changes, which happens after this method returns.
			confirmButton = new Button(activity);
			LinearLayout.LayoutParams confirmButtonLayoutParams = new LinearLayout.LayoutParams((int)(30 * density), (int)(30 * density));
			confirmButtonLayoutParams.setMargins(5, 0, 10, 0);
			// The left margin ends up as 2 px, replacing the 5 set just above.
			confirmButtonLayoutParams.leftMargin = 2;
			confirmButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			// The button starts with the disabled icon, matching inputValid's starting value of
			// false.
			confirmButton.setBackgroundResource( AndroidUtils.getDrawableId( this.activity, confirmDisabledName));
			confirmButton.setLayoutParams(confirmButtonLayoutParams);
			inputLayout.addView(confirmButton);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click before 12 characters are entered does nothing, even with a listener
					// set.
					if( inputConfirmListener != null && inputValid ){
						inputConfirmListener.onInputConfirm(v, inputField.getText().toString());
					}
				}
			});	

			hintView = new TextView(activity);
			LinearLayout.LayoutParams hintViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			hintViewLayoutParams.setMargins((int)(20 * density), (int)(6 * density), (int)(20 * density), 0);

			if( mode == 3 ) hintView.setTextSize(11);

			hintView.setGravity(Gravity.LEFT);
			hintView.setGravity(Gravity.CENTER_VERTICAL);
			hintView.setLayoutParams(hintViewLayoutParams);
			hintView.setTextColor(Color.BLACK);
			contentLayout.addView(hintView);	
		}

		if( mode == 4 ){
			// In mode 4 the input is a read-only TextView drawn with the input background; its
			// text comes from setInputText.
			inputView = new TextView(activity);
			LinearLayout.LayoutParams inputViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			inputViewLayoutParams.setMargins((int)(20 * density), (int)(5 * density), (int)(20 * density), 0);
			inputViewLayoutParams.height = (int)(40 * density);
			inputView.setBackgroundResource( AndroidUtils.getDrawableId( this.activity, inputTitleBackgroundName));
			inputView.setGravity(Gravity.LEFT);
			inputView.setGravity(Gravity.CENTER_VERTICAL);
			inputView.setLayoutParams(inputViewLayoutParams);
			inputView.setTextColor(Color.BLACK);
			inputView.setPadding((int)(10 * density), 0, 0, 0);
			contentLayout.addView(inputView);	
			
			
			promptView = new TextView(activity);
			LinearLayout.LayoutParams promptLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			promptLayoutParams.setMargins((int)(20 * density), 0, (int)(20 * density), 0);
			promptView.setGravity(Gravity.LEFT);
			    // The prompt starts with this string resource; setPrompt can replace it.
			    promptView.setText( AndroidUtils.getString(activity, "transfer_dialog_prompt13"));
			promptView.setGravity(Gravity.CENTER_VERTICAL);
			promptView.setLayoutParams(promptLayoutParams);
			promptView.setTextColor(Color.BLACK);
			contentLayout.addView(promptView);	
			

			hintView = new TextView(activity);
			LinearLayout.LayoutParams hintViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			hintViewLayoutParams.setMargins((int)(20 * density), 0, (int)(20 * density), 0);

			hintView.setGravity(Gravity.LEFT);
			hintView.setGravity(Gravity.CENTER_VERTICAL);
			hintView.setLayoutParams(hintViewLayoutParams);
			hintView.setTextColor(Color.BLACK);
			contentLayout.addView(hintView);	
			
		}

		if( mode == 1 || mode == -1 || mode == -2 || mode == 9 ){ 	
			LinearLayout buttonLayout2 = new LinearLayout(activity);
			LinearLayout.LayoutParams buttonLayout2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Mode 9 adds an 8 dp top margin, since its message sits right above the button.
			if( mode == 9 ) buttonLayout2Params.setMargins((int)(13 * density), (int)(8 * density), (int)(13 * density), (int)(13 * density));
			else buttonLayout2Params.setMargins((int)(13 * density), 0, (int)(13 * density), (int)(13 * density));
			buttonLayout2.setOrientation(LinearLayout.VERTICAL);
			buttonLayout2.setLayoutParams(buttonLayout2Params);
			contentLayout.addView(buttonLayout2);
			primaryButton = new Button(activity);
			primaryButton.setTextColor(Color.WHITE);

			// The label is chosen per mode from string resources; mode 9 gets no label here, and
			// no method of this class sets the primary button's text.
			if( mode == 1 ) primaryButton.setText( AndroidUtils.getString(activity, "bind_switch_dialog_button4" ));
			else if( mode == -1 ) primaryButton.setText( AndroidUtils.getString(activity, "bind_switch_dialog_button3" ));
			else if( mode == -2 ) primaryButton.setText( AndroidUtils.getString(activity, "bind_switch_dialog_button2" ));
			primaryButton.setTextSize(11);

			LinearLayout.LayoutParams primaryButtonLayoutParams = new LinearLayout.LayoutParams((int)(130 * density),(int)(35 * density));
			primaryButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			primaryButtonLayoutParams.weight = 1;
			primaryButton.setBackgroundResource(AndroidUtils.getDrawableId(this.activity, horizontalButtonName));
			primaryButton.setLayoutParams(primaryButtonLayoutParams);
			buttonLayout2.addView(primaryButton);
			primaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( primaryListener != null ){
						primaryListener.onPrimaryClick(v);
					}
				}
			});
		}	

		if( mode == 2 || mode == 10 )	{
			LinearLayout buttonLayout = new LinearLayout(activity);
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if( mode == 10 ) buttonLayoutParams.setMargins((int)(13 * density), (int)(8 * density), (int)(13 * density), (int)(13 * density));
			else buttonLayoutParams.setMargins((int)(13 * density), 0, (int)(13 * density), (int)(13 * density));
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setLayoutParams(buttonLayoutParams);
			contentLayout.addView(buttonLayout);
			leftButton = new Button(activity);
			leftButton.setTextColor(Color.WHITE);
			leftButton.setTextSize(10);

			// Both buttons use weight 1 on wrap-content width, so they share the row's spare width
			// equally, with 3 px on each side of the gap.
			LinearLayout.LayoutParams leftButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)(35 * density));
			leftButtonLayoutParams.rightMargin = 3;
			leftButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			leftButtonLayoutParams.weight = 1;
			leftButton.setBackgroundResource(AndroidUtils.getDrawableId(this.activity, horizontalButtonName));
			leftButton.setLayoutParams(leftButtonLayoutParams);
			buttonLayout.addView(leftButton);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( leftListener != null ){
						leftListener.onLeftClick(v);
					}
				}
			});

			rightButton = new Button(activity);
			rightButton.setTextColor(Color.WHITE);
			rightButton.setTextSize(10);

			LinearLayout.LayoutParams rightButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,(int)(35 * density));
			rightButtonLayoutParams.leftMargin = 3;
			rightButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			rightButtonLayoutParams.weight = 1;
			rightButton.setBackgroundResource(AndroidUtils.getDrawableId(this.activity, horizontalButtonName));
			rightButton.setLayoutParams(rightButtonLayoutParams);
			buttonLayout.addView(rightButton);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( rightListener != null ){
						rightListener.onRightClick(v);
					}
				}
			});				
		}



		return root;
	}
	
	
	
	/**
	 * Rebuilds the whole content view, so any text set before this call is lost, while listeners
	 * are kept because they are stored in fields. Example: setSize(300, 200) at density 2.0 makes
	 * a 600 × 400 px window.
	 */
	public PromptDialog setMode( int mode ){
		this.mode = mode;	
		setContentView(createContentView(activity));

		// The window is sized after setContentView; if width or height is 0 or less, the window
		// size is left unchanged, but it is still centered.
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		if( width > 0 && height > 0 ){
			wl.width = (int)(width * density);
			wl.height = (int)(height * density);
		}
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);

		return this;
	}

	/**
	 * Only stores the new values; they are applied the next time setMode runs.
	 */
	public PromptDialog setSize( int width, int height ){
		this.width = width;
		this.height = height;

		return this;
	}

	public PromptDialog setOnBackClickListener(OnBackClickListener listener) {
		backListener = listener;
		return this;
	}

	public PromptDialog setOnCloseClickListener(OnCloseClickListener listener) {
		closeListener = listener;
		return this;
	}

	public PromptDialog setOnPrimaryClickListener(OnPrimaryClickListener listener) {
		primaryListener = listener;
		return this;
	}

	public PromptDialog setOnInputConfirmListener(OnInputConfirmListener listener) {
		inputConfirmListener = listener;
		return this;
	}


	public PromptDialog setOnLeftClickListener(OnLeftClickListener listener) {
		leftListener = listener;
		return this;
	}
	
	public PromptDialog setOnRightClickListener(OnRightClickListener listener) {
		rightListener = listener;
		return this;
	}

	/**
	 * titleView is created in every mode, but it is null until setMode has run.
	 */
	public PromptDialog setTitle(String title) {
		titleView.setText(title);
		return this;
	}

	/**
	 * A size of 0 keeps the 10 sp set at build time; leftButton exists only after setMode(2) or
	 * setMode(10).
	 */
	public PromptDialog setLeftButton(String title, int size) {
		leftButton.setText(title);
		if( size != 0 ) leftButton.setTextSize(size);
		return this;
	}

	/**
	 * Wraps Dialog.setCancelable so it can be chained with the other setters.
	 */
	public PromptDialog setDialogCancelable(boolean b) {
		this.setCancelable(b);
		return this;
	}
	/**
	 * The value is read only while the content is built, so it must be set before setMode; -1 and
	 * -2 keep the default message alignment.
	 */
	public PromptDialog setGravity(int gravity) {
		this.gravity = gravity;
		return this;
	}

	public PromptDialog setMessage(String message) {
		messageView.setText(message);
		return this;
	}

	/**
	 * A size of 0 keeps the 10 sp set at build time; rightButton exists only after setMode(2) or
	 * setMode(10).
	 */
	public PromptDialog setRightButton(String title, int size) {
		rightButton.setText(title);
		if( size != 0 ) rightButton.setTextSize(size);
		return this;
	}
	
	/**
	 * hintView is created only by setMode(3) or setMode(4).
	 */
	public PromptDialog setHint(String hint) {
		hintView.setText(hint);
		return this;
	}
	
	/**
	 * inputView is created only by setMode(4), where it shows this text read-only.
	 */
	public PromptDialog setInputText(String text) {
		inputView.setText(text);
		return this;
	}
	
	/**
	 * promptView is created only by setMode(4); this replaces the text it loaded from string
	 * resources.
	 */
	public PromptDialog setPrompt(String prompt) {
		promptView.setText(prompt);
		return this;
	}

	/**
	 * Each listener interface receives the view that was clicked.
	 */
	public interface OnBackClickListener{
		void onBackClick(View v);
	}
	
	public interface OnCloseClickListener{
		void onCloseClick(View v);
	}
	
	public interface OnPrimaryClickListener{
		void onPrimaryClick(View v);
	}
	
	public interface OnLeftClickListener{
		void onLeftClick(View v);
	}
	
	public interface OnRightClickListener{
		void onRightClick(View v);
	}
	
	/**
	 * input is the full field text, always 12 characters, since the confirm click only fires once
	 * inputValid is true.
	 */
	public interface OnInputConfirmListener{
		void onInputConfirm(View v, String input);
	}

}
