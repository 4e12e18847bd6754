package com.bratatro.mooreader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.internal.libs.utils.CipherUtils;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooOverScrollManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooServerManager;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {

    /**
     * Managers
     */
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private MooOverScrollManager overScrollManager = MooOverScrollManager.getInstance();
    private MooServerManager serverManager = MooServerManager.getInstance();

    /**
     * Touch
     */
    private Matrix matrix = new Matrix();
    private float d = 0f;
    private int screenWidth, screenHeight;
    private float density;

    /**
     * Android Stuff
     */
    private ImageView shadow;
    private ImageView mImageViewZoom;
    private View zoomingImage;
    private View readerFootnote;
    private TextView mTextViewFootnoteContent;
    private Bitmap mZoomBitmap;
    private ObservableWebView mWebView1;
    private SeekBar mSeekBarPagination;

    /**
     * Temporary List
     */
    private ArrayList<MooColumnCount> tempColumnList = new ArrayList<MooColumnCount>();
    private ArrayList<MooCFI> bookmarkPositionListTemp = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkPositionListPage = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> bookmarkPositionListForScroll = new ArrayList<MooCFI>();
    private ArrayList<MooCFI> highlightPositionListTemp = new ArrayList<MooCFI>();


    /**
     * Book Info
     */
    private int currentSpine = 0;
    private int currentPage = 0;
    private String IdPath = "";
    private int CFIJumpPosition = -1;
    /**
     * This height is stored in device pixels, converted with density the same way as scroll
     * positions.
     */
    private int webViewContentHeight = 0;

    /**
     * Status
     */
    private int pageStartPosition = 0;
    private Boolean paginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean useTempPagination = true;
    private Boolean pageChanged = false;
    private Boolean functionOnClick = false;
    private Boolean pageChangedInDuration = false;
    private Boolean firstStartByPagination = false;
    private Boolean firstStartByTemp = false;
    private Boolean appendTempSpine = false;
    private Boolean insertTempSpine = false;
    private Boolean webViewReload = false;

    private enum TouchAction {
        Default, Down, Up, Move
    }

    /**
     * Android Interface
     */
    public class WebAppInterface {

        /**
         * JavaScript bridge calls arrive on a WebView worker thread. Every handler that touches
         * views or reader state therefore goes through runOnUiThread.
         */
        @JavascriptInterface
        public void getImageSource(final String imgPath) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String imagePath = imgPath;
                    Log.d("ReaderActivity", "run: " + imagePath);
                    try {
                        // Decoding comes before the "../" strip, so percent-encoded sequences are
                        // already plain text when they are removed. If decoding fails, the raw
                        // string is used as is.
                        imagePath = URLDecoder.decode(imagePath, "UTF-8");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (imagePath.contains("../")) {
                        imagePath = imagePath.replace("../", "");

                    }
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", readerManager.bookRootURL + imagePath);
                    File imgFile = new File(readerManager.bookRootURL + imagePath);
                    // The zoom overlay only opens when the file exists and its canonical path lies
                    // under the book root. Otherwise the call does nothing visible.
                    if (imgFile.exists() && isInsideBookRoot(imgFile)) {
                        resetImageZoom();
                        // Encrypted entries are decrypted as a stream with serverManager.KEY.
                        // Other entries are decoded straight from the file.
                        if (serverManager.checkEncryption(imagePath)) {
                            Log.e("ReaderActivity", "需要解密喔");
                            try {
                                mZoomBitmap = BitmapFactory.decodeStream(CipherUtils.decryptToInputStream(imgFile, serverManager.KEY, true, false));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("ReaderActivity", "run: " + e.getMessage());
                            }
                        } else {
                            mZoomBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        }
                        float x = 0, y = 150;
                        mImageViewZoom.setImageBitmap(Bitmap.createScaledBitmap(mZoomBitmap, mZoomBitmap.getWidth(), mZoomBitmap.getHeight(), true));
                        float imgWidth = mImageViewZoom.getDrawable().getIntrinsicWidth();
                        float imgHeight = mImageViewZoom.getDrawable().getIntrinsicHeight();
                        float imgRatio = imgWidth / imgHeight;
                        float imgRatio2 = imgHeight / imgWidth;
                        if (imgHeight >= screenHeight - 300) {
                            Log.d("ReaderActivity", "run: 1");
                            // The scale makes the height exactly screenHeight - 300 and keeps the
                            // aspect ratio. With screen 1080x1920 and image 1000x2000, both
                            // factors are 0.81, giving 810x1620.
                            matrix.postScale(((screenHeight - 300) * imgRatio / imgWidth), (screenHeight - 300) / imgHeight);
                            mImageViewZoom.setImageMatrix(matrix);
                            int widthNew = (int) ((screenHeight - 300) * imgRatio);
                            int heightNew = screenHeight - 300;
                            // This is integer division because both operands are int. With the
                            // numbers above, x = (1080 - 810) / 2 = 135, and y stays at 150.
                            x = (screenWidth - widthNew) / 2;
                        } else if (imgWidth >= screenWidth - 100) {
                            Log.d("ReaderActivity", "run: 2");
                            // The scale makes the width screenWidth - 100 and keeps the aspect
                            // ratio. With screen 1080x1920 and image 1200x600, the factor is
                            // 980/1200, giving about 980x490.
                            matrix.postScale((screenWidth - 100) / imgWidth, ((screenWidth - 100) * imgRatio2) / imgHeight);
                            mImageViewZoom.setImageMatrix(matrix);
                            int widthNew = screenWidth - 100;
                            int heightNew = (int) ((screenWidth - 100) * imgRatio2);
                            Log.d("ReaderActivity", "run: " + widthNew);
                            Log.d("ReaderActivity", "run: " + heightNew);
                            x = 50;
                            // The image is centred vertically with integer division. With the
                            // numbers above, y = (1920 - 490) / 2 = 715, and x is the fixed 50 px
                            // margin.
                            y = (screenHeight - heightNew) / 2;
                            Log.d("ReaderActivity", "run: " + y);
                        } else {
                            Log.d("ReaderActivity", "run: 3");
                            // This branch is reached only when the image is smaller than
                            // screenWidth - 100 and screenHeight - 300. So both tests hold and the
                            // unscaled image is centred on both axes.
                            if (imgWidth < screenWidth) x = (screenWidth - imgWidth) / 2;
                            if (imgHeight < (screenHeight - 150)) y = (screenHeight - imgHeight) / 2;
                        }
                        // postTranslate is applied after the scale, so x and y are in screen
                        // pixels, not in scaled image pixels.
                        matrix.postTranslate(x, y);
                        mImageViewZoom.setImageMatrix(matrix);
                        zoomingImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void popupFootnote(final String content) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    functionOnClick = true;
                    mTextViewFootnoteContent.setText(content);
                    readerFootnote.setVisibility(View.VISIBLE);
                    shadow.setVisibility(View.VISIBLE);
                    // Each popup replaces the shadow's click listener. A tap on the shadow hides
                    // both the footnote and the shadow.
                    shadow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            functionOnClick = true;
                            readerFootnote.setVisibility(View.GONE);
                            shadow.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void jumpToFootnoteId(final String footnoteID) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", ":::Footnote Jump:::" + footnoteID);
                    // In scroll layout the jump happens right away. In the other layouts it is
                    // ignored until pagination is done.
                    if (readerManager.readerLayout == 2) {
                        pageChanged = true;
                        pageChangedInDuration = true;
                        functionOnClick = true;
                        IdPath = footnoteID;
                        scrollWebView(currentSpine, 701, IdPath);
                    } else {
                        if (paginationDone) {
                            pageChanged = true;
                            pageChangedInDuration = true;
                            functionOnClick = true;
                            IdPath = footnoteID;
                            useTempPagination = false;
                            changeSpineLoading = true;
                            loadingTimer();
                            mainWebView(currentSpine, 601, IdPath);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void jumpToOffset(final int offset) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MooDefine.DEBUG) Log.d("ReaderActivity", "Jump To ------->" + offset);
                    // A reload is flagged only on the first pagination-driven start, when the page
                    // start position is 1 and the page sent is 0.
                    if (firstStartByPagination && pageStartPosition == 1 && offset == 0) {
                        webViewReload = true;
                    }
                    if (MooReaderManager.scrollMethod == 0) {
                        int realOffset = 0;
                        if (readerManager.readerLayout == 0) {
                            // The offset is a page index. With pageWidth 1080 and offset 3, the
                            // scroll is 3240 px.
                            realOffset = offset * MooReaderManager.pageWidth;
                        } else if (readerManager.readerLayout == 1) {
                            // Multiplication happens before the integer division by 2. With offset
                            // 3 and pageWidth 1081, this gives 3243 / 2 = 1621. Layouts other than
                            // 0 and 1 leave the offset at 0.
                            realOffset = offset * MooReaderManager.pageWidth/2;
                        }
                        if (realOffset < 0) realOffset = 0;
                        // Above API 18 the scroll happens at once. Otherwise it is stored for
                        // later, and an offset of 0 is not stored at all.
                        if (Build.VERSION.SDK_INT > 18) {
                            mWebView1.scrollTo(realOffset, 0);
                        } else {
                            if (offset > 0) {
                                MooReaderManager.webviewNeedScroll = true;
                                MooReaderManager.webviewScrollPosition = realOffset;
                            }
                        }
                        if (MooDefine.DEBUG)
                            Log.e("ReaderActivity", "Scroll To Native:" + realOffset + "/" + MooReaderManager.pageWidth);
                    } else if (MooReaderManager.scrollMethod == 1) {
                        int realOffsetJS = 0;
                        if (readerManager.readerLayout == 0) {
                            realOffsetJS = offset * MooReaderManager.pageWidthJS;
                        } else if (readerManager.readerLayout == 1) {
                            realOffsetJS = offset * MooReaderManager.pageWidthJS/2;
                        }
                        if (realOffsetJS < 0) realOffsetJS = 0;
                        if (Build.VERSION.SDK_INT > 18) {
                            mWebView1.loadUrl("javascript:window.scrollTo(" + realOffsetJS + "," + 0 + ")");
                        } else {
                            if (offset > 0) {
                                MooReaderManager.webviewNeedScroll = true;
                                MooReaderManager.webviewScrollPositionJS = realOffsetJS;
                            }
                        }
                        if (MooDefine.DEBUG) {
                            Log.e("ReaderActivity", "Scroll To JS:" + realOffsetJS + "/" + MooReaderManager.pageWidthJS );
                        }
                    }
                    // Only the first set flag is handled, and that flag is cleared after its step
                    // runs. The page counter and seek bar are updated only when none is set and
                    // full pagination is in use.
                    if (firstStartByPagination) {
                        checkCurrentPage(offset);
                        paginationReady();
                        firstStartByPagination = false;
                    } else if (firstStartByTemp) {
                        CFIJumpPosition = offset;
                        generateTempPagination();
                        firstStartByTemp = false;
                    } else if (insertTempSpine) {
                        insertOneTempPagination();
                        insertTempSpine = false;
                    } else if (appendTempSpine) {
                        appendOneTempPagination();
                        appendTempSpine = false;
                    } else {
                        if (!useTempPagination) {
                            checkCurrentPagePosition(offset);
                            mSeekBarPagination.setProgress(currentPage);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void scrollToPosition(final int position, final int contentHeight) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MooDefine.DEBUG)
                        Log.d("ReaderActivity", "Scroll To ------->" + position + "/" + contentHeight);
                    // CSS pixels become device pixels, rounded half up. Position 100 at density
                    // 2.625 gives 262.5 + 0.5, truncated to 263.
                    final int realOffset = (int) ((position * density) + .5f);
                    if (Build.VERSION.SDK_INT > 18) {
                        mWebView1.scrollTo(0, realOffset);
                    } else {
                        if (realOffset > 0) {
                            mWebView1.setVisibility(View.VISIBLE);
                            MooReaderManager.webviewNeedScroll = true;
                            MooReaderManager.webviewScrollPosition = realOffset;
                        }
                    }
                    webViewContentHeight = (int) ((contentHeight * density) + .5f);
                    // The scroll seek bar and bookmark icon are refreshed only in scroll layout.
                    if (readerManager.readerLayout == 2) {
                        initScrollSeekBar();
                        checkBookmarkVisible(mWebView1.getScrollY());
                    }
                }
            });
        }

        @JavascriptInterface
        public void bookmarkPositionForScroll(final String bookmarkPositionJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The list is cleared before parsing. Malformed JSON leaves it empty, or
                    // holding the entries parsed before the error.
                    bookmarkPositionListForScroll.clear();
                    try {
                        JSONArray bookmarkArray = new JSONObject(bookmarkPositionJson).getJSONArray("bookmarks");
                        for (int index = 0; index <= bookmarkArray.length() - 1; index++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject positionObject = bookmarkArray.getJSONObject(index);
                            getPosition.CFI_ID = positionObject.getString("id");
                            // Positions here are stored in device pixels, unlike the page-based
                            // lists, whose positions are stored one lower than sent.
                            getPosition.position = (int) ((positionObject.getInt("position") * density) + .5f);
                            getPosition.spine = currentSpine;
                            bookmarkPositionListForScroll.add(getPosition);
                            if (MooDefine.DEBUG)
                                Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        @JavascriptInterface
        public void overScrollSwitch(final boolean active) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This stores a static flag, so it affects every user of MooOverScrollManager,
                    // not just this activity.
                    MooOverScrollManager.alwaysActive = active;
                }
            });
        }

        @JavascriptInterface
        public void bookmarkPosition(final String bookmarkPositionJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Bookmark positions are ignored while temporary pagination is active.
                    if (!useTempPagination) {
                        bookmarkPositionListPage.clear();
                        try {
                            JSONArray bookmarkArray = new JSONObject(bookmarkPositionJson).getJSONArray("bookmarks");
                            for (int index = 0; index <= bookmarkArray.length() - 1; index++) {
                                MooCFI getPosition = new MooCFI();
                                JSONObject positionObject = bookmarkArray.getJSONObject(index);
                                getPosition.CFI_ID = positionObject.getString("id");
                                // The position is stored one lower than sent, so a sent position
                                // of 1 becomes 0.
                                getPosition.position = positionObject.getInt("position") - 1;
                                getPosition.spine = currentSpine;
                                bookmarkPositionListPage.add(getPosition);
                            }
                            for (MooCFI bookmarkCFI : bookmarkPositionListPage) {
                                appendBookmarkToPaginationList(bookmarkCFI);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void currentSpineInfoForTemp(final int columnCount, final String bookmarkPositionJson, final String highlightPositionJson) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MooColumnCount temp = new MooColumnCount();
                    // A layout other than 0 or 1 adds the object with its default fields. Layout 1
                    // always records a page count of 0.
                    switch (readerManager.readerLayout) {
                        case 0:
                            temp.spineTitle = "title";
                            temp.spine = currentSpine;
                            temp.readerLayout = readerManager.readerLayout;
                            temp.pageCount = columnCount;
                            temp.columnCount = columnCount;
                            break;
                        case 1:
                            temp.spineTitle = "title";
                            temp.spine = currentSpine;
                            temp.readerLayout = readerManager.readerLayout;
                            temp.pageCount = 0;
                            temp.columnCount = columnCount;
                            break;
                    }
                    // If none of the three flags is set, the column entry is dropped. The
                    // bookmarks and highlights below are still appended.
                    if (firstStartByTemp) {
                        tempColumnList.add(temp);
                    } else if (appendTempSpine) {
                        tempColumnList.add(temp);
                    } else if (insertTempSpine) {
                        // An inserted spine goes to the front, so tempColumnList stays in spine
                        // order when earlier spines load later.
                        tempColumnList.add(0, temp);
                    }
                    try {
                        // These temporary lists are appended to and never cleared here, so every
                        // spine reported adds its entries.
                        JSONArray bookmarkArray = new JSONObject(bookmarkPositionJson).getJSONArray("bookmarks");
                        for (int index = 0; index <= bookmarkArray.length() - 1; index++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject positionObject = bookmarkArray.getJSONObject(index);
                            getPosition.CFI_ID = positionObject.getString("id");
                            getPosition.position = positionObject.getInt("position") - 1;
                            getPosition.spine = currentSpine;
                            bookmarkPositionListTemp.add(getPosition);
                            if (MooDefine.DEBUG)
                                Log.d("ReaderActivity", "[Bookmark Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                        }
                    } catch (JSONException ignored) {
                        ignored.printStackTrace();
                    }
                    try {
                        // A highlight parse failure is swallowed. Entries added before the error
                        // are kept.
                        JSONArray highlightArray = new JSONObject(highlightPositionJson).getJSONArray("highlights");
                        for (int index = 0; index <= highlightArray.length() - 1; index++) {
                            MooCFI getPosition = new MooCFI();
                            JSONObject positionObject = highlightArray.getJSONObject(index);
                            getPosition.CFI_ID = positionObject.getString("id");
                            getPosition.position = positionObject.getInt("position") - 1;
                            getPosition.spine = currentSpine;
                            highlightPositionListTemp.add(getPosition);
                            if (MooDefine.DEBUG)
                                Log.d("ReaderActivity", "[Highlight Position]" + getPosition.CFI_ID + "/" + getPosition.position + "/" + getPosition.spine);
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }

        @JavascriptInterface
        public void fixedLayoutScrollTo() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @JavascriptInterface
        public void audio() {
            // This runs on the bridge thread and only logs, so it must not touch views.
            Log.d("ReaderActivity", "Audio:");
        }

    }

    /**
     * Both paths are made canonical, so "..", "." and symbolic links are resolved before
     * comparing. Any IOException returns false, and the image is then not shown.
     */
    private boolean isInsideBookRoot(File file) {
        try {
            String root = new File(readerManager.bookRootURL).getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator keeps a sibling folder from matching. With root "/books/a",
            // "/books/ab/x.png" is rejected and "/books/a/x.png" is accepted.
            String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(rootPrefix);
        } catch (IOException e) {
            return false;
        }
    }

}
