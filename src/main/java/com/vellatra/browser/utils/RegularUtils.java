package com.vellatra.browser.utils;

import java.util.regex.Pattern;

public class RegularUtils {

    /**
     * A full address: an http, https or ftp scheme, a host, an optional port, then an optional
     * path, query or fragment. "www.baidu.com" without a scheme is not one.
     */
    private static final Pattern URL = Pattern.compile(
            "^(https?|ftp)://[\\w-]+(\\.[\\w-]+)*(:\\d{1,5})?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    public static boolean isURL(String url) {
        return url != null && URL.matcher(url.trim()).matches();
    }
}
