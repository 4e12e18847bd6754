package com.bratatro.mooreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Utils.URLUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The bookstore's sign-up page in a WebView. It closes, back to the log-in screen, when the page
 * reports the registration done, leads to the log-in page, or is cancelled.
 */
public class RegisterWebViewActivity extends AppCompatActivity {

    @BindView(R.id.webView)
    WebView mRegisterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_web_view);
        ButterKnife.bind(this);
        mRegisterView.getSettings().setJavaScriptEnabled(true);
        mRegisterView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (URLUtils.isRegisterDoneUrl(url) || URLUtils.isLoginUrl(url) || URLUtils.isOAuthCancelUrl(url)) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        mRegisterView.loadUrl(BratatroApi.WEB_REGISTER);
    }

    void onBackButtonClick() {
        if (mRegisterView.canGoBack()) {
            mRegisterView.goBack();
        } else {
            finish();
        }
    }
}
