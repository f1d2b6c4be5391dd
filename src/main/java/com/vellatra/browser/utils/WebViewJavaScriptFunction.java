/*
 * A one-method callback contract that receives a single String of data.
 */
package com.vellatra.browser.utils;

public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(String data);
}
