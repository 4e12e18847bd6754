package com.bratatro.mooreader;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooFixedLayoutLoader;
import com.bratatro.mooreader.Managers.MooOverScrollManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import java.util.ArrayList;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {

    private Context context = this;

    private MooBookItem currentBook = new MooBookItem();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();

    private PointF start = new PointF();
    private float d = 0.0F;

    private ArrayList<MooPagination> paginationList = new ArrayList<>();
    private ArrayList<MooCFI> bookmarkPositionListForScroll = new ArrayList<>();

    private int currentSpine = 0;
    private int currentPage = 0;
    private int tempPage = 0;
    private int readingProgress = 0;

    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean useTempPagination = true;
    private Boolean needPagination = true;
    private Boolean orientation = false;
    private Boolean pageChanged = false;
    private Boolean isHighlighting = false;
    private Boolean pageChangedInDuration = false;
    private Boolean createTimerAtFirst = true;
    private Boolean firstTimeOnCreate = true;

    // Fixed Layout Reader Parameters
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private View seekWindow;
    private TextView mTextViewSeekPage;
    private TextView mTextViewSeekPercent;
    private TextView mTextViewTitle;
    private SeekBar mSeekBarPagination;
    private ProgressBar mProgressBarLoading;
    private ProgressBar mProgressBarPagination;
    private View tooltip;

    private CustomTouchViewPager mViewPagerFixedLayout;
    private ObservableWebView mWebViewFixedLayoutScroll;
    private Boolean fixedLayoutWebViewReload = false;
    private Boolean fixedLayoutWebViewRelease = false;
    private Boolean fixedLayoutViewPagerRelease = false;
    private Boolean fixedLayoutFitChanged = false;

    private FixedLayoutPagerAdapter fixedLayoutPagerAdapter;
    private int fixedLayoutPagerInitLayout = 0;
    private int fixedLayoutScrollOrientation = 0;
    private int fixedLayoutScrollFitType = 0;
    private int fixedLayoutPagerFitType = 0;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void startFixedLayoutReader() {
        // Entry point for fixed-layout books. It resets reading state, restores the saved position
        // and then builds either the vertical scroll WebView (layout 2) or the paged ViewPager
        // (layouts 0 and 1). Existing views are reused when nothing relevant changed.
        if (MooDefine.DEBUG)
            Log.d("ReaderActivity", ":::::::::START READER FIXED LAYOUT:::::::::");

        readerManager.loadReaderInfo();
        setColumnButtonTheme(readerManager.readerLayout);
        adjustUISize();

        tooltip.setVisibility(View.INVISIBLE);
        mProgressBarLoading.setVisibility(View.VISIBLE);
        mSeekBarPagination.setVisibility(View.INVISIBLE);
        mSeekBarPagination.setProgress(0);
        mProgressBarPagination.setVisibility(View.VISIBLE);
        // While pagination runs, this bar counts spines, so its max is the spine count rather than
        // the page count.
        mProgressBarPagination.setMax(MooBookItem.bookContentList.size());
        mProgressBarPagination.setProgress(0);
        setBookmark(false);

        mTextViewTitle.setVisibility(View.INVISIBLE);
        initAllList();

        changeSpineLoading = true;
        paginationDone = false;
        tempPaginationDone = false;
        useTempPagination = false;
        needPagination = true;
        isHighlighting = false;
        MooOverScrollManager.alwaysActive = false;

        currentSpine = 0;
        currentPage = 0;
        tempPage = 0;

        initView_fixedLayoutSetting();

        // A saved reading position replaces the spine-0 default set above. It must come before
        // either branch, because both jump to currentSpine.
        if (readerManager.loadReadingInfo()) {
            currentSpine = readerManager.currentCFI.spine;
            CFIPath = readerManager.currentCFI.CFI;

            if (MooDefine.DEBUG)
                Log.d("ReaderActivity", "[Last Position]current spine:" + currentSpine + "/cfi path:" + CFIPath);
        }

        // Scroll Reader
        if (readerManager.readerLayout == 2) {

            // Leaving paged mode detaches the adapter and flags the pager as released. The next
            // paged start then takes the rebuild branch instead of only jumping.
            if (mViewPagerFixedLayout != null) {
                fixedLayoutViewPagerRelease = true;
                mViewPagerFixedLayout.setVisibility(View.GONE);
                mViewPagerFixedLayout.setAdapter(null);
                viewPagerLimitCount = 1;
                mViewPagerFixedLayout.setOffscreenPageLimit(viewPagerLimitCount);
                fixedLayout_showDirectionHint(false);
            }

            // Orientation 1 switches to double scroll, where each scroll row is a pagination entry
            // holding one or two spines. Otherwise each row is one spine.
            if (systemManager.getOrientation() == 1) {
                readerManager.isDoubleScroll = true;
                paginationList = readerManager.fixedLayout_generateScrollDoublePagination();
            } else {
                readerManager.isDoubleScroll = false;
            }

            fixedLayout_initSeekBar();
            appendBookmarkToFixedLayoutScroll();

            Boolean fixedLayoutWebViewTimerDone = false;
            if (mWebViewFixedLayoutScroll == null) {
                initView_fixedLayout_scroll();
                readerManager.loadFixedLayoutStructure(mWebViewFixedLayoutScroll, currentSpine);
            } else if (fixedLayoutScrollOrientation == systemManager.getOrientation() &&
                    orientation == false &&
                    fixedLayoutWebViewRelease == false &&
                    fixedLayoutFitChanged == false &&
                    fixedLayoutWebViewTimerDone) {
                fixedLayout_scrollToCurrentSpine();
            } else {
                // Record the orientation and fit type this WebView was built for, so later starts
                // can tell whether it still matches.
                fixedLayoutWebViewRelease = false;
                fixedLayoutWebViewReload = true;
                fixedLayoutScrollOrientation = systemManager.getOrientation();
                fixedLayoutScrollFitType = readerManager.readerFitType;

                mWebViewFixedLayoutScroll.clearHistory();
                mWebViewFixedLayoutScroll.clearCache(true);

                // Cancel any pending append timer before the structure reloads.
                if (fixedLayoutAppendTimer != null) fixedLayoutAppendTimer.cancel();
                readerManager.loadFixedLayoutStructure(mWebViewFixedLayoutScroll, currentSpine);
            }

            fixedLayout_hideFitButton();

        } else {

            // Leaving scroll mode marks the WebView as released. The next scroll start then
            // reloads it rather than reusing it.
            if (mWebViewFixedLayoutScroll != null) {
                readerManager.isDoubleScroll = false;
                fixedLayoutWebViewRelease = true;
                mWebViewFixedLayoutScroll.setVisibility(View.GONE);
                mWebViewFixedLayoutScroll.clearHistory();
                mWebViewFixedLayoutScroll.clearCache(true);
            }

            // Paged pagination is computed synchronously, so it is complete here.
            paginationList = readerManager.fixedLayout_generatePagination();
            paginationDone = true;

            fixedLayout_initSeekBar();
            appendBookmarkToFixedLayoutPaginationList();

            if (mViewPagerFixedLayout == null) {
                initView_fixedLayout_pager();

                mViewPagerFixedLayout.setVisibility(View.VISIBLE);
                // The direction hint is shown only on the first start of this activity, not after
                // orientation or layout changes.
                if (firstTimeOnCreate) {
                    fixedLayout_showDirectionHint(true);
                }
            } else if (fixedLayoutPagerInitLayout == readerManager.readerLayout &&
                    orientation == false && fixedLayoutViewPagerRelease == false &&
                    fixedLayoutFitChanged == false) {
                fixedLayout_jumpToCurrentSpine();
            } else {
                fixedLayoutViewPagerRelease = false;
                fixedLayoutPagerInitLayout = readerManager.readerLayout;
                fixedLayoutPagerFitType = readerManager.readerFitType;

                // Clearing the adapter before setting it again forces every page to be recreated
                // for the new layout or fit.
                mViewPagerFixedLayout.setAdapter(null);
                viewPagerLimitCount = 1;
                mViewPagerFixedLayout.setOffscreenPageLimit(viewPagerLimitCount);

                mViewPagerFixedLayout.setAdapter(fixedLayoutPagerAdapter);
                fixedLayout_jumpToCurrentSpine();
                mViewPagerFixedLayout.setVisibility(View.VISIBLE);
            }

            fixedLayout_hideFitButton();
        }

        // timer
        if (!currentBook.isPreviewBook && createTimerAtFirst) {
            startReaderSyncTimer();
            createTimerAtFirst = false;
        }

        // tips
        boolean tipsFlag = false;
        // The intro is shown only on the first start, for preview books or books with no stored
        // location. A location of null and the literal string "null" are both treated as none.
        if (firstTimeOnCreate) {
            firstTimeOnCreate = false;
            if (currentBook.isPreviewBook) tipsFlag = true;
            else if (currentBook.LOCATION_CFI == null ||
                    currentBook.LOCATION_CFI.equals("null")) tipsFlag = true;

            if (tipsFlag) showReadeIntro();
        }

        // reset
        orientation = false;
        fixedLayoutFitChanged = false;
    }

    /**
     * Maps currentSpine to a pager index and jumps there without animation.
     */
    private void fixedLayout_jumpToCurrentSpine() {
        changeSpineLoading = true;
        loadingTimer();

        // Horizontal Reader
        if (readerManager.readerLayout == 0) {
            mSeekBarBoolean = true;

            if (epubManager.bookDirection == 1) {
                // Right-to-left books use reversed pager indices. With 10 entries, spine 2 sits at
                // index 7 and spine 0 at index 9.
                currentPage = paginationList.size() - 1 - currentSpine;
            } else {
                currentPage = currentSpine;
            }

            // Double Reader
        } else if (readerManager.readerLayout == 1) {
            // Searching from the end means the last entry containing the spine wins. If no entry
            // matches, currentPage keeps its previous value.
            for (int i = paginationList.size() - 1; i >= 0; i--) {
                MooPagination p = paginationList.get(i);

                if (p.leftSpine == currentSpine ||
                        p.rightSpine == currentSpine ||
                        p.centerSpine == currentSpine) {
                    currentPage = i;
                    break;
                }
            }
        }

        viewPagerLimitCount = 1;
        mViewPagerFixedLayout.setOffscreenPageLimit(viewPagerLimitCount);
        mViewPagerFixedLayout.setCurrentItem(currentPage, false);
    }

    private void fixedLayout_scrollToCurrentSpine() {
        if (readerManager.isDoubleScroll) {
            // In double scroll a row can hold two spines, so the spine has to be converted to a
            // row index.
            currentPage = fixedLayout_currentSpineToPageIndex();
        } else {
            currentPage = currentSpine;
        }

        Log.d("ReaderActivity", "fixedLayout_scrollToCurrentSpine: " + currentPage);
        // Each row is one frame high. Row 3 with a frame height of 800 scrolls to y = 2400.
        mWebViewFixedLayoutScroll.loadUrl("javascript:window.scrollTo(0," +
                currentPage * MooReaderManager.fixedLayoutFrameHeight + ")");

        // Rows inside the loaded range only need the scroll. Rows outside it have their iframe
        // content rebuilt around currentSpine.
        if (currentPage >= MooReaderManager.fixedLayoutScrollRangeStart &&
                currentPage <= MooReaderManager.fixedLayoutScrollRangeEnd) {
            // already inside the loaded range
        } else {
            fixedLayout_recreateIFrameContent();
            fixedLayout_scrollAppendTimer();
        }

        mProgressBarLoading.setVisibility(View.GONE);
        changeSpineLoading = false;
    }

    private void fixedLayout_recreateIFrameContent() {
        String content = "";

        // The old range is cleared in the page before the new content for the same range arguments
        // is appended.
        mWebViewFixedLayoutScroll.loadUrl("javascript:clearIFrameByRange(" +
                MooReaderManager.fixedLayoutScrollRangeStart + "," +
                MooReaderManager.fixedLayoutScrollRangeEnd + ");");

        if (readerManager.isDoubleScroll) {
            content = readerManager.fixedLayout_getIFrameDoubleContentByRange(currentSpine);
        } else {
            content = readerManager.fixedLayout_getIFrameContentByRange(currentSpine);
        }

        mWebViewFixedLayoutScroll.loadUrl("javascript:appendSpineByRange(" +
                MooReaderManager.fixedLayoutScrollRangeStart + "," +
                MooReaderManager.fixedLayoutScrollRangeEnd + "," +
                content + ");");
    }

    private Timer fixedLayoutAppendTimer;

    private void fixedLayout_scrollAppendTimer() {
    }

    private void fixedLayout_checkBookmarkVisible(int page) {
        Boolean visible = false;

        // Pages past the end of paginationList leave the bookmark state untouched.
        if (page <= paginationList.size() - 1) {

            if (readerManager.isDoubleScroll) {
                MooPagination p = paginationList.get(page);

                for (MooCFI c : bookmarkPositionListForScroll) {
                    if (p.centerSpine == c.spine || p.leftSpine == c.spine || p.rightSpine == c.spine) {
                        visible = true;
                        currentBookmark = c;
                        break;
                    }
                }
            } else {
                for (MooCFI c : bookmarkPositionListForScroll) {
                    // In single scroll a page index is the spine index, so it is compared with the
                    // bookmark spine directly.
                    if (page == c.spine) {
                        visible = true;
                        currentBookmark = c;
                        break;
                    }
                }
            }

            // Only a hit updates these fields. On a miss, bookmarkVisiblPosition and
            // currentBookmark keep their last values.
            if (visible)
                bookmarkVisiblPosition = page;

            setBookmark(visible);

        }

    }

    private int bookmarkVisiblPosition = 0;
    private MooCFI currentBookmark;

    private void fixedLayout_initSeekBar() {
        // Right-to-left books flip the bar so it fills from the right. The vertical scroll layout
        // is never flipped.
        if (epubManager.bookDirection == 1 && readerManager.readerLayout != 2) {
            mSeekBarPagination.setRotation(180);
        } else {
            mSeekBarPagination.setRotation(0);
        }

        // Single-column pages map one to one with spines. Double layouts count pagination entries,
        // which can pair two spines.
        int bookLength;
        if ((readerManager.readerLayout == 0) ||
                (readerManager.readerLayout == 2)) {
            // Horizontal Reader & Scroll Reader
            if (readerManager.isDoubleScroll) {
                bookLength = paginationList.size();
            } else {
                bookLength = MooBookItem.bookContentList.size();
            }
        } else {
            // Double Reader
            bookLength = paginationList.size();
        }

        setChapterTitle(currentSpine);
        mProgressBarPagination.setVisibility(View.INVISIBLE);
        mSeekBarPagination.setVisibility(View.VISIBLE);
        mSeekBarPagination.setMax(bookLength);
        mSeekBarPagination.setProgress(currentPage);
        // Whole percent, truncated. Page 5 of 40 gives 12, stored as 0.12.
        readingProgress = currentPage * 100 / bookLength;
        readerManager.readerProgress = (float) readingProgress / 100;

        final int finalBookLength = bookLength;

        mSeekBarPagination.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int page = 0;
            int spineIndex = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                mSeekBarBoolean = true;
                page = value;

                // Guards the percentage division against a book length of 0.
                if (finalBookLength > 0) {
                    readingProgress = page * 100 / finalBookLength;
                    readerManager.readerProgress = (float) readingProgress / 100;
                    mTextViewSeekPage.setText("\u7b2c " + page + " / " + finalBookLength + " \u9801");
                    mTextViewSeekPercent.setText("[ " + readingProgress + " % ]");
                }

                if ((readerManager.readerLayout == 0) ||
                        (readerManager.readerLayout == 2)) {
                    // Horizontal Reader & Scroll Reader
                    if (readerManager.isDoubleScroll) {
                        spineIndex = fixedLayout_currentPageToSpineIndex(page);
                    } else {
                        spineIndex = page;
                    }

                    setChapterTitle(spineIndex);
                } else {
                    // Double Reader
                    if (epubManager.bookDirection == 1) {
                        // Converts the flipped bar position back to a pagination index for
                        // right-to-left books. With length 10, 0 maps to 9, 3 maps to 7, and 10
                        // maps to 0, which is raised to 1.
                        if (value == 0) {
                            value = finalBookLength - 1;
                        } else {
                            value = finalBookLength - value;
                            if (value <= 0) value = 1;
                        }
                    }

                    spineIndex = fixedLayout_getDoubleColumnPageSpine(value);
                    setChapterTitle(spineIndex);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekWindow.setVisibility(View.VISIBLE);
                mSeekBarBoolean = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekWindow.setVisibility(View.GONE);
                mSeekBarBoolean = false;

                // The bar's max equals finalBookLength, so page is capped at that value.
                if (page >= finalBookLength) page = finalBookLength;

                if (MooDefine.DEBUG)
                    Log.d("ReaderActivity", "fixedLayout_initSeekBar SEEK:" + page + "/" + finalBookLength + "/" + spineIndex);

                pageChanged = true;
                pageChangedInDuration = true;

                if (readerManager.readerLayout == 0) {
                    // For layout 0 the bar value is the spine. fixedLayout_jumpToCurrentSpine
                    // applies the right-to-left reversal itself.
                    currentSpine = page;
                    fixedLayout_jumpToCurrentSpine();
                } else if (readerManager.readerLayout == 1) {
                    currentSpine = spineIndex;
                    fixedLayout_jumpToCurrentSpine();
                } else if (readerManager.readerLayout == 2) {
                    if (readerManager.isDoubleScroll) {
                        currentSpine = fixedLayout_currentPageToSpineIndex(page);
                    } else {
                        currentSpine = page;
                    }
                    fixedLayout_scrollToCurrentSpine();
                }
            }
        });
    }

    private int fixedLayout_getDoubleColumnPageSpine(int value) {
        int spineIndex;

        // An index past the last entry maps to the last spine of the book.
        if (value > paginationList.size() - 1) {

            spineIndex = epubManager.bookContentList.size() - 1;

        } else if (epubManager.bookDirection == 1) {

            // A value of -1 marks an empty side, and an entry with both sides empty is a single
            // centered page. Right-to-left reading prefers the right spine.
            MooPagination p = paginationList.get(value);
            if (p.rightSpine == -1 && p.leftSpine == -1) {
                spineIndex = p.centerSpine;
            } else if (p.rightSpine != -1) {
                spineIndex = p.rightSpine;
            } else {
                spineIndex = p.leftSpine;
            }

        } else {

            MooPagination p = paginationList.get(value);
            if (p.rightSpine == -1 && p.leftSpine == -1) {
                spineIndex = p.centerSpine;
            } else if (p.leftSpine != -1) {
                spineIndex = p.leftSpine;
            } else {
                spineIndex = p.rightSpine;
            }

        }

        return spineIndex;

    }

    /**
     * Builds the JSON for one scroll row and passes it to the page's appendSpine. Double rows send
     * either one centered page or a left/right pair, loaded with side 0 and side 1.
     */
    private void fixedLayout_appendSpineForScroll(int position) {
        MooFixedLayoutLoader loader = new MooFixedLayoutLoader(context, currentBook);
        JSONObject json = new JSONObject();

        try {

            if (readerManager.isDoubleScroll) {

                MooPagination p = paginationList.get(position);
                json.put("position", position);

                if (p.centerSpine != -1) {
                    json.put("content_center", loader.fixedLayout_loadScrollContent(p.centerSpine));

                } else {
                    json.put("content_left", loader.fixedLayout_loadDoubleContent(p.leftSpine, 0));
                    json.put("content_right", loader.fixedLayout_loadDoubleContent(p.rightSpine, 1));

                }

            } else {
                json.put("position", position);
                json.put("content_center", loader.fixedLayout_loadScrollContent(position));

            }

        } catch (JSONException e) {

        }

        mWebViewFixedLayoutScroll.loadUrl("javascript:appendSpine(" + json.toString() + ")");
        if (MooDefine.DEBUG)
            Log.e("ReaderActivity", "Append Spine:" + position);
    }

    /**
     * Same JSON shape as fixedLayout_appendSpineForScroll but with empty content, so the row
     * position is filled without loading the page.
     */
    private void fixedLayout_appendBlankForScroll(int position) {
        JSONObject json = new JSONObject();

        try {

            if (readerManager.isDoubleScroll) {

                MooPagination p = paginationList.get(position);
                json.put("position", position);

                if (p.centerSpine != -1) {
                    json.put("content_center", "");

                } else {
                    json.put("content_left", "");
                    json.put("content_right", "");

                }

            } else {
                json.put("position", position);
                json.put("content_center", "");

            }

        } catch (JSONException e) {

        }

        mWebViewFixedLayoutScroll.loadUrl("javascript:appendSpine(" + json.toString() + ")");
        if (MooDefine.DEBUG)
            Log.e("ReaderActivity", "Append Blank:" + position);

    }

    private View mViewDirectionHintLTR;
    private View mViewDirectionHintRTL;

    private void fixedLayout_showDirectionHint(Boolean pShow) {
        if (epubManager.bookDirection == 1) {

            if (pShow) {
                // The hint jumps 100dp off to the left instantly (duration 0), then slides back
                // over 700 ms. Hiding slides it out the same way.
                mViewDirectionHintRTL.animate().translationX(-systemManager.dpToPx(100)).setDuration(0).start();
                mViewDirectionHintRTL.animate().translationX(0).setDuration(700).start();
                mViewDirectionHintRTL.setVisibility(View.VISIBLE);
            } else {
                mViewDirectionHintRTL.animate().translationX(-systemManager.dpToPx(100)).setDuration(700).start();

                // GONE is applied after the same 700 ms as the slide-out, so the view disappears
                // only once the animation ends.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        mViewDirectionHintRTL.setVisibility(View.GONE);
                    }
                };
                handler.postDelayed(r, 700);
            }

        } else if (epubManager.bookDirection == 0) {

            if (pShow) {
                // The left-to-right hint uses a positive offset, entering from the right. A
                // bookDirection other than 0 or 1 shows no hint.
                mViewDirectionHintLTR.animate().translationX(systemManager.dpToPx(100)).setDuration(0).start();
                mViewDirectionHintLTR.animate().translationX(0).setDuration(700).start();
                mViewDirectionHintLTR.setVisibility(View.VISIBLE);
            } else {
                mViewDirectionHintLTR.animate().translationX(systemManager.dpToPx(100)).setDuration(700).start();

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        mViewDirectionHintLTR.setVisibility(View.GONE);
                    }
                };
                handler.postDelayed(r, 700);
            }

        }
    }

    private Boolean mSeekBarBoolean = false;
    private int viewPagerLimitCount = 1;

    private String CFIPath = "";

}
