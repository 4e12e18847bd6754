/*
 * Shows the forgotten-password web page and closes when that page leads to the log-in URL or when
 * the back button is pressed.
 */
package com.bratatro.mooreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Utils.URLUtils;

/**
 * The bookstore's page for a forgotten password, in a WebView; it closes when the page leads back
 * to the log-in page.
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_web_view);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the log-in link and ends the
                // activity; returning false lets every other URL load in place.
                if (URLUtils.isLoginUrl(url)) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The client is set before the load, so the very first redirect is already checked.
        webView.loadUrl(BratatroApi.WEB_FORGET_PASSWORD);
    }
}
