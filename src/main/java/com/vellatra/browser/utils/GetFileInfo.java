/*
 * Connects on the background thread and reads only the Content-Disposition header, which
 * fromDisposition parses. If that gives no name, it falls back to the url's last path segment,
 * then to "download". The result goes to the listener in onPostExecute.
 */
package com.vellatra.browser.utils;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the file name of a download: the one the server gives in Content-Disposition, else the
 * last path segment of the url. Run with execute(url); the listener gets the name on the main
 * thread.
 */
public class GetFileInfo extends AsyncTask<String, Void, String> {

    /**
     * The extended form carries a charset and a percent-encoded name. For example,
     * filename*=UTF-8''my%20file.pdf gives group 1 UTF-8 and group 2 my%20file.pdf, which decodes
     * to "my file.pdf".
     */
    private static final Pattern NAME_EXTENDED = Pattern.compile("filename\\*\\s*=\\s*([^']*)''([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * The plain form, quoted or not: filename="report.pdf" yields report.pdf.
     */
    private static final Pattern NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private final GetFileInfoListener listener;

    public GetFileInfo(GetFileInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        String url = urls[0];
        String name = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 15 seconds each to connect and to read, so an unresponsive server fails the
            // lookup instead of holding the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Asking for a header makes the connection send its request.
            name = fromDisposition(connection.getHeaderField("Content-Disposition"));
        } catch (IOException e) {
            // This catch also covers the UnsupportedEncodingException from an unknown charset,
            // since it extends IOException; the name then falls back to the url.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (name == null) {
            name = Uri.parse(url).getLastPathSegment();
        }
        // A url with no path gives no segment; "download" is used then, so the listener never
        // receives null or an empty name.
        return name == null || name.isEmpty() ? "download" : name;
    }

    @Override
    protected void onPostExecute(String name) {
        if (listener != null) {
            listener.onTaskCompleted(name);
        }
    }

    private static String fromDisposition(String disposition) throws UnsupportedEncodingException {
        if (disposition == null) {
            return null;
        }
        Matcher m = NAME_EXTENDED.matcher(disposition);
        // The extended form is tried first, so it wins when a header has both forms. An empty
        // charset defaults to UTF-8, and URLDecoder also turns + into a space.
        if (m.find()) {
            return URLDecoder.decode(m.group(2).trim(), m.group(1).isEmpty() ? "UTF-8" : m.group(1));
        }
        m = NAME.matcher(disposition);
        return m.find() ? m.group(1).trim() : null;
    }

    public interface GetFileInfoListener {
        void onTaskCompleted(String name);
    }
}
