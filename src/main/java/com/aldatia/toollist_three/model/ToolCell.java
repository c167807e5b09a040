/*
 * Holds one tool cell's label text with the layout and icon view that display it; all three are
 * fixed by the constructor and only read afterwards.
 */
package com.aldatia.toollist_three.model;

import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ToolCell{
    private String text = "";
    private RelativeLayout container = null;
    private ImageView icon = null;

    public ToolCell(String text, RelativeLayout container, ImageView icon){
        this.text = text;
        this.container = container;
        this.icon = icon;
    }

    public ImageView getIcon(){
        return this.icon;
    }

    public RelativeLayout getContainer(){

        return this.container;

    }

    public String getText(){
        return this.text;
    }
}
