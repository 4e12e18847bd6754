package com.bratatro.mooreader;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.CustomTouchViewPager;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooSyncManager;
import com.bratatro.mooreader.Utils.MyFloatView;
import java.util.ArrayList;

public class ReaderActivity extends AppCompatActivity
        implements AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener {
    public static Boolean isPreviewButtonClickable = true;

    public GoogleAnalytics analytics;

    private MooStringManager mooString = MooStringManager.getInstance();

    private MooBookItem currentBook = new MooBookItem();
    private MooHighLights currentHighlight;

    //** 閱讀結束後顯示 **
    private View finishPage1;
    private View finishPage2;
    private View finishPage3;

    private Button mButtonClosingRemark;
    private EditText mEditTextClosingRemark;
    private EditText mEditTextFeedSubject;
    private EditText mEditTextFeedEmail;
    private EditText mEditTextFeedContent;

    private CustomTouchViewPager mViewPagerFixedLayout;

    private MooEpubManager epubManager = MooEpubManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();

    private MooSyncManager syncManager = MooSyncManager.getInstance();

    // 用來放大縮小圖片的Matrix
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    // 放大縮小圖片的模式: 0 = 無, 1 = 拖曳, 2 = 縮放
    private int imageMode = 0;

    // 負責縮放圖片
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    // 負責圖片旋轉
    private float d = 0f;
    private float newRot = 0f;
    // 多點觸控
    private float[] lastEvent = null;

    // 雙頁
    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();

    // Feedback
    private String feedbackType = "ERROR";

    private int tipsCount = 0;
    /**
     * When true, single-page reflowable books use tempPaginationList instead of paginationList.
     * onRestart checks whichever one this selects.
     */
    private Boolean useTempPagination = true;

    private Boolean functionOnClick = false;

    private Boolean readingFinishedMode = false;

    //** Background Service Settings
    private WindowManager wm = null;
    private MyFloatView myFV = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_main_drawer);

        openDatabase();
        initClasses();
        initView();
        prepareBookItem();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onRestart");

        // 確認 currentBook & paginationList 的內容正常
        boolean isReflowable = false, isFixedLayout = false;
        if (MooEpubManager.bookType == 0) {
            // reflowable
            isReflowable = true;
        }
        if (MooEpubManager.bookType == 1)  {
            // fix-layout
            isFixedLayout = true;
        }

        boolean isDoubleLayout = false;
        if (readerManager.readerLayout == 2) isDoubleLayout = true;

        // The book is reloaded if it is empty, or if the page list used by the current mode is
        // empty. Single-page reflowable books check the temp list or the main list depending on
        // useTempPagination. Fixed layout checks the main list for single page, or for double page
        // only when isDoubleScroll is set. Double-page reflowable books never force a reload here.
        if (currentBook == null || currentBook.bookContentList.size() == 0
                || (isReflowable && !isDoubleLayout && useTempPagination && tempPaginationList.size() == 0)
                || (isReflowable && !isDoubleLayout && !useTempPagination && paginationList.size() == 0)
                || (isFixedLayout && !isDoubleLayout && paginationList.size() == 0)
                || (isFixedLayout && isDoubleLayout && readerManager.isDoubleScroll && paginationList.size() == 0)) {
            prepareBookItem();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onStart");

        ///////////////////////////////////////////////////////////
        // 使用 GA 送出閱讀紀錄
        ///////////////////////////////////////////////////////////
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30);
        analytics = GoogleAnalytics.getInstance(this);

        // A new tracker is made on every start, so each return to the activity sends one more
        // screen view. Preview books get a suffix on the screen name.
        Tracker mTracker = analytics.newTracker("UA-00000000-0");
        mTracker.setScreenName("Reading: " + currentBook.BookID + " / " + currentBook.BookTitle
                + (currentBook.isPreviewBook ? "(試讀)" : ""));
        mTracker.setAppVersion("1.12.18");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * 關閉語音
     */
    @Override
    protected void onPause() {
        super.onPause();

        /*********** 停止播放有聲書 ***************/
        if (myFV != null) {
            myFV.colseMediaPlayer();
            if (wm != null) {
                wm.removeView(myFV);
            }
            // The player is closed before its floating view is removed. isPlaying is cleared even
            // when there is no window manager to remove the view from.
            isPlaying = false;
		}
        /*******************************/

        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onPause");
        // This static flag is false from pause until stop. It is shared by every ReaderActivity
        // instance, not just this one.
        isPreviewButtonClickable = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MooDefine.DEBUG) Log.d("ReaderActivity", "onStop");
        isPreviewButtonClickable = true;
    }

    /////////////////////
    // Click Functions //
    /////////////////////

    ///////////////////////
    // Reading Finished //
    ///////////////////////
    private View.OnClickListener readingFinishedOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_finish1_a:
                case R.id.textView_finish1_t1:
                case R.id.button_finish2_a:
                case R.id.textView_finish2_t1:
                case R.id.button_finish3_a:
                case R.id.textView_finish3_t1:
                    // 離開閱讀結束
                finishPage1.setVisibility(View.GONE);
                finishPage2.setVisibility(View.GONE);
                finishPage3.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(finishPage2.getWindowToken(), 0);

                readingFinishedMode = false;
                functionOnClick = true;

                if (MooEpubManager.bookType == 1 && readerManager.readerLayout != 2) {
                    if (epubManager.bookDirection == 0) {
                        // This jump only applies to single-page fixed layout. Direction 0 goes to
                        // the second-to-last item, e.g. with 10 pages it goes to item 8; any other
                        // direction goes to item 1.
                        mViewPagerFixedLayout.setCurrentItem(paginationList.size() - 2);
                    } else {
                        mViewPagerFixedLayout.setCurrentItem(1);
                    }
                }
                break;

            case R.id.button_finish:
                if (readerManager.haveNetworkConnection()) {

                    finishPage1.setVisibility(View.GONE);
                    finishPage2.setVisibility(View.VISIBLE);
                    // Three stars is the starting rating sent with the first putReading call (mode
                    // 0). The star buttons later overwrite it, and send uses mode 1.
                    currentBook.RATING = 3;
                    syncManager.putReading(currentBook, 0);
                } else {
                    alertDialog("抱歉！本功能需要連上網路方能使用。");
                }
                break;
            case R.id.button_finish2_send:
                finishPage2.setVisibility(View.GONE);
                currentBook.CLOSING_REMARK = mEditTextClosingRemark.getText().toString();


                syncManager.putReading(currentBook, 1);
                showReadingFinalPage();

                InputMethodManager imm2 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(mEditTextClosingRemark.getWindowToken(), 0);

                break;
            case R.id.button_star1:
                currentBook.RATING = 1;
                setButtonStar(1);
                break;
            case R.id.button_star2:
                currentBook.RATING = 2;
                setButtonStar(2);
                break;
            case R.id.button_star3:
                currentBook.RATING = 3;
                setButtonStar(3);
                break;
            case R.id.button_star4:
                currentBook.RATING = 4;
                setButtonStar(4);
                break;
            case R.id.button_star5:
                currentBook.RATING = 5;
                setButtonStar(5);
                break;
            case R.id.button_closing_remark:
                if (mEditTextClosingRemark.getVisibility() == View.GONE) {

                    mEditTextClosingRemark.setVisibility(View.VISIBLE);
                    mButtonClosingRemark.setTextColor(ContextCompat.getColor(ReaderActivity.this, R.color.mooblue));
                    mButtonClosingRemark.setBackground(ContextCompat.getDrawable(ReaderActivity.this, R.drawable.button_blue_border));
                } else {
                    // Hiding the remark box also clears its text, so a remark the user backed out
                    // of is not picked up when sending.
                    mEditTextClosingRemark.setVisibility(View.GONE);
                    mEditTextClosingRemark.setText("");
                    mButtonClosingRemark.setTextColor(ContextCompat.getColor(ReaderActivity.this, R.color.gray_9b9b9b));
                    mButtonClosingRemark.setBackground(ContextCompat.getDrawable(ReaderActivity.this, R.drawable.button_gray_border));
                    InputMethodManager imm3 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm3.hideSoftInputFromWindow(mEditTextClosingRemark.getWindowToken(), 0);
                }
                break;
            case R.id.button_rewrite_closing_remark:
                setButtonStar(currentBook.RATING);
                if (readerManager.haveNetworkConnection()) {
                    // A stored remark of the literal text "null" is treated the same as no remark,
                    // so the box is not filled with it.
                    if (currentBook.CLOSING_REMARK != null && !currentBook.CLOSING_REMARK.equals("null")) {
                        mButtonClosingRemark.setVisibility(View.INVISIBLE);
                        mEditTextClosingRemark.setVisibility(View.VISIBLE);
                        mEditTextClosingRemark.setText(currentBook.CLOSING_REMARK);
                    }
                    finishPage3.setVisibility(View.GONE);
                    finishPage2.setVisibility(View.VISIBLE);
                } else {
                    alertDialog("抱歉！本功能需要連上網路方能使用。");
                }
                break;
                default:
                    break;
            }   // End of switch()
        }
    }; // End of readingFinishedOnClick


    /////////////////////////////
    // Popup - 書籍資訊, 版權 //
    /////////////////////////////
    private View readerBookInfo;
    private View readerBookVersion;
    private ImageView shadow;
    private Button mButtonTipsCancel;
    private Button mButtonTipsNext;

    private ImageView mImageViewTips;
    private View readerTips;

    private View.OnClickListener popupMoreOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            functionOnClick = true;

            switch (v.getId()) {
                case R.id.button_bookinfo_cancel:
                    readerBookInfo.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.GONE);
                    break;

                case R.id.button_version_cancel:
                    readerBookVersion.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.GONE);
                    break;

                case R.id.button_tips_cancel:
                case R.id.button_tips_quit:
                    tipsCount = 0;
                    mButtonTipsCancel.setVisibility(View.VISIBLE);
                    mButtonTipsNext.setText("下一則");
                    mImageViewTips.setBackgroundResource(R.drawable.t1);
                    readerTips.setVisibility(View.INVISIBLE);
                    shadow.setVisibility(View.GONE);
                    break;

                case R.id.button_tips_next:
                    // tipsCount runs from 0 to 7. While t1 is shown it is 0, so tipPic[tipsCount]
                    // picks the next image t2…t8. At 7 the last tip is showing, and the next press
                    // takes the else branch, which resets to t1 and closes.
                    if (tipsCount < 7) {
                        String tipPic[] = {"t2", "t3", "t4", "t5", "t6", "t7", "t8"};
                        int drawableID = getResources().getIdentifier(tipPic[tipsCount],
                                "drawable", getPackageName());
                        mImageViewTips.setBackgroundResource(drawableID);
                        tipsCount++;
                        // On the last tip the cancel button is hidden and the next button
                        // finishes. The only way out is the reset branch below.
                        if (tipsCount == 7) {
                            mButtonTipsCancel.setVisibility(View.INVISIBLE);
                            mButtonTipsNext.setText("完成");
                        }
                    } else {
                        tipsCount = 0;
                        mButtonTipsCancel.setVisibility(View.VISIBLE);
                        mButtonTipsNext.setText("下一則");
                        mImageViewTips.setBackgroundResource(R.drawable.t1);
                        readerTips.setVisibility(View.INVISIBLE);
                        shadow.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };


    //////////////
    // Feedback //
    //////////////
    private View feedbackWindow;
    private Button mButtonFeedA;
    private Button mButtonFeedB;
    private Button mButtonFeedC;
    private Button mButtonFeedD;
    private Button mButtonFeedE;
    private Button mButtonFeedF;
    private Button mButtonFeedG;
    private Button mButtonFeedH;

    private View.OnClickListener feedbackButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            functionOnClick = true;

            switch (v.getId()) {

                case R.id.button_feedback_a:
                    feedbackButtonClick(mButtonFeedA, 0);
                    feedbackType = "ERROR";
                    // Buttons a and f both send the "ERROR" type. ERROR is also the value used
                    // when no type button was pressed.
                    break;
                case R.id.button_feedback_b:
                    feedbackButtonClick(mButtonFeedB, 1);
                    feedbackType = "FLOW";
                    break;
                case R.id.button_feedback_c:
                    feedbackButtonClick(mButtonFeedC, 2);
                    feedbackType = "FUNCTION_ERROR";
                    break;
                case R.id.button_feedback_d:
                    feedbackButtonClick(mButtonFeedD, 3);
                    feedbackType = "QUESTION";
                    break;
                case R.id.button_feedback_e:
                    feedbackButtonClick(mButtonFeedE, 4);
                    feedbackType = "404";
                    break;
                case R.id.button_feedback_f:
                    feedbackButtonClick(mButtonFeedF, 5);
                    feedbackType = "ERROR";
                    break;
                case R.id.button_feedback_send:
                    // 欄位檢查未通過時保留回饋視窗
                    if (readerManager.haveNetworkConnection()) {
                        if (mEditTextFeedSubject.getText().toString().equals("")) {
                            alertDialog(mooString.str(R.string.HINT_FEEDBACK_EMPTY_SUBJECT));
                            break;
                        } else if (mEditTextFeedEmail.getText().toString().equals("")) {
                            alertDialog(mooString.str(R.string.HINT_FEEDBACK_EMPTY_EMAIL));
                            break;
                        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEditTextFeedEmail.getText().toString()).matches()) {
                            alertDialog(mooString.str(R.string.HINT_FEEDBACK_WRONG_EMAIL));
                            break;
                        } else if (mEditTextFeedContent.getText().toString().equals("")) {
                            alertDialog(mooString.str(R.string.HINT_FEEDBACK_EMPTY_COMMENT));
                            break;
                        } else {
                            postFeedback(feedbackType, currentBook, currentHighlight);
                        }
                    } else {
                        alertDialog("抱歉！本功能需要連上網路方能使用。");
                    }
                    shadow.setVisibility(View.GONE);
                    feedbackWindow.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mButtonFeedG.getWindowToken(), 0);
                    break;
                case R.id.button_feedback_cancel:
                    shadow.setVisibility(View.GONE);
                    feedbackWindow.setVisibility(View.GONE);
                    InputMethodManager imm1 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm1.hideSoftInputFromWindow(mButtonFeedH.getWindowToken(), 0);
                    break;
            }
        }
    }; // End of feedbackButtonClick


    //////////////
    // Footnote //
    //////////////
    private View readerFootnote;
    private View.OnClickListener footnoteOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_footnote_cancel:
                    functionOnClick = true;
                    readerFootnote.setVisibility(View.GONE);
                    shadow.setVisibility(View.GONE);
                    break;
            }
        }
    };

    // 圖片的 OnTouchListener
    private View.OnTouchListener imageTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView ivFixedLayout = (ImageView) v;
            // Masking strips the pointer-index bits, so a second finger's down or up event matches
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP whatever its index.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Each gesture starts from a snapshot of the current matrix. Later moves
                    // rebuild from this snapshot instead of adding to the last frame, so small
                    // errors never pile up.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    imageMode = 1;
                    lastEvent = null;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch only starts when the two fingers are more than 10 px apart. This
                    // keeps the later newDist / oldDist ratio from blowing up near zero.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        imageMode = 2;
                    }
                    // The finger positions are stored even when the pinch threshold was not met. A
                    // non-null lastEvent is one of the conditions for rotation.
                    lastEvent = new float[4];
                    lastEvent[0] = event.getX(0);
                    lastEvent[1] = event.getX(1);
                    lastEvent[2] = event.getY(0);
                    lastEvent[3] = event.getY(1);
                    d = rotation(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends both drag and zoom. The remaining finger does
                    // nothing until a new ACTION_DOWN takes a fresh snapshot.
                    imageMode = 0;
                    lastEvent = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (imageMode == 1) {
                        // A drag offset is measured from the touch-down point, e.g. down at
                        // (100,200) and now at (130,180) gives a shift of (30,-20) from the
                        // snapshot.
                        matrix.set(savedMatrix);
                        float dx = event.getX() - start.x;
                        float dy = event.getY() - start.y;
                        matrix.postTranslate(dx, dy);
                    } else if (imageMode == 2) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // The scale is relative to the pinch start, not the previous move,
                            // e.g. oldDist 100 and newDist 150 give 1.5 times the snapshot,
                            // centred on the midpoint.
                            float scale = (newDist / oldDist);
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }
                        // Rotation runs only while exactly three pointers are down. It is applied
                        // after the scale, so the scale values read below already include this
                        // move's zoom.
                        if (lastEvent != null && event.getPointerCount() == 3) {
                            newRot = rotation(event);
                            float r = newRot - d;
                            float[] values = new float[9];
                            matrix.getValues(values);
                            float tx = values[2];
                            float ty = values[5];
                            float sx = values[0];
                            // The pivot is the view centre under the current scale and
                            // translation, e.g. width 400 and sx 1.5 give xc = 300 past tx. The
                            // integer halving drops the odd pixel, so 401 gives 200. The height is
                            // also multiplied by sx.
                            float xc = (ivFixedLayout.getWidth() / 2) * sx;
                            float yc = (ivFixedLayout.getHeight() / 2) * sx;
                            matrix.postRotate(r, tx + xc, ty + yc);
                        }
                    }
                    break;
            }

            // The matrix is reapplied on every event, and returning true consumes the event.
            // Consuming ACTION_DOWN is what lets the view receive the moves that follow.
            ivFixedLayout.setImageMatrix(matrix);
            return true;
        }
    };

    //////////////////
    // Test Mp3 //
        //////////////////
        private boolean isPlay = false;
        private boolean isPlaying = false;
}
