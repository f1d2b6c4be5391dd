/*
 * One desktop tile. MainListAdapter uses text both as the caption and to pick the logo or tile
 * colour, so changing text changes the tile's look. Id, date, url and image are kept alongside.
 */
package com.vellatra.browser.model;

public class MainUrl {

    private int id;
    private String text;
    private String date;
    private String url;
    private String image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
