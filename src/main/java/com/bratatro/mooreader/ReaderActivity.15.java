package com.bratatro.mooreader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.bratatro.mooreader.Adapter.ExpandableListHighlightAdapter;
import com.bratatro.mooreader.Adapter.ListViewBookmarkAdapter;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooCFI;
import com.bratatro.mooreader.Classes.MooColumnCount;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooPagination;
import com.bratatro.mooreader.CustomViews.ObservableWebView;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reader screen. Until the full pagination finishes, paging uses a temporary pagination covering
 * spines tempMinSpine to tempMaxSpine. Changes made meanwhile are also kept in the append and
 * remove lists. webViewFocus picks which of the two WebViews receives highlight commands.
 */
public class ReaderActivity extends AppCompatActivity implements
        AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener
{
    private MooBookItem currentBook = new MooBookItem();                  ///< 目前書本的基本資料
    private MooEpubManager epubManager = MooEpubManager.getInstance();    ///< MooEpubManager的instance
    private MooReaderManager readerManager = MooReaderManager.getInstance(); ///< MooReaderManager的instance
    private float d = 0f;
    private ArrayList<MooPagination> paginationList = new ArrayList<>();  ///< 完整的pagination資料
    private ArrayList<MooPagination> tempPaginationList = new ArrayList<>();  ///< 暫存的pagination資料
    private ArrayList<MooColumnCount> tempColumnList = new ArrayList<>();  ///< 暫存各spine的column數
    private ArrayList<MooCFI> bookmarkAppendList = new ArrayList<>();     ///< 暫存新增的書籤
    private ArrayList<MooCFI> bookmarkRemoveList = new ArrayList<>();     ///< 暫存刪除的書籤
    private ArrayList<MooCFI> highlightAppendList = new ArrayList<>();    ///< 暫存pagination完成前新增的畫線
    private ObservableWebView mWebView1;    ///< Webview1
    private WebView mWebView2;              ///< Webview2
    private int currentSpine = 0;           ///< 目前spine的index no.
    private int currentPage = 0;            ///< 目前頁碼
    private int tempMinSpine = 0;           ///< temp pagination的起始spine index
    private int tempMaxSpine = 0;           ///< temp pagination的結束spine index
    private int tempPage = 0;               ///< temp pagination的目前頁碼
    private int screenWidth = 0;            ///< 目前螢幕的寬
    private int screenHeight = 0;           ///< 目前螢幕的高
    private int currentX = 0;               ///< 目前X座標
    private int currentY = 0;               ///< 目前Y座標
    private ExpandableListView mExpandListViewHighlight;    ///< 浮出目錄內的目前畫線
    private ListView mListViewBookmark;     ///< 浮出目錄內的目前書籤
    private View tooltip;                   ///< 目前的tooltip Layout
    private int tooltipHeight = 0;          ///< 目前的tooltip高度
    private int tooltipWidth = 0;           ///< 目前的tooltip寬
    private MooHighLights currentHighlight; ///< 目前的畫線資料
    private Timer highlightTimer;           ///< triger畫線的Timer
    private int highlightDelayTime = 0;     ///< triger畫線的延遲時間
    private int highlightNodePosition = 0; ///< 決定tooltip顯示方式的節點位置
    private Boolean paginationDone = false;         ///< 完整pagination是否已完成
    private Boolean useTempPagination = true;       ///< 目前使用temp or completed pagination資料
    private Boolean forceStopPagination = false;    ///< 暫停背景的pagination動作
    private Boolean isHighlighting = false;         ///< 目前是否正在畫線中
    private int webViewFocus = 1;   ///< 目前的主webview,1 -> mwebview1 2 -> mwebview2

    /**
     * Does nothing unless readingID is the open book. Renames the highlight from oldID to newID in
     * every pagination list that may hold it, then in the visible pages and the list view.
     */
    public void updateHighlightID(String readingID, int spine, String oldID, String newID){
        if (readingID.equals(currentBook.READING_ID)){

            if (useTempPagination) {
                //修改tempPaginationList內的highlight ID
                if (spine >= tempMinSpine && spine <= tempMaxSpine) {
                    for (MooPagination getTemp : tempPaginationList) {
                        if (getTemp.hasHighlight) {
                            for (int i = 0; i < getTemp.highlightCFIList.size(); i++) {
                                MooCFI getCFI = getTemp.highlightCFIList.get(i);
                                if (getCFI.CFI_ID.equals(oldID)) {
                                    getCFI.CFI_ID = newID;
                                    getTemp.highlightCFIList.set(i, getCFI);
                                }
                            }
                        }
                    }
                }

                // Once the full pagination exists it also holds the highlight, so it is renamed
                // there too. Before that, the highlight is still in the pending append queue and
                // is renamed there.
                if (paginationDone){
                    for (MooPagination getPage : paginationList) {
                        // A page can show two spines, so it matches if either side is the spine.
                        if (getPage.rightSpine == spine|| getPage.leftSpine == spine) {
                            if (getPage.hasHighlight) {
                                for (int i = 0; i < getPage.highlightCFIList.size(); i++) {
                                    MooCFI getCFI = getPage.highlightCFIList.get(i);
                                    if (getCFI.CFI_ID.equals(oldID)) {
                                        getCFI.CFI_ID = newID;
                                        getPage.highlightCFIList.set(i, getCFI);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //修改highlightAppendList
                    for (int i = 0; i < highlightAppendList.size(); i++) {
                        MooCFI getCFI = highlightAppendList.get(i);
                        if (getCFI.CFI_ID.equals(oldID)) {
                            getCFI.CFI_ID = newID;
                            highlightAppendList.set(i, getCFI);
                        }
                    }
                }
            } else {
                //修改paginationlist highlight
                for (MooPagination getPage : paginationList) {
                    if (getPage.rightSpine == spine|| getPage.leftSpine == spine) {
                        if (getPage.hasHighlight) {
                            for (int i = 0; i < getPage.highlightCFIList.size(); i++) {
                                MooCFI getCFI = getPage.highlightCFIList.get(i);
                                if (getCFI.CFI_ID.equals(oldID)) {
                                    getCFI.CFI_ID = newID;
                                    getPage.highlightCFIList.set(i, getCFI);
                                }
                            }
                        }
                    }
                }
            }
            //修改畫面highlight
            if (spine == currentSpine){
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity","ChangeI:"+oldID+"-->"+newID);
                }
                mWebView1.loadUrl("javascript:mooHighLight.renameSpanId('"+oldID+"','"+newID+"')");
                mWebView2.loadUrl("javascript:mooHighLight.renameSpanId('"+oldID+"','"+newID+"')");
            }

            //ReLoad DB
            epubManager.loadHighlightFromDB();
            //將highlight資料整理到ListView Group用來更新View
            epubManager.loadHightlightInGroup();
            //更新highlight ListView
            ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
            update.notifyDataSetChanged();
        }
    }



    private void startHighlight(){

        // Background pagination is stopped while the user selects text, and only when it has not
        // already finished.
        if (!paginationDone){
            forceStopPagination = true;
        }
        isHighlighting = true;
        currentHighlight = new MooHighLights();
        // 目前章節 column 數
        int column_count = 0;
        if (useTempPagination){
            // With temp pagination the count comes from the per-spine column list. If a spine
            // appears more than once, the last entry wins; if none matches, the count stays 0.
            for (MooColumnCount getColumn : tempColumnList){
                if (getColumn.spine == currentSpine) {
                    column_count = getColumn.columnCount;
                }
            }
        }else{
            // With full pagination the column count is the number of matching pages. Layout 0
            // counts pages whose left spine is the current spine; layout 1 also counts pages where
            // it is on the right. Any other layout leaves the count at 0, so the delay is 50 ms.
            for (int i = 0 ; i <= paginationList.size() - 1 ; i++) {
                MooPagination getPage = paginationList.get(i);
                if(readerManager.readerLayout == 0) {
                    if (getPage.leftSpine == currentSpine){
                        column_count +=1;
                    }
                }else if (readerManager.readerLayout == 1){
                    if (getPage.rightSpine == currentSpine || getPage.leftSpine == currentSpine){
                        column_count +=1;
                    }
                }
            }
        }

        // 依 column 數決定延遲時間
        if (column_count >= 20){
            if (column_count >= 100){
                highlightDelayTime = 200;
            }else{
                highlightDelayTime = 100;
            }
        }else{
            highlightDelayTime = 50;
        }
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Highlight Delay] " + highlightDelayTime + " / " +column_count);
        }

        MooCFI currentCFI = new MooCFI() ;
        MooCFI nextCFI = new MooCFI() ;
        // Empty CFI lists leave a default MooCFI in place, so the script still receives both
        // arguments.
        if (readerManager.CFIList.size() >0){
            currentCFI = readerManager.CFIList.get(readerManager.CFIList.size() -1);
        }
        if (readerManager.nextCFIList.size() > 0) {
            nextCFI = readerManager.nextCFIList.get(readerManager.nextCFIList.size() -1);
        }

        // Each node is wrapped in single quotes so it reaches the script as a string literal.
        String startNode = "'"+ currentCFI.parentCFI + "'";
        String endNode = "'"+ nextCFI.CFI + "'";
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Start] " + startNode + " [END] " + endNode);
        }

        if (webViewFocus == 1){
            mWebView1.loadUrl("javascript:mooHighLight.androidStartHighlight("+ startNode + "," + endNode + "," + currentX+","+currentY+");");
        }else if (webViewFocus == 2){
            // The second WebView gets the literal string 'null' for both nodes; only the first
            // WebView passes real start and end nodes.
            mWebView2.loadUrl("javascript:mooHighLight.androidStartHighlight('null','null',"+currentX+","+currentY+");");
        }

        TimerTask task = new TimerTask() {
            public void run(){
                // Timer runs its task on its own background thread, and WebView calls must be made
                // on the UI thread, so each tick is posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (checkHighlightPositionEnable()){
                            if (webViewFocus == 1){
                                mWebView1.loadUrl("javascript:mooHighLight.androidMoveSelection(" + currentX+","+currentY+")");
                            }else if (webViewFocus == 2){
                                mWebView2.loadUrl("javascript:mooHighLight.androidMoveSelection("+currentX+","+currentY+")");
                            }
                        }
                    }
                });
            }

        };
        highlightTimer = new Timer();
        // Fixed-delay schedule starting at once: every highlightDelayTime ms the selection is
        // moved to the latest currentX/currentY, so touch updates between ticks are picked up
        // without restarting the timer.
        highlightTimer.schedule(task,0,highlightDelayTime);
    }

    private void continueHighlight(){

        if (checkHighlightPositionEnable()){
            if (webViewFocus == 1){
                mWebView1.loadUrl("javascript:mooHighLight.androidContinueHighlight(" + currentX+","+currentY+")");
            }else if (webViewFocus == 2){
                mWebView2.loadUrl("javascript:mooHighLight.androidContinueHighlight("+currentX+","+currentY+")");
            }
        }
    }

    // 檢查current x 是否在可畫線的區域
    private boolean checkHighlightPositionEnable(){
        boolean returnValue = true;
        int gap = readerManager.readerColumnGap ;
        // X must lie strictly inside the column gap on both sides. With gap 40 and screenWidthJS
        // 1080, only x from 41 to 1039 is accepted; anything else skips the move or continue call.
        if (currentX <= gap || currentX >= ( MooReaderManager.screenWidthJS - gap )){
            returnValue = false;
        }

        return returnValue;
    }

    private void addHighlight(){

        currentHighlight.USER_ID = MooUserManager.UserId;
        currentHighlight.BOOK_ID = currentBook.BookID;
        currentHighlight.READING_ID = currentBook.READING_ID;

        readerManager.addCurrentHighlight(currentHighlight);
        //ReLoad DB
        epubManager.loadHighlightFromDB();
        //將highlight資料整理到ListView Group用來更新View
        epubManager.loadHightlightInGroup();
        MooCFI highlightCFI;
        // Layout 2 keeps no per-page highlight data; only the DB and the highlight list are
        // updated.
        if (readerManager.readerLayout != 2) {
            highlightCFI = new MooCFI();
            highlightCFI.CFI = currentHighlight.MARK_CFI;
            highlightCFI.CFI_ID = currentHighlight.HILITE_ID;
            highlightCFI.spine = currentSpine;

            // Under temp pagination, tempPage must index tempPaginationList. The highlight is
            // copied into the full list at once if pagination has finished; otherwise it is queued
            // in highlightAppendList.
            if (useTempPagination) {
                MooPagination getTemp = tempPaginationList.get(tempPage);
                getTemp.hasHighlight = true;

                // The highlight's position is the left column of the page it was made on.
                // appendHightlightToPaginationList later matches on this value.
                highlightCFI.position = getTemp.leftColumnPosition;
                getTemp.highlightCFIList.add(highlightCFI);
                tempPaginationList.set(tempPage, getTemp);

                // 利用paginationDone 來判斷要如何更新paginationlist
                if (paginationDone) {
                    appendHightlightToPaginationList(highlightCFI);
                } else {
                    highlightAppendList.add(highlightCFI);
                }
            } else {
                MooPagination getPage = paginationList.get(currentPage);
                getPage.hasHighlight = true;

                highlightCFI.position = getPage.leftColumnPosition;
                getPage.highlightCFIList.add(highlightCFI);
                paginationList.set(currentPage, getPage);
            }
        }

        for (MooCFI getCFI : highlightAppendList) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity","[Highlight Append List]" + getCFI.CFI_ID + "/" + getCFI.position);
            }
        }
        ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
        update.notifyDataSetChanged();

        continuePaginationIfNeed();
    }

    public void removeHighlight(MooHighLights highlight){

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "Remove Highlight " + highlight.HILITE_ID);
        }
        readerManager.deleteCurrentHighlight(highlight);

        // MARK_CFI must contain at least one comma. The first two comma-separated parts are joined
        // and parsed to find the spine; for example "P,S,E" parses "PS".
        String[] path = highlight.MARK_CFI.split(",");
        MooCFI highlightCFIOBJ = readerManager.parseCFI(path[0] + path[1]);

        // 如果正在顯示這個spine,也需要移除畫面上的畫線
        if (highlightCFIOBJ.spine == currentSpine) {
            if (MooDefine.DEBUG) {
                Log.d("ReaderActivity","Remove Highlight" + highlight.HILITE_ID);
            }
            mWebView1.loadUrl("javascript:mooHighLight.removeSpanById('" + highlight.HILITE_ID + "')");
            // The second WebView is only updated when it is visible.
            if (mWebView2.getVisibility() == View.VISIBLE) {
                mWebView2.loadUrl("javascript:mooHighLight.removeSpanById('" + highlight.HILITE_ID + "')");
            }
        }

        //ReLoad DB
        epubManager.loadHighlightFromDB();
        //將highlight資料整理到ListView Group用來更新View
        epubManager.loadHightlightInGroup();
        //更新目錄的畫線資料
        MooBookItem.highlightCFIList = epubManager.highlightCFIList;
        //更新highlight ListView
        ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
        update.notifyDataSetChanged();

    }

    // paginationDone 後動態更新 PaginationList
    private void appendHightlightToPaginationList(MooCFI highlightAppend){
        for (int i = 0 ; i< paginationList.size() ; i++) {
            MooPagination getPage = paginationList.get(i);
            // Single-column layout 0: the page must have the same left spine and exactly the same
            // column position.
            if (readerManager.readerLayout == 0 && getPage.leftSpine == highlightAppend.spine && getPage.leftColumnPosition == highlightAppend.position) {
                getPage.hasHighlight = true;
                getPage.highlightCFIList.add(highlightAppend);
                paginationList.set(i, getPage);
                break;
            }
            if (readerManager.readerLayout == 1) {

                // Two-column layout 1: position 0 of a spine belongs to the page that starts that
                // spine on the right, either in the second WebView or with no left spine (-1).
                if((getPage.secondWebView || getPage.leftSpine == -1) && getPage.rightSpine == highlightAppend.spine && highlightAppend.position == 0){
                    getPage.hasHighlight = true;
                    getPage.highlightCFIList.add(highlightAppend);
                    paginationList.set(i, getPage);
                    break;
                }
                // Otherwise a page holds its left column and the one after it. For example,
                // leftColumnPosition 4 covers positions 4 and 5.
                if (getPage.leftSpine == highlightAppend.spine && (highlightAppend.position == getPage.leftColumnPosition || highlightAppend.position == (getPage.leftColumnPosition + 1))) {
                    getPage.hasHighlight = true;
                    getPage.highlightCFIList.add(highlightAppend);
                    paginationList.set(i, getPage);
                    break;
                }
            }
        }

        ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
        update.notifyDataSetChanged();
    }

    // 暫存刪除的書籤; 若在暫存新增清單中則直接移除
    private void bookmarkTempRemove(MooCFI bookmark){
        Boolean removeFromAppendList = false;
        MooCFI removeCFI = null;

        for (MooCFI getBookmarkCFI : bookmarkAppendList){
            if (getBookmarkCFI.CFI_ID.equals(bookmark.CFI_ID)){
                removeFromAppendList = true;
                removeCFI = getBookmarkCFI;
                break;
            }
        }
        if (removeFromAppendList){
            bookmarkAppendList.remove(removeCFI);
        }else{
            bookmarkRemoveList.add(bookmark);
        }
    }

    /**
     * Mirror of bookmarkTempRemove: re-adding a bookmark that is pending removal cancels that
     * removal instead. The append list is not checked, so appending the same ID twice stores it
     * twice.
     */
    private void bookmarkTempAppend(MooCFI bookmark){

        Boolean removeFromRemoveList = false;
        MooCFI removeCFI = null;

        for (MooCFI getBookmarkCFI : bookmarkRemoveList){
            if (getBookmarkCFI.CFI_ID.equals(bookmark.CFI_ID)){
                removeFromRemoveList = true;
                removeCFI = getBookmarkCFI;
                break;
            }
        }
        if (removeFromRemoveList){
            bookmarkRemoveList.remove(removeCFI);
        }else{
            bookmarkAppendList.add(bookmark);
        }
    }

    private void highlightTempAppend(MooCFI highlight){

    }

    private void highlightTempRemove(MooCFI highlight){

    }

    private void showTooltip(){

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity", "[Tooltip Position]" + highlightNodePosition);
        }
        // The screen is split into fifths. x < 2*gap is the left zone, 2*gap < x < 3*gap is the
        // centre, and everything else, including x exactly 2*gap, is the right zone. For example,
        // width 1080 gives gap 216: left below 432, centre 433 to 647.
        int gap = screenWidth / 5;

        ImageView toolbarArrowUp    = (ImageView) findViewById(R.id.imageView_tooltip_up);
        ImageView toolbarArrowUpLeft    = (ImageView) findViewById(R.id.imageView_tooltip_up_left);
        ImageView toolbarArrowUpRight    = (ImageView) findViewById(R.id.imageView_tooltip_up_right);
        ImageView toolbarArrowDown  = (ImageView) findViewById(R.id.imageView_tooltip_down);
        ImageView toolbarArrowDownLeft  = (ImageView) findViewById(R.id.imageView_tooltip_down_left);
        ImageView toolbarArrowDownRight  = (ImageView) findViewById(R.id.imageView_tooltip_down_right);

        // All arrows are hidden first so that exactly one arrow is shown for node position 0 or 1.
        // Any other value leaves the tooltip where it was with no arrow.
        toolbarArrowUp.setVisibility(View.INVISIBLE);
        toolbarArrowUpLeft.setVisibility(View.INVISIBLE);
        toolbarArrowUpRight.setVisibility(View.INVISIBLE);
        toolbarArrowDown.setVisibility(View.INVISIBLE);
        toolbarArrowDownLeft.setVisibility(View.INVISIBLE);
        toolbarArrowDownRight.setVisibility(View.INVISIBLE);

        if(highlightNodePosition == 1){
            int tool_x,tool_y;
            //向上
            if ((currentY - tooltipHeight - 100) < 0){
                if (MooDefine.DEBUG) {
                    Log.d("ReaderActivity","[Up]");
                }
                if(currentX < (gap * 2)){
                    toolbarArrowUpLeft.setVisibility(View.VISIBLE);
                    // In the left zone the tooltip's left edge is a quarter of its width left of
                    // x; for example, x 200 and width 400 give 100. If that falls under 10 or past
                    // screenWidth - 50 on the right, it snaps to 10.
                    tool_x = currentX - (tooltipWidth / 4 );
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = 10;
                    }
                    tool_y = currentY + (tooltipHeight / 2);
                }else if (currentX > (gap * 2) && currentX < (gap * 3)){
                    toolbarArrowUp.setVisibility(View.VISIBLE);
                    tool_x = (screenWidth - tooltipWidth) /  2;
                    tool_y = currentY + (tooltipHeight / 2);
                }else{
                    toolbarArrowUpRight.setVisibility(View.VISIBLE);
                    // In the right zone the tooltip ends a quarter of its width right of x. The
                    // fallback offset from the right edge is 100 in the up-arrow branches and 10
                    // in the down-arrow branches.
                    tool_x = currentX - tooltipWidth + (tooltipWidth/4);
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = screenWidth - tooltipWidth - 100;
                    }
                    tool_y = currentY + (tooltipHeight / 2);
                }

            }else{
                if(currentX < (gap * 2)){
                    toolbarArrowDownLeft.setVisibility(View.VISIBLE);
                    tool_x = currentX - (tooltipWidth / 4 ) ;
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = 10;
                    }
                    tool_y = currentY - tooltipHeight;
                }else if (currentX > (gap * 2) && currentX < (gap * 3)){
                    toolbarArrowDown.setVisibility(View.VISIBLE);
                    tool_x = (screenWidth - tooltipWidth) /  2;
                    tool_y = currentY - tooltipHeight;
                }else{
                    toolbarArrowDownRight.setVisibility(View.VISIBLE);
                    tool_x = currentX - tooltipWidth + (tooltipWidth / 4);
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = screenWidth - tooltipWidth - 10;
                    }
                    tool_y = currentY - tooltipHeight;
                }
            }
            // The cast requires the tooltip to sit in a RelativeLayout; its position is set
            // through the top and left margins.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tooltip.getLayoutParams();
            params.setMargins(tool_x,tool_y,0,0);
            tooltip.setLayoutParams(params);
            tooltip.setVisibility(View.VISIBLE);
        }else if(highlightNodePosition == 0){
            int tool_x,tool_y;

            //向下
            if ((currentY + tooltipHeight) > screenHeight){
                if(currentX < (gap * 2)){
                    toolbarArrowDownLeft.setVisibility(View.VISIBLE);
                    tool_x = currentX - (tooltipWidth / 4 ) ;
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = 10;
                    }
                    tool_y = currentY - tooltipHeight - 100;

                }else if (currentX > (gap * 2) && currentX < (gap * 3)){
                    toolbarArrowDown.setVisibility(View.VISIBLE);
                    tool_x = (screenWidth - tooltipWidth) /  2;
                    tool_y = currentY - tooltipHeight - 100;
                }else{
                    toolbarArrowDownRight.setVisibility(View.VISIBLE);
                    tool_x = currentX - tooltipWidth + (tooltipWidth / 4);
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = screenWidth - tooltipWidth - 10;
                    }
                    tool_y = currentY - tooltipHeight - 100;
                }
            }else{
                if(currentX < (gap * 2)){
                    toolbarArrowUpLeft.setVisibility(View.VISIBLE);
                    tool_x = currentX - (tooltipWidth / 4 );
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = 10;
                    }
                    tool_y = currentY + 20;
                    if (MooDefine.DEBUG) {
                        Log.d("ReaderActivity","Position"+tool_x+"/"+screenWidth+"/"+(tool_x + tooltipWidth));
                    }

                }else if (currentX > (gap * 2) && currentX < (gap * 3)){
                    toolbarArrowUp.setVisibility(View.VISIBLE);
                    tool_x = (screenWidth - tooltipWidth) /  2;
                    tool_y = currentY + 20;
                }else{
                    toolbarArrowUpRight.setVisibility(View.VISIBLE);
                    tool_x = currentX - tooltipWidth + (tooltipWidth / 4);
                    if (tool_x < 10 || (tool_x + tooltipWidth) > (screenWidth - 50)){
                        tool_x = screenWidth - tooltipWidth - 100;
                    }
                    tool_y = currentY + 20;
                }
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tooltip.getLayoutParams();
            params.setMargins(tool_x,tool_y,0,0);
            tooltip.setLayoutParams(params);
            tooltip.setVisibility(View.VISIBLE);
        }
    }

    // 使server與local資料同步
    public void updateUserHighlight(){
        //ReLoad DB
        epubManager.loadHighlightFromDB();
        //將highlight資料整理到ListView Group用來更新View
        epubManager.loadHightlightInGroup();

        //更新highlight ListView
        ExpandableListHighlightAdapter update = (ExpandableListHighlightAdapter) mExpandListViewHighlight.getExpandableListAdapter();
        update.notifyDataSetChanged();

        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","此書劃線註記已與Server同步");
        }
    }

    // 使server與local資料同步
    public void updateUserBookmark(){
        //ReLoad DB
        epubManager.loadBookmarkFromDB();
        //更新書籤ListView
        ListViewBookmarkAdapter updateAdapterList    = (ListViewBookmarkAdapter) mListViewBookmark.getAdapter();

        updateAdapterList.notifyDataSetChanged();
        if (MooDefine.DEBUG) {
            Log.d("ReaderActivity","此書書籤已與Server同步");
        }

        checkNavPointExist();
    }


    private void ______OnClickListener_____() {}

}
