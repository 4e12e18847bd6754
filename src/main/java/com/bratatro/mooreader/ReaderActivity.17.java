package com.bratatro.mooreader;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;
import java.util.ArrayList;

public class ReaderActivity extends AppCompatActivity
        implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {

    private MooBookItem currentBook = new MooBookItem();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private ObservableWebView mWebView1;
    private WebView mWebView2;
    private View tooltip;
    private View tooltip2;

    private Button mButtonFeedA;
    private Button mButtonFeedB;
    private Button mButtonFeedC;
    private Button mButtonFeedD;
    private Button mButtonFeedE;
    private Button mButtonFeedF;
    private EditText mEditTextFeedSubject;

    private ArrayList<MooPagination> tempPaginationList = new ArrayList<>();
    private ArrayList<MooColumnCount> tempColumnList = new ArrayList<>();
    private ArrayList<MooCFI> bookmarkPositionListTemp = new ArrayList<>();
    private ArrayList<MooCFI> highlightPositionListTemp = new ArrayList<>();

    private int currentSpine = 0;
    private int tempMinSpine = 0;
    private int tempMaxSpine = 0;
    private int tempPage = 0;

    private int CFIJumpPosition = -1;
    private int IDJumpPosition = -1;
    private String jumpByBookmarkID = "";
    private String jumpByHighlightID = "";

    private Boolean tempPaginationDone = false;
    private Boolean needPagination = true;
    private Boolean forceStopPagination = false;
    private Boolean isHighlighting = false;

    private Boolean firstStartByTemp = false;
    private Boolean insertTempSpine = false;

    private int webViewFocus = 1;


    /**
     * Repaints all six feedback buttons gray before marking the clicked one blue, so only one
     * button looks selected at a time.
     */
    private void feedbackButtonClick(Button buttonClicked, int position) {
        Button[] buttonList = {mButtonFeedA, mButtonFeedB, mButtonFeedC, mButtonFeedD, mButtonFeedE, mButtonFeedF};
        String[] ss = {"FEEDBACK_TITLE_ERROR", "FEEDBACK_TITLE_FLOW","FEEDBACK_TITLE_FUNCTION","FEEDBACK_TITLE_QUESTION","FEEDBACK_TITLE_LINK","FEEDBACK_TITLE_MISC"};
        for (Button mb : buttonList) {
            mb.setBackground(ContextCompat.getDrawable(this, R.drawable.button_pure_gray));
            mb.setTextColor(ContextCompat.getColor(this, R.color.gray_7E7E7E));
        }
        buttonClicked.setBackground(ContextCompat.getDrawable(this, R.drawable.button_pure_blue));
        buttonClicked.setTextColor(ContextCompat.getColor(this, R.color.white));

        String title = mEditTextFeedSubject.getText().toString();
        int index = title.indexOf("]");
        int length = title.length();
        title.substring(index+1,length);
        // Overwrites the subject field with the book-title prefix and the current book's title,
        // replacing whatever text it held.
        mEditTextFeedSubject.setText("[書名]" +currentBook.BookTitle);
    }

    /**
     * Clears the flag before resuming pagination, so the resume call runs with highlighting
     * already off.
     */
    private void cancelHighlight() {
        isHighlighting = false;
        tooltip.setVisibility(View.INVISIBLE);
        tooltip2.setVisibility(View.INVISIBLE);
        // Only the WebView that has focus gets the cancel script; a webViewFocus other than 1 or 2
        // sends nothing.
        if (webViewFocus == 1) {
            mWebView1.loadUrl("javascript:mooHighLight.cancelHighlight();");
        } else if (webViewFocus == 2) {
            mWebView2.loadUrl("javascript:mooHighLight.cancelHighlight();");
        }
        continuePaginationIfNeed();
    }

    private void ______JavaScript_____() {}

    /**
     * Waits 500 ms on the calling thread's looper, then asks mWebView1 for the current bookmark
     * CFI and then the next one, in that order.
     */
    public void getWebViewCFI() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebView1.loadUrl("javascript:moo.GetBookmarkCFI();");
                mWebView1.loadUrl("javascript:moo.GetNextBookmarkCFI();");
            }
        }, 500);
    }

    /**
     * Builds tempPaginationList from tempColumnList, starting at the entry for currentSpine, or
     * index 0 if none matches. Pages are appended going forward and prepended going backward.
     * Needs a non-empty tempColumnList, since tempPaginationList.get(tempPage) below throws on an
     * empty list.
     */
    private void generateTempPagination() {

        int targetSpine = 0;
        for (int i = 0; i < tempColumnList.size(); i++) {
            MooColumnCount getColumn = tempColumnList.get(i);
            if (getColumn.spine == currentSpine) {
                targetSpine = i;
                break;
            }
        }

        // tempPage stays 0 through the forward pass; the backward pass raises it once per
        // prepended page, so it keeps pointing at the first page of currentSpine.
        tempPage = 0;

        for (int i = targetSpine; i <= tempColumnList.size() - 1; i++) {
            ArrayList<MooCFI> currentBookmarkList = new ArrayList<MooCFI>();
            ArrayList<MooCFI> currentHighlightList = new ArrayList<MooCFI>();
            int pageCount = tempPaginationList.size();
            MooPagination pagination;
            int position = 0;
            MooColumnCount getColumnInfo = tempColumnList.get(i);
            int columnCount = getColumnInfo.columnCount;

            if (bookmarkPositionListTemp.size() > 0) {
                for (MooCFI getBookmark : bookmarkPositionListTemp) {
                    if (getBookmark.spine == getColumnInfo.spine) {
                        currentBookmarkList.add(getBookmark);
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine + "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" +getBookmark.position);
                        }
                    }
                }
            }

            if (highlightPositionListTemp.size() > 0) {
                for (MooCFI getHighlight : highlightPositionListTemp) {
                    if (getHighlight.spine == getColumnInfo.spine) {
                        currentHighlightList.add(getHighlight);
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine + "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" +getHighlight.position);
                        }
                    }
                }
            }

            // Layout 1 puts two columns on a page, layout 0 puts one. Example in layout 1 with 5
            // columns and an open right slot on the last page: column 0 fills that slot, then
            // pages (1,2) and (3,4) are added.
            while (columnCount > 0) {
                if (readerManager.readerLayout == 1) {
                    // A right slot of -1 on the last page means the previous spine ended on a half
                    // page. pageCount is taken before this spine adds pages, so this spine fills
                    // at most one such slot.
                    if ((pageCount > 0) && (tempPaginationList.get(pageCount - 1).rightSpine == -1)) {
                        MooPagination prePage = tempPaginationList.get(pageCount - 1);
                        prePage.rightSpine = getColumnInfo.spine;
                        prePage.secondWebView = true;

                        prePage = addBookmarkHighlightToPage(position,prePage,currentBookmarkList,currentHighlightList);

                        tempPaginationList.set(pageCount - 1, prePage);
                        columnCount--;
                        position++;
                    }
                }

                // In layout 1, an odd column left over here makes a page with only its left slot
                // set, which the next spine can fill.
                if (columnCount > 0) {
                    pagination = new MooPagination();
                    pagination.leftSpine = getColumnInfo.spine;
                    pagination.leftColumnPosition = position;
                    pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);
                    columnCount--;
                    position++;

                    if (readerManager.readerLayout == 1) {
                        if (columnCount > 0) {
                            pagination.rightSpine = getColumnInfo.spine;
                            pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);
                            columnCount--;
                            position++;
                        }
                    }
                    tempPaginationList.add(pagination);
                }
            }
        }

        if (targetSpine > 0) {
            for (int i = targetSpine - 1; i >= 0; i--) {
                ArrayList<MooCFI> currentBookmarkList = new ArrayList<MooCFI>();
                ArrayList<MooCFI> currentHighlightList = new ArrayList<MooCFI>();
                int pageCount = tempPaginationList.size();
                MooPagination pagination;
                MooColumnCount getColumnInfo = tempColumnList.get(i);
                int columnCount = getColumnInfo.columnCount;
                // Going backward, columns are taken from the last one down, so position counts
                // down from columnCount - 1.
                int position = columnCount - 1;

                if (bookmarkPositionListTemp.size() > 0) {
                    for (MooCFI getBookmark : bookmarkPositionListTemp) {
                        if (getBookmark.spine == getColumnInfo.spine) {
                            currentBookmarkList.add(getBookmark);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine + "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" +getBookmark.position);
                            }
                        }
                    }
                }

                if (highlightPositionListTemp.size() > 0) {
                    for (MooCFI getHighlight : highlightPositionListTemp) {
                        if (getHighlight.spine == getColumnInfo.spine) {
                            currentHighlightList.add(getHighlight);
                            if (MooDefine.DEBUG) {
                                Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine + "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" +getHighlight.position);
                            }
                        }
                    }
                }

                while (columnCount > 0) {
                    if (readerManager.readerLayout == 1) {
                        // Fills an open left slot on the current first page with this spine's last
                        // column before any new page is made.
                        if ((pageCount > 0) && (tempPaginationList.get(0).leftSpine == -1)) {
                            MooPagination prePage = tempPaginationList.get(0);
                            prePage.leftSpine = getColumnInfo.spine;
                            prePage.secondWebView = true;
                            prePage = addBookmarkHighlightToPage(position,prePage,currentBookmarkList,currentHighlightList);

                            tempPaginationList.set(0, prePage);
                            columnCount--;
                            position--;
                        }
                    }

                    if (columnCount > 0) {
                        pagination = new MooPagination();

                        if (readerManager.readerLayout == 0) {
                            pagination.leftSpine = getColumnInfo.spine;
                            pagination.secondWebView = false;
                            pagination.leftColumnPosition = position;

                            pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                            columnCount--;
                            position--;
                        } else if (readerManager.readerLayout == 1) {
                            pagination.rightSpine = getColumnInfo.spine;
                            pagination.secondWebView = true;

                            pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                            columnCount--;
                            position--;

                            if (columnCount > 0) {
                                pagination.leftSpine = getColumnInfo.spine;
                                pagination.leftColumnPosition = position;
                                pagination.secondWebView = false;

                                pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                                columnCount--;
                                position--;
                            }
                        }
                        // Prepending moves every page up by one, so tempPage is incremented to
                        // keep its target.
                        tempPaginationList.add(0,pagination);
                        tempPage++;
                    }
                }
            }
        }

        for (MooPagination getPage : tempPaginationList) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition + "[Bookmark]" + getPage.hasBookmark);
            }
        }

        // In layout 0 the jump column must be the page's left column. In layout 1, column 0 can
        // sit on the right of a page shared with the previous spine. Otherwise the column is
        // either the left column or the one just right of it (leftColumnPosition ==
        // CFIJumpPosition - 1).
        if (CFIJumpPosition != -1) {
            for (int i = 0; i < tempPaginationList.size(); i++) {
                MooPagination getTemp = tempPaginationList.get(i);
                if (readerManager.readerLayout == 0) {
                    if ((getTemp.leftSpine == currentSpine) && (getTemp.leftColumnPosition == CFIJumpPosition)) {
                        tempPage = i;
                        break;
                    }
                } else if (readerManager.readerLayout == 1) {
                    if ((getTemp.rightSpine == currentSpine) && getTemp.secondWebView && (CFIJumpPosition == 0)) {
                        tempPage = i;
                        break;
                    } else if ((getTemp.leftSpine == currentSpine) && ((getTemp.leftColumnPosition == CFIJumpPosition) || (getTemp.leftColumnPosition == CFIJumpPosition - 1))) {
                        tempPage = i;
                        break;
                    }
                }
            }
        }

        if (IDJumpPosition != -1) {
            for (int i = 0; i < tempPaginationList.size(); i++) {
                MooPagination getTemp = tempPaginationList.get(i);
                // Matches a page whose left column is the target or directly precedes it.
                if ((getTemp.leftSpine == currentSpine) && ((getTemp.leftColumnPosition == IDJumpPosition) || ((getTemp.leftColumnPosition+1) == IDJumpPosition))) {
                    tempPage = i;
                    break;
                }
            }
        }

        // The ID searches scan every page. When both IDs are set, the highlight search runs last,
        // so its match decides tempPage.
        if (!firstStartByTemp) {
            if (!jumpByBookmarkID.equals("")) {
                for (int i = 0; i < tempPaginationList.size(); i++) {
                    MooPagination getTemp = tempPaginationList.get(i);
                    if (getTemp.hasBookmark) {
                        for (MooCFI getBookmarkCFI : getTemp.bookmarkCFIList) {
                            if (getBookmarkCFI.CFI_ID.equals(jumpByBookmarkID)) {
                                tempPage = i;
                                break;
                            }
                        }
                    }
                }
            }
            if (!jumpByHighlightID.equals("")) {
                for (int i = 0; i < tempPaginationList.size(); i++) {
                    MooPagination getTemp = tempPaginationList.get(i);
                    if (getTemp.hasHighlight) {
                        for (MooCFI getHighlightCFI : getTemp.highlightCFIList) {
                            if (getHighlightCFI.CFI_ID.equals(jumpByHighlightID)) {
                                tempPage = i;
                                break;
                            }
                        }
                    }
                }
            }

            MooPagination temp = tempPaginationList.get(tempPage);
            mainWebView(currentSpine,602,temp.leftColumnPosition);
            setBookmark(temp.hasBookmark);
            if (temp.secondWebView) {
                secondWebView(temp.rightSpine,0,0);
            }

            // After showing the page, loads more temp pages from neighbouring spines. Earlier
            // spines are tried first, when the first entry has at most 6 columns; otherwise later
            // spines, when the last entry has at most 6 columns.
            MooColumnCount getMin = tempColumnList.get(0);
            if (getMin.columnCount <= 6) {
                insertTempPagination();
            } else {
                MooColumnCount getMax = tempColumnList.get(tempColumnList.size()-1);
                if (getMax.columnCount <= 6) {
                    appendTempPagination();
                }
            }
        }

        // Jump targets and temp CFI lists are one-shot. They are reset here so a later rebuild
        // does not jump again or re-attach the same bookmarks and highlights.
        setBookmark(tempPaginationList.get(tempPage).hasBookmark);
        jumpByBookmarkID = "";
        jumpByHighlightID = "";
        CFIJumpPosition = -1;
        IDJumpPosition = -1;
        bookmarkPositionListTemp.clear();
        highlightPositionListTemp.clear();
        forceStopPagination = false;
        tempPaginationDone = true;

        // Full pagination starts only after tempPaginationDone is set.
        if (needPagination) {
            paginationWebView(0,1,0);
        }
    }

    private void insertTempPagination() {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","tempMin : " + tempMinSpine );
        }
        // tempMinSpine never goes below 0. At the first spine it tries later spines instead, under
        // the same last-entry column limit.
        if ((tempMinSpine-1) >= 0) {
            tempMinSpine--;
            tempPaginationWebView(tempMinSpine,201,0);
        } else {
            MooColumnCount getMax = tempColumnList.get(tempColumnList.size()-1);
            if (getMax.columnCount <= 6) {
                appendTempPagination();
            }
        }
    }

    private void appendTempPagination() {
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","tempMax:" + tempMaxSpine);
        }
        // tempMaxSpine stops at the last index of MooBookItem.bookContentList; past that, no load
        // is requested.
        if (tempMaxSpine + 1 <= MooBookItem.bookContentList.size()-1) {
            tempMaxSpine++;
            tempPaginationWebView(tempMaxSpine, 202, 0);
        }
    }

    /**
     * Builds pages for the entry at index 0 of tempColumnList and prepends them, using the same
     * right-to-left filling as the backward pass above.
     */
    private void insertOneTempPagination(){
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","[INSERT]");
        }

        int pageCount = tempPaginationList.size();
        ArrayList<MooCFI> currentBookmarkList = new ArrayList<MooCFI>();
        ArrayList<MooCFI> currentHighlightList = new ArrayList<MooCFI>();
        MooPagination pagination;

        MooColumnCount getColumnInfo = tempColumnList.get(0);
        int columnCount = getColumnInfo.columnCount;
        int position = columnCount -1;

        if (bookmarkPositionListTemp.size() > 0) {
            for (MooCFI getBookmark : bookmarkPositionListTemp) {
                if (getBookmark.spine == getColumnInfo.spine) {
                    currentBookmarkList.add(getBookmark);
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine + "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" +getBookmark.position);
                    }
                }
            }
        }

        if (highlightPositionListTemp.size() > 0) {
            for (MooCFI getHighlight : highlightPositionListTemp) {
                if (getHighlight.spine == getColumnInfo.spine) {
                    currentHighlightList.add(getHighlight);
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine + "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" +getHighlight.position);
                    }
                }
            }
        }

        // The next neighbouring spine is requested before this spine's pages are prepended. Here
        // the earlier-spine branch is taken only when the first entry has exactly one column.
        if (!insertTempSpine) {
            MooColumnCount getMin = tempColumnList.get(0);
            if (getMin.columnCount == 1) {
                insertTempPagination();
            } else {
                MooColumnCount getMax = tempColumnList.get(tempColumnList.size()-1);
                if (getMax.columnCount <= 6) {
                    appendTempPagination();
                }
            }
        }
        while (columnCount > 0) {
            if (readerManager.readerLayout == 1) {
                // Unlike the backward pass in generateTempPagination, filling the open left slot
                // here also sets leftColumnPosition, so position-based jumps can find the shared
                // page.
                if ((pageCount > 0) && (tempPaginationList.get(0).leftSpine == -1)) {
                    MooPagination prePage = tempPaginationList.get(0);

                    prePage.leftSpine = getColumnInfo.spine;
                    prePage.secondWebView = true;
                    prePage.leftColumnPosition = position;
                    prePage = addBookmarkHighlightToPage(position,prePage,currentBookmarkList,currentHighlightList);
                    tempPaginationList.set(0, prePage);
                    columnCount--;
                    position--;
                }
            }

            if (columnCount > 0) {
                pagination = new MooPagination();

                if (readerManager.readerLayout == 0) {
                    pagination.leftSpine = getColumnInfo.spine;
                    pagination.secondWebView = false;
                    pagination.leftColumnPosition = position;

                    pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                    columnCount--;
                    position--;
                } else {
                    pagination.rightSpine = getColumnInfo.spine;

                    pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                    columnCount--;
                    position--;

                    if (readerManager.readerLayout == 1) {
                        if (columnCount > 0) {
                            pagination.leftSpine = getColumnInfo.spine;
                            pagination.leftColumnPosition = position;

                            pagination = addBookmarkHighlightToPage(position,pagination,currentBookmarkList,currentHighlightList);

                            columnCount--;
                            position--;
                        }
                    }
                }
                tempPaginationList.add(0,pagination);
                // Keeps tempPage on the same page after the list shifts by one.
                tempPage++;
            }
        }
        // Clears the temp bookmark and highlight lists so the next inserted spine does not attach
        // them again.
        bookmarkPositionListTemp.clear();
        highlightPositionListTemp.clear();

        for (MooPagination getPage : tempPaginationList) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition);
            }
        }
    }
}
