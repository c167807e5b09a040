/*
 * Holds one settings row: an integer order and seven strings that start empty, each with a getter
 * and a setter. VipFragment fills code with the server's Title, title with its ActionType, url
 * with SubTitle1 and label with SubTitle2, sorts rows by order, shows code as the row text and
 * branches on title.
 */
package com.aldatia.toollist_three.model;

public class ToolSetting {

    private int order;
    private String code = "";
    private String title = "";
    private String iconName = "";
    /**
     * Kept apart from title; VipFragment stores the server's ActionType in title, not here.
     */
    private String actionType = "";
    private String extra = "";
    private String url = "";
    private String label = "";

    public String getUrl() {
        return url;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getOrder() {
        return order;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getCode() {
        return code;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIconName() {
        return iconName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getActionType() {
        return actionType;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getExtra() {
        return extra;
    }
}
