package com.vellatra.browser.model;

import android.graphics.Bitmap;

/**
 * A tab thumbnail: the screenshot of the page and the title shown under it.
 */
public class WebTum {

    private int id;
    private String headerTitle;
    private Bitmap image;

    public WebTum(int id, String headerTitle, Bitmap image) {
        this.id = id;
        this.headerTitle = headerTitle;
        this.image = image;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public Bitmap getImage() {
        return image;
    }
}
