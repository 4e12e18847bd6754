/*
 * Shows a web page inside the app. It loads auto_url from the intent, while url is kept only for
 * the menu action that opens it in an outside browser. A toolbar with a back arrow, a progress bar
 * and a title bar that shows a shortened page title and host surround the WebView. On API 17 and
 * above an "Android" JavaScript bridge is added. After each page finishes on a matching host, the
 * page's HTML is passed to that bridge, and the activity closes once the HTML contains the success
 * marker.
 */
package com.bratatro.mooreader;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooSystemManager;

public class WebViewActivity extends AppCompatActivity {

    private String url;
    private String autoUrl;
    /**
     * Matched as an exact substring, so the page's markup must use these attributes in this order
     * with double quotes.
     */
    private static final String SUCCESS_CODE = "<input type=\"hidden\" name=\"result\" value=\"point_success\">";
    private static final String BRATATRO =  "bratatro.com";

    /**
     * Set only when the bridge is added, so onPageFinished never calls a bridge that does not
     * exist.
     */
    private Boolean enableInterface = false;
    private AnalyticsManager analyticsManager;

    private ProgressBar mProgressBar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        autoUrl = intent.getStringExtra("auto_url");
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics manager is built on every onStart, so it exists before the bridge can
        // report success.
        init();
    }

    private void init(){
        analyticsManager = new AnalyticsManager.Builder(this, AnalyticsManager.ScreenName.buyMooPoint).build();
    }

    private void initView(){
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar_webView_activity);

        setSupportActionBar(mToolBar);
        getSupportActionBar().setTitle("");
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.mooblue), PorterDuff.Mode.SRC_ATOP);
        mToolBar.setNavigationIcon(upArrow);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_webView_activity);
        mProgressBar.setMax(100);

        mWebView = (WebView) findViewById(R.id.webView_activity);
        mWebView.setWebViewClient(new MooWebViewClient());
        mWebView.setWebChromeClient(new MooWebChromeClient());

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        // The JavascriptInterface annotation that exposes getContent is honoured only from this
        // API level, so older devices run without the bridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            enableInterface = true;
            mWebView.addJavascriptInterface(new JavaScriptInterface(), "Android");
        }
        mWebView.loadUrl(autoUrl);
    }

    @Override
    public void onBackPressed() {
        // The back key first walks back through the WebView history and only leaves the activity
        // when there is none.
        if (mWebView.canGoBack()){
            mWebView.goBack();
        }else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.simple_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){

            case R.id.browser_reload:
                mWebView.reload();
                break;

            case R.id.browser_jump:
                // Uses the plain url extra, not the auto_url that was loaded.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                break;
        }

        // The parent is still called after either handled case, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private class JavaScriptInterface{
        @JavascriptInterface
        public void getContent(String content){
            // Receives the innerHTML injected by onPageFinished; on a match it records success and
            // closes the activity.
            if (content.contains(SUCCESS_CODE)){
                analyticsManager.setEvent(AnalyticsManager.Action.success, "");
                finish();
            }
        }
    }

    private class MooWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView itself load every link instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Page HTML is sent back only when "bratatro.com" appears anywhere in the URL string.
            if (enableInterface && url.contains(BRATATRO)){
                view.loadUrl("javascript:Android.getContent(document.documentElement.innerHTML)");
            }
        }
    }

    private class MooWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, matching the max set in initView; the bar hides at
            // 100 and reappears for the next load.
            mProgressBar.setProgress(newProgress);
            if (newProgress == 100)
                mProgressBar.setVisibility(View.INVISIBLE);
            else
                mProgressBar.setVisibility(View.VISIBLE);

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            String pageTitle = title;
            String url = view.getUrl();
            MooSystemManager systemManager = MooSystemManager.getInstance();

            if (systemManager.isTablet()) {
                // On a tablet a 30-character title becomes its first 24 characters plus "...", 27
                // characters in all. On a phone the limit is 15 and 14 are kept, and a title of
                // exactly 25 or 15 characters is left whole.
                if (pageTitle.length() > 25)
                    pageTitle = String.format("%s...", title.substring(0, 24));
            }
            else {
                if (pageTitle.length() > 15)
                    pageTitle = String.format("%s...", title.substring(0, 14));
            }

            // Reduces the URL to its host: the scheme is removed, then everything from the first
            // "/" on. A page fetched over https with a path becomes just the host name with
            // isHttps set.
            Boolean isHttps = false;
            if (url.contains("https://")) {
                url = url.replace("https://", "");
                isHttps = true;
            }
            if (url.contains("http://"))
                url = url.replace("http://", "");

            if (url.contains("/"))
                url = url.split("/")[0];

            ActionBar mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setTitle(pageTitle);

                if (isHttps) {
                    // The leading "L" is replaced by a lock icon
                    SpannableString s = new SpannableString("L " + url);
                    Drawable image = ContextCompat.getDrawable(WebViewActivity.this, R.drawable.lock_24);
                    // The icon is drawn 20 pixels narrower and shorter than its natural size so it
                    // fits the subtitle text.
                    image.setBounds(0, 0, image.getIntrinsicWidth()-20, image.getIntrinsicHeight()-20);
                    ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                    // The span covers index 0 to 1, exactly the single "L" character.
                    s.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mActionBar.setSubtitle(s);
                } else {
                    mActionBar.setSubtitle(url);
                }
            }
        }
    }
}
