/*
 * Keeps the reading state for a reader screen and turns per-spine column counts, measured one
 * spine at a time through ReaderActivity, into page lists that say which spine and column each
 * WebView shows. Two page lists are built: a full one, filled by getSpineInfo walking every spine
 * and finished by generatePagination, and a temporary one over a window of spines around the
 * current spine, bounded by setTempPaginationRange, filled by getTempSpineInfo and finished by
 * generateTempPagination. The temporary window then grows one spine at a time at either end
 * through insertTempPage/insertTempPagination and appendTempPage/appendTempPagination. Page turns
 * go through checkNextPagination or checkPreviousPagePagination, which read the page at
 * currentPage or tempPage and tell ReaderActivity what to load or hide. All of this lives in one
 * shared instance, and most methods rely on initMooWebViewManager and getBookObject having run
 * first.
 */
package com.bratatro.mooreader.Managers;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooEpubSpineSource;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.ReaderActivity;
import com.bratatro.mooreader.Utils.ToastUtils;

import java.util.ArrayList;

/**
 * Every caller shares the one instance, so the lists and counters below carry over between calls
 * and are not reset by any method in this class.
 */
public class MooWebViewManager {
    protected static final String TAG = "MainActivity";
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static MooWebViewManager instance = new MooWebViewManager();
    private MooDefine define;
    private Context context;
    private ReaderActivity readerActivity;
    /**
     * mWebView1 and mWebView2 are the left and right views that page turns show or hide;
     * mWebViewPage and mWebViewTemp are only resized in this class.
     */
    private WebView mWebView1, mWebView2, mWebViewPage, mWebViewTemp;
    /**
     * One entry per screen page over the whole book, indexed by currentPage; a spine value of -1
     * marks an empty slot, as the [L][X] and [X][R] checks below read it.
     */
    public ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    public ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    /**
     * One entry per spine in spine order, appended by getSpineInfo; generatePagination reads it
     * front to back.
     */
    public ArrayList<MooColumnCount> columnList = new ArrayList<MooColumnCount>();
    /**
     * Kept in ascending spine order: insertTempPagination adds at index 0 and appendTempPagination
     * at the end, so the head is the lowest measured spine and the tail the highest.
     */
    public ArrayList<MooColumnCount> tempColumnList = new ArrayList<MooColumnCount>();
    public String baseURL;
    private MooBookItem currentBook;
    public ArrayList<MooEpubSpineSource> bookContentList = null;
    public int readerLayout = 0;
    public int theme = 0;
    public int currentSpine = 0;
    public int currentPage = 0;
    /**
     * Next spine the full measuring run will record; getSpineInfo advances it after each count.
     */
    public int spineCountForPagination = 0;
    /**
     * Spine the temporary window is centred on; generateTempPagination looks for its entry to
     * decide where forward and backward page building split.
     */
    public int spineCountForTemp = 0;
    /**
     * Inclusive spine bounds of the temporary window, widened one at a time by insertTempPage and
     * appendTempPage.
     */
    public int tempMinSpine = 0;
    public int tempMaxSpine = 0;
    /**
     * Cursor for the temporary measuring run: getTempSpineInfo tags each count with it and stops
     * once it passes tempMaxSpine.
     */
    public int minSpine = 0;
    /**
     * Index into tempPaginationList; prepending pages raises it so it keeps pointing at the same
     * page.
     */
    public int tempPage = 0;
    public int fontSize = 200;
    public Boolean paginationDone = false;
    public Boolean tempPaginationDone = false;
    /**
     * The full paginationList is used only when paginationDone is true and this flag is false;
     * otherwise navigation reads tempPaginationList.
     */
    public Boolean useTempPagination = true;

    private MooWebViewManager() {
        define = MooDefine.getInstance();
        currentBook = new MooBookItem();
    }

    public static MooWebViewManager getInstance() {
        return instance;
    }

    public void initMooWebViewManager(ReaderActivity _context, WebView webView1, WebView webView2, WebView webView3, WebView webView4) {
        context = _context;
        readerActivity = _context;
        mWebView1 = webView1;
        mWebView2 = webView2;
        mWebViewPage = webView3;
        mWebViewTemp = webView4;
    }

    public void getBookObject(MooBookItem _currentBook) {
        currentBook = _currentBook;
        bookContentList = currentBook.bookContentList;
        String bookPath = currentBook.bookContentList.get(0).idref;
        String bookFile = currentBook.bookContentList.get(0).fileUri;
        // String.replace removes every occurrence of idref, not only a trailing one.
        bookFile = bookFile.replace(bookPath, "");
        baseURL = "file:///" + context.getFilesDir() + "/" + currentBook.BookFile + "/" + bookFile;
    }

    public void startReader() {
    }

    /**
     * Sizes the WebViews from the display width: single column gives mWebViewPage and mWebViewTemp
     * the full width, double column gives mWebView2, mWebViewPage and mWebViewTemp half each, so a
     * 1080-pixel display yields 540, and an odd 1081 also yields 540 through integer division. Any
     * other readerLayout value changes nothing.
     */
    public void adujustWebViewSize() {
        Display display = readerActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        switch (readerLayout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:     //Single Column
                ViewGroup.LayoutParams smallWebView = mWebViewPage.getLayoutParams();
                mWebViewPage.setLayoutParams(smallWebView);
                smallWebView.width = width;

                ViewGroup.LayoutParams smallWebViewTemp = mWebViewTemp.getLayoutParams();
                mWebViewTemp.setLayoutParams(smallWebViewTemp);
                smallWebViewTemp.width = width;
                break;
            case MooDefine.LAYOUT_DOUBLE_COLUMN:     //Double Column
                ViewGroup.LayoutParams smallWebView2 = mWebView2.getLayoutParams();
                mWebView2.setLayoutParams(smallWebView2);
                smallWebView2.width = width / 2;

                ViewGroup.LayoutParams smallWebViewPage2 = mWebViewPage.getLayoutParams();
                mWebViewPage.setLayoutParams(smallWebViewPage2);
                smallWebViewPage2.width = width / 2;

                ViewGroup.LayoutParams smallWebViewTemp2 = mWebViewTemp.getLayoutParams();
                mWebViewTemp.setLayoutParams(smallWebViewTemp2);
                smallWebViewTemp2.width = width / 2;
                break;
        }
    }

    /**
     * Picks a window of at most five spines around currentSpine and records currentSpine in
     * spineCountForTemp. With 10 spines: spine 0 gives 0..4, spine 9 gives 5..9, spine 5 gives
     * 3..7, spine 1 gives 0..3 and spine 8 gives 6..9. A book with fewer than five spines that
     * starts at either end gets every spine. minSpine is not set here.
     */
    public void setTempPaginationRange() {
        spineCountForTemp = currentSpine;

        if (spineCountForTemp == 0) {   //First Spine of Book
            tempMinSpine = 0;

            if (bookContentList.size() < 5) {   //Spine Count < 5
                tempMaxSpine = bookContentList.size() - 1;
            } else {
                tempMaxSpine = 4;
            }
        } else if (spineCountForTemp == bookContentList.size() - 1) {   //Last Spine of Book
            tempMaxSpine = spineCountForTemp;

            if (bookContentList.size() < 5) {    //Spine Count < 5
                tempMinSpine = 0;
            } else {
                tempMinSpine = spineCountForTemp - 4;
            }
        } else {    //Center Spine of Book
            // Middle spines take up to two on each side, clamped to the book, so near an end the
            // window holds fewer than five spines.
            if (spineCountForTemp + 2 > (bookContentList.size() - 1)) { //not enough next spine
                tempMaxSpine = bookContentList.size() - 1;
            } else {
                tempMaxSpine = spineCountForTemp + 2;
            }

            if (spineCountForTemp - 2 < 0) {    //not enough previous spine
                tempMinSpine = 0;
            } else {
                tempMinSpine = spineCountForTemp - 2;
            }
        }

        if(define.DEBUG) Log.d(TAG, "[TempPagination] MinSpine : " + tempMinSpine + " MaxSpine : " + tempMaxSpine);
    }

    /**
     * Shows the page at currentPage (full list) or tempPage (temporary list); neither index is
     * changed here, so the caller moves it before calling. A page whose leftSpine is -1 loads
     * nothing, and an index past the end shows the end-of-book toast.
     */
    public void checkNextPagination() {
        if (paginationDone && !useTempPagination) {
            if(define.DEBUG) Log.d(TAG, "Go Pagination");

            if (currentPage <= paginationList.size() - 1) {
                MooPagination getPage = paginationList.get(currentPage);
                if (getPage.leftSpine != -1) {
                    currentSpine = getPage.leftSpine;
                    switch (readerLayout) {
                        case MooDefine.LAYOUT_SINGLE_COLUMN:
                            readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                            break;
                        case MooDefine.LAYOUT_DOUBLE_COLUMN:
                            readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                            // secondWebView marks a page whose right half starts the next spine,
                            // so the second view loads spine currentSpine + 1 from its start;
                            // otherwise the right view is hidden.
                            if (getPage.secondWebView) {
                                readerActivity.secondWebView(currentSpine + 1, 0, 0);
                            }else{
                                mWebView2.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            } else {
                ToastUtils.showToast(context, "恭喜完讀");
            }
        } else {
            // Extends the temporary window by one spine beyond tempMaxSpine, when one exists,
            // before reading the page, so later spines get measured as the reader moves forward.
            appendTempPage();
            if (tempPage <= tempPaginationList.size() - 1) {
                MooPagination getPage = tempPaginationList.get(tempPage);

                if (getPage.leftSpine != -1) {
                    currentSpine = getPage.leftSpine;
                    switch (readerLayout) {
                        case MooDefine.LAYOUT_SINGLE_COLUMN:
                            readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                            break;
                        case MooDefine.LAYOUT_DOUBLE_COLUMN:
                            readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                            if (getPage.secondWebView) {
                                readerActivity.secondWebView(currentSpine + 1, 0, 0);
                            }else{
                                mWebView2.setVisibility(View.GONE);
                            }
                            break;
                    }
                }
            } else {
                ToastUtils.showToast(context, "恭喜完讀");
            }
        }
    }

    /**
     * Mirror of checkNextPagination for moving back. In double column a page with secondWebView
     * set and leftSpine -1 is an [X][R] page: the left view is hidden and the right view loads
     * rightSpine from its start. A page without secondWebView loads its left column and hides the
     * right view.
     */
    public void checkPreviousPagePagination() {
        if (paginationDone && !useTempPagination) {//Pagination Done
            if(define.DEBUG) Log.d(TAG, "Go Pagination");

            // Only the lower bound is tested here; an index at or past the list size reaches get
            // and throws IndexOutOfBoundsException.
            if (currentPage >= 0) {
                MooPagination getPage = paginationList.get(currentPage);
                switch (readerLayout) {
                    case MooDefine.LAYOUT_SINGLE_COLUMN:
                        currentSpine = getPage.leftSpine;
                        readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                        break;

                    case MooDefine.LAYOUT_DOUBLE_COLUMN:
                        if (getPage.secondWebView) {
                            if (getPage.leftSpine == -1) {//[X][R]
                                mWebView1.setVisibility(View.GONE);
                                currentSpine = getPage.rightSpine;
                                readerActivity.secondWebView(currentSpine, 0, 0);
                            } else {
                                currentSpine = getPage.leftSpine;
                                readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                                readerActivity.secondWebView(currentSpine + 1, 0, 0);
                            }
                        } else {
                            currentSpine = getPage.leftSpine;
                            readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                            mWebView2.setVisibility(View.GONE);
                        }
                        break;
                }
            } else {
                ToastUtils.showToast(context, "恭喜完讀");
            }
        } else {
            //Insert Page FIrst;
            insertTempPage();
            if (tempPage >= 0) {
                MooPagination getPage = tempPaginationList.get(tempPage);
                switch (readerLayout) {
                    case MooDefine.LAYOUT_SINGLE_COLUMN:
                        currentSpine = getPage.leftSpine;
                        readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                        break;
                    case MooDefine.LAYOUT_DOUBLE_COLUMN:
                        if (getPage.secondWebView) {
                            if (getPage.leftSpine == -1) {//[X][R]
                                mWebView1.setVisibility(View.GONE);
                                currentSpine = getPage.rightSpine;
                                readerActivity.secondWebView(currentSpine, 0, 0);
                            } else {
                                currentSpine = getPage.leftSpine;
                                readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                                readerActivity.secondWebView(currentSpine + 1, 0, 0);
                            }
                        } else {
                            currentSpine = getPage.leftSpine;
                            readerActivity.mainWebView(currentSpine, 0, getPage.leftColumnPosition);
                            mWebView2.setVisibility(View.GONE);
                        }
                        break;
                }
            } else {
                ToastUtils.showToast(context, "恭喜完讀");
            }
        }
    }

    /**
     * Loads the following spine into the second view only when one exists, so the last spine
     * leaves it unchanged.
     */
    public void nextSpineInSecondWebView() {
        if (currentSpine + 1 <= bookContentList.size() - 1) {
            readerActivity.secondWebView(currentSpine + 1, 0, 0);
        }
    }

    /**
     * Records one measured spine for the full run, then requests the next spine from
     * ReaderActivity, chaining one spine per call until the last one is recorded and
     * generatePagination builds the pages. Entries are only appended; nothing in this class clears
     * columnList or paginationList.
     */
    public void getSpineInfo(int JSColumnCount) {
        MooColumnCount getColumn = new MooColumnCount();
        switch (readerLayout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:
                getColumn.spineTitle = "title";
                getColumn.spine = spineCountForPagination;
                getColumn.readerLayout = readerLayout;
                getColumn.pageCount = JSColumnCount;
                getColumn.columnCount = JSColumnCount;
                columnList.add(getColumn);

                if(define.DEBUG) Log.d(TAG, "[Pagination][" + spineCountForPagination + "] page : " + getColumn.pageCount + " / column:" + getColumn.columnCount);

                spineCountForPagination++;
                if (spineCountForPagination <= bookContentList.size() - 1) {
                    readerActivity.paginationWebView(spineCountForPagination, MooDefine.CALCULATING_MODE, 0);
                } else {
                    generatePagination();
                }
                break;
            case MooDefine.LAYOUT_DOUBLE_COLUMN:
                getColumn.spineTitle = "title";
                getColumn.spine = spineCountForPagination;
                getColumn.readerLayout = readerLayout;
                // In double column pageCount is left at 0; page building reads only columnCount,
                // two columns per screen.
                getColumn.pageCount = 0;
                getColumn.columnCount = JSColumnCount;
                columnList.add(getColumn);

                if(define.DEBUG) Log.d(TAG, "[Pagination][" + spineCountForPagination + "] page : " + getColumn.pageCount + " / column:" + getColumn.columnCount);

                spineCountForPagination++;
                if (spineCountForPagination <= bookContentList.size() - 1) {
                    readerActivity.paginationWebView(spineCountForPagination, MooDefine.CALCULATING_MODE, 0);
                } else {
                    generatePagination();
                }
                break;
        }
    }

    /**
     * Same chain as getSpineInfo for the temporary window: tags the count with minSpine, advances
     * it, and requests the next spine until minSpine passes tempMaxSpine, then builds the
     * temporary pages. minSpine must start at tempMinSpine for tempColumnList to stay in spine
     * order.
     */
    public void getTempSpineInfo(int JSColumnCount) {
        MooColumnCount getColumn = new MooColumnCount();
        switch (readerLayout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:
                getColumn.spineTitle = "title";
                getColumn.spine = minSpine;
                getColumn.readerLayout = readerLayout;
                getColumn.pageCount = JSColumnCount;
                getColumn.columnCount = JSColumnCount;
                tempColumnList.add(getColumn);

                if(define.DEBUG) Log.d(TAG, "[TempPagination][" + minSpine + "] page : " + getColumn.pageCount + " / column:" + getColumn.columnCount);

                minSpine++;
                if (minSpine <= tempMaxSpine) {
                    readerActivity.tempPaginationWebView(minSpine, MooDefine.CALCULATING_MODE_TEMP, 0);
                } else {
                    generateTempPagination();
                }
                break;
            case MooDefine.LAYOUT_DOUBLE_COLUMN:
                getColumn.spineTitle = "title";
                getColumn.spine = minSpine;
                getColumn.readerLayout = readerLayout;
                getColumn.pageCount = 0;
                getColumn.columnCount = JSColumnCount;
                tempColumnList.add(getColumn);

                if(define.DEBUG) Log.d(TAG, "[TempPagination][" + minSpine + "] page : " + getColumn.pageCount + " / column:" + getColumn.columnCount);

                minSpine++;
                if (minSpine <= tempMaxSpine) {
                    readerActivity.tempPaginationWebView(minSpine, MooDefine.CALCULATING_MODE_TEMP, 0);
                } else {
                    generateTempPagination();
                }
                break;
        }
    }

    /**
     * Adds the count for the spine just below the window at the head of tempColumnList, tagged
     * with tempMinSpine, so it relies on insertTempPage having already lowered tempMinSpine; it
     * then prepends that spine's pages.
     */
    public void insertTempPagination(int JSColumnCount) {
        MooColumnCount getColumn = new MooColumnCount();

        switch (readerLayout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:
                getColumn.spineTitle = "title";
                getColumn.spine = tempMinSpine;
                getColumn.readerLayout = readerLayout;
                getColumn.pageCount = JSColumnCount;
                getColumn.columnCount = JSColumnCount;
                tempColumnList.add(0, getColumn);

                if(define.DEBUG) Log.d(TAG, "[TempPagination][" + tempMinSpine + "] page : " + getColumn.pageCount + " / column:" + getColumn.columnCount);
                break;
            case MooDefine.LAYOUT_DOUBLE_COLUMN:
                getColumn.spineTitle = "title";
                getColumn.spine = tempMinSpine;
                getColumn.readerLayout = readerLayout;
                getColumn.pageCount = 0;
                getColumn.columnCount = JSColumnCount;
                tempColumnList.add(0, getColumn);

                if(define.DEBUG) Log.d(TAG, "[TempPagination][" + tempMinSpine + "] page : " + getColumn.pageCount + " / column:" + getColumn.columnCount);
                break;
        }

        insertOneTempPagination();
    }

    /**
     * Adds the count for the spine just past the window at the tail of tempColumnList, tagged with
     * tempMaxSpine as raised by appendTempPage, then appends that spine's pages.
     */
    public void appendTempPagination(int JSColumnCount) {
        MooColumnCount getColumn = new MooColumnCount();

        switch (readerLayout) {
            case MooDefine.LAYOUT_SINGLE_COLUMN:
                getColumn.spineTitle = "title";
                getColumn.spine = tempMaxSpine;
                getColumn.readerLayout = readerLayout;
                getColumn.pageCount = JSColumnCount;
                getColumn.columnCount = JSColumnCount;
                tempColumnList.add(getColumn);

                if(define.DEBUG) Log.d(TAG, "[TempPagination][" + tempMaxSpine + "] page : " + getColumn.pageCount + " / column:" + getColumn.columnCount);
                break;
            case MooDefine.LAYOUT_DOUBLE_COLUMN:
                getColumn.spineTitle = "title";
                getColumn.spine = tempMaxSpine;
                getColumn.readerLayout = readerLayout;
                getColumn.pageCount = 0;
                getColumn.columnCount = JSColumnCount;
                tempColumnList.add(getColumn);

                if(define.DEBUG) Log.d(TAG, "[TempPagination][" + tempMaxSpine + "] page : " + getColumn.pageCount + " / column:" + getColumn.columnCount);
                break;
        }

        appendOneTempPagination();
    }

    /**
     * Turns each spine's column count into screen pages. Single column gives one page per column
     * with leftColumnPosition 0, 1, 2 and so on. Double column pairs columns: a spine ending on an
     * [L][X] page hands its empty right slot to the next spine's first column. Example, spine 0
     * with 3 columns then spine 1 with 2: pages [0 col0 | 0], [0 col2 | X], then spine 1 fills
     * that X with secondWebView true, and adds [1 col1 | X].
     */
    private void generatePagination() {
        for (int i = 0; i < columnList.size(); i++) {
            // page is taken once per spine and not updated inside the loop, so the fill check only
            // looks at the last page left by the previous spine; after one fill its rightSpine is
            // no longer -1 and the check stops matching.
            int page = paginationList.size(); //start at actual list size
            int startCountBySpine = 0;
            MooColumnCount getColumnInfo = columnList.get(i);
            int pageCount = getColumnInfo.columnCount;

            while (pageCount > 0) {

                if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {//Double Column
                    if (page > 0) { //not first page
                        if (paginationList.get(page - 1).rightSpine == -1) {//rightSpine NULL for [L][X]
                            MooPagination prePage = paginationList.get(page - 1);
                            prePage.rightSpine = getColumnInfo.spine;
                            prePage.secondWebView = true;
                            paginationList.set(page - 1, prePage);

                            pageCount--;
                            startCountBySpine++;
                        }
                    }
                }

                if (pageCount > 0) {
                    MooPagination pp = new MooPagination();
                    pp.leftSpine = getColumnInfo.spine;
                    pp.leftColumnPosition = startCountBySpine;
                    pageCount--;
                    startCountBySpine++;

                    // The right half of a same-spine pair keeps secondWebView false, since both
                    // columns come from one spine and leftColumnPosition marks where that pair
                    // starts.
                    if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN && pageCount > 0) { //Right Page
                        pp.rightSpine = getColumnInfo.spine;
                        pageCount--;
                        startCountBySpine++;
                    }

                    paginationList.add(pp);
                }
            }
        }

        // Set only after every spine's pages are built, so checkNextPagination and
        // checkPreviousPagePagination cannot read a half-built full list.
        paginationDone = true;

        for (MooPagination getPage : paginationList) {
            if(define.DEBUG) Log.d(TAG, " [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition);
        }
    }

    /**
     * Builds tempPaginationList outward from the current spine: spines from spineCountForTemp
     * onward are laid forward, then earlier spines are laid back to front at the head. tempPage
     * ends as the number of pages before the current spine, that is the index of its first page.
     * The list is not cleared here.
     */
    private void generateTempPagination() {
        int fontSpine = 0;

        for (int index = 0; index < tempColumnList.size(); index++) {
            MooColumnCount getColumn = tempColumnList.get(index);
            // If no entry matches spineCountForTemp, fontSpine stays 0 and every spine is laid
            // forward.
            if (getColumn.spine == spineCountForTemp) {
                fontSpine = index;
                break;
            }
        }

        tempPage = 0;

        // Same forward layout as generatePagination, beginning at the current spine's entry.
        for (int i = fontSpine; i < tempColumnList.size(); i++) {
            int page = tempPaginationList.size(); //start at actual list size
            int startCountBySpine = 0;
            MooColumnCount getColumnInfo = tempColumnList.get(i);
            int pageCount = getColumnInfo.columnCount;

            while (pageCount > 0) {
                if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {//Double Column
                    if (page > 0) { //not first page
                        if (tempPaginationList.get(page - 1).rightSpine == -1) {//rightSpine NULL for [L][X]
                            MooPagination prePage = tempPaginationList.get(page - 1);
                            prePage.rightSpine = getColumnInfo.spine;
                            prePage.secondWebView = true;
                            tempPaginationList.set(page - 1, prePage);

                            pageCount--;
                            startCountBySpine++;
                        }
                    }
                }

                if (pageCount > 0) {
                    MooPagination pp = new MooPagination();
                    pp.leftSpine = getColumnInfo.spine;
                    pp.leftColumnPosition = startCountBySpine;
                    pageCount--;
                    startCountBySpine++;

                    if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN && pageCount > 0) { //Right Page
                        pp.rightSpine = getColumnInfo.spine;
                        pageCount--;
                        startCountBySpine++;
                    }

                    tempPaginationList.add(pp);
                }
            }
        }

        // Earlier spines are laid from their last column down to column 0 and inserted at index 0,
        // so within a spine the column positions still run upward from the head of the list.
        if (fontSpine > 0) {
            for (int i = fontSpine - 1; i >= 0; i--) {
                int page = tempPaginationList.size();//start at actual list size
                MooColumnCount getColumnInfo = tempColumnList.get(i);
                int pageCount = getColumnInfo.columnCount;
                // Starts at the last column index: a spine with 3 columns gives positions 2, 1, 0.
                int startCountBySpine = pageCount - 1;

                while (pageCount > 0) {
                    if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {//Double Column
                        if (page > 0) { //not first page
                            // A head page with no left spine is an [X][R] page; this spine's last
                            // remaining column fills its left slot and the page then spans two
                            // spines.
                            if (tempPaginationList.get(0).leftSpine == -1) {//leftSpine NULL for [X][R]
                                MooPagination prePage = tempPaginationList.get(0);
                                prePage.leftSpine = getColumnInfo.spine;
                                prePage.leftColumnPosition = startCountBySpine;
                                prePage.secondWebView = true;
                                tempPaginationList.set(0, prePage);

                                pageCount--;
                                startCountBySpine--;
                            }
                        }
                    }

                    if (pageCount > 0) {
                        MooPagination pp = new MooPagination();
                        // The right slot is filled first because columns go in from the end. In
                        // single column the page also takes this column as its left slot, so each
                        // page still holds one column.
                        pp.rightSpine = getColumnInfo.spine;
                        pp.secondWebView = true;
                        if (readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                            pp.leftSpine = getColumnInfo.spine;
                            pp.leftColumnPosition = startCountBySpine;
                        }
                        pageCount--;
                        startCountBySpine--;

                        // Example in double column, spine 4 with 3 columns ahead of spine 5: first
                        // page gets right 4 and left 4 at column 1, the leftover column 0 becomes
                        // an [X][4] page, giving [X][4], [4 col1 | 4], then spine 5, with tempPage
                        // raised to 2.
                        if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN && pageCount > 0) { //Left and Right Page
                            pp.leftSpine = getColumnInfo.spine;
                            pp.leftColumnPosition = startCountBySpine;
                            pp.secondWebView = false;
                            pageCount--;
                            startCountBySpine--;
                        }

                        tempPaginationList.add(0, pp);
                        // Each prepended page shifts the current spine's first page one place on,
                        // so tempPage follows it.
                        tempPage++;
                    }
                }
            }
        }

        // Marks the temporary list ready; nothing in this class clears this flag or the list.
        tempPaginationDone = true;

        for (MooPagination getPage : tempPaginationList) {
            if(define.DEBUG) Log.d(TAG, "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition);
        }
    }

    /**
     * Lowers tempMinSpine by one and requests that spine's measurement in insert mode; at spine 0
     * nothing happens and the window stays as it is.
     */
    private void insertTempPage() {
        if(define.DEBUG) Log.d(TAG, "tempMin : " + tempMinSpine);

        if (tempMinSpine - 1 >= 0) {
            tempMinSpine--;
            readerActivity.tempPaginationWebView(tempMinSpine, MooDefine.CALCULATING_MODE_TEMP_INSERT, 0);
        }
    }

    /**
     * Raises tempMaxSpine by one and requests that spine's measurement in append mode; once the
     * last spine is in the window nothing happens.
     */
    private void appendTempPage() {
        if(define.DEBUG) Log.d(TAG, "tempMax:" + tempMaxSpine);

        if (tempMaxSpine + 1 <= bookContentList.size() - 1) {
            tempMaxSpine++;
            readerActivity.tempPaginationWebView(tempMaxSpine, MooDefine.CALCULATING_MODE_TEMP_APPEND, 0);
        }
    }

    /**
     * Lays the head entry of tempColumnList back to front at index 0, like the backward pass of
     * generateTempPagination. An empty page list skips the [X][R] fill, since page is 0.
     */
    private void insertOneTempPagination() {
        if(define.DEBUG) Log.d(TAG, "[INSERT]");

        int page = tempPaginationList.size(); //start at actual list size
        // Reads index 0 because insertTempPagination has just put the new spine's count there.
        MooColumnCount getColumnInfo = tempColumnList.get(0);
        int pageCount = getColumnInfo.columnCount;
        int startCountBySpine = pageCount - 1;

        while (pageCount > 0) {
            if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {//Double Column
                if (page > 0) { //not first page
                    if (tempPaginationList.get(0).leftSpine == -1) {//leftSpine NULL for [X][R]
                        MooPagination prePage = tempPaginationList.get(0);
                        prePage.leftSpine = getColumnInfo.spine;
                        prePage.leftColumnPosition = startCountBySpine;
                        prePage.secondWebView = true;
                        tempPaginationList.set(0, prePage);

                        pageCount--;
                        startCountBySpine--;
                    }
                }
            }

            if (pageCount > 0) {
                MooPagination pp = new MooPagination();
                pp.rightSpine = getColumnInfo.spine;
                pp.secondWebView = true;
                if (readerLayout == MooDefine.LAYOUT_SINGLE_COLUMN) {
                    pp.leftSpine = getColumnInfo.spine;
                    pp.leftColumnPosition = startCountBySpine;
                }
                pageCount--;
                startCountBySpine--;

                if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN && pageCount > 0) { //Left and Right Page
                    pp.leftSpine = getColumnInfo.spine;
                    pp.leftColumnPosition = startCountBySpine;
                    pp.secondWebView = false;
                    pageCount--;
                    startCountBySpine--;
                }

                tempPaginationList.add(0, pp);
                // Raising tempPage for each prepended page keeps the reader on the page they were
                // viewing.
                tempPage++;
            }
        }

        for (MooPagination getPage : tempPaginationList) {
            if(define.DEBUG) Log.d(TAG, "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition);
        }
    }

    /**
     * Lays the tail entry of tempColumnList forward at the end of the page list, like the forward
     * pass of generateTempPagination, first filling an [L][X] page the previous tail spine left
     * open.
     */
    private void appendOneTempPagination() {
        if(define.DEBUG) Log.d(TAG, "[APPEND]");

        int page = tempPaginationList.size(); //start at actual list size
        int startCountBySpine = 0;
        // The tail entry is the spine appendTempPagination has just added.
        MooColumnCount getColumnInfo = tempColumnList.get(tempColumnList.size() - 1);
        int pageCount = getColumnInfo.columnCount;

        while (pageCount > 0) {
            if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN) {//Double Column
                if (page > 0) { //not first page
                    if (tempPaginationList.get(page - 1).rightSpine == -1) {//rightSpine NULL for [L][X]
                        MooPagination prePage = tempPaginationList.get(page - 1);
                        prePage.rightSpine = getColumnInfo.spine;
                        prePage.secondWebView = true;
                        tempPaginationList.set(page - 1, prePage);

                        pageCount--;
                        startCountBySpine++;
                    }
                }
            }

            if (pageCount > 0) {
                MooPagination pp = new MooPagination();
                pp.leftSpine = getColumnInfo.spine;
                pp.leftColumnPosition = startCountBySpine;
                pageCount--;
                startCountBySpine++;

                if (readerLayout == MooDefine.LAYOUT_DOUBLE_COLUMN && pageCount > 0) { //Right Page
                    pp.rightSpine = getColumnInfo.spine;
                    pageCount--;
                    startCountBySpine++;
                }

                tempPaginationList.add(pp);
            }
        }

        for (MooPagination getPage : tempPaginationList) {
            if(define.DEBUG) Log.d(TAG, "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition);
        }
    }
}
