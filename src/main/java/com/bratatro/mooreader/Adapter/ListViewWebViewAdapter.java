/*
 * Shows a book's content as a list with one WebView per entry of currentBook.bookContentList, each
 * rendering that entry's HTML string. getView reuses the row's WebView through a ViewTag. On every
 * bind it reapplies script support, a script bridge, long-press and touch handlers and a
 * WebViewClient, then loads the entry's HTML against readerManager.baseURL. Link navigation inside
 * a row is cancelled, and with MooDefine.DEBUG on, page start and finish URLs are logged.
 */
package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.ReaderActivity;

public class ListViewWebViewAdapter extends BaseAdapter {
    protected static final String TAG = "MainActivity";
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooDefine define = MooDefine.getInstance();
    private LayoutInflater myInflater ;
    Context context;
    ReaderActivity readerActivity;
    MooBookItem currentBook;

    public ListViewWebViewAdapter(ReaderActivity context , MooBookItem currentbook) {
        myInflater = LayoutInflater.from(context);
        this.context = context;
        readerActivity = readerActivity;
        currentBook = currentbook;
    }

    @Override
    public int getCount() {
        // The count reads the book's list directly, so the adapter holds no copy of the content.
        return currentBook.bookContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return currentBook.bookContentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;

        if(convertView == null) {
            convertView = myInflater.inflate(R.layout.listview_webview, null);  //設置自定義的layout
            viewTag = new ViewTag(//取得要回覆給app端的view
                    (WebView)convertView.findViewById(R.id.webView_listView_scroll)
            );
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag)convertView.getTag();
        }

        //WebView's Settings
        viewTag.webView.getSettings().setJavaScriptEnabled(true);
        viewTag.webView.setWebChromeClient(new WebChromeClient());
        // Page script can reach a WebAppInterface under the name Android; on a recycled WebView
        // the same name is registered again on each bind.
        viewTag.webView.addJavascriptInterface(new WebAppInterface(context), "Android");
        viewTag.webView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning true marks the long press as handled, so the WebView's own long-press
                // handling does not run.
                return true;
            }
        });
        viewTag.webView.setLongClickable(true);
        viewTag.webView.setHorizontalScrollBarEnabled(false);

        //consume move events so the web view itself doesn't scroll
        viewTag.webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                // Taps and every other non-move event return false and still reach the WebView, so
                // the page keeps receiving them.
                return false;
            }
        });
        //print out web view content
        viewTag.webView.loadDataWithBaseURL(readerManager.baseURL, currentBook.bookContentList.get(position).content, "text/html", "utf-8", null);

        //intercept webView url
        viewTag.webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading any URL a link points to, so each
                // row stays on its book content.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (MooDefine.DEBUG) {Log.d(TAG, "[Href]" + url);}
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (MooDefine.DEBUG) {Log.d(TAG, "[Href]" + url);}

            }
        });

        return convertView;
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void helloScrollView() {

        }
    }
    //設置元件Tag
    public class ViewTag {
        WebView webView;
        public ViewTag(WebView webView) {
            this.webView = webView;
        }
    }
}
