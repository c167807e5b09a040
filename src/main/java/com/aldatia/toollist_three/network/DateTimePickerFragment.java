/*
 * A dialog that asks for a date and then a time, with its layout and views found by resource name
 * at runtime. onCreateView inflates the layout, finds the title bar, title, action button and
 * picker container, and applies the labels. onViewCreated then adds a DatePicker and wires the
 * close and action buttons. The first action tap stores the date and swaps the DatePicker for a
 * TimePicker. The second tap stores the time, sends all five values with result code 1 to the
 * listener, and dismisses the dialog. withArguments must be called before the view is created for
 * the first labels to appear.
 */
package com.aldatia.toollist_three.network;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class DateTimePickerFragment extends DialogFragment {

    /**
     * Views found in onCreateView, or created in onViewCreated for the two pickers, and null
     * before that.
     */
    LinearLayout dialogLayout = null;
    RelativeLayout titleBar = null;
    ImageButton closeButton = null;
    TextView titleView = null;
    TextView actionButton = null;
    RelativeLayout pickerContainer = null;
    DatePicker datePicker = null;
    TimePicker timePicker = null;

    /**
     * Ids resolved with getIdentifier because the layout is referenced by name. getIdentifier
     * returns 0 for an unknown name, and the view lookup then finds nothing.
     */
    private int fragmentLayoutId;
    private int dialogLayoutId;
    private int titleBarId;
    private int closeButtonId;
    private int titleId;
    private int actionButtonId;
    private int pickerContainerId;

    /**
     * 0 while the date picker shows and 1 after the time picker replaces it. Only the action
     * button advances it.
     */
    private int step = 0;
    private int selectedYear = 0;
    /**
     * Stored counting from 1, so January is 1.
     */
    private int selectedMonth = 0;
    private int selectedDay = 0;
    private int selectedHour = 0;
    private int selectedMinute = 0;

    private int reserved = 0;

    private DateTimeResultListener resultListener = null;
    /**
     * Label keys read: selectDateTitle and selectDateBtn1 for the date step, selectTimeTitle and
     * selectDateBtn2 for the time step. A missing key gives a null text.
     */
    private Bundle labels = null;

    public interface DateTimeResultListener {
        void onDateTimeSet(int resultCode, Bundle data);
    }
    /**
     * Creates a fragment with no arguments. Labels and the listener are supplied through the
     * chained withArguments and withListener calls.
     */
    public static DateTimePickerFragment newInstance() {
        DateTimePickerFragment fragment = new DateTimePickerFragment();
        return fragment;
    }

    private void bindActionButton(View v){

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(step==0){
                    selectedYear = datePicker.getYear();
                    // DatePicker months count from 0, so adding 1 turns a picker month of 2 into 3
                    // for March.
                    selectedMonth = datePicker.getMonth() + 1;
                    selectedDay = datePicker.getDayOfMonth();

                    // The date picker is removed before the time picker is added, so the container
                    // holds only one picker at a time.
                    pickerContainer.removeView(datePicker);

                    if(labels != null){
                        titleView.setText(labels.getString("selectTimeTitle"));
                        actionButton.setText( labels.getString("selectDateBtn2") );
                    }


                    addTimePicker();

                    step = 1;
                }else if(step == 1){
                    // Before API 23 it reads the older getCurrentHour and getCurrentMinute, and
                    // from API 23 on getHour and getMinute. The hour is always in the 0 to 23
                    // range.
                    if(Build.VERSION.SDK_INT < 23){
                        selectedHour = timePicker.getCurrentHour();
                        selectedMinute = timePicker.getCurrentMinute();
                    }else{
                        selectedHour = timePicker.getHour();
                        selectedMinute = timePicker.getMinute();
                    }

                    Bundle data = new Bundle();
                    data.putInt("year", selectedYear);
                    data.putInt("month", selectedMonth);
                    data.putInt("day", selectedDay);
                    data.putInt("hour", selectedHour);
                    data.putInt("minute", selectedMinute);
                    // The listener is optional. Without one the selection is discarded, but the
                    // dialog is still dismissed.
                    if(resultListener != null){
                        resultListener.onDateTimeSet(1, data);
                    }

                    DateTimePickerFragment.this.dismiss();
                }
            }
        });
    }

    /**
     * Added with no placement rules, so the time picker sits at the top-left of the container
     * where the date picker was.
     */
    private void addTimePicker(){
        timePicker = null;
        timePicker = new TimePicker(getActivity());
        RelativeLayout.LayoutParams timeParams = new  RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        timePicker.setLayoutParams(timeParams);
        pickerContainer.addView(timePicker);
    }

    /**
     * Closing here dismisses the dialog without calling the listener, so no result is delivered.
     */
    private void setupCloseButton(View v){
        closeButtonId = getActivity().getResources().getIdentifier("text_close", "id", getActivity().getPackageName());
        closeButton = v.findViewById(closeButtonId);
        closeButton.setBackground(getActivity().getResources().getDrawable(ResourceHelper.getDrawableId(getActivity(), "np_close_btn")));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerFragment.this.dismiss();
            }
        });
    }

    private void addDatePicker(View v) {
        datePicker = null;
        datePicker = new DatePicker(getActivity());
        RelativeLayout.LayoutParams datepickerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        datePicker.setLayoutParams(datepickerParams);
        pickerContainer.addView(datePicker);
    }
    /**
     * A null argument leaves any earlier labels in place. It returns this so calls can be chained.
     */
    public DateTimePickerFragment withArguments(Bundle args){
        if(args == null){
            return this;
        }
        labels = args;
        return this;
    }
    public DateTimePickerFragment withListener(DateTimeResultListener listener){
        this.resultListener = listener;
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DateTime", "DateTimeCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("DateTime", "DateTimeOnCreateView");

        // The fragment layout is looked up by name, so the resource must exist in the host
        // application's package.
        fragmentLayoutId = getActivity().getResources().getIdentifier("np_datetime_fragment_dialog", "layout", getActivity().getPackageName() );

        View v = inflater.inflate(fragmentLayoutId, container, false);

        dialogLayoutId = getActivity().getResources().getIdentifier("np_datetime_layout", "id", getActivity().getPackageName());
        dialogLayout = v.findViewById(dialogLayoutId);
        dialogLayout.setBackground(getActivity().getResources().getDrawable( ResourceHelper.getDrawableId(getActivity(), "fb_bg_dialog")));

        titleBarId = getActivity().getResources().getIdentifier("np_datetime_bar", "id", getActivity().getPackageName());
        titleBar = v.findViewById(titleBarId);
        titleBar.setBackground(getActivity().getResources().getDrawable( ResourceHelper.getDrawableId(getActivity(), "np_fb_bar")));

        titleId = getActivity().getResources().getIdentifier("text_title", "id", getActivity().getPackageName());
        titleView = v.findViewById(titleId);

        if(labels != null){
            titleView.setText(labels.getString("selectDateTitle"));
        }

        actionButtonId = getActivity().getResources().getIdentifier("textView2", "id", getActivity().getPackageName());
        actionButton = v.findViewById(actionButtonId);

        pickerContainerId = getActivity().getResources().getIdentifier("datePickerLayout", "id", getActivity().getPackageName());
        pickerContainer = v.findViewById(pickerContainerId);
        if(labels != null){
            actionButton.setText( labels.getString("selectDateBtn1"));
        }

        // Removes the dialog title and makes the window background transparent so only the
        // layout's own background drawable shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs after onCreateView has found pickerContainer, which addDatePicker needs. It also
     * creates datePicker before the action button can be tapped.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.d("DateTime", "DateTimeOnViewCreated");
        addDatePicker(v);
        setupCloseButton(v);

        bindActionButton(v);
    }
}
