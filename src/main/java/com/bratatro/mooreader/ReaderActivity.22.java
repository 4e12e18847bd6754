package com.bratatro.mooreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;

import java.io.File;
import java.util.ArrayList;

public class ReaderActivity extends AppCompatActivity
            implements AppTipsFragment.OnFragmentInteractionListener,
                       TipsContentFragment.OnFragmentInteractionListener {

    private MooBookItem currentBook = new MooBookItem();
    private MooReaderManager readerManager = MooReaderManager.getInstance();

    //EPUB HTML5
    private ObservableWebView mWebView1;

    //EPUB HTML5
    private WebView mWebView2;

    //Finished pages
    private View finishPage1;
    private View finishPage3;
    private TextView mTextViewDuration;
    private TextView mTextViewEndTime;
    private TextView mTextViewStartTime;
    private TextView mTextViewStar1;
    private TextView mTextViewStar2;
    private TextView mTextViewStar3;
    private TextView mTextViewStar4;
    private TextView mTextViewStar5;

    //Image
    private ImageView mImageViewZoom;
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private int imageMode = 0;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float d = 0f;
    private float newRot = 0f;
    private float[] lastEvent = null;

    //Pagination
    private SeekBar mSeekBarPagination;
    private ArrayList<MooPagination> paginationList = new ArrayList<MooPagination>();
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<MooPagination>();
    private int currentSpine = 0;
    private int currentPage = 0;
    private int tempMinSpine = 0;
    private int tempPage = 0;
    private Boolean paginationDone = false;
    private Boolean tempPaginationDone = false;
    private Boolean changeSpineLoading = false;
    private Boolean useTempPagination = true;
    private Boolean pageChanged = false;
    private Boolean pageChangedInDuration = false;
    private Boolean readingFinishedMode = false;
    private Boolean insertTempSpine = false;

    private void previousPage(){
        // Page turns are ignored until at least one of the two paginations has finished.
        if ( (paginationDone || tempPaginationDone) == false ){
            return;
        }

        // useTempPagination decides which list and which index are checked: tempPage for
        // tempPaginationList, currentPage for paginationList. Both indexes move together below.
        if (  (useTempPagination && (tempPage-1)>=0) || (!useTempPagination && (currentPage-1)>=0) ) { //a previous page exists

            pageChanged = true;
            pageChangedInDuration = true;

            // Scrolling is native by pageWidth for method 0 and through JavaScript by pageWidthJS
            // for method 1. Any other value skips the scroll but still moves the page indexes.
            if (MooReaderManager.scrollMethod == 0) { //WebView.scrollBy
                mWebView1.scrollBy(-MooReaderManager.pageWidth, 0);
            } else if (MooReaderManager.scrollMethod == 1) { //JavaScript
                mWebView1.loadUrl("javascript:window.scrollBy(-" + MooReaderManager.pageWidthJS + ",0)");
            }

            // Both indexes are decremented whichever list is active, so either can be used after a
            // switch between lists.
            currentPage = currentPage - 1;
            tempPage = tempPage -1;

            if(useTempPagination){
                // Check 87 already rules out a negative index. This guard only skips the spine
                // check when the index is past the end of the list.
                if(tempPage < tempPaginationList.size()) {
                    MooPagination tempPagePage = tempPaginationList.get(tempPage);
                    switch (readerManager.readerLayout) {
                        case 0:
                            // The page before starts in another spine, so that spine has to be
                            // loaded instead of just scrolling.
                            if(tempPagePage.leftSpine != currentSpine) {
                                checkPreviousPagePagination();
                            }
                            break;
                        case 1:
                            // In the two-pane layout the right pane is hidden when the page before
                            // has no second web view.
                            if(!tempPagePage.secondWebView){
                                mWebView2.setVisibility(View.INVISIBLE);
                            }
                            if(tempPagePage.rightSpine != currentSpine || tempPagePage.secondWebView) {
                                checkPreviousPagePagination();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            else
            {
                if(currentPage < paginationList.size()) {
                    MooPagination pagePage = paginationList.get(currentPage);
                    switch (readerManager.readerLayout) {
                        case 0:
                            if(pagePage.leftSpine != currentSpine) {
                                checkPreviousPagePagination();
                            }
                            break;
                        case 1:
                            if(!pagePage.secondWebView){
                                mWebView2.setVisibility(View.INVISIBLE);
                            }
                            if(pagePage.leftSpine != currentSpine || pagePage.secondWebView) {
                                Log.e("ReaderActivity","1");
                                checkPreviousPagePagination();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // set the Bookmark button click status
            if( useTempPagination )
            {
                setBookmark(tempPaginationList.get(tempPage).hasBookmark);
            }
            else
            {
                setBookmark(paginationList.get(currentPage).hasBookmark);
            }

            // The seek bar tracks currentPage and is only updated once full pagination exists.
            if (paginationDone) {
                mSeekBarPagination.setProgress(currentPage);
            }
        }
         else { //Top of the Spine
            // At the first page of a spine, going back to the previous spine only happens in
            // layout 0 and only when a spine before it exists.
            if(currentSpine-1 >= 0 && readerManager.readerLayout == 0){

                if(useTempPagination && paginationDone){

                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "Switch To Pagination");
                    }

                    // findIndex ends as the index of the first full-pagination page of
                    // currentSpine, or the list size if none matches. Example: leftSpines
                    // [0,0,1,1,2] with currentSpine 2 give findIndex 4, so currentPage becomes 3,
                    // the last page of spine 1.
                    int findIndex = 0;

                    for (MooPagination page : paginationList) {
                        if (page.leftSpine == currentSpine) {
                            break;
                        }

                        findIndex++;
                    }

                    useTempPagination = false;
                    // When findIndex is 0 there is no earlier page, so only the list switch
                    // happens.
                    if(findIndex > 0){
                        currentPage = findIndex - 1;
                        checkPreviousPagePagination();
                    }

                }else if(useTempPagination && !paginationDone){

                    insertTempSpine = true;
                    tempMinSpine = tempMinSpine -1;
                    currentSpine = currentSpine - 1;

                    // Non-linear spines are not paged directly. The nearest linear spine found
                    // going back is opened by its href. If none is found, nothing is loaded.
                    if(!MooBookItem.bookContentList.get(currentSpine).linear){
                        for(int i = currentSpine ; i >= 0 ; i--){

                            if(MooBookItem.bookContentList.get(i).linear){

                                currentSpine = i;
                                String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;
                                jumpToSpine(spineFileName);
                                return;
                            }else{
                                tempMinSpine = tempMinSpine + 1;
                                currentSpine = currentSpine + 1;
                            }
                        }
                        return;
                    }

                    tempPage = tempPage - 1;
                    // The loading flag and timer are set before mainWebView starts loading the
                    // previous spine.
                    changeSpineLoading = true;
                    loadingTimer();
                    mainWebView(currentSpine, 609, 0);
                }
            }
        }
    }

    public void previousSpine() {
        Log.d("ReaderActivity", "previousSpine: ");
        if (currentSpine - 1 >= 0) {

            // Steps back to the nearest linear spine, skipping non-linear ones. If there is none,
            // currentSpine is left unchanged.
            for(int i = currentSpine-1 ; i >= 0 ; i--){

                if(MooBookItem.bookContentList.get(i).linear){
                    currentSpine = i;
                    scrollWebView(currentSpine, 703, "");
                    return;
                }
            }
        }
    }

    public void nextSpine() {
        Log.d("ReaderActivity", "nextSpine: nextSpine");
        // The finished mode is only reached from the last spine index. If later spines exist but
        // all are non-linear, nothing happens.
        if (currentSpine+1 <= MooBookItem.bookContentList.size()-1) {
            for(int i = currentSpine+1 ; i < MooBookItem.bookContentList.size() ; i++){

                if(MooBookItem.bookContentList.get(i).linear){
                    currentSpine = i;
                    scrollWebView(currentSpine, 702, "");
                    return;
                }
            }
        } else {

            // Preview books never record full progress and never show the finished page.
            if( !currentBook.isPreviewBook ){
                readerManager.updateLocalReadingPing(1.0f);
                startReadingFinishedMode();
            }
        }
    }

    /**
     * Loads the page at the active index, which is currentPage for full pagination and tempPage
     * otherwise, opening its spine at leftColumnPosition.
     */
    public void checkNextPagePagination() {

        Log.d("ReaderActivity", "checkNextPagePagination: ");

        if (paginationDone && !useTempPagination)
        {
            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Pagination Next");
            }

            // An index past the end clears the loading flag and loads nothing.
            if(currentPage <= paginationList.size()-1) {
                changeSpineLoading = true;
                loadingTimer();

                MooPagination nextPage = paginationList.get(currentPage);

                // Pages with leftSpine -1 load nothing in this method.
                if( nextPage.leftSpine != -1 ){
                    currentSpine = nextPage.leftSpine;

                    // A non-linear spine is skipped forward to the next linear one, opened by
                    // href. If every later spine is non-linear, both indexes step back one and the
                    // loading flag is cleared.
                    if( !MooBookItem.bookContentList.get(currentSpine).linear ){

                        for (int i = currentSpine + 1; i < MooBookItem.bookContentList.size(); i++) {

                            if (MooBookItem.bookContentList.get(i).linear) {
                                currentSpine = i;
                                String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;

                                jumpToSpine(spineFileName);

                                return;
                            }else{
                                if( !MooBookItem.bookContentList.get(i).linear && (i == MooBookItem.bookContentList.size()-1)){
                                    changeSpineLoading = false;
                                    currentPage = currentPage - 1;
                                    tempPage = tempPage - 1;
                                    return;
                                }
                            }
                        }
                        return;
                    }

                    if(readerManager.readerLayout == 0){
                        mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                    }else if(readerManager.readerLayout == 1){

                        mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                        // The right pane shows rightSpine from its start only for pages marked
                        // secondWebView. Otherwise it is removed from the layout.
                        if( nextPage.secondWebView){
                            secondWebView(nextPage.rightSpine, 0, 0);
                        }else{
                            mWebView2.setVisibility(View.GONE);
                        }
                    }

                    setBookmark(nextPage.hasBookmark);
                }
            }else{
                changeSpineLoading = false;
            }
        } else {
            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Temp Pagination Next");
            }

            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Temp Pagination : " + tempPage);
            }

            if(tempPage <= tempPaginationList.size()-1) {
                changeSpineLoading = true;
                loadingTimer();

                MooPagination nextPage = tempPaginationList.get(tempPage);

                if( nextPage.leftSpine != -1 ){
                    currentSpine = nextPage.leftSpine;

                    if( !MooBookItem.bookContentList.get(currentSpine).linear ){

                        for (int i = currentSpine + 1; i < MooBookItem.bookContentList.size(); i++) {

                            if (MooBookItem.bookContentList.get(i).linear) {
                                currentSpine = i;
                                String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;

                                jumpToSpine(spineFileName);

                                return;
                            }else{
                                if( !MooBookItem.bookContentList.get(i).linear && (i == MooBookItem.bookContentList.size()-1)){
                                    changeSpineLoading = false;
                                    currentPage = currentPage - 1;
                                    tempPage = tempPage - 1;
                                    return;
                                }
                            }
                        }
                        return;
                    }

                    if(readerManager.readerLayout == 0){
                        mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                    }else if(readerManager.readerLayout == 1){
                        // In the two-pane layout the temp pagination is extended before the page
                        // is loaded.
                        appendTempPagination();
                        mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                        if( nextPage.secondWebView){
                            secondWebView(nextPage.rightSpine, 0, 0);
                        }else{
                            mWebView2.setVisibility(View.GONE);
                        }
                    }

                    setBookmark(nextPage.hasBookmark);
                }
            }else{
                changeSpineLoading = false;
            }
        }
    }

    public void checkPreviousPagePagination() {

        Log.d("ReaderActivity", "checkPreviousPagePagination: ");

        // The full list is used only when it is complete and not bypassed by useTempPagination.
        if (paginationDone && !useTempPagination)
        {
            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Pagination Pre");
            }

            if(currentPage >= 0) {
                changeSpineLoading = true;
                loadingTimer();

                MooPagination nextPage = paginationList.get(currentPage);

                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity", "[Page]" + currentSpine + " / " + currentPage + " / " + nextPage.leftColumnPosition);
                }

                // currentSpine must be at least 1 here, since the spine before it is read.
                Log.d("ReaderActivity", "checkPreviousPagePagination: " + MooBookItem.bookContentList.get(currentSpine-1).linear);

                // If the spine before is non-linear, the nearest earlier linear spine is opened by
                // href. If every spine down to 0 is non-linear, both indexes step forward one and
                // the loading flag is cleared.
                if( !MooBookItem.bookContentList.get(currentSpine-1).linear ){

                    for (int i = currentSpine-1 ; i >= 0 ; i--) {

                        if (MooBookItem.bookContentList.get(i).linear) {

                            currentSpine = i;
                            String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;

                            jumpToSpine(spineFileName);

                            return;
                        }else{
                            if( !MooBookItem.bookContentList.get(i).linear && i == 0){
                                changeSpineLoading = false;
                                currentPage = currentPage + 1;
                                tempPage = tempPage + 1;
                                return;
                            }
                        }
                    }

                    return;
                }

                if(readerManager.readerLayout == 0){

                    currentSpine = nextPage.leftSpine;

                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity", "[Page]" + currentSpine + " / " + nextPage.leftColumnPosition);
                    }

                    mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                }else if(readerManager.readerLayout == 1){
                    if( nextPage.secondWebView == false ){
                        currentSpine = nextPage.leftSpine;
                        mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                        mWebView2.setVisibility(View.GONE);
                    }else{
                        // A page with only a right spine hides the left pane and makes rightSpine
                        // the current spine.
                        if( nextPage.leftSpine == -1 ){
                            mWebView1.setVisibility(View.INVISIBLE);
                            currentSpine = nextPage.rightSpine;
                            secondWebView(currentSpine, 0, 0);
                        }else{
                            currentSpine = nextPage.leftSpine;
                            mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                            secondWebView(nextPage.rightSpine, 0, 0);
                        }
                    }
                }

                setBookmark(nextPage.hasBookmark);
            }else{
                changeSpineLoading = false;
            }
        } else {

            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Temp Pagination Pre");
            }

            if(MooDefine.DEBUG) {
                Log.d("ReaderActivity", "Go Temp Pagination : " + tempPage);
            }

            if(tempPage >= 0) {

                changeSpineLoading = true;
                loadingTimer();

                MooPagination nextPage = tempPaginationList.get(tempPage);

                if( !MooBookItem.bookContentList.get(currentSpine-1).linear ){

                    for (int i = currentSpine-1 ; i >= 0 ; i--) {

                        if (MooBookItem.bookContentList.get(i).linear) {

                            currentSpine = i;
                            String spineFileName = MooBookItem.bookContentList.get(currentSpine).href;

                            jumpToSpine(spineFileName);

                            return;
                        }else{
                            if( !MooBookItem.bookContentList.get(i).linear && i == 0){
                                changeSpineLoading = false;
                                currentPage = currentPage + 1;
                                tempPage = tempPage + 1;
                                return;
                            }
                        }
                    }


                    return;
                }

                if(readerManager.readerLayout == 0){

                    currentSpine = nextPage.leftSpine;
                    mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                }else if(readerManager.readerLayout == 1){
                    // In the two-pane layout the temp pagination is extended at the front before
                    // loading.
                    insertTempPagination();
                    if( nextPage.secondWebView == false){
                        currentSpine = nextPage.leftSpine;
                        mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                        mWebView2.setVisibility(View.GONE);
                    }else{
                        if( nextPage.leftSpine == -1 ){
                            mWebView1.setVisibility(View.INVISIBLE);
                            currentSpine = nextPage.rightSpine;
                            secondWebView(currentSpine, 0, 0);
                        }else{
                            currentSpine = nextPage.leftSpine;
                            mainWebView(currentSpine, 602, nextPage.leftColumnPosition);
                            secondWebView(currentSpine+1, 0, 0);
                        }
                    }
                }

                setBookmark(nextPage.hasBookmark);
            }else{
                changeSpineLoading = false;
            }
        }
    }

    /** Calculate the distance between the first two fingers */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers in the event. Example: (0,0) and (3,4) give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        // Example: (0,0) and (4,2) give the point (2,1).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /*
     * --------------------------------------------------------------------------
     * Method: rotation Description: calculate the degree to be rotated by.
     *
     * @param event
     *
     * @return Degrees
     */

    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // atan2 returns -180 to 180 degrees for the line from pointer 1 to pointer 0. Example: dx
        // 1 and dy 1 give 45.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Sets a fresh identity matrix on the image view and puts every pinch, drag and rotate field
     * back to its start value.
     */
    private void resetImageZoom() {
        matrix = new Matrix();
        mImageViewZoom.setImageMatrix(matrix);
        savedMatrix = new Matrix();
        imageMode = 0;
        start = new PointF();
        mid = new PointF();
        oldDist = 1f;
        d = 0f;
        newRot = 0f;
        lastEvent = null;
    }

    private void startReadingFinishedMode(){
        // Show Finished page
        readingFinishedMode = true;
        ImageView mImageView = null;
        // STATE must be non-null. Only "reading" shows finishPage1 with the cover; any other state
        // shows the final page with reading times and rating.
        if( currentBook.STATE.equals("reading") ){
            mImageView = (ImageView) findViewById(R.id.imageView_finish_cover);
            // The cover path is relative to the app's files directory. A missing file falls back
            // to default_cover2.
            File imgFile = new  File(getApplicationContext().getFilesDir() + "/" + currentBook.CoverFile);
            if(imgFile.exists()){
                final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mImageView.setImageBitmap(myBitmap);
            }else {
                mImageView.setImageResource(R.drawable.default_cover2);
            }

            finishPage1.setVisibility(View.VISIBLE);
        }else{
            showReadingFinalPage();
        }
    }

    private void showReadingFinalPage()
    {
        // Show Finished page
        ImageView mImageView = (ImageView) findViewById(R.id.imageView_finish_cover2);
        File imgFile = new  File(getApplicationContext().getFilesDir() + "/" + currentBook.CoverFile);
        if(imgFile.exists()){
            final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            mImageView.setImageBitmap(myBitmap);
        }else {
            mImageView.setImageResource(R.drawable.default_cover2);
        }

        mTextViewStartTime.setText(readerManager.parseTimeString(currentBook.STARTED_AT));
        mTextViewEndTime.setText(readerManager.parseTimeString(currentBook.ENDED_AT));
        // DURATION is unboxed here, so it must be non-null.
        mTextViewDuration.setText(readerManager.parseTimeDuration(currentBook.DURATION.intValue()));
        setTextViewStar( currentBook.RATING );

        finishPage3.setVisibility(View.VISIBLE);
    }

    /**
     * nNumbers is expected to be at most 5, the array length. Zero or a negative value leaves
     * every star unfilled.
     */
    private void setTextViewStar( int nNumbers ){
        int nCounts = nNumbers;
        TextView[] textViewArray = new TextView[]{ mTextViewStar1 ,   mTextViewStar2 ,   mTextViewStar3 ,   mTextViewStar4 ,   mTextViewStar5};
        String star = "\uF006";
        String starSolid = "\uF005";
        // All five are reset first, so a lower rating than before clears the stars above it.
        for( TextView mTextView : textViewArray ){
            mTextView.setText(star);
            mTextView.setTextColor( ContextCompat.getColor( this, R.color.gray_cccccc ) );
        }
        // Example: nNumbers 3 fills stars 1 to 3 with starSolid in yellow and leaves 4 and 5 gray.
        for( int i = 0 ; i <= nCounts-1 ; i++ ){
            textViewArray[i].setText(starSolid);
            textViewArray[i].setTextColor( ContextCompat.getColor( this, R.color.yellow_star ));
        }
    }
}
