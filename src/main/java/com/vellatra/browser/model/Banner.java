package com.vellatra.browser.model;

/**
 * One banner of the home page, read by Gson from the server's bannerInfoList.
 */
public class Banner {

    private String pic;
    private String urlStr;

    public String getPic() {
        return pic;
    }

    public String getUrlStr() {
        return urlStr;
    }
}
