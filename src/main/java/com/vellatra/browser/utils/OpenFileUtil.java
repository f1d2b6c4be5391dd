/*
 * Looks up a MIME type for a file path by its last extension in a fixed table and wraps the file
 * in a VIEW Intent carrying that type. The table is filled once when the class loads and is only
 * read after that.
 */
package com.vellatra.browser.utils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the Intent that views a downloaded file, typed by its extension. The caller starts it,
 * and gives it a content uri where file uris are refused.
 */
public class OpenFileUtil {

    /**
     * Keys are lowercase extensions without the dot, so a lookup must lowercase the extension
     * first.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[][] types = {
                {"apk", "application/vnd.android.package-archive"}, {"txt", "text/plain"},
                {"htm", "text/html"}, {"html", "text/html"}, {"xml", "text/xml"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"},
                {"ogg", "audio/ogg"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"avi", "video/x-msvideo"},
                {"pdf", "application/pdf"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"}, {"chm", "application/x-chm"}
        };
        // A repeated extension in the table would keep the last type given for it.
        for (String[] t : types) {
            TYPES.put(t[0], t[1]);
        }
    }

    /**
     * A VIEW Intent on the file; an unknown extension is typed "*&#47;*".
     */
    public static Intent openFile(String filePath) {
        File file = new File(filePath);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the Intent be started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        return intent;
    }
}
