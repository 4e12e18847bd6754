package com.bratatro.mooreader;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener,TipsContentFragment.OnFragmentInteractionListener {

    //Objects
    private MooBookItem currentBook = new MooBookItem();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();

    private ProgressBar mProgressBarLoading;

    //UI
    private float d = 0;

    private TextView mTextViewPagination;
    private SeekBar mSeekBarPagination;
    private TextView mTextViewSeekPage;
    private TextView mTextViewSeekPercent;
    private TextView mTextViewSeekChapter;

    private View seekWindow;

    //Variables
    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    private ArrayList<MooCFI> bookmarkPositionListPage = new ArrayList<MooCFI>();

    private int currentSpine = 0;
    private int currentPage = 0;
    private int tempPage = 0;
    private int leftColumnPosition = 0;
    private int CFIJumpPosition = -1;
    private int pageStartPosition = 0;
    private int readingProgress = 0;

    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    private Boolean useTempPagination = true;
    private Boolean pageChanged = false;
    private Boolean webViewOnClick = false;
    private Boolean pageChangedInDuration = false;
    private Boolean firstStartByPagination = false;

    private ObservableWebView mWebView1; //Main content webview
    private WebView mWebView2; //Second page webview in the two-page layout

    private void initPaginationSeekBar() {

        setChapterTitle(currentSpine);
        mSeekBarPagination.setVisibility(View.VISIBLE);
        mSeekBarPagination.setMax(paginationList.size());
        mSeekBarPagination.setProgress(currentPage);
        // Expects a non-empty paginationList. Progress is whole-percent integer math: page 37 of
        // 150 gives 3700 / 150 = 24, stored as 0.24f.
        readingProgress = currentPage * 100 / paginationList.size();
        readerManager.readerProgress = readingProgress / 100.000f;


        mSeekBarPagination.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Kept across callbacks so onStopTrackingTouch jumps to the last value
            // onProgressChanged saw.
            int page = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {


                // Layout 2 gets no label or chapter updates while dragging.
                if (readerManager.readerLayout != 2) {
                    page = progressValue;
                    Log.d("ReaderActivity", "onProgressChanged: in");

                    if (paginationList.size() > 0) {
                        readingProgress = page * 100 / paginationList.size();
                        readerManager.readerProgress = readingProgress / 100.000f;
                        mTextViewSeekPage.setText("第 " + Integer.toString(page) + " / " + Integer.toString(paginationList.size()) + " 頁");
                        mTextViewSeekPercent.setText("[ " + Integer.toString(readingProgress) + " % ]");
                        Log.d("ReaderActivity", "onProgressChanged: 第 " + Integer.toString(page) + " / " + Integer.toString(paginationList.size()) + " 頁");
                    }
                    // The seek bar max equals the list size, so progress can be one past the last
                    // index. With 150 pages, progress 150 is clamped to index 149.
                    if (page >= paginationList.size() - 1) {
                        page = paginationList.size() - 1;
                    }
                    MooPagination getPage = paginationList.get(page);

                    setChapterTitle(getPage.leftSpine);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // The seek preview window is shown only while the thumb is being dragged.
                seekWindow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekWindow.setVisibility(View.GONE);

                if (page >= paginationList.size() - 1) {
                    page = paginationList.size() - 1;
                }
                // These flags are set before the jump so they are already in place while the jump
                // runs.
                pageChanged = true;
                pageChangedInDuration = true;
                jumpByPaginationList(page);
            }
        });
    }

    /**
     * Any exception is swallowed, including an out-of-range or -1 spine index, which leaves both
     * titles unchanged.
     */
    private void setChapterTitle(int spineIndex) {
        try {
            mTextViewSeekChapter.setText(MooBookItem.bookContentList.get(spineIndex).title);
            mTextViewPagination.setText(MooBookItem.bookContentList.get(spineIndex).title);
        } catch (Exception e) {
        }
    }

    private void jumpByPaginationList(int page) {

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Jump To Page]" + page);
        }
        // An explicit page jump switches off the temporary list for later navigation.
        useTempPagination = false;
        mProgressBarLoading.setVisibility(View.VISIBLE);
        if (page >= paginationList.size() - 1) {
            page = paginationList.size() - 1;
        }
        MooPagination getPage = paginationList.get(page);
        currentPage = page;
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Jump To Page]" + getPage.leftSpine + "/" + getPage.rightSpine + "/" + getPage.leftColumnPosition);
        }

        switch (readerManager.readerLayout) {
            case 0:
                // A leftSpine of -1 means the page has no left content. In single layout nothing
                // is loaded and the spinner is hidden again.
                if (getPage.leftSpine != -1) {
                    currentSpine = getPage.leftSpine;
                    leftColumnPosition = getPage.leftColumnPosition;
                    mainWebView(currentSpine, 602, leftColumnPosition);

                } else {
                    mProgressBarLoading.setVisibility(View.INVISIBLE);
                }
                break;

            case 1:
                if (!getPage.secondWebView) {
                    currentSpine = getPage.leftSpine;
                    mainWebView(currentSpine, 602, getPage.leftColumnPosition);
                    mWebView2.setVisibility(View.GONE);

                } else {
                    // A spread whose left side is empty shows only the right spine, and the main
                    // view is hidden.
                    if (getPage.leftSpine == -1) {
                        mWebView1.setVisibility(View.INVISIBLE);
                        currentSpine = getPage.rightSpine;
                        secondWebView(currentSpine, 0, 0);
                    } else {
                        currentSpine = getPage.leftSpine;
                        mainWebView(currentSpine, 602, getPage.leftColumnPosition);
                        // The right page always shows the next spine from its start, at offset 0.
                        secondWebView(currentSpine + 1, 0, 0);
                    }
                }
                break;
            default:
                break;
        }

        setBookmark(getPage.hasBookmark);

        // Under Android's SeekBar contract, a changed value also fires onProgressChanged with
        // fromUser false, which refreshes the labels.
        mSeekBarPagination.setProgress(currentPage);


    }

    /**
     * Same as jumpByPaginationList but uses tempPaginationList and tempPage. It leaves the seek
     * bar, currentPage and useTempPagination unchanged.
     */
    private void jumpByTempPaginationList(int page) {
        mProgressBarLoading.setVisibility(View.VISIBLE);
        if (page >= tempPaginationList.size() - 1) {
            page = tempPaginationList.size() - 1;
        }
        MooPagination getTemp = tempPaginationList.get(page);
        tempPage = page;

        switch (readerManager.readerLayout) {
            case 0:
                if (getTemp.leftSpine != -1) {
                    currentSpine = getTemp.leftSpine;
                    leftColumnPosition = getTemp.leftColumnPosition;
                    mainWebView(currentSpine, 602, leftColumnPosition);

                }
                break;

            case 1:
                if (!getTemp.secondWebView) {
                    currentSpine = getTemp.leftSpine;
                    mainWebView(currentSpine, 602, getTemp.leftColumnPosition);
                    mWebView2.setVisibility(View.GONE);
                } else {
                    if (getTemp.leftSpine == -1) {
                        mWebView1.setVisibility(View.INVISIBLE);
                        currentSpine = getTemp.rightSpine;
                        secondWebView(currentSpine, 0, 0);
                    } else {
                        currentSpine = getTemp.leftSpine;
                        mainWebView(currentSpine, 602, getTemp.leftColumnPosition);
                        secondWebView(currentSpine + 1, 0, 0);
                    }
                }
                break;
            default:
                break;
        }
        setBookmark(getTemp.hasBookmark);
    }

    /**
     * Runs once both lists are complete. It merges pending bookmarks and picks the page for
     * currentSpine and CFIJumpPosition, where -1 means no target column.
     */
    private void startByPagination() {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "---------Start By Pagination--------");
        }
        paginationDone = true;
        tempPaginationDone = true;
        useTempPagination = false;

        for (MooCFI bookmarkCFI : bookmarkPositionListPage) {
            appendBookmarkToPaginationList(bookmarkCFI);
        }

        if (CFIJumpPosition != -1) {
            Boolean check = false;
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);
                if (readerManager.readerLayout == 0) {
                    if (getPage.leftSpine == currentSpine && getPage.leftColumnPosition == CFIJumpPosition) {
                        currentPage = i;
                        check = true;
                        break;

                    }
                } else if (readerManager.readerLayout == 1) {

                    // A right-hand match counts only when the target is the start of the spine,
                    // column 0.
                    if (getPage.rightSpine == currentSpine && getPage.secondWebView && CFIJumpPosition == 0) {
                        currentPage = i;
                        check = true;
                        break;

                    }
                    // In two-page layout a spread is keyed by its left column, so a target column
                    // of 5 matches a spread starting at column 4 or 5.
                    if (getPage.leftSpine == currentSpine && (getPage.leftColumnPosition == CFIJumpPosition || getPage.leftColumnPosition == CFIJumpPosition - 1)) {
                        currentPage = i;
                        check = true;
                        break;

                    }
                }
            }

            // With no exact column match, the fallback is the first page showing currentSpine on
            // either side. If none exists, currentPage keeps its previous value.
            if (!check) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "No such cfi position");
                }
                for (int i = 0; i < paginationList.size(); i++) {
                    MooPagination getPage = paginationList.get(i);
                    if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine) {
                        currentPage = i;
                        break;
                    }
                }


            }
        } else {
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);
                if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine) {
                    currentPage = i;
                    break;
                }
            }
        }
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", ":::::PAGE:::::" + currentPage);
        }

        // An empty list falls back to startReader instead of indexing into the list.
        if (paginationList.size() == 0) {
            startReader();
        } else {
            MooPagination page = paginationList.get(currentPage);
            mainWebView(page.leftSpine, 602, page.leftColumnPosition);
            setBookmark(page.hasBookmark);
            if (page.secondWebView) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "::::SECOND WEBVIEW:::::");
                }
                secondWebView(page.rightSpine, 0, 0);
                // currentSpine is stepped back by one, never below 0, when a right-hand view is
                // shown.
                if (currentSpine > 0) {
                    currentSpine--;
                }
            } else {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "::::NO SECOND WEBVIEW:::::");
                }
                mWebView2.setVisibility(View.GONE);
            }
            paginationReady();
        }

    }

    /**
     * Re-syncs currentPage after a spine reports its column and refreshes the second view. An
     * empty list leaves everything unchanged.
     */
    private void checkCurrentPage(int columnPosition) {
        if (paginationList.size() == 0) {
            return;
        }
        Boolean check = false;

        for (int i = 0; i < paginationList.size(); i++) {
            MooPagination getPage = paginationList.get(i);
            if (readerManager.readerLayout == 0) {
                if (getPage.leftSpine == currentSpine && getPage.leftColumnPosition == columnPosition) {
                    currentPage = i;
                    check = true;
                    break;

                }
            } else if (readerManager.readerLayout == 1) {

                if (getPage.rightSpine == currentSpine && getPage.secondWebView && columnPosition == 0) {
                    currentPage = i;
                    check = true;
                    break;

                }
                if (getPage.leftSpine == currentSpine && (getPage.leftColumnPosition == columnPosition || getPage.leftColumnPosition == columnPosition - 1)) {
                    currentPage = i;
                    check = true;
                    break;

                }
            }


        }

        if (!check) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "No such cfi position");
            }
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);
                if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine) {
                    currentPage = i;
                    break;
                }
            }


        }

        MooPagination page = paginationList.get(currentPage);
        if (page.secondWebView) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "-----SECOND WEBVIEW-----");
            }
            secondWebView(page.rightSpine, 0, 0);
            // The main view is reloaded with the spread's left spine only on the first start by
            // pagination, when the page starts at position 1 and the reported column is 0.
            if (pageStartPosition == 1 && columnPosition == 0 && firstStartByPagination) {
                currentSpine = page.leftSpine;
                mainWebView(currentSpine, 602, page.leftColumnPosition);
            }

        } else {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "::::NO SECOND WEBVIEW:::::");
            }
            mWebView2.setVisibility(View.GONE);
        }

    }

    /**
     * Same lookup as checkCurrentPage, but it only updates currentPage and touches no view.
     */
    private void checkCurrentPagePosition(int columnPosition) {

        Boolean check = false;

        for (int i = 0; i < paginationList.size(); i++) {
            MooPagination getPage = paginationList.get(i);
            if (readerManager.readerLayout == 0) {
                if (getPage.leftSpine == currentSpine && getPage.leftColumnPosition == columnPosition) {
                    currentPage = i;
                    check = true;
                    break;
                }
            } else if (readerManager.readerLayout == 1) {

                if (getPage.rightSpine == currentSpine && getPage.secondWebView && columnPosition == 0) {
                    currentPage = i;
                    check = true;
                    break;
                }
                if (getPage.leftSpine == currentSpine && (getPage.leftColumnPosition == columnPosition || getPage.leftColumnPosition == columnPosition - 1)) {
                    currentPage = i;
                    check = true;

                    break;
                }
            }


        }

        if (!check) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "No such cfi position");
            }
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);
                if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine) {
                    currentPage = i;
                    break;
                }
            }


        }


    }

    /**
     * Loads one spine into the main view. When the page finishes loading, the settings, bookmarks
     * and highlights for that spine are handed to the page script.
     */
    public void mainWebView(int spine, int mode, final Object param) {
        //UI Web display

        mWebView1.setWebViewClient(null);
        if (Build.VERSION.SDK_INT < 21) {
            mWebView1.loadUrl("about:blank");
        }


        // The view is hidden and reset to the top-left, both natively and in script, before the
        // new spine loads.
        mWebView1.setVisibility(View.INVISIBLE);
        mWebView1.scrollTo(0, 0);
        mWebView1.loadUrl("javascript:window.scrollTo(0,0)");

        //Prepare JSON
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonHighlightArray = new JSONArray();
        JSONArray jsonBookmarkArray = new JSONArray();

        try {
            jsonObject.put("device", device(this));
            jsonObject.put("page_start_position", pageStartPosition);
            jsonObject.put("font_size", readerManager.readerFontSize);
            jsonObject.put("reader_layout", readerManager.readerLayout);
            jsonObject.put("function_mode", mode);
            // The same param is sent as offset, jump_cfi and jump_id.
            jsonObject.put("offset", param);


            jsonObject.put("theme", readerManager.readerTheme);
            jsonObject.put("get_cfi", true);
            jsonObject.put("jump_cfi", param);
            jsonObject.put("jump_id", param);


            //Put Bookmark CFI
            for (MooCFI getCFI : MooBookItem.bookmarkCFIList) {
                if (getCFI.spine == spine) {
                    JSONObject bookmarkObject = new JSONObject();
                    bookmarkObject.put("id", getCFI.CFI_ID);
                    bookmarkObject.put("cfi", getCFI.CFI);
                    jsonBookmarkArray.put(bookmarkObject);
                }
            }
            jsonObject.put("bookmarks", jsonBookmarkArray);

            for (MooCFI getCFI : MooBookItem.highlightCFIList) {
                if (getCFI.spine == spine) {
                    JSONObject highlightObject = new JSONObject();
                    highlightObject.put("id", getCFI.CFI_ID);
                    highlightObject.put("cfi", getCFI.CFI);
                    highlightObject.put("parent_cfi", getCFI.highlightParent);
                    highlightObject.put("start_cfi", getCFI.highlightStart);
                    highlightObject.put("end_cfi", getCFI.highlightEnd);

                    jsonHighlightArray.put(highlightObject);
                }
            }
            jsonObject.put("highlights", jsonHighlightArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String jsonString = jsonObject.toString();
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Main JSON][" + spine + "]" + jsonString);
        }


        // WebView.PictureListener is used only below API 18.
        if (Build.VERSION.SDK_INT < 18) {
            mWebView1.setPictureListener(new WebView.PictureListener() {
                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    // This consumes a one-shot scroll request shared through MooReaderManager
                    // statics. scrollMethod 0 scrolls natively, 1 scrolls through script, and
                    // other values only clear the request.
                    if (MooReaderManager.webviewNeedScroll) {
                        if (MooReaderManager.scrollMethod == 0) {
                            mWebView1.scrollTo(MooReaderManager.webviewScrollPosition, 0);
                        } else if (MooReaderManager.scrollMethod == 1) {

                            mWebView1.loadUrl("javascript:window.scrollTo(" + MooReaderManager.webviewScrollPositionJS + ",0)");

                        }

                        // The request is cleared so later redraws do not scroll again.
                        MooReaderManager.webviewNeedScroll = false;
                        MooReaderManager.webviewScrollPosition = 0;
                        MooReaderManager.webviewScrollPositionJS = 0;

                    }
                }
            });

        }
        // Set before loadBookSpine so onPageFinished fires for this spine's load.
        mWebView1.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d("ReaderActivity", "[URL]_" + url);
                //strip the local host prefix from the url
                if (url.contains(serverManager.localHostURL())) {
                    url = url.replace(serverManager.localHostURL(), "");
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Main WebView URL ALTERED]" + url);
                    }
                }

                webViewOnClick = true;
                // Any remaining URL containing "http" goes to openUrlAlert. Other URLs lead to
                // jumpToSpine only when they name an html, xhtml or xml file.
                if (url.contains("http")) {
                    openUrlAlert(url);
                } else {
                    if (url.contains(".xhtml") || url.contains(".html") || url.contains(".xml") || url.contains(".htm")) {
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Spine File]" + url);
                        }
                        jumpToSpine(url);
                    }
                }

                // Returning true keeps the WebView from navigating on its own for every
                // intercepted link, including ones that are ignored.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("ReaderActivity", "[Href]" + url);
                Log.d("ReaderActivity", "START!!!!");

                // The config JSON is passed in single quotes to moo.paginationManager each time a
                // page finishes loading.
                mWebView1.loadUrl("javascript:moo.paginationManager('" + jsonString + "');");


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "<a>" + url);
                }
            }
        });

        readerManager.loadBookSpine(mWebView1, spine);
    }


}
