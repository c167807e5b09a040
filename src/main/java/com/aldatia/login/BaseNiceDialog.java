/*
 * Declares a Dialog subclass that holds static default width and height values.
 */
package com.aldatia.login;

import android.app.Dialog;

public class BaseNiceDialog extends Dialog {
    private static int defaultWidth = 300;
    private static int defaultHeight = 200;
    protected BaseNiceDialog(){
        super(null);
    }
}
