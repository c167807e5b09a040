/*
 * A LinearLayout that, after setChildClickable(false), intercepts every touch event so none
 * reaches its children; by default touches pass through.
 */
package com.aldatia.toollist_three.network;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ChildClickBlockLayout extends LinearLayout {

    private boolean childClickable = true;
    public ChildClickBlockLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !childClickable;
    }
    public void setChildClickable(boolean clickable){
        this.childClickable = clickable;
    }
}
