package com.bratatro.mooreader;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Adapter.ExpandableListNavPointsAdapter;
import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseGetNavPoint;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskGetNavPoint;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookWeights;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import java.util.ArrayList;

/**
 * Layout modes as this class reads them: readerManager.readerLayout 1 puts two columns on a page,
 * 2 is the scrolling mode with a percentage seek bar, and any other value puts one column on a
 * page.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener , TipsContentFragment.OnFragmentInteractionListener
{
    private MooBookItem currentBook = new MooBookItem();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private BratatroApi bratatroAPI = BratatroApi.getInstance();
    private TextView mTextViewDrawerAlert;
    private TextView mTextViewPagination;
    private TextView mTextViewSeekPage;
    private TextView mTextViewSeekChapter;
    private TextView mTextViewSeekPercent;
    private ProgressBar mProgressBarPagination;
    private ExpandableListView mExpandListViewNavPoints;
    private SeekBar mSeekBarPagination;
    private View seekWindow;
    private ObservableWebView mWebView1;
    private float d = 0.0F;
    /**
     * paginationList is built from columnList for the whole book, while tempPaginationList grows
     * one spine at a time from the last entry of tempColumnList.
     */
    private ArrayList<MooPagination> paginationList = new ArrayList<>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<>();
    private ArrayList<MooColumnCount> columnList = new ArrayList<>();
    private ArrayList<MooColumnCount> tempColumnList = new ArrayList<>();
    private ArrayList<MooCFI> bookmarkPositionListTemp = new ArrayList<>();
    private ArrayList<MooCFI> bookmarkPositionListPage = new ArrayList<>();
    private ArrayList<MooCFI> bookmarkAppendList = new ArrayList<>();
    private ArrayList<MooCFI> bookmarkRemoveList = new ArrayList<>();
    private ArrayList<MooCFI> highlightAppendList = new ArrayList<>();
    private ArrayList<MooCFI> highlightPositionListTemp = new ArrayList<>();
    private ArrayList<MooCFI> highlightPositionListPage = new ArrayList<>();
    private int currentSpine = 0;
    private int currentPage = 0;
    private int webViewContentHeight = 0;
    private int readingProgress = 0;
    private int spinePercentage;
    private int nextSpinePercentage;
    private int progressInterval;
    private Boolean paginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean pageChanged = false;
    private Boolean pageChangedInDuration = false;
    private Boolean scrollBySeekBar = false;
    private Boolean appendTempSpine = false;

    /**
     * Turns the newest tempColumnList entry into pages. Bookmarks and highlights are matched by
     * spine and then by column position, which counts from 0 within the spine.
     */
    private void appendOneTempPagination() {
        if(MooDefine.DEBUG) Log.d("ReaderActivity", "[APPEND]");
        int pageCount = tempPaginationList.size();
        int position = 0;
        ArrayList<MooCFI> currentBookmarkList = new ArrayList<>();
        ArrayList<MooCFI> currentHighlightList = new ArrayList<>();
        // Only the last column entry is used, so call this once after each spine's column count is
        // appended.
        MooColumnCount getColumnInfo = tempColumnList.get(tempColumnList.size() - 1);
        int columnCount = getColumnInfo.columnCount;

        if(bookmarkPositionListTemp.size() > 0) {
            for (MooCFI getBookmark : bookmarkPositionListTemp) {
                if (getBookmark.spine == getColumnInfo.spine) {
                    currentBookmarkList.add(getBookmark);
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine +
                                "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" + getBookmark.position);
                    }
                }
            }
        }

        if(highlightPositionListTemp.size() > 0) {
            for(MooCFI getHighlight : highlightPositionListTemp) {
                if(getHighlight.spine == getColumnInfo.spine) {
                    currentHighlightList.add(getHighlight);
                    if(MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine +
                                "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" + getHighlight.position);
                    }
                }
            }
        }

        if(!appendTempSpine) {
            MooColumnCount getMax = tempColumnList.get(tempColumnList.size() - 1);
            // getMax is the same entry as getColumnInfo, so this fires only for a one-column spine
            // while appendTempSpine is false.
            if (getMax.columnCount == 1) {
                appendTempPagination();
            }
        }


        // Example with two columns per page, the previous page's right half empty, and 4 columns:
        // column 0 fills that right half, a new page gets 1 and 2, and a last page gets 3 with its
        // right half left empty.
        while (columnCount > 0) {
            // pageCount is read once before the loop. After the first fill, that page's rightSpine
            // is no longer -1, so this branch runs at most once per spine.
            if(readerManager.readerLayout == 1 && pageCount > 0
                    && tempPaginationList.get(pageCount - 1).rightSpine == -1) {
                // Append right webview
                MooPagination prePage = tempPaginationList.get(pageCount - 1);
                prePage.rightSpine = getColumnInfo.spine;
                // The right half now shows a different spine from the left, so it is flagged for
                // the second web view.
                prePage.secondWebView = true;
                prePage = addBookmarkHighlightToPage(position, prePage, currentBookmarkList, currentHighlightList);
                tempPaginationList.set(pageCount - 1, prePage);
                columnCount--;
                position++;
            }
            if (columnCount > 0) {
                MooPagination pagination = new MooPagination();
                pagination.leftSpine = getColumnInfo.spine;
                pagination.leftColumnPosition = position;
                pagination = addBookmarkHighlightToPage(position, pagination, currentBookmarkList, currentHighlightList);
                columnCount--;
                position++;
                if(readerManager.readerLayout == 1) {
                    if(columnCount > 0) {
                        pagination.rightSpine = getColumnInfo.spine;
                        pagination = addBookmarkHighlightToPage(position, pagination, currentBookmarkList, currentHighlightList);
                        columnCount--;
                        position++;
                    }
                }
                tempPaginationList.add(pagination);
            }
        }
        // The marks for this spine have been placed, so they are cleared and the next spine starts
        // with an empty list.
        bookmarkPositionListTemp.clear();
        highlightPositionListTemp.clear();
        if(MooDefine.DEBUG) {
            for(MooPagination getPage: tempPaginationList) {
                Log.d("ReaderActivity", "[Temp] [L] " + getPage.leftSpine + " [R] " + getPage.rightSpine + " [WebView2] " + getPage.secondWebView + " [Offset] " + getPage.leftColumnPosition);
            }
        }
    }

    /**
     * Builds every page from columnList using the same column-to-page rules as
     * appendOneTempPagination, then applies the queued bookmark and highlight edits.
     */
    private void generatePagination() {
        for (int index = 0; index < columnList.size(); index++) {
            ArrayList<MooCFI> currentBookmarkList = new ArrayList<>();
            ArrayList<MooCFI> currentHighlightList = new ArrayList<>();
            // Read per spine, so a spine can fill the right half left empty by the spine before
            // it.
            int pageCount = paginationList.size();
            int position = 0;
            MooColumnCount getColumnInfo = columnList.get(index);
            int columnCount = getColumnInfo.columnCount;

            if(bookmarkPositionListPage.size() > 0) {
                for (MooCFI getBookmark : bookmarkPositionListPage) {
                    if (getBookmark.spine == getColumnInfo.spine) {
                        currentBookmarkList.add(getBookmark);
                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Bookmark in this spine is]" + getBookmark.spine +
                                    "/Booknark ID:" + getBookmark.CFI_ID + "/Position:" + getBookmark.position);
                        }
                    }
                }
            }

            if(highlightPositionListPage.size() > 0) {
                for(MooCFI getHighlight : highlightPositionListPage) {
                    if(getHighlight.spine == getColumnInfo.spine) {
                        currentHighlightList.add(getHighlight);
                        if(MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[Highlight in this spine is]" + getHighlight.spine +
                                    "/Highlight ID:" + getHighlight.CFI_ID + "/Position:" + getHighlight.position);
                        }
                    }
                }
            }

            while (columnCount > 0) {
                if(readerManager.readerLayout == 1 && pageCount > 0
                        && paginationList.get(pageCount - 1).rightSpine == -1) {
                    MooPagination prePage = paginationList.get(pageCount - 1);
                    prePage.rightSpine = getColumnInfo.spine;
                    prePage.secondWebView = true;
                    prePage = addBookmarkHighlightToPage(position, prePage, currentBookmarkList, currentHighlightList);
                    paginationList.set(pageCount - 1, prePage);
                    columnCount--;
                    position++;
                }

                if (columnCount > 0) {
                    MooPagination pagination = new MooPagination();
                    pagination.leftSpine = getColumnInfo.spine;
                    pagination.leftColumnPosition = position;
                    pagination = addBookmarkHighlightToPage(position, pagination, currentBookmarkList, currentHighlightList);
                    columnCount--;
                    position++;
                    if(readerManager.readerLayout == 1) {
                        if(columnCount > 0)
                        {
                            pagination.rightSpine = getColumnInfo.spine;
                            pagination = addBookmarkHighlightToPage(position, pagination, currentBookmarkList, currentHighlightList);
                            columnCount--;
                            position++;
                        }
                    }
                    paginationList.add(pagination);
                }
            }
        }

        // Bookmark append
        if(bookmarkAppendList.size() > 0)
        {
            for(MooCFI getBookmarkCFI : bookmarkAppendList)
            {
                appendBookmarkToPaginationList(getBookmarkCFI);
            }
        }

        // Bookmark remove
        if(bookmarkRemoveList.size() > 0)
        {
            for(MooCFI getBookmarkCFI : bookmarkRemoveList)
            {
                removeBookmarkFromPaginationList(getBookmarkCFI);
            }
        }
        bookmarkAppendList.clear();
        bookmarkRemoveList.clear();

        // Highlight append
        if(highlightAppendList.size() > 0)
        {
            for(MooCFI getHighlightCFI : highlightAppendList)
            {
                appendHightlightToPaginationList(getHighlightCFI);
            }
        }
        highlightAppendList.clear();

        //get init pages
        for(int index = 0; index < paginationList.size(); index++)
        {
            MooPagination getPage = paginationList.get(index);
            if(readerManager.readerLayout == 0) {
                if(getPage.leftSpine == currentSpine)
                {
                    currentPage = index;
                    break;
                }
            }
            else if(readerManager.readerLayout == 1){
                if(getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine)
                {
                    currentPage = index;
                    break;
                }
            }
        }
        paginationReady();
        // Set only after paginationReady has run.
        paginationDone = true;

        // Preview books are never stored through insertReaderPagination.
        if(!currentBook.isPreviewBook) {
            readerManager.insertReaderPagination(paginationList);
        }
    }

    /**
     * Mutates and returns the same page object. In two-column mode it is called once for each
     * half, so one page gathers the marks of both of its columns.
     */
    private MooPagination addBookmarkHighlightToPage(int position, MooPagination pagination, ArrayList<MooCFI> bookmarksInCurrentSpine, ArrayList<MooCFI> highlightsInCurrentSpine)
    {
        if(bookmarksInCurrentSpine.size() > 0) {
            for(MooCFI getBookmark : bookmarksInCurrentSpine) {
                if(getBookmark.position == position) {
                    pagination.hasBookmark = true;
                    pagination.bookmarkCFIList.add(getBookmark);
                }
            }

        }

        if(highlightsInCurrentSpine.size() > 0) {
            for(MooCFI getHighlight : highlightsInCurrentSpine) {
                if(getHighlight.position == position) {
                    pagination.hasHighlight = true;
                    pagination.highlightCFIList.add(getHighlight);
                }
            }
        }

        return pagination;
    }

    private void initScrollSeekBar()
    {
        Log.d("ReaderActivity", "initScrollSeekBar: in");
        // Without spine weights the bar cannot map percentages. The weights are fetched once, and
        // only with a network connection; the download callback calls this method again.
        if(currentBook.bookWeightsList.size() == 0 && !currentBook.isPreviewBook)
        {
            if(systemManager.haveNetworkConnection())
            {
                if(MooDefine.DEBUG) Log.d("ReaderActivity", "Download Book Weight");
                downloadNavPoint(0);
            }
        }
        else
        {
            spinePercentage = 0;
            nextSpinePercentage = 0;
            progressInterval = 0;
            // A spine's range runs from its own PERCENTAGE to the next spine's. There is no next
            // spine for the last one, so its interval is fixed at 1.
            spinePercentage = currentBook.bookWeightsList.get(currentSpine).PERCENTAGE;

            if((currentSpine + 1) < currentBook.bookWeightsList.size())
            {
                nextSpinePercentage = currentBook.bookWeightsList.get(currentSpine + 1).PERCENTAGE;
                progressInterval = nextSpinePercentage - spinePercentage;
            }
            else
            {
                progressInterval = 1;
            }

            // Multiply before dividing so integer division does not cut the fraction to 0.
            // Example: spine at 20, next at 30, scrollY 500 of 2000 gives 20 + 10*500/2000 = 22.
            readingProgress = spinePercentage + (progressInterval * mWebView1.getScrollY() / webViewContentHeight);
            // Stored as a fraction, so 22 becomes 0.22.
            readerManager.readerProgress = (float)readingProgress / 100;

            setChapterTitleForScroll(currentSpine);

            mProgressBarPagination.setVisibility(View.INVISIBLE);
            mSeekBarPagination.setVisibility(View.VISIBLE);
            mSeekBarPagination.setMax(100);
            mSeekBarPagination.setProgress(readingProgress);
            mSeekBarPagination.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                Boolean percentageMatch = false;
                // Both fields outlive a single drag. onStopTrackingTouch uses the values left by
                // the last onProgressChanged.
                int spineIndex = 0;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(readerManager.readerLayout == 2) {
                        readingProgress = progress;
                        readerManager.readerProgress = (float)readingProgress / 100;
                        mTextViewSeekPage.setText("");
                        mTextViewSeekPercent.setText("[ " + Integer.toString(readingProgress) + " % ]");
                        Log.d("ReaderActivity", "onProgressChanged: [ " + Integer.toString(readingProgress) + " % ]");

                        // Find the spine whose weight range holds the selected percentage
                        percentageMatch = false;
                        spineIndex = 0;
                        // Assumes the weights are in ascending order. Example with weights 0, 12,
                        // 30: progress 12 matches at index 1, and progress 20 stops at 30 with
                        // spineIndex 2, which is then stepped back to 1.
                        for (MooBookWeights weight : currentBook.bookWeightsList) {
                            if (weight.PERCENTAGE == progress) {
                                percentageMatch = true;
                                break;
                            } else if (weight.PERCENTAGE > progress) {
                                percentageMatch = false;
                                break;
                            }  else
                            {
                                spineIndex++;
                            }
                        }

                        // With no exact match the selected point lies inside the spine before the
                        // stopping one. Progress above every weight leaves spineIndex at the list
                        // size, which becomes the last spine.
                        if (percentageMatch == false && spineIndex > 0) {
                            spineIndex = spineIndex - 1;
                        }
                        setChapterTitleForScroll(spineIndex);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seekWindow.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekWindow.setVisibility(View.GONE);
                    currentSpine = spineIndex;
                    pageChanged = true;
                    pageChangedInDuration = true;
                    // Makes the next setReadingProgressForScroll skip one recompute, so the value
                    // chosen on the bar is not overwritten by the scroll it triggers.
                    scrollBySeekBar = true;

                    if(percentageMatch) {
                        scrollWebView(currentSpine, 702, "");
                    } else {
                        spinePercentage = currentBook.bookWeightsList.get(currentSpine).PERCENTAGE;
                        if((currentSpine + 1) < currentBook.bookWeightsList.size())
                        {
                            nextSpinePercentage = currentBook.bookWeightsList.get(currentSpine + 1).PERCENTAGE;
                            progressInterval = nextSpinePercentage - spinePercentage;
                        }
                        else
                        {
                            progressInterval = 1;
                        }

                        // The cast comes before the division so the result keeps its fraction.
                        // Example: progress 20 in a spine spanning 12 to 30 gives 8 / 18 ≈ 0.44.
                        float scrollPercentage = (float) (readingProgress - spinePercentage) / (progressInterval);

                        changeSpineLoading = true;
                        loadingTimer();
                        scrollWebView(currentSpine, 704, scrollPercentage);
                    }
                }
            });
        }
    }

    private void setReadingProgressForScroll()
    {
        // Skipped until the content height is known, which also avoids dividing by zero. The seek
        // bar flag is reset either way, so it covers exactly one call.
        if (webViewContentHeight > 0 && scrollBySeekBar == false) {
            readingProgress = spinePercentage + (progressInterval * mWebView1.getScrollY() / webViewContentHeight);
            readerManager.readerProgress = (float)readingProgress / 100;
            mSeekBarPagination.setProgress(readingProgress);
        }
        scrollBySeekBar = false;
    }
    private void setChapterTitleForScroll(int spineIndex)
    {
        // Any failure, such as an index past the end of bookContentList, leaves both titles
        // unchanged.
        try {
            mTextViewSeekChapter.setText(currentBook.bookContentList.get(spineIndex).title);
            mTextViewPagination.setText(currentBook.bookContentList.get(spineIndex).title);
        }catch (Exception e){}
    }

    /**
     * Requests the navigation points only when none are loaded.
     */
    public void checkNavPointExist() {
        if (currentBook.navPointsList.size() == 0) {
            if(MooDefine.DEBUG) Log.e("ReaderActivity", "目錄遺失，重新取得目錄");
            downloadNavPoint(1);
        }
    }

    public void navPointsLostAlert() {
        if (currentBook.navPointsList.size() == 0 && !currentBook.isPreviewBook)
        {

            mTextViewDrawerAlert.setVisibility(View.VISIBLE);
            mTextViewDrawerAlert.setText(R.string.HINT_NO_NAVPOINTS);
            mTextViewDrawerAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection a tap does nothing, and the alert stays visible for
                    // another try.
                    if (systemManager.haveNetworkConnection()) {
                        mTextViewDrawerAlert.setVisibility(View.GONE);
                        downloadNavPoint(1);
                    }
                }
            });
        }
        else
        {
            mTextViewDrawerAlert.setVisibility(View.GONE);
        }
    }

    // action 0 loads the book weights, action 1 reloads the navigation points
    private void downloadNavPoint(final int action) {
        /* Async NavPoint Response */
        mooAsyncTaskGetNavPoint getNavPoint = new mooAsyncTaskGetNavPoint(new mooAsyncResponseGetNavPoint() {
            @Override
            public void onTaskComplete(String output, int position, MooBookItem thisBook) {
                if(MooDefine.DEBUG){Log.d("ReaderActivity", "Nav:" + output);}
                // A null response is dropped with no retry.
                if (output != null) {
                    if (action == 0) {
                        libraryManager.parseSpineWeight(thisBook, output);
                        currentBook.bookWeightsList = readerManager.loadBookWeights();
                        // With weights now loaded, this call takes the branch that sets up the
                        // seek bar.
                        initScrollSeekBar();
                    } else if (action == 1) {
                        libraryManager.parseGetNavPoints(thisBook, output);
                        epubManager.reloadNavPoint();
                        ExpandableListNavPointsAdapter adapter = (ExpandableListNavPointsAdapter) mExpandListViewNavPoints.getExpandableListAdapter();
                        adapter.notifyDataSetChanged();

                        // Scrolling mode updates both title views; the other modes use
                        // setChapterTitle.
                        if(readerManager.readerLayout == 2)
                            setChapterTitleForScroll(currentSpine);
                        else
                            setChapterTitle(currentSpine);

                        mTextViewDrawerAlert.setVisibility(View.GONE);
                    }
                }
            }
        });

        getNavPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://reader.ebooks.example/book/toc/full/%s.json", currentBook, 0);
    }

    /**
     * Hides the progress bar once the pages exist, then sets up the page seek bar.
     */
    private void paginationReady()
    {
        mProgressBarPagination.setProgress(currentBook.bookContentList.size());
        mProgressBarPagination.setVisibility(View.INVISIBLE);

        // Init SeekBar
        initPaginationSeekBar();
    }
}
