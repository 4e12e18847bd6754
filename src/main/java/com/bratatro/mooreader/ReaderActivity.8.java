package com.bratatro.mooreader;

import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import java.util.ArrayList;

/**
 * Reader screen for fixed-layout books. Pages are shown in a view pager, with a footnote panel and
 * a three-step finish sequence; the activity also receives callbacks from the tips fragments.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener {
    private Typeface iconFont;

    //View
    private View readerFootnote;
    private TextView mTextViewFootnoteContent;
    private SeekBar mSeekBarPagination;

    private View mViewDirectionHintLTR;
    private View mViewDirectionHintRTL;

    private View finishPage1;
    private Button mButtonStar1;
    private Button mButtonStar2;
    private Button mButtonStar3;
    private Button mButtonStar4;
    private Button mButtonStar5;
    private TextView mTextViewStar1;
    private TextView mTextViewStar2;
    private TextView mTextViewStar3;
    private TextView mTextViewStar4;
    private TextView mTextViewStar5;
    private Button mButtonClosingRemark;

    private View finishPage2;
    private EditText mEditTextClosingRemark;

    private View finishPage3;
    private TextView mTextViewStartTime;
    private TextView mTextViewEndTime;
    private TextView mTextViewDuration;

    private CustomTouchViewPager mViewPagerFixedLayout;
    private FixedLayoutPagerAdapter fixedLayoutPagerAdapter;

    private MooBookItem currentBook = new MooBookItem();
    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();

    private float d = 0;

    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private int currentSpine = 0;
    private int currentPage = 0;
    private int viewPagerLimitCount = 1;
    private Boolean pageChanged = false;
    private Boolean pageChangedInDuration = false;
    private int fixedLayoutPagerInitLayout = 0;
    private int fixedLayoutPagerFitType = 0;

    private boolean openScribblLayout = false;
    private boolean closeScribblLayout = true;

    /**
     * Wires the three finish pages. Only the two go-to-book and finish buttons close the activity
     * directly; every other control goes through readingFinishedOnClick.
     */
    private void initView_finishPage(){
        finishPage1 = findViewById(R.id.include_reader_finish);
        finishPage2 = findViewById(R.id.include_reader_finish2);
        finishPage3 = findViewById(R.id.include_reader_finish3);

        mButtonStar1 = (Button) findViewById(R.id.button_star1);
        mButtonStar2 = (Button) findViewById(R.id.button_star2);
        mButtonStar3 = (Button) findViewById(R.id.button_star3);
        mButtonStar4 = (Button) findViewById(R.id.button_star4);
        mButtonStar5 = (Button) findViewById(R.id.button_star5);

        Button goLibraryActivityButton = (Button) findViewById(R.id.button_goto_book);
        goLibraryActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mButtonClosingRemark = (Button) findViewById(R.id.button_closing_remark);
        Button mButtonFinishReading = (Button) findViewById(R.id.button_finish);
        Button mButtonRewriteRemark = (Button) findViewById(R.id.button_rewrite_closing_remark);
        Button mButtonFinishSend = (Button) findViewById(R.id.button_finish2_send);
        Button mButtonFinishCancel1 = (Button) findViewById(R.id.button_finish1_a);
        Button mButtonFinishCancel2 = (Button) findViewById(R.id.button_finish2_a);
        Button mButtonFinishCancel3 = (Button) findViewById(R.id.button_finish3_a);

        Button mFinlishButton = ( Button) findViewById(R.id.button_finish3);
        mFinlishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTextViewStar1 = (TextView) findViewById(R.id.textView_star1);
        mTextViewStar2 = (TextView) findViewById(R.id.textView_star2);
        mTextViewStar3 = (TextView) findViewById(R.id.textView_star3);
        mTextViewStar4 = (TextView) findViewById(R.id.textView_star4);
        mTextViewStar5 = (TextView) findViewById(R.id.textView_star5);
        mTextViewStartTime = (TextView) findViewById(R.id.textView_finish_start_time);
        mTextViewEndTime = (TextView) findViewById(R.id.textView_finish_end_time);
        mTextViewDuration = (TextView) findViewById(R.id.textView_finish_duration);
        TextView mTextViewFinishCancel3 = (TextView) findViewById(R.id.textView_finish3_t1);

        mEditTextClosingRemark = (EditText) findViewById(R.id.editText_closing_remark);

        ScrollView mScrollViewFinish2 = (ScrollView)findViewById(R.id.scrollView_finish2);
          mScrollViewFinish2.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event){
                    findViewById(R.id.editText_closing_remark).getParent().requestDisallowInterceptTouchEvent(false);
                    findViewById(R.id.scrollView_finish2).getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
        });

        // Stops the ancestors, such as the page pager, from stealing the gesture, so the remark
        // area scrolls vertically. Returning false still lets the view handle the event itself.
        mScrollViewFinish2.setOnTouchListener(
                new View.OnTouchListener()
                {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

        // Same as for the scroll view, so that dragging inside the text field scrolls it instead
        // of turning pages.
        mEditTextClosingRemark.setOnTouchListener(
            new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

        // iconFont must already be loaded here, because these labels are icon glyphs rather than
        // text.
        mButtonStar1.setTypeface(iconFont);
        mButtonStar2.setTypeface(iconFont);
        mButtonStar3.setTypeface(iconFont);
        mButtonStar4.setTypeface(iconFont);
        mButtonStar5.setTypeface(iconFont);
        goLibraryActivityButton.setTypeface(iconFont);
        mTextViewStar1.setTypeface(iconFont);
        mTextViewStar2.setTypeface(iconFont);
        mTextViewStar3.setTypeface(iconFont);
        mTextViewStar4.setTypeface(iconFont);
        mTextViewStar5.setTypeface(iconFont);
        mButtonFinishCancel1.setTypeface(iconFont);
        mButtonFinishCancel2.setTypeface(iconFont);
        mButtonFinishCancel3.setTypeface(iconFont);
        mButtonStar1.setText("\uf005");
        mButtonStar2.setText("\uf005");
        mButtonStar3.setText("\uf005");
        mButtonStar4.setText("\uf006");
        mButtonStar5.setText("\uf006");
        mTextViewStar1.setText("\uf006");
        mTextViewStar2.setText("\uf006");
        mTextViewStar3.setText("\uf006");
        mTextViewStar4.setText("\uf006");
        mTextViewStar5.setText("\uf006");
        mButtonFinishCancel1.setText("\ue600");
        mButtonFinishCancel2.setText("\ue600");
        mButtonFinishCancel3.setText("\ue600");

        mButtonFinishReading.setText("\u95b1\u8b80\u5b8c\u7562");
        mButtonClosingRemark.setText("\u6211\u8981\u5beb\u66f8\u8a55");
        mButtonRewriteRemark.setText("\u6211\u8981\u5beb\u66f8\u8a55");
        mEditTextClosingRemark.setHint("\u8aaa\u8aaa\u4f60\u5c0d\u9019\u672c\u66f8\u7684\u60f3\u6cd5");
        mButtonFinishSend.setText("\u9001\u51fa");
        mTextViewFinishCancel3.setText("\u53d6\u6d88");

        // All these controls share one listener, so a control added here must also be handled in
        // readingFinishedOnClick.
        mButtonFinishReading.setOnClickListener(readingFinishedOnClick);
        mButtonClosingRemark.setOnClickListener(readingFinishedOnClick);
        mButtonRewriteRemark.setOnClickListener(readingFinishedOnClick);
        mButtonFinishSend.setOnClickListener(readingFinishedOnClick);
        mButtonStar1.setOnClickListener(readingFinishedOnClick);
        mButtonStar2.setOnClickListener(readingFinishedOnClick);
        mButtonStar3.setOnClickListener(readingFinishedOnClick);
        mButtonStar4.setOnClickListener(readingFinishedOnClick);
        mButtonStar5.setOnClickListener(readingFinishedOnClick);
        mButtonFinishCancel1.setOnClickListener(readingFinishedOnClick);
        mButtonFinishCancel2.setOnClickListener(readingFinishedOnClick);
        mButtonFinishCancel3.setOnClickListener(readingFinishedOnClick);
        mTextViewFinishCancel3.setOnClickListener(readingFinishedOnClick);

    }

    /**
     * Footnote panel. Its close button is an icon glyph handled by footnoteOnClick.
     */
    private void initView_footNote(){
        readerFootnote = findViewById(R.id.include_footnote);
        mTextViewFootnoteContent = (TextView) findViewById(R.id.textView_footnote_content);
        Button mButtonFootnoteCancel = (Button) findViewById(R.id.button_footnote_cancel);
        mButtonFootnoteCancel.setTypeface(iconFont);
        mButtonFootnoteCancel.setText("\ue60c");
        mButtonFootnoteCancel.setOnClickListener(footnoteOnClick);
    }

    private void initView_fixedLayout_pager() {
        // Records the layout and fit type that this pager instance was built for.
        viewPagerLimitCount = 1;
        fixedLayoutPagerInitLayout = readerManager.readerLayout;
        fixedLayoutPagerFitType = readerManager.readerFitType;

        mViewPagerFixedLayout = (CustomTouchViewPager) findViewById(R.id.viewPager_fixed_layout);
        // Detaches any previous adapter before a new one is created, so a rebuild starts from an
        // empty pager.
        mViewPagerFixedLayout.setAdapter(null);
        // Keeps one page on each side of the current page alive.
        mViewPagerFixedLayout.setOffscreenPageLimit(1);

        fixedLayoutPagerAdapter = new FixedLayoutPagerAdapter(this);
        mViewPagerFixedLayout.setAdapter(fixedLayoutPagerAdapter);
        mViewPagerFixedLayout.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // One flag per listener instance, so each listener ignores only the first selection it
            // receives.
            Boolean init = true;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Set before the scribble check so it always follows the pager, even when the rest
                // of the handler is skipped.
                currentPage = position;

                Log.d("ReaderActivity","onPageSelected: "+currentPage);
                // While the scribble layout is open, or not yet closed, page selections only move
                // currentPage. Progress, finish mode, spine and bookmark are left as they were.
                if (!openScribblLayout && closeScribblLayout ){
                    // The first selection comes from the initial jump and is not a user page turn
                    if (init) {
                        init = false;
                    } else {
                        // Both flags are set only for real user page turns, never for the initial
                        // jump.
                        pageChangedInDuration = true;
                        pageChanged = true;


                        // The first user page turn dismisses whichever direction hint is still
                        // showing.
                        if (mViewDirectionHintLTR.getVisibility() == View.VISIBLE || mViewDirectionHintRTL.getVisibility() == View.VISIBLE) {
                            fixedLayout_showDirectionHint(false);
                        }
                        if (viewPagerLimitCount < 2 ){

                        }
                    }
                    // Direction 1 lays the pages out reversed, so the book's last page is pager
                    // index 0. Reaching the last page opens finish mode, except for preview books.
                    // The early return skips the progress, spine and bookmark updates.
                    if (epubManager.bookDirection == 1) {
                        if (currentPage == 0 && !currentBook.isPreviewBook) {
                            startReadingFinishedMode();
                            return;
                        }
                        // Example with 10 pages: index 9 (the first page) gives 1/10 and seek bar
                        // 1, and index 1 gives 9/10 and seek bar 9.
                        readerManager.readerProgress = (float) (paginationList.size() - currentPage) / paginationList.size();
                        mSeekBarPagination.setProgress(paginationList.size() - currentPage);
                    } else {
                        if (currentPage == (paginationList.size() - 1) && !currentBook.isPreviewBook) {
                            startReadingFinishedMode();
                            return;
                        }
                        // Example with 10 pages: index 0 gives 1/10 and index 8 gives 9/10, while
                        // the seek bar gets the 0-based index.
                        readerManager.readerProgress = (float) (currentPage + 1) / paginationList.size();
                        mSeekBarPagination.setProgress(currentPage);
                    }

                    MooPagination page = paginationList.get(position);
                    // Layout 0 always takes the center spine. Layout 1 tries center, then left,
                    // then right, with -1 meaning that slot is empty. Any other layout keeps the
                    // previous currentSpine.
                    if (readerManager.readerLayout == 0) {
                        currentSpine = page.centerSpine;
                    } else if (readerManager.readerLayout == 1) {
                        if (page.centerSpine != -1) {
                            currentSpine = page.centerSpine;
                        } else if (page.leftSpine != -1) {
                            currentSpine = page.leftSpine;
                        } else {
                            currentSpine = page.rightSpine;
                        }
                    }
                    readerManager.getCurrentCFI("", currentSpine, MooBookItem.bookContentList.get(currentSpine).title);
                    setBookmark(paginationList.get(currentPage).hasBookmark);
                }
           }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Runs after the adapter and listener are attached. The selection it causes, if any, is
        // the one the init flag swallows.
        fixedLayout_jumpToCurrentSpine();
    }
}
