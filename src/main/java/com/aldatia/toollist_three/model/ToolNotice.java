/*
 * Plain holder for one notice: an integer code that starts at 0, and title, message and footer
 * strings that start empty, each with a getter and a setter.
 */
package com.aldatia.toollist_three.model;

public class ToolNotice {
    private int code;
    private String title = "";
    private String message = "";
    private String footer = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return footer;
    }
}
