/*
 * Plain holder for one tool detail record: an id, a type, an order and three strings, each with a
 * getter and a setter, none checked or derived.
 */
package com.aldatia.toollist_three.model;

public class ToolDetail {
    private int id;
    private int type;
    /**
     * The strings start empty, so their getters return null only after a setter was given null;
     * the ints start at 0.
     */
    private String title = "";
    private String subtitle = "";
    private String summary = "";
    private int order;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

}
