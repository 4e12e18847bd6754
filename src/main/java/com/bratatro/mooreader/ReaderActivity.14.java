package com.bratatro.mooreader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;
import com.bratatro.mooreader.Adapter.ListViewBookmarkAdapter;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookmark;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import java.util.ArrayList;

public class ReaderActivity extends AppCompatActivity implements
        AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener{

    // Current Book
    private MooBookItem currentBook = new MooBookItem();

    // Rendering
    private ObservableWebView mWebView1;
    /**
     * Null until addBookmarkToPositionListForScroll or checkBookmarkVisible sets it; the scroll
     * delete path in bookmarkClick reads its CFI_ID.
     */
    private MooCFI currentBookmark;

    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();

    // Variables
    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    private ArrayList<MooCFI> bookmarkPositionListForScroll = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkAppendList = new ArrayList<MooCFI>();

    private ListView mListViewBookmark;

    // All
    private int currentSpine = 0;
    private int currentPage = 0;
    /**
     * Inclusive spine range covered by tempPaginationList.
     */
    private int tempMinSpine = 0;
    private int tempMaxSpine = 0;
    /**
     * Index into tempPaginationList; currentPage indexes paginationList.
     */
    private int tempPage = 0;
    private String CFIPath = "";
    private String jumpByHighlightID = "";

    private int screenHeight;

    private int bookmarkVisiblPosition = 0;

    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean useTempPagination = true;
    private Boolean jumpTo = false;
    private Boolean fontSizeUpdate = false;
    private Boolean isJumpByPagination = false;
    private Boolean bookmarkVisible = false;

    /**
     * Jump page / spine by highlight
     *
     * @param index highlight index
     */
    private void jumpToHighlight(int index) {
        MooBookItem highlightBookID = currentBook;
        MooHighLights getHighlight = MooBookItem.highLightsList.get(index);

        if (MooDefine.DEBUG)
            Log.d("ReaderActivity", "Jump To Highlight " + getHighlight.HILITE_ID);

        // readerLayout 2 is the scroll mode; 0 and 1 are paginated.
        if (readerManager.readerLayout == 2) {
            // Scroll
            String[] path = getHighlight.MARK_CFI.split(",");
            // MARK_CFI is a comma-separated CFI range; joining the first two parts gives the start
            // point of the range. It needs at least one comma, or path[1] throws.
            String CFIString = path[0] + path[1];
            MooCFI highlightCFI = readerManager.parseCFI(CFIString);

            currentSpine = highlightCFI.spine;
            CFIPath = highlightCFI.CFI;

            // The loading flag is set before the timer starts.
            changeSpineLoading = true;
            loadingTimer();

            scrollWebView(currentSpine, 700, CFIPath);
        } else {
            if (paginationDone) {
                int findPosition = -1;

                // The break leaves only the inner loop, so the scan goes on through later pages,
                // and every page holding this highlight calls jumpByPaginationList. findPosition
                // ends as the last matching page.
                for (int i = 0; i < paginationList.size(); i++) {
                    MooPagination getPagination = paginationList.get(i);

                    if (getPagination.hasHighlight) {
                        for (MooCFI getCFI : getPagination.highlightCFIList) {
                            if (getCFI.CFI_ID.equals(getHighlight.HILITE_ID)) {
                                findPosition = i;
                                jumpByPaginationList(findPosition);
                                break;
                            }
                        }
                    }
                }

                // No page held the highlight, so the target is stored in fields and the reader
                // restarts with jumpTo set.
                if (findPosition == -1) {
                    String[] path = getHighlight.MARK_CFI.split(",");
                    String CFIString = path[0] + path[1];
                    MooCFI CFIObj = readerManager.parseCFI(CFIString);

                    currentSpine = CFIObj.spine;
                    CFIPath = CFIObj.CFI;
                    jumpByHighlightID = getHighlight.HILITE_ID;

                    jumpTo = true;
                    isJumpByPagination = true;
                    startReader();
                }

            } else {

                String[] path = getHighlight.MARK_CFI.split(",");
                String CFIString = path[0] + path[1];
                MooCFI CFIObj = readerManager.parseCFI(CFIString);

                // tempPaginationList covers only spines tempMinSpine through tempMaxSpine, both
                // inclusive. Inside that range a highlight that is not found causes no jump.
                // Outside it, the reader restarts at the highlight's spine.
                if (CFIObj.spine >= tempMinSpine
                        && CFIObj.spine <= tempMaxSpine) {
                    for (int i = 0; i < tempPaginationList.size(); i++) {
                        MooPagination getTemp = tempPaginationList.get(i);

                        if (getTemp.hasHighlight) {
                            for (MooCFI getCFI : getTemp.highlightCFIList) {
                                if (getCFI.CFI_ID
                                        .equals(getHighlight.HILITE_ID)) {
                                    int position = i;
                                    jumpByTempPaginationList(position);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    currentSpine = CFIObj.spine;
                    jumpByHighlightID = getHighlight.HILITE_ID;

                    jumpTo = true;
                    // Only layout 0 carries the CFI path and the pagination jump flag; other
                    // layouts restart with just the spine and highlight ID.
                    if (readerManager.readerLayout == 0){
                        isJumpByPagination = true;
                        CFIPath = CFIObj.CFI;
                    }
                    startReader();
                }
            }
        }
    }

    /**
     * if Layout modify, need reloading content.
     */
    private void reloadIfLayoutChanged() {
        Log.d("ReaderActivity", "reloadIfLayoutChanged: in");

        Boolean layoutUpdate = false;

        // Reset on every call so the field shows only whether this call changed the font size.
        fontSizeUpdate = false;

        Log.e("ReaderActivity", "readerinfo:" + readerManager.readerLayout + "/"
                + readerManager.readerLayoutChanged);

        // Pending values are copied into the applied ones before updateReaderInfo and startReader,
        // so the restart sees the new layout and font size.
        if (readerManager.readerLayout != readerManager.readerLayoutChanged) {
            readerManager.readerLayout = readerManager.readerLayoutChanged;
            layoutUpdate = true;
        }
        if (readerManager.readerFontSize != readerManager.readerFontSizeChanged) {
            readerManager.readerFontSize = readerManager.readerFontSizeChanged;
            fontSizeUpdate = true;
        }

        if (layoutUpdate || fontSizeUpdate) {
            readerManager.updateReaderInfo();
            startReader();
        }
    }

    /**
     * 設置書籤
     */
    private void bookmarkClick() {

        if (readerManager.readerLayout == 2) {
            // Scroll

            if (bookmarkVisible) {
                setBookmark(false);
                readerManager.deleteCurrentBookmark(currentBookmark.CFI_ID);
                removeBookmarkFromPositionListForScroll(currentBookmark.CFI_ID);
            } else {
                // The indicator and position list change only when the bookmark was actually
                // added.
                if (readerManager.addCurrentBookmark()) {
                    setBookmark(true);
                    addBookmarkToPositionListForScroll();
                }
            }
            // The DB is reloaded after the in-memory change, so the adapter shows current data.
            epubManager.loadBookmarkFromDB();
            ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                    .getAdapter();
            aAdapter.notifyDataSetChanged();

        } else {

            if (useTempPagination && tempPaginationDone) {
                MooPagination getTemp = tempPaginationList.get(tempPage);

                if (getTemp.hasBookmark) {
                    setBookmark(false);
                    getTemp.hasBookmark = false;

                    // A page may hold several bookmarks; each one is deleted, and the list is
                    // reloaded from the DB after every delete.
                    for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                        readerManager.deleteCurrentBookmark(getCFI.CFI_ID);
                        epubManager.loadBookmarkFromDB();
                    }

                    // The removal is applied to the full pagination if it exists, otherwise to the
                    // pending temp removals.
                    if (paginationDone) {
                        for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                            removeBookmarkFromPaginationList(getCFI);
                        }
                    } else {
                        for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                            bookmarkTempRemove(getCFI);
                        }
                    }

                    // Clear only after both loops above have gone through every bookmark of this
                    // page; clearing earlier would leave them nothing to remove.
                    getTemp.bookmarkCFIList.clear();
                    tempPaginationList.set(tempPage, getTemp);
                } else {
                    if (readerManager.addCurrentBookmark()) {
                        epubManager.loadBookmarkFromDB();
                        getTemp.hasBookmark = true;

                        MooCFI currentCFI = readerManager
                                .getCurrentBookmarkCFI();
                        // Store the page's left column as the bookmark position, so
                        // appendBookmarkToPaginationList can match it; layout 0 matches on exact
                        // equality with leftColumnPosition.
                        currentCFI.position = getTemp.leftColumnPosition;
                        getTemp.bookmarkCFIList.add(currentCFI);
                        tempPaginationList.set(tempPage, getTemp);
                        setBookmark(true);

                        // The same split applies for adding: full pagination if done, otherwise
                        // the pending temp append.
                        if (paginationDone) {
                            appendBookmarkToPaginationList(currentCFI);
                        } else {
                            bookmarkTempAppend(currentCFI);
                        }
                    }
                }
            } else {

                // With no usable pagination, the click only refreshes the list.
                if (paginationDone) {
                    MooPagination getPagination = paginationList.get(currentPage);

                    if (getPagination.hasBookmark) {
                        getPagination.hasBookmark = false;
                        for (MooCFI getCFI : getPagination.bookmarkCFIList) {
                            readerManager.deleteCurrentBookmark(getCFI.CFI_ID);
                            epubManager.loadBookmarkFromDB();
                        }
                        getPagination.bookmarkCFIList.clear();
                        paginationList.set(currentPage, getPagination);

                        setBookmark(false);

                    } else {
                        if (readerManager.addCurrentBookmark()) {
                            epubManager.loadBookmarkFromDB();
                            getPagination.hasBookmark = true;
                            getPagination.bookmarkCFIList.add(readerManager
                                    .getCurrentBookmarkCFI());
                            paginationList.set(currentPage, getPagination);

                            setBookmark(true);
                        }
                    }
                }
            }

            // 更新書籤列表
            ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                    .getAdapter();
            aAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 加入書籤至位置列表
     */
    private void addBookmarkToPositionListForScroll() {
        MooCFI getCFI = new MooCFI();
        // Called only after addCurrentBookmark returned true, and takes the last CFIList entry as
        // the new bookmark's ID, so CFIList must not be empty here.
        getCFI.CFI_ID = readerManager.CFIList
                .get(readerManager.CFIList.size() - 1).localCFI;
        // Position is the vertical scroll offset at the moment of adding; checkBookmarkVisible
        // compares scroll offsets against it.
        getCFI.position = mWebView1.getScrollY();
        getCFI.spine = currentSpine;
        getCFI.title = MooBookItem.bookContentList.get(currentSpine).title;

        bookmarkPositionListForScroll.add(getCFI);
        currentBookmark = getCFI;
    }

    /**
     * 從位置陣列中移除書籤
     *
     * @param CFIID bookmark id
     */
    private void removeBookmarkFromPositionListForScroll(String CFIID) {
        for (MooCFI getCFI : bookmarkPositionListForScroll) {
            if (getCFI.CFI_ID.equals(CFIID)) {
                // Remove and then break at once: going on with the for-each after removing from
                // the same ArrayList would throw ConcurrentModificationException. Only the first
                // entry with this ID is removed.
                bookmarkPositionListForScroll.remove(getCFI);
                break;
            }
        }
    }

    /**
     * 檢查書籤元件是否出現,依據顯示時會更換書籤元件.
     *
     * @param position current webView position
     */
    private void checkBookmarkVisible(int position) {

        Boolean isBookmarkVisible = false;

        for (MooCFI getCFI : bookmarkPositionListForScroll) {
            // A bookmark counts as visible from one screen above its offset down to the offset
            // itself. With screenHeight 1920 and a bookmark at 5000, it shows for scroll offsets
            // 3080 to 5000. The first match wins; when none matches, currentBookmark keeps its old
            // value.
            if (position >= getCFI.position - screenHeight
                    && position <= getCFI.position) {
                isBookmarkVisible = true;
                currentBookmark = getCFI;
                bookmarkVisiblPosition = getCFI.position;
                break;
            }
        }

        setBookmark(isBookmarkVisible);

    }

    /**
     * 從分頁中移除書籤
     *
     * @param getRemoveBookmark bookmark to remove
     */
    private void removeBookmarkFromPaginationList(
            MooCFI getRemoveBookmark) {

        if (MooDefine.DEBUG)
            Log.d("ReaderActivity", "[Remove]" + getRemoveBookmark.CFI_ID);

        for (int i = 0; i < paginationList.size(); i++) {
            Boolean removeBookmark = false;
            MooPagination getPage = paginationList.get(i);

            if (getPage.hasBookmark) {
                for (MooCFI getCFI : getPage.bookmarkCFIList) {
                    if (getCFI.CFI_ID.equals(getRemoveBookmark.CFI_ID)) {
                        removeBookmark = true;
                    }
                }
            }

            // Any page holding this ID loses all its bookmarks, not just the matching one, and
            // every page with a match is cleared.
            if (removeBookmark) {
                getPage.hasBookmark = false;
                getPage.bookmarkCFIList.clear();
                paginationList.set(i, getPage);

            }
        }

        // 更新書籤列表
        ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                .getAdapter();
        aAdapter.notifyDataSetChanged();
    }

    /**
     * 將書籤加入至分頁列表
     *
     * @param getAppendBookmark bookmark to append
     */
    private void appendBookmarkToPaginationList(MooCFI getAppendBookmark) {
        // Only the first matching page gets the bookmark. With no match, or a layout other than 0
        // or 1, no page is changed, but the list is still refreshed.
        for (int i = 0; i < paginationList.size(); i++) {
            MooPagination getPage = paginationList.get(i);

            if (readerManager.readerLayout == 0) {
                if (getPage.leftSpine == getAppendBookmark.spine
                        && getPage.leftColumnPosition == getAppendBookmark.position) {
                    getPage.hasBookmark = true;
                    getPage.bookmarkCFIList.add(getAppendBookmark);
                    paginationList.set(i, getPage);

                    break;
                }
            } else if (readerManager.readerLayout == 1) {
                // Layout 1 first tries a page whose right side starts the bookmark's spine (a
                // second web view or no left spine) for a bookmark at position 0. Otherwise the
                // left side matches either of its two columns: leftColumnPosition 4 accepts
                // positions 4 and 5.
                if (((getPage.secondWebView) || getPage.leftSpine == -1)
                        && getPage.rightSpine == getAppendBookmark.spine
                        && getAppendBookmark.position == 0) {
                    getPage.hasBookmark = true;
                    getPage.bookmarkCFIList.add(getAppendBookmark);
                    paginationList.set(i, getPage);
                    break;
                } else if (getPage.leftSpine == getAppendBookmark.spine
                        && (getAppendBookmark.position == getPage.leftColumnPosition || getAppendBookmark.position == getPage.leftColumnPosition + 1)) {
                    getPage.hasBookmark = true;
                    getPage.bookmarkCFIList.add(getAppendBookmark);
                    paginationList.set(i, getPage);
                    break;
                }
            }

        }

        // 更新書籤列表
        ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                .getAdapter();
        aAdapter.notifyDataSetChanged();
    }

    /**
     * Add bookmark to fixed layout pagination list by bookmark list.
     */
    private void appendBookmarkToFixedLayoutPaginationList() {
        MooBookItem updateBook = currentBook;
        for (MooBookmark getBookmark : MooBookItem.bookmarkList) {
            MooCFI CFI = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
            CFI.CFI_ID = getBookmark.BOOKMARK_ID;

            // No break: a bookmark is added to every page showing its spine in any slot. Pages are
            // not cleared first, so each call adds the entries again.
            for (int i = 0; i < paginationList.size(); i++) {
                MooPagination getPage = paginationList.get(i);

                if (getPage.centerSpine == CFI.spine
                        || getPage.leftSpine == CFI.spine
                        || getPage.rightSpine == CFI.spine) {
                    getPage.hasBookmark = true;
                    getPage.bookmarkCFIList.add(CFI);
                    paginationList.set(i, getPage);
                }
            }
        }
    }

    private void appendBookmarkToFixedLayoutScroll() {
        // Rebuilt from scratch from MooBookItem.bookmarkList on every call.
        bookmarkPositionListForScroll.clear();

        MooBookItem updateBook = currentBook;
        
        for (MooBookmark getBookmark : MooBookItem.bookmarkList) {
            MooCFI CFI = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
            CFI.CFI_ID = getBookmark.BOOKMARK_ID;

            bookmarkPositionListForScroll.add(CFI);
        }

    }

    /**
     * 從書籤列表移除書籤
     *
     * @param getBookmark 欲移除的書籤
     */
    public void deleteBookmarkFromBookmarkList(MooBookmark getBookmark) {
        // The bookmark is deleted from storage first in every layout; the branches below only
        // update the in-memory lists.
        readerManager.deleteCurrentBookmark(getBookmark.BOOKMARK_ID);

        if (readerManager.readerLayout == 2) {

            removeBookmarkFromPositionListForScroll(getBookmark.BOOKMARK_ID);
            epubManager.loadBookmarkFromDB();

            // 更新書籤列表
            ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                    .getAdapter();
            aAdapter.notifyDataSetChanged();

            // bookType 1 checks visibility by currentPage; other types check by scroll offset.
            if (MooEpubManager.bookType == 1) {
                fixedLayout_checkBookmarkVisible(currentPage);
            } else {
                checkBookmarkVisible(mWebView1.getScrollY());
            }
        } else {

            if (useTempPagination) {

                if (getBookmark.LOCATOR_SPINE >= tempMinSpine
                        && getBookmark.LOCATOR_SPINE <= tempMaxSpine) {

                    for (int i = 0; i < tempPaginationList.size(); i++) {
                        MooPagination getTemp = tempPaginationList.get(i);

                        if (getTemp.hasBookmark) {
                            for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                                if (getCFI.CFI_ID
                                        .equals(getBookmark.BOOKMARK_ID)) {

                                    getTemp.bookmarkCFIList.remove(getCFI);

                                    // A page keeps hasBookmark while any bookmark remains on it.
                                    if (getTemp.bookmarkCFIList.size() == 0) {
                                        getTemp.hasBookmark = false;
                                        tempPaginationList.set(i, getTemp);

                                        // The bookmark indicator is cleared only when the emptied
                                        // page is the one shown, and only once its last bookmark
                                        // is gone.
                                        if (i == tempPage) {
                                            setBookmark(false);
                                        }
                                    }
                                    // stop iterating the list that was just modified
                                    break;
                                }
                            }
                        }
                    }
                }

                // The full list is updated without touching the indicator; the temp branch above
                // handles that.
                if (paginationDone) {

                    for (int i = 0; i < paginationList.size(); i++) {
                        MooPagination getPagination = paginationList.get(i);

                        if (getPagination.hasBookmark) {
                            for (MooCFI getCFI : getPagination.bookmarkCFIList) {
                                if (getCFI.CFI_ID
                                        .equals(getBookmark.BOOKMARK_ID)) {
                                    getPagination.bookmarkCFIList
                                            .remove(getCFI);
                                    if (getPagination.bookmarkCFIList.size() == 0) {
                                        getPagination.hasBookmark = false;
                                        paginationList.set(i, getPagination);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Pagination is still running, so the removal is queued. Only CFI_ID is filled
                    // in.
                    MooCFI aCFI = new MooCFI();
                    aCFI.CFI_ID = getBookmark.BOOKMARK_ID;
                    bookmarkTempRemove(aCFI);
                }

            } else {

                for (int i = 0; i < paginationList.size(); i++) {
                    MooPagination getPagination = paginationList.get(i);

                    if (getPagination.hasBookmark) {
                        for (MooCFI getCFI : getPagination.bookmarkCFIList) {
                            if (getCFI.CFI_ID.equals(getBookmark.BOOKMARK_ID)) {
                                getPagination.bookmarkCFIList.remove(getCFI);
                                if (getPagination.bookmarkCFIList.size() == 0) {
                                    getPagination.hasBookmark = false;
                                    paginationList.set(i, getPagination);

                                    if (i == currentPage) {
                                        setBookmark(false);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

            }

            epubManager.loadBookmarkFromDB();

            // 更新書籤列表
            ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                    .getAdapter();
            aAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Behavior when bookmark update.
     *
     * @param readingID   reading ID of the book
     * @param spine       current spine
     * @param oldBookmark old bookmark ID
     * @param newBookmark new bookmark ID
     */
    public void updateBookmarkID(String readingID, int spine,
                                 String oldBookmark, String newBookmark) {

        // Updates for any other book are ignored.
        if (readingID.equals(currentBook.READING_ID)) {
            if (readerManager.readerLayout == 2) {
                // Scroll.

                for (int i = 0; i < bookmarkPositionListForScroll.size(); i++) {
                    MooCFI getCFI = bookmarkPositionListForScroll.get(i);
                    if (getCFI.CFI_ID.equals(oldBookmark)) {
                        getCFI.CFI_ID = newBookmark;
                        bookmarkPositionListForScroll.set(i, getCFI);
                        break;
                    }
                }

                epubManager.loadBookmarkFromDB();

                // 更新書籤列表
                ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                        .getAdapter();
                aAdapter.notifyDataSetChanged();

            } else {
                // Paginated.

                if (useTempPagination) {
                    // Unlike the scroll branch, every entry with the old ID is renamed, not just
                    // the first.
                    if (spine >= tempMinSpine && spine <= tempMaxSpine) {
                        for (MooPagination getTemp : tempPaginationList) {
                            if (getTemp.hasBookmark) {
                                for (int i = 0; i < getTemp.bookmarkCFIList
                                        .size(); i++) {
                                    MooCFI getCFI = getTemp.bookmarkCFIList
                                            .get(i);
                                    if (getCFI.CFI_ID.equals(oldBookmark)) {
                                        getCFI.CFI_ID = newBookmark;
                                        getTemp.bookmarkCFIList.set(i, getCFI);
                                    }
                                }
                            }
                        }
                    }

                    if (paginationDone) {
                        for (MooPagination getPagination : paginationList) {
                            // This path matches pages only by left or right spine. The path
                            // without temp pagination also checks centerSpine.
                            if (getPagination.rightSpine == spine
                                    || getPagination.leftSpine == spine) {
                                if (getPagination.hasBookmark) {
                                    for (int i = 0; i < getPagination.bookmarkCFIList
                                            .size(); i++) {
                                        MooCFI getCFI = getPagination.bookmarkCFIList
                                                .get(i);
                                        if (getCFI.CFI_ID.equals(oldBookmark)) {
                                            getCFI.CFI_ID = newBookmark;
                                            getPagination.bookmarkCFIList.set(i,
                                                    getCFI);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // While full pagination is not done, the ID is changed in
                        // bookmarkAppendList instead.
                        for (int i = 0; i < bookmarkAppendList.size(); i++) {
                            MooCFI getCFI = bookmarkAppendList.get(i);
                            if (getCFI.CFI_ID.equals(oldBookmark)) {
                                getCFI.CFI_ID = newBookmark;
                                bookmarkAppendList.set(i, getCFI);
                            }
                        }
                    }

                } else {
                    for (MooPagination getPagination : paginationList) {
                        if (getPagination.rightSpine == spine
                                || getPagination.leftSpine == spine
                                || getPagination.centerSpine == spine) {
                            if (getPagination.hasBookmark) {
                                for (int i = 0; i < getPagination.bookmarkCFIList
                                        .size(); i++) {
                                    MooCFI getCFI = getPagination.bookmarkCFIList
                                            .get(i);
                                    if (getCFI.CFI_ID.equals(oldBookmark)) {
                                        getCFI.CFI_ID = newBookmark;
                                        getPagination.bookmarkCFIList
                                                .set(i, getCFI);
                                    }
                                }
                            }
                        }
                    }
                }

                epubManager.loadBookmarkFromDB();

                // 更新書籤列表
                ListViewBookmarkAdapter aAdapter = (ListViewBookmarkAdapter) mListViewBookmark
                        .getAdapter();
                aAdapter.notifyDataSetChanged();
            }
        }
    }

}
