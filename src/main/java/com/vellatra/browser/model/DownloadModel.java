/*
 * Describes one finished download. DownloadService sets title to the chosen name, url to the
 * source address, fileUrl to the saved file's absolute path and date to the finishing day, then
 * stores it. DownloadAdapter shows title, date and fileUrl.
 */
package com.vellatra.browser.model;

public class DownloadModel {

    private int id;
    private String title;
    private String date;
    private String url;
    private String fileUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @Override
    public String toString() {
        // Prints every field, for logs.
        return "DownloadModel{id=" + id + ", title='" + title + "', date='" + date + "', url='" + url
                + "', fileUrl='" + fileUrl + "'}";
    }
}
