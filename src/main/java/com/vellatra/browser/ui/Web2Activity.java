/*
 * Opens the address in the launching intent's "url" extra in a full-screen WebView built in code,
 * with JavaScript on. A plain WebViewClient keeps links inside the view, which is destroyed with
 * the activity.
 */
package com.vellatra.browser.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Shows the page of the "url" extra, as a banner tap asks.
 */
public class Web2Activity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super so its resources are released with the activity.
        webView.destroy();
        super.onDestroy();
    }
}
