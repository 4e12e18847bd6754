package com.bratatro.mooreader;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bratatro.mooreader.Adapter.ListViewReaderMoreAdapter;
import com.bratatro.mooreader.Adapter.ListViewReaderSpinnerAdapter;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reader screen that hosts the "more" menu (book info, feedback, tips, version panels) and the
 * fit-type spinner for fixed layouts; it reports to both tip fragments through their interaction
 * listeners.
 */
public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {
    //#=========================================================
    //# Fields
    //#=========================================================
    private MooStringManager mooString = MooStringManager.getInstance();
    /**
     * Starts as an empty book, so menu tracking uses its default BookID and BookTitle until
     * another item is assigned.
     */
    private MooBookItem currentBook = new MooBookItem();
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();


    //#=========================================================
    //# Views
    //#=========================================================

    private CustomTouchViewPager mViewPagerFixedLayout;
    private ObservableWebView mWebViewFixedLayoutScroll;

    private ImageView shadow;
    private ImageView mImageViewBookInfoCover;
    private TextView mTextViewBookInfoBookName;
    private TextView mTextViewBookInfoBookAuthor;
    private TextView mTextViewBookInfoBookPublisher;

    private Button mButtonTipsNext;
    private Button mButtonTipsCancel;
    private ImageView mImageViewTips;

    private EditText mEditTextFeedSubject;
    private EditText mEditTextFeedEmail;
    private EditText mEditTextFeedContent;
    private EditText mEditTextFeedPhoneNum;


    private Button mButtonFeedA;
    private Button mButtonFeedB;
    private Button mButtonFeedC;
    private Button mButtonFeedD;
    private Button mButtonFeedE;
    private Button mButtonFeedF;
    private Button mButtonFeedG;
    private Button mButtonFeedH;
    private Button mButtonFitType;

    private View readerBookInfo;
    private View readerBookVersion;

    private View popupMore;
    private View feedbackWindow;

    private View mViewSpinnerFit;
    private View readerTips;

    //#=========================================================
    //# Objects
    //#=========================================================
    private Typeface iconFont;
    /**
     * Must be set before initView_spinnerMore runs, because the menu background height is computed
     * from it.
     */
    private float density;

    //#=========================================================
    //# Flags
    //#=========================================================

    private Boolean functionOnClick = false;
    /**
     * Set only when a fit choice differs from the current type; this method never clears it.
     */
    private Boolean fixedLayoutFitChanged = false;

    public GoogleAnalytics analytics;

    //#=========================================================
    //# Initialization views
    //#=========================================================

    private void initView_spinnerMore() {
        // Needs density, iconFont, analytics and shadow assigned before it runs; the list click
        // handlers use all of them.
        popupMore = findViewById(R.id.include_popup_more);
        readerBookInfo = findViewById(R.id.include_reader_book_info);
        readerBookVersion = findViewById(R.id.include_reader_version);
        readerTips = findViewById(R.id.include_tips);

        //-------------------------------------------------
        // ReaderMenu => Background height
        //-------------------------------------------------
        ImageView mImageViewMore = (ImageView) findViewById(R.id.imageView_more_background);
        // The same params object is changed below, so the new height applies to the instance
        // already attached to the view.
        ViewGroup.LayoutParams params = mImageViewMore.getLayoutParams();
        mImageViewMore.setLayoutParams(params);

        // The +0.5f rounds dp to the nearest pixel: 155dp at density 2.0 gives 310.5, which
        // becomes 310; 205dp at 1.5 gives 308. Non-default users get a taller panel and also get
        // the extra feedback entry in the list built below.
        if(currentUser.isDefaultUser()) {
            params.height = (int) (155 * density + 0.5f);
        }else{
            params.height = (int) (205 * density + 0.5f);
        }

        //-------------------------------------------------
        // ReaderMenu => Tips / Book Info
        //-------------------------------------------------

        mButtonTipsNext = (Button) findViewById(R.id.button_tips_next);
        mButtonTipsCancel = (Button) findViewById(R.id.button_tips_cancel);
        Button mButtonTipsQuit = (Button) findViewById(R.id.button_tips_quit);
        mImageViewTips = (ImageView) findViewById(R.id.imageView_tips);

        // Tips always open on the first tip image.
        mImageViewTips.setBackgroundResource(R.drawable.t1);

        mButtonTipsNext.setText("下一則");
        mButtonTipsCancel.setText("略過");
        mButtonTipsQuit.setTypeface(iconFont);
        // This glyph only renders in iconFont, so the typeface is set first; the book info and
        // version close buttons below use the same pairing.
        mButtonTipsQuit.setText("\ue60c");

        mButtonTipsNext.setOnClickListener(popupMoreOnClick);
        mButtonTipsQuit.setOnClickListener(popupMoreOnClick);
        mButtonTipsCancel.setOnClickListener(popupMoreOnClick);

        mImageViewBookInfoCover = (ImageView) findViewById(R.id.imageView_bookimg_background);

        mTextViewBookInfoBookName = (TextView) findViewById(R.id.textView_bookinfo_bookname);
        mTextViewBookInfoBookAuthor = (TextView) findViewById(R.id.textView_bookinfo_author);
        mTextViewBookInfoBookPublisher = (TextView) findViewById(R.id.textView_bookinfo_publisher);
        Button mButtonBookInfoCancel = (Button) findViewById(R.id.button_bookinfo_cancel);
        Button mButtonBookVersionCancel = (Button) findViewById(R.id.button_version_cancel);

        TextView mTextViewBookVersion = (TextView) findViewById(R.id.textView_version_version);
        TextView mTextViewBookUpdate = (TextView) findViewById(R.id.textView_version_update);

        // Keep this text in step with the setAppVersion value sent with every tracked screen
        // below.
        mTextViewBookVersion.setText("目前版本：1.12.18");
        mTextViewBookUpdate.setText("修正無法登入問題Android 版本與機型眾多，如果您在使用上有任何問題，請登入後使用『意見回饋』。\n亦可透過E-MAIL與我們聯絡：contact@mail.example，我們會盡力處理您的問題。");


        mButtonBookInfoCancel.setTypeface(iconFont);
        mButtonBookVersionCancel.setTypeface(iconFont);

        mButtonBookInfoCancel.setText("\ue60c");
        mButtonBookVersionCancel.setText("\ue60c");


        //-------------------------------------------------
        // ReaderMenu => Feedback
        //-------------------------------------------------
        feedbackWindow = findViewById(R.id.include_feedback);

        TextView mTextViewFeedbackTitle = (TextView) findViewById(R.id.textView_feedback_title);
        TextView mTextViewFeedbackEmail = (TextView) findViewById(R.id.textView_feedback_email);

        mButtonFeedA = (Button) findViewById(R.id.button_feedback_a);
        mButtonFeedB = (Button) findViewById(R.id.button_feedback_b);
        mButtonFeedC = (Button) findViewById(R.id.button_feedback_c);
        mButtonFeedD = (Button) findViewById(R.id.button_feedback_d);
        mButtonFeedE = (Button) findViewById(R.id.button_feedback_e);
        mButtonFeedF = (Button) findViewById(R.id.button_feedback_f);
        // G and H are submit and cancel, not feedback types; all eight share one click listener.
        mButtonFeedG = (Button) findViewById(R.id.button_feedback_send);
        mButtonFeedH = (Button) findViewById(R.id.button_feedback_cancel);

        mButtonFeedA.setOnClickListener(feedbackButtonClick);
        mButtonFeedB.setOnClickListener(feedbackButtonClick);
        mButtonFeedC.setOnClickListener(feedbackButtonClick);
        mButtonFeedD.setOnClickListener(feedbackButtonClick);
        mButtonFeedE.setOnClickListener(feedbackButtonClick);
        mButtonFeedF.setOnClickListener(feedbackButtonClick);
        mButtonFeedG.setOnClickListener(feedbackButtonClick);
        mButtonFeedH.setOnClickListener(feedbackButtonClick);

        mButtonFeedA.setText(mooString.str(R.string.FEEDBACK_TYPE_ERROR));
        mButtonFeedB.setText(mooString.str(R.string.FEEDBACK_TYPE_FLOW));
        mButtonFeedC.setText(mooString.str(R.string.FEEDBACK_TYPE_FUNCTION));
        mButtonFeedD.setText(mooString.str(R.string.FEEDBACK_TYPE_QUESTION));
        mButtonFeedE.setText(mooString.str(R.string.FEEDBACK_TYPE_LINK));
        mButtonFeedF.setText(mooString.str(R.string.FEEDBACK_TYPE_MISC));
        mButtonFeedG.setText(mooString.str(R.string.DIALOG_SUBMIT_BUTTON));
        mButtonFeedH.setText(mooString.str(R.string.DIALOG_CANCEL_BUTTON));

        mTextViewFeedbackTitle.setText(mooString.str(R.string.FEEDBACK_LABEL_SUBJECT));
        mTextViewFeedbackEmail.setText(mooString.str(R.string.FEEDBACK_LABEL_EMAIL));

        mEditTextFeedSubject = (EditText) findViewById(R.id.editText_feedback_title);
        mEditTextFeedEmail = (EditText) findViewById(R.id.editText_feedback_email);
        mEditTextFeedContent = (EditText) findViewById(R.id.editText_feedback_content);
        mEditTextFeedPhoneNum = (EditText) findViewById(R.id.editText_feedback_phone_num);

        // Type A (error) starts highlighted, matching the error title prefilled in the subject
        // below.
        mButtonFeedA.setBackground(ContextCompat.getDrawable(this, R.drawable.button_pure_blue));
        mButtonFeedA.setTextColor(ContextCompat.getColor(this, R.color.white));

        // Subject is the error title in brackets, e.g. "[<error title>]".
        mEditTextFeedSubject.setText("[" + mooString.str(R.string.FEEDBACK_TITLE_ERROR) + "]");
        mEditTextFeedEmail.setText(MooUserManager.EmailAdress);
        ScrollView mScrollViewFeedbackPopup = (ScrollView) findViewById(R.id.scrollView_feedback);
        // A touch on the outer scroll view gives interception back to the parent. Returning false
        // leaves normal scrolling in place.
        mScrollViewFeedbackPopup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                findViewById(R.id.editText_feedback_content).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Stops the enclosing ScrollView from taking the drag, so the content field can scroll its
        // own text. Returning false keeps the field's default touch handling.
        mEditTextFeedContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        mButtonBookInfoCancel.setOnClickListener(popupMoreOnClick);
        mButtonBookVersionCancel.setOnClickListener(popupMoreOnClick);

        //-------------------------------------------------
        // ReaderMenu
        //-------------------------------------------------
        ListView mListViewPopupMore = (ListView) findViewById(R.id.listView_more);
        // Positions differ by user type. A default user sees three entries (info, tips, version),
        // so position 1 is tips and 2 is version. Others see four, where 1 is feedback, 2 is tips
        // and 3 is version. The switch below depends on this order.
        String[] more = {"書籍資訊","意見回饋","使用秘訣","版本資訊"};
        String[] more_default = {"書籍資訊","使用秘訣","版本資訊"};

        ArrayList<String> moreList = new ArrayList<String>();
        // Default users never get the feedback entry.
        if(currentUser.isDefaultUser()){
            for(String  s:more_default){
                moreList.add(s);
            }
        }else{
            for(String  s:more){
                moreList.add(s);
            }
        }

        // The adapter gets the application context, not the activity.
        mListViewPopupMore.setAdapter(new ListViewReaderMoreAdapter(getApplicationContext(), moreList));
        mListViewPopupMore.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Each case hides the menu and sets functionOnClick before it opens a panel.
                switch (position) {
                    case 0:
                        //--------- 書籍資訊 -----------//
                        Tracker mTracker = analytics.newTracker("UA-XXXXXXXX-X");
                        mTracker.enableAdvertisingIdCollection(true);
                        // Screen name example: "Reader - 書籍資訊: <BookID> / <BookTitle>(試讀)". The
                        // suffix is added only for preview books.
                        mTracker.setScreenName("Reader - 書籍資訊: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                        mTracker.setAppVersion("1.12.18");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                        functionOnClick = true;
                        popupMore.setVisibility(View.INVISIBLE);

                        // The shadow is hidden and then shown again. Its click listener is
                        // replaced each time, so a tap on it closes only the panel opened last.
                        shadow.setVisibility(View.GONE);
                        readerBookInfo.setVisibility(View.VISIBLE);

                        shadow.setVisibility(View.VISIBLE);
                        shadow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                functionOnClick = true;
                                shadow.setVisibility(View.INVISIBLE);
                                readerBookInfo.setVisibility(View.INVISIBLE);

                            }
                        });
                        break;
                    // Position 1 means tips for default users and feedback for everyone else.
                    case 1:
                        //--------- 意見回饋 / 使用秘訣 -----------//
                        functionOnClick = true;
                        popupMore.setVisibility(View.INVISIBLE);

                        shadow.setVisibility(View.GONE);

                        // Tips open through showAppTips, which shows no shadow and adds no shadow
                        // listener here.
                        if (currentUser.isDefaultUser()) {
                            //--------- 使用秘訣 -----------//
                            Tracker mTracker2 = analytics.newTracker("UA-XXXXXXXX-X");
                            mTracker2.enableAdvertisingIdCollection(true);
                            mTracker2.setScreenName("Reader - 使用秘訣: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                            mTracker2.setAppVersion("1.12.18");
                            mTracker2.send(new HitBuilders.ScreenViewBuilder().build());

                            showAppTips(false);

                        } else {
                            //--------- 意見回饋 -----------//
                            Tracker nTracker2 = analytics.newTracker("UA-XXXXXXXX-X");
                            nTracker2.enableAdvertisingIdCollection(true);
                            nTracker2.setScreenName("Reader - 意見回饋: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                            nTracker2.setAppVersion("1.12.18");
                            nTracker2.send(new HitBuilders.ScreenViewBuilder().build());

                            // 意見回饋
                            feedbackWindow.setVisibility(View.VISIBLE);
                            shadow.setVisibility(View.VISIBLE);
                            shadow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    functionOnClick = true;
                                    shadow.setVisibility(View.INVISIBLE);
                                    feedbackWindow.setVisibility(View.INVISIBLE);
                                }
                            });


                        }
                        break;
                    // Position 2 means version for default users and tips for everyone else.
                    case 2:
                        //--------- 版本資訊 / 使用秘訣 -----------//
                        functionOnClick = true;
                        popupMore.setVisibility(View.INVISIBLE);
                        shadow.setVisibility(View.GONE);

                        // This branch matches case 3, because a default user's list has no fourth
                        // entry.
                        if (currentUser.isDefaultUser()) {

                            //--------- 版本資訊 -----------//
                            Tracker nTracker = analytics.newTracker("UA-XXXXXXXX-X");
                            nTracker.enableAdvertisingIdCollection(true);
                            nTracker.setScreenName("Reader - 版本資訊: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                            nTracker.setAppVersion("1.12.18");
                            nTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            // 版本資訊
                            readerBookVersion.setVisibility(View.VISIBLE);
                            shadow.setVisibility(View.VISIBLE);
                            shadow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    functionOnClick = true;
                                    shadow.setVisibility(View.INVISIBLE);
                                    readerBookVersion.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else {

                            //--------- 使用秘訣 -----------//
                            Tracker nTracker = analytics.newTracker("UA-XXXXXXXX-X");
                            nTracker.enableAdvertisingIdCollection(true);
                            nTracker.setScreenName("Reader - 使用秘訣: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                            nTracker.setAppVersion("1.12.18");
                            nTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            showAppTips(false);

                        }
                        break;
                    // Reached only by non-default users, whose list has four entries.
                    case 3:
                        //--------- 版本資訊 -----------//
                        Tracker nTracker2 = analytics.newTracker("UA-XXXXXXXX-X");
                        nTracker2.enableAdvertisingIdCollection(true);
                        nTracker2.setScreenName("Reader - 版本資訊: " + currentBook.BookID + " / " + currentBook.BookTitle + (currentBook.isPreviewBook ? "(試讀)" : ""));
                        nTracker2.setAppVersion("1.12.18");
                        nTracker2.send(new HitBuilders.ScreenViewBuilder().build());

                        functionOnClick = true;
                        popupMore.setVisibility(View.INVISIBLE);
                        shadow.setVisibility(View.GONE);

                        // 版本資訊
                        readerBookVersion.setVisibility(View.VISIBLE);
                        shadow.setVisibility(View.VISIBLE);
                        shadow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                functionOnClick = true;
                                shadow.setVisibility(View.INVISIBLE);
                                readerBookVersion.setVisibility(View.INVISIBLE);
                            }
                        });
                        break;
                    default:
                        break;
                }

            }
        });


    }

    /**
     * Builds the two-entry fit spinner. Choosing a different fit hides the current page view and
     * rebuilds the reader.
     */
    private void initView_spinnerFixedLayoutFitType() {
        mViewSpinnerFit = findViewById(R.id.include_spinner_fit);
        ListView mListViewSpinnerFit = (ListView) findViewById(R.id.listView_spinner_fit);

        // Parallel arrays: icon[i] pairs with more[i], so both must keep the same length and
        // order. Icons are drawable names held as strings.
        String[] icon = {"icon_fit_height_gray", "icon_fit_width_gray"};
        String[] more = {"對齊高度", "對齊寬度"};

        ArrayList<HashMap<String, String>> result = new ArrayList<>();

        for (int index = 0; index < more.length; index++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("icon", icon[index]);
            item.put("title", more[index]);
            result.add(item);
        }



        // Each row is a map keyed "icon" and "title", the keys the adapter reads.
        ListViewReaderSpinnerAdapter spinnerAdapter = new ListViewReaderSpinnerAdapter(this, result);

        mListViewSpinnerFit.setAdapter(spinnerAdapter);

        mListViewSpinnerFit.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                // Row 0 (fit height) maps to readerFitType 2, and row 1 (fit width) maps to 1.
                switch (position) {
                    case 0:
                        // The flag and icon change only when the type actually differs.
                        if (readerManager.readerFitType != 2) {
                            fixedLayoutFitChanged = true;
                            readerManager.readerFitType = 2;
                            mButtonFitType.setBackground(ContextCompat.getDrawable(ReaderActivity.this, R.drawable.icon_fit_height_blue));
                        }
                        break;
                    case 1:
                        if (readerManager.readerFitType != 1) {
                            fixedLayoutFitChanged = true;
                            readerManager.readerFitType = 1;
                            mButtonFitType.setBackground(ContextCompat.getDrawable(ReaderActivity.this, R.drawable.icon_fit_width_blue));
                        }
                        break;
                    default:
                        break;
                }

                // The spinner and shadow close only on this path. If the flag is still false,
                // choosing the current type leaves the spinner open.
                if (fixedLayoutFitChanged) {

                    mViewSpinnerFit.setVisibility(View.GONE);
                    shadow.setVisibility(View.GONE);

                    // readerLayout 2 uses the scrolling web view; any other value uses the view
                    // pager. Either may be null, so each is checked before hiding.
                    if (readerManager.readerLayout == 2) {
                        if (mWebViewFixedLayoutScroll != null)
                            mWebViewFixedLayoutScroll.setVisibility(View.GONE);

                    } else {
                        if (mViewPagerFixedLayout != null)
                            mViewPagerFixedLayout.setVisibility(View.GONE);
                    }

                    // The function bar is handled before startReader rebuilds the page with the
                    // new readerFitType.
                    callFunctionBar();
                    // 重新渲染
                    startReader();

                }

            }
        });
    }

}
