package com.aldatia.toollist_three.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * id and order start at -1. All strings start empty, so their getters return null only if a setter
 * was given null. icon and hoverIcon stay null until set, and are not serialized.
 */
public class ToolBean implements Serializable {

    private int id = -1;
    private String name = "";
    private String label = "";
    private String link = "";
    private int order = -1;
    private String category = "";
    private String tag = "";
    private String badge = "";
    private String hint = "";
    private transient Bitmap icon = null;
    private transient Bitmap hoverIcon = null;

    public Bitmap getIcon() {
        return icon;
    }

    public void setOrder(int value) {
        this.order = value;
    }

    public void setIcon(Bitmap bitmap) {
        this.icon = bitmap;
    }

    public void setHint(String value) {
        this.hint = value;
    }

    public Bitmap getHoverIcon() {
        return hoverIcon;
    }

    public Bitmap getNormalImage() {
        return icon;
    }

    public Bitmap getSelectedImage() {
        return hoverIcon;
    }

    /** The tab title: the server's Bookmark, stored as the name. */
    public String getValue() {
        return name;
    }

    public void setId(int value) {
        this.id = value;
    }

    public void setHoverIcon(Bitmap hicon) {
        this.hoverIcon = hicon;
    }

    public void setBadge(String value) {
        this.badge = value;
    }

    public String getBadge() {
        return this.badge;
    }

    public void setTag(String value) {
        this.tag = value;
    }

    public String getLink() {
        return link;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

}
