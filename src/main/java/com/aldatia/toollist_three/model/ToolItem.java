/*
 * Holds one tool entry's name, description, title, view and icon, with two integer values. The
 * accessors do not map to fields by name: getPosition and setPosition use level, while getLevel
 * and setLevel use state, which starts at 2.
 */
package com.aldatia.toollist_three.model;

import android.view.View;
import android.widget.ImageView;

public class ToolItem {
    private int position = 0;
    private String name = "";
    private String description = "";
    /**
     * level starts at 0, so getPosition returns 0 until setPosition is called.
     */
    private int level;
    private int state = 2;
    /**
     * title, view and icon stay null until set.
     */
    private String title;
    private View view;
    private ImageView icon;

    public int getPosition() {
        return this.level;
    }

    public void setPosition(int position) {
        this.level = position;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLevel(int level) {
        this.state = level;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return this.description;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return this.title;
    }

    public int getLevel() {
        return this.state;
    }

    public ImageView getIcon() {
        return icon;
    }

    public View getView() {
        return view;
    }
}
