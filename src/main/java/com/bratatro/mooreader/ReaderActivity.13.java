package com.bratatro.mooreader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.bratatro.mooreader.Adapter.ExpandableListHighlightAdapter;
import com.bratatro.mooreader.Adapter.ExpandableListNavPointsAdapter;
import com.bratatro.mooreader.Adapter.ListViewBookmarkAdapter;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookmark;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;

import java.io.File;
import java.util.ArrayList;

public class ReaderActivity extends AppCompatActivity implements
        AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener {

    private DrawerLayout mDrawerLayout;
    private ExpandableListView mExpandListViewNavPoints;
    private ListView mListViewBookmark;
    private ExpandableListView mExpandListViewHighlight;

    private EditText mEditTextFeedSubject;

    private TextView mTextViewTitle;
    private TextView mTextViewBookInfoBookName;
    private TextView mTextViewBookInfoBookAuthor;
    private TextView mTextViewBookInfoBookPublisher;
    private ImageView mImageViewBookInfoCover;

    private ObservableWebView mWebView1;
    private WebView mWebView2;
    private WebView mWebViewPage;
    private WebView mWebViewTemp;

    private MooBookItem currentBook = new MooBookItem();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();

    private int screenWidth;
    private int screenHeight;
    private float density;

    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    private ArrayList<MooCFI> bookmarkPositionListForScroll = new ArrayList<MooCFI>();
    private int currentSpine = 0;
    private int spineCountForTemp = 0;
    /**
     * These are inclusive bounds of the spines that tempPaginationList covers, set by
     * setTempPaginationRange.
     */
    private int tempMinSpine = 0;
    private int tempMaxSpine = 0;
    private String CFIPath = "";
    private String IdPath = "";
    private String jumpByBookmarkID = "";

    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean useTempPagination = true;
    private Boolean jumpTo = false;
    private Boolean isJumpByPagination = false;

    private PointF start = new PointF();
    private float d = 0;

    // Temp pagination covers the current spine and its neighbours, at most three spines.
    private void setTempPaginationRange() {
        // With 10 spines the window is 0–2 at spine 0, 4–6 at spine 5 and 7–9 at spine 9. With 3
        // or fewer spines it covers the whole book.
        if (currentSpine == 0) {
            tempMinSpine = 0;
            // An empty spine list makes tempMaxSpine -1 here, so the window then holds no spine.
            if (currentBook.bookContentList.size() <= 3) {
                tempMaxSpine = currentBook.bookContentList.size() - 1;
            } else {
                tempMaxSpine = 2;
            }
        } else if (currentSpine == (currentBook.bookContentList.size() - 1)) {
            tempMaxSpine = currentSpine;

            if (currentBook.bookContentList.size() <= 3) {
                tempMinSpine = 0;
            } else {
                tempMinSpine = currentSpine - 2;
            }
        } else {
            if ((currentSpine + 1) > (currentBook.bookContentList.size() - 1)) {
                tempMaxSpine = currentBook.bookContentList.size() - 1;
            } else {
                tempMaxSpine = currentSpine + 1;
            }

            if ((currentSpine - 1) < 0) {
                tempMinSpine = 0;
            } else {
                tempMinSpine = currentSpine - 1;
            }
        }

        // The spine counter for temp pagination restarts at the first spine of the window.
        spineCountForTemp = tempMinSpine;

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Current Spine]" + currentSpine + "[TempPagination] MinSpine : " + tempMinSpine + " MaxSpine : " + tempMaxSpine);
        }
    }

    private void adjustUISize() {
        // These are pixel sizes. The web view widths in adjustReflowWebView are taken from
        // screenWidth.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Density is the display's pixels per dp, used to turn dp values into pixels.
        density = getApplicationContext().getResources().getDisplayMetrics().density;

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "Screen" + screenWidth + "/" + screenHeight);
        }
    }

    private void adjustReflowWebView() {
        int padding = 0;

        if (isTablet(getApplicationContext())) {
            if (readerManager.readerLayout == 0) {
                padding = 40;
            } else if (readerManager.readerLayout == 1) {
                padding = 80;
            } else {
                padding = 40;
            }
        } else {
            if (readerManager.readerLayout == 0) {
                padding = 20;
            } else if (readerManager.readerLayout == 1) {
                padding = 40;
            } else {
                padding = 20;
            }
        }


        padding = (int)(padding * density + 0.5f);

        // Layout 0 gives every listed view the full screen width. Layout 1 keeps mWebView1 at full
        // width and gives the other views half the width each. Any other layout leaves the widths
        // unchanged.
        switch (readerManager.readerLayout) {
            case 0:
                ViewGroup.LayoutParams webView1Params = mWebView1.getLayoutParams();
                mWebView1.setLayoutParams(webView1Params);

                // getLayoutParams returns the view's own params object, so setting width after
                // setLayoutParams still changes that view's params.
                webView1Params.width = screenWidth;

                ViewGroup.LayoutParams webViewPageParams = mWebViewPage.getLayoutParams();
                mWebViewPage.setLayoutParams(webViewPageParams);

                webViewPageParams.width = screenWidth;

                ViewGroup.LayoutParams webViewTempParams = mWebViewTemp.getLayoutParams();
                mWebViewTemp.setLayoutParams(webViewTempParams);

                webViewTempParams.width = screenWidth;
                break;
            case 1:
                ViewGroup.LayoutParams webView1Params2 = mWebView1.getLayoutParams();
                mWebView1.setLayoutParams(webView1Params2);

                webView1Params2.width = screenWidth;

                ViewGroup.LayoutParams webView2Params = mWebView2.getLayoutParams();
                mWebView2.setLayoutParams(webView2Params);

                webView2Params.width = screenWidth/2;

                ViewGroup.LayoutParams webViewPageParams2 = mWebViewPage.getLayoutParams();
                mWebViewPage.setLayoutParams(webViewPageParams2);

                webViewPageParams2.width = screenWidth/2;

                ViewGroup.LayoutParams webViewTempParams2 = mWebViewTemp.getLayoutParams();
                mWebViewTemp.setLayoutParams(webViewTempParams2);

                webViewTempParams2.width = screenWidth/2;
                break;
        }
    }

    private void resetReaderView() {
        // 重設Menu資訊
        mTextViewTitle.setText(currentBook.BookTitle);
        mTextViewBookInfoBookName.setText(currentBook.BookTitle);
        mTextViewBookInfoBookAuthor.setText(currentBook.BookAuthor);
        mTextViewBookInfoBookPublisher.setText(currentBook.BookPublisher);
        mEditTextFeedSubject.setText("[書名]" + currentBook.BookTitle + (currentBook.isPreviewBook? "(試讀)" : ""));

        // The cover file name is relative to the app's files directory. A missing file falls back
        // to the default cover.
        File coverPath = new File(getApplicationContext().getFilesDir() + "/" + currentBook.CoverFile);
        if (coverPath.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(coverPath.getAbsolutePath());
            mImageViewBookInfoCover.setImageBitmap(myBitmap);
        } else {
            mImageViewBookInfoCover.setImageResource(R.drawable.default_cover2);
        }

        mExpandListViewNavPoints.setAdapter(new ExpandableListNavPointsAdapter(this, currentBook.navPointsList));
        mExpandListViewNavPoints.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(
                    ExpandableListView parent, View v, int groupPosition, long id) {

                mDrawerLayout.closeDrawers();
                callFunctionBar();

                // A jump only happens once some pagination has finished, or in layout 2. Before
                // that, a tap only closes the drawer and calls the function bar.
                if(tempPaginationDone || paginationDone || readerManager.readerLayout == 2) {
                    String spineFile = currentBook.navPointsList.get(groupPosition).NAVPOINT_SOURCE;
                    String spineTitle = currentBook.navPointsList.get(groupPosition).NAVPOINT_TITLE;
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", spineTitle);
                    }
                    jumpToSpine(spineFile);
                }

                // Returning true consumes the click, so the list does not expand or collapse the
                // group on its own.
                return true;
            }
        });

        mExpandListViewNavPoints.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(
                    ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                mDrawerLayout.closeDrawers();
                callFunctionBar();

                if(tempPaginationDone || paginationDone || readerManager.readerLayout == 2) {
                    String spineFile = currentBook.navPointsList.get(groupPosition).navPointsList.get(childPosition).NAVPOINT_SOURCE;
                    jumpToSpine(spineFile);
                }

                return false;
            }
        });

        // 設定書籤
        mListViewBookmark.setAdapter(new ListViewBookmarkAdapter(this, currentBook.bookmarkList));
        mListViewBookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                mDrawerLayout.closeDrawers();
                callFunctionBar();

                if(tempPaginationDone || paginationDone || readerManager.readerLayout == 2) {
                    jumpToBookmark(arg2);
                }
            }
        });

        mExpandListViewHighlight.setAdapter(new ExpandableListHighlightAdapter(this, epubManager.highlightParentList, epubManager.hightlightGroupList, currentBook.highLightsList));
        mExpandListViewHighlight.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(
                    ExpandableListView parent, View v, int groupPosition, long id) {

                mDrawerLayout.closeDrawers();
                callFunctionBar();

                if(tempPaginationDone || paginationDone || readerManager.readerLayout == 2) {
                    jumpToHighlight(groupPosition);
                }

                return true;
            }
        });

        mExpandListViewHighlight.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(
                    ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Highlight children trigger no jump. Returning false leaves the click to default
                // handling.
                return false;
            }
        });
    }

    public void expandNavPoints(int id){
        mExpandListViewNavPoints.expandGroup(id);
    }

    public void collapseNavPoints(int id){
        mExpandListViewNavPoints.collapseGroup(id);
    }

    public void expandHighlight(int id){
        mExpandListViewHighlight.expandGroup(id);
    }

    public void collapseHighlight(int id){
        mExpandListViewHighlight.collapseGroup(id);
    }

    private void jumpToSpine(String param) {
        int page = 0;
        int spineIndex = -1;

        String itemSource = "";

        IdPath = "";

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Spine File]" + param);
        }

        // Only the first '#' splits the target. For example "ch2.xhtml#sec3" gives the spine file
        // "ch2.xhtml" and the DOM id "sec3".
        if (param.contains("#")) {
            itemSource = param.substring(param.indexOf("#") + 1, param.length());
            param = param.substring(0, param.indexOf("#"));
        }

        for (int i = 0; i < currentBook.bookContentList.size(); i++) {
            String SpineTarget = currentBook.bookContentList.get(i).href;
            // This is a substring match, so the first spine whose href contains the file name
            // wins. spineIndex stays -1 when none does.
            if (SpineTarget.contains(param)) {
                spineIndex = i;
                break;
            }
        }

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[spine]" + param + "[toc]" + itemSource + "[index]" + spineIndex);
        }

        // Layout 2 scrolls a single web view instead of paging, so no pagination list is consulted
        // here.
        if (readerManager.readerLayout == 2) {
            // For bookType 1 the spine is shown directly, with no page or fragment lookup.
            if(MooEpubManager.bookType == 1) {
                currentSpine = spineIndex;
                fixedLayout_scrollToCurrentSpine();
            } else {
                if (spineIndex >= 0) {
                    changeSpineLoading = true;
                    loadingTimer();

                    if (itemSource.equals("")) {
                        currentSpine = spineIndex;
                        scrollWebView(currentSpine, 702, "");
                    } else {
                        IdPath = itemSource;
                        currentSpine = spineIndex;
                        scrollWebView(currentSpine, 701, IdPath);
                    }
                }
            }
        } else {

            if (paginationDone) {
                if(MooEpubManager.bookType == 1) {
                    currentSpine = spineIndex;
                    fixedLayout_jumpToCurrentSpine();
                } else {
                    if(itemSource.equals("")) {
                        // page stays 0 when no page matches the spine, so the jump then lands on
                        // the first page.
                        for (int i = 0; i < paginationList.size(); i++) {
                            MooPagination getPage = paginationList.get(i);

                            if (readerManager.readerLayout == 0) {
                                if (getPage.leftSpine == spineIndex) {
                                    page = i;
                                    break;
                                }
                            } else if (readerManager.readerLayout == 1) {
                                // In layout 1 a spread matches if either its left or its right
                                // side shows the spine.
                                if (getPage.rightSpine == spineIndex || getPage.leftSpine == spineIndex) {
                                    page = i;
                                    break;
                                }
                            }
                        }

                        if (MooDefine.DEBUG) {
                            Log.d("ReaderActivity", "[PAGE]" + page);
                        }

                        if (spineIndex != -1) {
                            jumpByPaginationList(page);
                        } else if(currentBook.isPreviewBook) {
                            jumpByPaginationList(paginationList.size() - 1);
                        }
                    } else {
                        IdPath = itemSource;
                        currentSpine = spineIndex;

                        // A fragment target needs the element's position, so the spine is reloaded
                        // in the main web view with temp pagination turned off.
                        useTempPagination = false;
                        changeSpineLoading = true;
                        loadingTimer();

                        mainWebView(currentSpine, 601, itemSource);
                    }
                }
                } else {
                    // Temp pagination only knows the spines in tempMinSpine..tempMaxSpine. A
                    // target outside that range restarts the reader at the target spine with
                    // jumpTo set.
                    if (spineIndex >= tempMinSpine && spineIndex <= tempMaxSpine) {
                        if (itemSource.equals("")) {
                            for (int i = 0; i < tempPaginationList.size(); i++) {
                                MooPagination getTemp = tempPaginationList.get(i);

                                if (readerManager.readerLayout == 0) {
                                    if (getTemp.leftSpine == spineIndex) {
                                        page = i;
                                        break;
                                    }
                                } else if (readerManager.readerLayout == 1) {
                                    if (getTemp.rightSpine == spineIndex || getTemp.leftSpine == spineIndex) {
                                        page = i;
                                        break;
                                    }
                                }
                            }
                            jumpByTempPaginationList(page);
                        } else {
                            IdPath = itemSource;
                            currentSpine = spineIndex;

                            // Layout 0 restarts the reader to reach the id. Layout 1 first locates
                            // the id in the temp web view.
                            if (readerManager.readerLayout == 0) {
                                jumpTo = true;
                                startReader();
                            } else {
                                tempWebViewForFindingDomId(currentSpine, 4, 0);
                            }
                        }
                    } else {
                        // An unknown spine (-1) outside the window leaves the reader where it is.
                        if (spineIndex >= 0) {
                            currentSpine = spineIndex;
                            if (!itemSource.equals("")) {
                                IdPath = itemSource;
                            }
                            jumpTo = true;
                            startReader();
                        }
                    }
                }
        }
    }

    private void jumpToBookmark(int position) {
        // position indexes bookmarkList in the same order the bookmark adapter shows it.
        MooBookmark getBookmark = currentBook.bookmarkList.get(position);

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "Jump To:" + getBookmark.BOOKMARK_ID);
        }

        if(readerManager.readerLayout == 2) {
            MooCFI CFIObj = readerManager.parseCFI(getBookmark.LOCATOR_CFI);

            if(MooEpubManager.bookType == 1) {
                currentSpine = CFIObj.spine;
                fixedLayout_scrollToCurrentSpine();
            } else {
                if(CFIObj.spine == currentSpine) {
                    // For the spine already on screen, the stored scroll offset for this bookmark
                    // ID is used. If no offset matches, the view does not move.
                    for (MooCFI bookmark: bookmarkPositionListForScroll) {
                        if (bookmark.CFI_ID.equals(getBookmark.BOOKMARK_ID)) {
                            mWebView1.scrollTo(0, bookmark.position);
                            break;
                        }
                    }
                } else {
                    // A different spine is loaded with the bookmark's CFI so the position can be
                    // found once it is shown.
                    currentSpine = CFIObj.spine;
                    CFIPath = CFIObj.CFI;

                    changeSpineLoading = true;
                    loadingTimer();

                    scrollWebView(currentSpine, 700, CFIPath);
                }
            }
        } else {
            if (paginationDone) {
                if(MooEpubManager.bookType == 1) {
                    MooCFI CFIObj = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
                    currentSpine = CFIObj.spine;
                    fixedLayout_jumpToCurrentSpine();
                } else {
                    int page = -1;
                    for (int i = 0; i < paginationList.size(); i++) {
                        MooPagination getPage = paginationList.get(i);
                        // Only pages flagged hasBookmark are searched for the bookmark's ID.
                        if (getPage.hasBookmark) {
                            for (MooCFI getCFI : getPage.bookmarkCFIList) {
                                if (getCFI.CFI_ID.equals(getBookmark.BOOKMARK_ID)) {
                                    page = i;
                                    jumpByPaginationList(page);
                                    break;
                                }
                            }
                        }
                    }

                    // If no page holds the bookmark, the reader restarts at the CFI's spine and
                    // carries the bookmark ID and CFI along for the lookup.
                    if (page == -1) {
                        MooCFI CFIObj = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
                        currentSpine = CFIObj.spine;
                        CFIPath = CFIObj.CFI;

                        jumpByBookmarkID = getBookmark.BOOKMARK_ID;
                        jumpTo = true;
                        isJumpByPagination = true;

                        startReader();
                    }
                }
            } else {
                MooCFI CFIObj = readerManager.parseCFI(getBookmark.LOCATOR_CFI);
                // Inside the temp window the bookmark is searched in tempPaginationList. If no
                // temp page holds its ID, the view does not move.
                if (CFIObj.spine >= tempMinSpine && CFIObj.spine <= tempMaxSpine) {
                    for (int i = 0; i < tempPaginationList.size(); i++) {
                        MooPagination getTemp = tempPaginationList.get(i);
                        if (getTemp.hasBookmark) {
                            for (MooCFI getCFI : getTemp.bookmarkCFIList) {
                                if (getCFI.CFI_ID.equals(getBookmark.BOOKMARK_ID)) {
                                    int page = i;
                                    jumpByTempPaginationList(page);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    currentSpine = CFIObj.spine;
                    jumpByBookmarkID = getBookmark.BOOKMARK_ID;
                    jumpTo = true;

                    // CFIPath is only set in layout 0. Layout 1 carries just the bookmark ID and
                    // spine.
                    if (readerManager.readerLayout == 0) {
                        isJumpByPagination = true;
                        CFIPath = CFIObj.CFI;
                    }

                    startReader();
                }
            }
        }
    }

}
