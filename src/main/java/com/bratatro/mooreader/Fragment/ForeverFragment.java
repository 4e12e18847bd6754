/*
 * Shows the books of one subscription set as a cover grid or a detail list, both backed by one
 * shared bookItemList that a background thread fills from the local SQLite database 100 rows at a
 * time. onStart starts the first load when the list is empty; scrolling to the end of either view
 * asks for the next page until a page returns no rows, and updateForeverLibrary restarts from page
 * 0. Taps that pass mayOpen and all long presses put the chosen book in
 * MooDataManager.transBookItem and report action 401 or 402 to the host activity through
 * OnFragmentForeverBookClickListener. Download state arrives through public methods such as
 * updateBookDownloadStatus, updateDownloadProgress and cancelDownloadingEpub, which patch the
 * shared list and the on-screen cells. Each view carries a header that the code counts as
 * numColumns adapter positions, so every conversion between adapter positions and list indices
 * adds or removes that count.
 */
package com.bratatro.mooreader.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseBookCover;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskBookCover;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.CustomViews.HeaderGridView;
import com.bratatro.mooreader.DBHelper;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The grid adapter and the list adapter both read bookItemList. The load thread replaces that
 * reference with a new list, and the UI thread then hands the new list to the adapters, so the
 * other methods here index into whichever list is current. index is the pager tab this instance
 * shows.
 */
public class ForeverFragment extends Fragment {
    protected static final String TAG = "ForeverFragment";
    private ViewGroup rootViewGroup;
    private ForeverFragment.GridViewBookAdapter mGridViewBookAdapter;
    private HeaderGridView mGridViewBook;
    private ForeverFragment.ListViewBookAdapter mGridListBookAdapter;
    private HeaderGridView mGridListBook;
    private StatusViewManager statusViewManager;

    private TextView mTextViewForeverHeaderTitle1;
    private TextView mTextViewForeverHeaderEndTime1;
    private TextView mTextViewForeverHeaderIntro1;
    private TextView mButtonForeverSubscribe1;
    private View foreverHeaderView1;
    private View foreverHeaderView2;

    private TextView mTextViewForeverHeaderTitle2;
    private TextView mTextViewForeverHeaderEndTime2;
    private TextView mTextViewForeverHeaderIntro2;
    private TextView mButtonForeverSubscribe2;
    private ProgressDialog mProgressDialog;

    private DBHelper dbHelper;
    /**
     * Rows per page. The SQL offset is page times this count, so page 2 reads rows 200 to 299 of
     * the query result.
     */
    private int PAGINATION_COUNT = 100;
    private int page = 0;
    /**
     * Set true by the load thread while a query runs and reset on the UI thread once the results
     * are posted. A load that starts meanwhile does nothing, and the scroll listener does not
     * start one.
     */
    private Boolean connecting = false;
    /**
     * Becomes true when a page query returns no rows. The scroll listener then stops requesting
     * pages until a FIRST_CREATED load clears it.
     */
    private Boolean setIsEnded = false;

    private BratatroApi bratatroAPI = BratatroApi.getInstance();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooStringManager mooString = MooStringManager.getInstance();
    private MooDataManager dataManager = MooDataManager.getInstance();
    private MooDefine define = MooDefine.getInstance();

    /**
     * Tab index read from the arguments. Tab 0 draws the subscription header in resetUI. Tab 1
     * loads without a tag filter, and every other tab, 0 included, filters by the entry of
     * bookForeverTagList at its own index.
     */
    private int index = 0;
    /**
     * List index of the book last tapped or long-pressed, that is, the adapter position minus the
     * header's numColumns. The download-state updates write the book back at this index.
     */
    private int currentBookPosition = 0;
    private int gridOrList = 0;
    private Boolean scrollTo = false;

    /**
     * Book last chosen in either view. updateBookDownloadStatus and updateBookItemList act only
     * when the incoming BookID equals this book's id.
     */
    private MooBookItem currentBook = new MooBookItem();

    private ArrayList<MooBookItem> bookItemList = new ArrayList<>();

    /**
     * FIRST_CREATED rebuilds the list and both adapters from page 0. UPDATE appends the next page
     * and reuses the adapters already attached.
     */
    enum LoadStatus {
        FIRST_CREATED,
        UPDATE
    }

    /**
     * Stores the tab index in the arguments bundle, and onCreateView reads it back from there. The
     * framework restores arguments when it recreates a fragment, so the tab index survives
     * recreation.
     */
    public static ForeverFragment newInstance(int index) {
        ForeverFragment f = new ForeverFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        // Supply index input as an argument.
        return f;
    }

    /**
     * Casts the host to the click listener. A host that does not implement it fails here with a
     * ClassCastException, before any item handler can call mActivityCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 被Attach進入Activity的時候取得Callback的實體
        try {
            mActivityCallback = (ForeverFragment.OnFragmentForeverBookClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Host activity seen as a listener, set in onAttach. The item handlers call it with 401 for a
     * tap that passes mayOpen and with 402 for a long press.
     */
    OnFragmentForeverBookClickListener mActivityCallback;

    //Fragment提供給Activity的Callback
    public interface OnFragmentForeverBookClickListener {
        /**
         * Receives only the action code. The chosen book goes separately through
         * MooDataManager.transBookItem, which every handler sets before this call.
         */
        public void onFragmentForeverBookClick(int action);
    }

    /**
     * Inflates both views, attaches a hidden header to each, wires the gesture handlers, then
     * shows the grid or the list that the library manager selects and sets the column counts.
     * Loading is left to onStart, so no adapter is attached yet when this returns.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A DBHelper is created for each view creation. isDownloadAvailable and
        // loadUserLibraryItems read the database through it.
        dbHelper = new DBHelper(getActivity());

        index = getArguments().getInt("index", 0);
        View rootView = inflater.inflate(R.layout.library_fragment_forever, container, false);
        // Container that loadForeverLibraryItems passes to StatusViewManager to host the loading
        // state.
        rootViewGroup = (ViewGroup)rootView.findViewById(R.id.root_forever);
        mGridViewBook = (HeaderGridView) rootView.findViewById(R.id.gridView_forever_book);
        mGridListBook = (HeaderGridView) rootView.findViewById(R.id.listView_forever_book);

        LayoutInflater inflaterHeader = LayoutInflater.from(getActivity());

        // Headers are inflated without a parent and then given to HeaderGridView. Header 1 belongs
        // to the grid and header 2 to the list, and setForeverHeaderView writes the same set data
        // into both.
        foreverHeaderView1 = inflaterHeader.inflate(R.layout.header_view_forever1, null);
        mTextViewForeverHeaderTitle1 = (TextView)foreverHeaderView1.findViewById(R.id.textView_forever_header_title1);
        mTextViewForeverHeaderEndTime1 = (TextView)foreverHeaderView1.findViewById(R.id.textView_forever_header_end_time1);
        mTextViewForeverHeaderIntro1 = (TextView)foreverHeaderView1.findViewById(R.id.textView_forever_header_set_intro1);
        mButtonForeverSubscribe1 = (Button)foreverHeaderView1.findViewById(R.id.button_forever_header_suscribe1);
        mGridViewBook.addHeaderView(foreverHeaderView1, "", false);
        // Stays hidden until resetUI either fills it through setForeverHeaderView on tab 0 or
        // keeps it hidden on other tabs.
        foreverHeaderView1.setVisibility(View.GONE);

        foreverHeaderView2 = inflaterHeader.inflate(R.layout.header_view_forever2, null);
        mTextViewForeverHeaderTitle2 = (TextView)foreverHeaderView2.findViewById(R.id.textView_forever_header_title2);
        mTextViewForeverHeaderEndTime2 = (TextView)foreverHeaderView2.findViewById(R.id.textView_forever_header_end_time2);
        mTextViewForeverHeaderIntro2 = (TextView)foreverHeaderView2.findViewById(R.id.textView_forever_header_set_intro2);
        mButtonForeverSubscribe2 = (Button)foreverHeaderView2.findViewById(R.id.button_forever_header_suscribe2);
        mGridListBook.addHeaderView(foreverHeaderView2, "", false);
        foreverHeaderView2.setVisibility(View.GONE);

        // Grid and list each get a tap handler and a long-press handler. They differ only in which
        // view's column count is subtracted and in the foreverGridOrList value stored on the book.
        mGridViewBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Adapter positions include the header, which counts as numColumns positions. With
                // 3 columns, tapping position 5 gives list index 2, the third book.
                currentBookPosition = i - mGridViewBook.getNumColumns();
                currentBook = bookItemList.get(currentBookPosition);

                // Records on the book which view, which pager tab and which adapter position
                // opened it, before the book is published to transBookItem. The list handler below
                // stores 1 here instead of 0.
                currentBook.foreverGridOrList = 0;
                currentBook.foreverPagerIndex = index;
                currentBook.foreverPosition = i;
                dataManager.transBookItem = currentBook;

                // Only a tap that passes mayOpen reaches the activity. When a tap is refused
                // because of the download limit, mayOpen has already shown the alert.
                if (mayOpen(currentBook)) {
                    mActivityCallback.onFragmentForeverBookClick(401);
                }

            }
        });

        mGridViewBook.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                currentBookPosition = i - mGridViewBook.getNumColumns();

                currentBook = bookItemList.get(currentBookPosition);
                dataManager.transBookItem = currentBook;
                // A long press skips mayOpen and the view bookkeeping, so it reports 402 even for
                // unsubscribed or expired books.
                mActivityCallback.onFragmentForeverBookClick(402);
                return true;
            }
        });

        mGridListBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // gridViewAdjust gives the list 1 column on phones, so there the list index is the
                // position minus 1. Tablets use 2 or 3 columns.
                currentBookPosition = i - mGridListBook.getNumColumns();

                currentBook = bookItemList.get(currentBookPosition);
                dataManager.transBookItem = currentBook;
                currentBook.foreverGridOrList = 1;
                currentBook.foreverPagerIndex = index;
                currentBook.foreverPosition = i;
                if (mayOpen(currentBook)) {
                    mActivityCallback.onFragmentForeverBookClick(401);
                }
            }
        });

        mGridListBook.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                currentBookPosition = i - mGridListBook.getNumColumns();

                currentBook = bookItemList.get(currentBookPosition);
                dataManager.transBookItem = currentBook;
                mActivityCallback.onFragmentForeverBookClick(402);
                return true;
            }
        });

        // Shows whichever of the two views the library manager's shared setting picks, and carries
        // the first visible position across to it.
        changeForeverLibraryGridOrList(libraryManager.gridOrList);

        // Column counts follow the device type and orientation, and every position conversion in
        // this class depends on them.
        this.gridViewAdjust();


        if(scrollTo) {
            scrollTo = false;
            mGridViewBook.setSelection(currentBookPosition);
            mGridListBook.setSelection(currentBookPosition);
        }

        return rootView;
    }

    /**
     * Loads only when the list is empty. Returning to onStart with books already loaded keeps them
     * as they are, and updateForeverLibrary is the way to force a reload.
     */
    private void loadForeverLibraryItems(){
        //如果此事第一次創立，則bookItemList是空的，因此一開始會load一次所有item
        if (bookItemList == null || bookItemList.size() <= 0) {
            // The status view must exist before loadItemsInAnotherThread calls resetUI. On tabs
            // other than 0, resetUI shows the loading state through it.
            statusViewManager = new StatusViewManager(getContext(), rootViewGroup);
            loadItemsInAnotherThread(LoadStatus.FIRST_CREATED);
        }
    }

    public void onStart() {
        super.onStart();
        loadForeverLibraryItems();
    }

    /**
     * Whether the set's book may be opened (a tap, or the activity's menu): only while it is
     * readable (FOREVER_BOOK_STATUS 1; 0, an unsubscribed or ended set, and 2, an expired book, show
     * the cover only). A book whose epub file is already on disk opens; one not yet downloaded is
     * checked against the per-set limit of 20 downloaded books, with an alert past it.
     */
    public boolean mayOpen(MooBookItem book) {
        if (book.FOREVER_BOOK_STATUS != MooDefine.FOREVER_BOOK_SUBSCRIBE) {
            return false;
        }
        if ((isFileExist(book.EpubFile) == true) || (isDownloadAvailable(book.SET_ID) == true)) {
            return true;
        }
        // The alert is shown before the method returns false, so a caller only has to skip opening
        // the book.
        alertDialog("暢讀包下載數量上限為 20 本書。請長按書封，移除部分已下載書籍，即可繼續下載。");
        return false;
    }

    /**
     * The path is resolved under the app's internal files directory, the same base used for
     * EpubFile, CoverFile and BookFile throughout this class.
     */
    public Boolean isFileExist(String path) {
        File file = new File(getContext().getFilesDir() + "/" + path);
        return file.exists();
    }

    /**
     * Counts the epub files in the user's epub folder that belong to this set and this user, and
     * refuses once that count reaches 20. Each file name, minus ".epub", is matched against
     * BOOK_ID in FOREVER_BOOKS.
     */
    public Boolean isDownloadAvailable(String SET_ID) {
        Boolean result = true;
        String bookCommand = "";
        // Bind arguments follow placeholder order: SET_ID and UserId come first, then one argument
        // per file in the order listFiles returns the files.
        ArrayList<String> queryArgs = new ArrayList<>();
        queryArgs.add(String.valueOf(SET_ID));
        queryArgs.add(String.valueOf(currentUser.UserId));

        String filename;
        File folder = new File(getContext().getFilesDir()  + "/" + currentUser.EpubPath);
        if(folder.exists()) {
            File[] files = folder.listFiles();
            // This local index hides the fragment's index field. Here it only counts files, to
            // decide which piece of the placeholder list to append.
            int index = 0;
            for (File file : files) {
                filename = file.getName().replace(".epub", "");
                // Builds the IN list with one placeholder per file. For a.epub, b.epub and c.epub
                // the pieces are "(?,", "?," and "?)", giving "(?,?,?)" with the arguments SET_ID,
                // UserId, a, b, c. A single file gives "(?)".
                if((index == 0)&&(files.length==1))
                    bookCommand = bookCommand + "(?)";
                else if (index == 0)
                    bookCommand = bookCommand + "(?,";
                else {
                    if (index == files.length - 1)
                        bookCommand = bookCommand + "?)";
                    else
                        bookCommand = bookCommand + "?,";
                }
                queryArgs.add(filename);
                index++;

            }
        }

        // Only the placeholder list is formatted into the SQL text. Every value goes in as a bound
        // argument.
        String format = "select BOOK_ID from FOREVER_BOOKS where SET_ID = ? and USER_ID = ? and BOOK_ID in %s";
        String sqlCmd = String.format(format, bookCommand);
        int count = 0;

        Log.e(TAG, sqlCmd);
        try {
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sqlCmd, queryArgs.toArray(new String[queryArgs.size()]));
            while (cursor.moveToNext()) {
                count++;
            }
            cursor.close();
        } catch (Exception e) {
            // A failed query leaves count at 0, so the method then reports that a download is
            // available.
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
        }
        // 20 is the per-set limit. With 19 matching files a twentieth download is still allowed;
        // with 20 it is refused.
        if(count >= 20)
            result = false;

        return result;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: in");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach: in");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on the calling thread before each load. Tab 0 fills and shows the set header. Other
     * tabs show the loading indicator and hide both headers, and any exception is only logged.
     */
    public void resetUI(){
        //歸零
        if (index == 0) {
            setForeverHeaderView();
        } else {

            try{
                statusViewManager.showLoading(true);
                foreverHeaderView1.setVisibility(View.GONE);
                foreverHeaderView2.setVisibility(View.GONE);
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }

        }
    }

    // 在其它執行緒動態取得資料，並且更新內容
    public void loadItemsInAnotherThread(final ForeverFragment.LoadStatus loadStatus) {

        // resetUI touches views, so it runs here on the caller's thread before the worker thread
        // starts.
        resetUI();
        // 建立一個執行緒物件
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // connecting is tested and set on the worker thread. The scroll listener also
                // tests it, on the UI thread, before it starts a worker.
                if (connecting == false) {
                    connecting = true;

                    // A first load restarts paging at page 0 on an empty list. UPDATE keeps the
                    // rows already loaded and appends the next page to them. Either way the rows
                    // go into a new list, so the list the adapters show is not changed here.
                    if (loadStatus == LoadStatus.FIRST_CREATED) {
                        bookItemList = new ArrayList<>();
                        page = 0;
                        setIsEnded = false;

                    } else {
                        bookItemList = new ArrayList<>(bookItemList);
                        page++;
                    }

                    // query local db and update
                    queryUserForeverLibraryItems();
                    // New adapters are built only on a first load, where the FIRST_CREATED branch
                    // attaches them. On UPDATE the adapters already attached are handed the new
                    // list on the UI thread before notifyDataSetChanged shows the appended rows.
                    if (loadStatus == LoadStatus.FIRST_CREATED) {
                        mGridViewBookAdapter = new ForeverFragment.GridViewBookAdapter(getActivity(), bookItemList);
                        mGridListBookAdapter = new ForeverFragment.ListViewBookAdapter(getActivity(), bookItemList);
                    }

                    // A detached fragment has no activity, so nothing is posted. The rows then
                    // stay in bookItemList without reaching the adapters.
                    if (getActivity() != null) {

                        // 執行UI執行緒
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Cleared on the UI thread. From this point the scroll listener
                                // may start the next page.
                                connecting = false;
                                try{
                                    statusViewManager.showLoading(false);
                                    switch (loadStatus) {
                                        case FIRST_CREATED:
                                            // Scroll listeners are attached only together with the
                                            // first adapters, so paging cannot begin before page 0
                                            // is shown.
                                            mGridViewBook.setAdapter(mGridViewBookAdapter);
                                            mGridListBook.setAdapter(mGridListBookAdapter);
                                            mGridViewBook.setOnScrollListener(scrollListener);
                                            mGridListBook.setOnScrollListener(scrollListener);
                                            break;
                                        case UPDATE:
                                            // Gives the new list to both adapters. They read list
                                            // in every getCount and getView call, so
                                            // notifyDataSetChanged then shows the appended rows.
                                            mGridViewBookAdapter.list = bookItemList;
                                            mGridListBookAdapter.list = bookItemList;
                                            mGridViewBookAdapter.notifyDataSetChanged();
                                            mGridListBookAdapter.notifyDataSetChanged();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }

                }
            }
        });

        // 啟動執行緒
        thread.start();
    }

    /**
     * Builds one page's SELECT from the library manager's filter, sort and set choices plus this
     * tab's tag. It appends the rows to bookItemList through loadUserLibraryItems, and under the
     * downloaded-only filter it then removes rows whose epub is not on disk.
     */
    public Boolean queryUserForeverLibraryItems() {
        Boolean result = false;

        Boolean filterDownload = false;

        String filterCommand = "";
        String filterSetCommand = "";
        String filterTagCommand = "";

        //查資料庫時要的filter規則
        String orderColumn = libraryManager.getOrderColumnNameByIndex(libraryManager.orderIndex);

        // The two indexes pick the filter. Section 0 row 1 is the downloaded-only filter, applied
        // after the query. Section 1 rows 0, 1 and 2 add SQL conditions on C.STARTED_AT or
        // C.STATE. Any other combination adds nothing.
        switch (libraryManager.filterSectionIndex) {
            case 0:
                switch (libraryManager.filterRowIndex) {
                    case 0:
                        break;
                    case 1:
                        filterDownload = true;
                        break;
                }
                break;
            case 1:
                switch (libraryManager.filterRowIndex) {
                    case 0:
                        // A book never started may hold SQL NULL or the text 'null' in STARTED_AT,
                        // so the condition matches both.
                        filterCommand = "and (C.STARTED_AT is null or C.STARTED_AT = 'null') ";
                        break;
                    case 1:
                        filterCommand = "and C.STATE = 'reading'";
                        break;
                    case 2:
                        filterCommand = "and C.STATE = 'finished'";
                        break;
                }
                break;
        }

        // Tab 1 gets no tag filter. Every other tab filters BOOK_TAGS by the entry at its own
        // index in bookForeverTagList. If that lookup throws, for example for an index past the
        // end of the list, the exception is dropped and the tab loads without a tag filter.
        switch (index){
            case 1:
                break;
            default:
                try {
                    filterTagCommand = String.format("and BOOK_TAGS = %s", DatabaseUtils.sqlEscapeString(String.valueOf(libraryManager.bookForeverTagList.get(index))));
                } catch (Exception e) {

                }
                break;
        }
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
        // each value built into this condition stays a single SQL literal.
        filterSetCommand = String.format("and SET_ID = %s",DatabaseUtils.sqlEscapeString(String.valueOf(libraryManager.foreverSetID)));

        // Placeholders in order: user id, state filter, tag filter, set filter, then the fragment
        // from getOrderColumnNameByIndex, which is appended after all the conditions.
        String whereCause = "where A.USER_ID=%s %s %s %s %s";
        whereCause = String.format(whereCause, DatabaseUtils.sqlEscapeString(String.valueOf(currentUser.UserId)), filterCommand, filterTagCommand, filterSetCommand, orderColumn);
        // SQLite's "limit offset,count" form. Page 0 reads rows 0 to 99, and page 3 gives " limit
        // 300,100".
        String limitCause = String.format(" limit %s,%s", page * PAGINATION_COUNT, PAGINATION_COUNT);
        String SQLCommand = libraryManager.getBookItemSelectCommand(whereCause,false);
        SQLCommand = SQLCommand + limitCause;
        loadUserLibraryItems(SQLCommand);

        //已下載則filter未下載
        if(filterDownload) {
            if(define.DEBUG){
                Log.d(TAG, "已下載");
            }
            // The filter runs after the query, so a page can add fewer than 100 rows while paging
            // still advances by 100 database rows.
            filterDownloadedItems();
        }

        return result;
    }

    /**
     * Runs on the load thread and appends one MooBookItem for each admitted row to bookItemList.
     * An empty result marks the set as ended, which stops paging. Returns true when the query
     * returned no rows or at least one row was read; it stays false when the query throws before
     * that.
     */
    public Boolean loadUserLibraryItems(String SQLCommand) {
        Boolean result = false;

        // An empty command falls back to every book of the user in the chosen order, with no set,
        // tag or state conditions.
        if(SQLCommand.equals("")) {
            //空的表示抓全部書
            String whereCause = "where A.USER_ID=%s %s";
            whereCause = String.format(whereCause, DatabaseUtils.sqlEscapeString(String.valueOf(currentUser.UserId)), libraryManager.getOrderColumnNameByIndex(libraryManager.orderIndex));
            SQLCommand = libraryManager.getBookItemSelectCommand(whereCause,false);
        }

        if(define.DEBUG){
            Log.d(TAG, "SQLCommand = " + SQLCommand);
        }

        try {

            Cursor c = dbHelper.getReadableDatabase().rawQuery(SQLCommand, null);
            // Zero rows sets setIsEnded. On a later page, this is how the scroll listener learns
            // that nothing is left to load.
            if(c.getCount()==0){
                setIsEnded = true;
                result = true;
            }else {

                while (c.moveToNext()) {
                    MooBookItem bookItemClass = new MooBookItem();
                    Double dFileSize;


                    // Rows are mapped only while the library manager is in forever-library mode.
                    // Otherwise each row is stepped over and nothing is added, although result
                    // still becomes true.
                    if (libraryManager.isForeverLibrary) {
                        bookItemClass.isForeverBook = true;
                        // Columns are read by position, so these indexes must follow the column
                        // order of getBookItemSelectCommand. Positions 21 to 29, 31 and 32 are not
                        // read here.
                        bookItemClass.ItemID = c.getString(1);
                        bookItemClass.BookID = c.getString(2);
                        bookItemClass.Tags = c.getString(3);
                        bookItemClass.Action = c.getString(4);
                        bookItemClass.BookAuthor = c.getString(5);
                        bookItemClass.BookTitle = c.getString(6);
                        bookItemClass.BookPublisher = c.getString(7);
                        dFileSize = c.getDouble(8);
                        bookItemClass.FileSize = dFileSize;
                        bookItemClass.BookCoverURL = c.getString(9);
                        bookItemClass.BookPermalink = c.getString(10);
                        bookItemClass.BookPermalinkURL = c.getString(11);
                        bookItemClass.SET_ID = c.getString(12);
                        //set sort
                        bookItemClass.SORT = c.getInt(13);
                        //set tag
                        bookItemClass.TAG = c.getString(14);
                        // Integer flags become booleans: any value above 0 counts as set.
                        bookItemClass.NEW_ARRIVE = (c.getInt(15) > 0);
                        bookItemClass.POPULAR = (c.getInt(16) > 0);

                        bookItemClass.START_TIME = c.getString(17);
                        bookItemClass.END_TIME = c.getString(18);
                        bookItemClass.SUBSCRIBED = (c.getInt(19) > 0);
                        bookItemClass.IS_18X = (c.getInt(20) > 0);
                        bookItemClass.EXISTS_MARK = c.getInt(30);
                        // The cover, epub and book file names are all derived from BookID, so
                        // every disk check in the adapters is keyed on the book id.
                        bookItemClass.CoverFile = libraryManager.getBookCoverFileName(bookItemClass.BookID);
                        bookItemClass.EpubFile = libraryManager.getEpubFileName(bookItemClass.BookID);
                        bookItemClass.BookFile = libraryManager.getBookFilePath(bookItemClass.BookID);
                        bookItemClass.READING_ID = c.getString(33);
                        bookItemClass.AVERAGE_PERIOD_TIME = c.getFloat(34);
                        bookItemClass.CLOSING_REMARK = c.getString(35);
                        bookItemClass.COMMENTS_COUNT = c.getInt(36);
                        bookItemClass.DURATION = c.getInt(37);
                        bookItemClass.ENDED_AT = c.getString(38);
                        bookItemClass.ESTIMATED_TIME_LEFT = c.getFloat(39);
                        bookItemClass.HIGHLIGHTS_COUNT = c.getInt(40);
                        bookItemClass.PERMALINK_URL = c.getString(41);
                        bookItemClass.POSITION = c.getFloat(42);
                        bookItemClass.POSITION_UPDATE_AT = c.getString(43);
                        bookItemClass.PRIVATE = c.getString(44);
                        bookItemClass.PROGRESS = c.getFloat(45);
                        bookItemClass.RECOMMENDED = c.getInt(46);
                        bookItemClass.STARTED_AT = c.getString(47);
                        bookItemClass.STATE = c.getString(48);
                        bookItemClass.TOUCHED_AT = c.getString(49);
                        bookItemClass.UPLOAD_ACTION = c.getInt(50);
                        bookItemClass.LOCATION_CFI = c.getString(51);
                        bookItemClass.RATING = c.getInt(52);

                        //set download flag
                        bookItemClass.isDownloading = false;

                        // The set end time comes from the set currently selected in the library
                        // manager, not from the row, and it is looked up again for every row.
                        MooForeverSets foreverSet = libraryManager.foreverSetsList.get(libraryManager.foreverSetIndex);

                        // Status rules. A book that is unsubscribed, or subscribed in a set that
                        // has ended, gets 0 and is always listed. A live subscription gives 1, or
                        // 2 once the book's own END_TIME has passed. An END_TIME holding the text
                        // 'null' leaves the book at 1.
                        if (bookItemClass.SUBSCRIBED) {
                            if (systemManager.isTimeExpired(foreverSet.SET_END_TIME)) {
                                bookItemClass.FOREVER_BOOK_STATUS = 0;
                                bookItemList.add(bookItemClass);
                            } else {
                                bookItemClass.FOREVER_BOOK_STATUS = 1;

                                bookItemClass.BOOK_SET_END_TIME = foreverSet.SET_END_TIME;

                                if(!bookItemClass.END_TIME.equals("null")) {
                                    if (systemManager.isTimeExpired(bookItemClass.END_TIME)) {
                                        bookItemClass.FOREVER_BOOK_STATUS = 2;
                                    } else {
                                        bookItemClass.FOREVER_BOOK_STATUS = 1;
                                        // isGoingToExpire is computed once here, at load time. The
                                        // adapters read this flag instead of checking the clock
                                        // again.
                                        bookItemClass.isGoingToExpire = systemManager.isTimeGoingToExpire(bookItemClass.END_TIME);
                                    }
                                }

                                // Under a live subscription, a book whose START_TIME has not yet
                                // passed is left out of the list entirely, whatever its status.
                                // START_TIME holding the text 'null' means there is no start
                                // limit.
                                if(!bookItemClass.START_TIME.equals("null")) {
                                    if (systemManager.isTimeExpired(bookItemClass.START_TIME)) {
                                        bookItemList.add(bookItemClass);
                                    }
                                }else{
                                    bookItemList.add(bookItemClass);
                                }
                            }
                        } else {

                            //未訂閱只秀書封
                            bookItemClass.FOREVER_BOOK_STATUS = 0;
                            bookItemList.add(bookItemClass);

                        }
                    }

                    result = true;
                }
            }
            c.close();
            }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //未下載的item filter掉
    private void filterDownloadedItems(){

        try{
            // Walks from the end, so removing an entry does not shift the entries still to be
            // visited. remove(Object) drops the first entry equal to this book.
            for (int index = bookItemList.size() - 1; index >= 0; index--) {
                MooBookItem getBookClass = bookItemList.get(index);
                File epub = new File(getActivity().getFilesDir() + "/" + getBookClass.EpubFile);
                if (!epub.exists()) {
                    bookItemList.remove(getBookClass);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    // 當List滑到底部自動執行（載入更多Items）
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // totalItemCount includes the header positions as well as the books. The test also holds
        // when every row already fits on screen.
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Fires when the last row is on screen. page is raised by the load thread only when
            // the load proceeds, so page always equals the number of pages already requested.
            if ((firstVisibleItem + visibleItemCount >= totalItemCount)&&(connecting == false)
                    &&(setIsEnded== false)) {
                // Each UPDATE reads the next page. Further onScroll calls while it runs are turned
                // away by the connecting test above.
                loadItemsInAnotherThread(LoadStatus.UPDATE);

            }
        }
    };

    /**
     * Fills both headers from the currently selected set and then shows them. With no sets loaded,
     * the method returns without touching the headers.
     */
    private void setForeverHeaderView(){

        if(libraryManager.foreverSetsList.size()!=0) {
            MooForeverSets foreverSet = libraryManager.foreverSetsList.get(libraryManager.foreverSetIndex);
            mTextViewForeverHeaderTitle1.setText(foreverSet.SET_TITLE);
            mTextViewForeverHeaderTitle2.setText(foreverSet.SET_TITLE);

            // A subscribed set whose end has passed gets a "續訂" button, a subscribed set still
            // running shows its end date, and an unsubscribed set gets a "訂閱" button.
            // subscribeForeverSet draws both button cases.
            if(foreverSet.SUBSCRIBED){
                //以到期日判斷是否要訂閱

                if(systemManager.isTimeExpired(foreverSet.SET_END_TIME)) {
                    if (define.DEBUG) {

                        Log.d(TAG, foreverSet.SET_END_TIME);
                    }
                    subscribeForeverSet("續訂",foreverSet.SET_CONTENT,foreverSet.SET_ID);

                }else {
                    //未到期顯示到期日

                    String time = systemManager.timeZoneTransform(foreverSet.SET_END_TIME);

                    if (define.DEBUG) {
                        Log.e(TAG,"到期日期：" + time);
                    }

                    // Takes the first ten characters of the converted time for the end-date label.
                    String date = time.substring(0,10);
                    mTextViewForeverHeaderIntro1.setText(foreverSet.SET_CONTENT);
                    // INVISIBLE rather than GONE, so the hidden button still takes up its space in
                    // the header layout.
                    mButtonForeverSubscribe1.setVisibility(View.INVISIBLE );
                    mTextViewForeverHeaderEndTime1.setVisibility(View.VISIBLE);
                    mTextViewForeverHeaderEndTime1.setText("到期日期：" + date);

                    mTextViewForeverHeaderIntro2.setText(foreverSet.SET_CONTENT);
                    mButtonForeverSubscribe2.setVisibility(View.INVISIBLE );
                    mTextViewForeverHeaderEndTime2.setVisibility(View.VISIBLE);
                    mTextViewForeverHeaderEndTime2.setText("到期日期：" + date);

                    // A set near its end draws the date in red. Otherwise gray is set back
                    // explicitly, because the same header views are reused on every call.
                    if(systemManager.isTimeGoingToExpire(foreverSet.SET_END_TIME)) {
                        mTextViewForeverHeaderEndTime1.setTextColor(getResources().getColor(R.color.red_private));
                        mTextViewForeverHeaderEndTime2.setTextColor(getResources().getColor(R.color.red_private));
                    }else {
                        mTextViewForeverHeaderEndTime1.setTextColor(getResources().getColor(R.color.gray_7E7E7E));
                        mTextViewForeverHeaderEndTime2.setTextColor(getResources().getColor(R.color.gray_7E7E7E));

                    }
                }
            } else {
                //未訂閱
                subscribeForeverSet("訂閱",foreverSet.SET_CONTENT,foreverSet.SET_ID);
            }



            foreverHeaderView1.setVisibility(View.VISIBLE);
            foreverHeaderView2.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Switches both headers to button mode, with the end date hidden and the intro and button
     * shown. Each button opens the subscribe fragment for this set id, or shows an alert when
     * there is no network.
     */
    private void subscribeForeverSet(String title, String content, final String id) {
        mTextViewForeverHeaderEndTime1.setVisibility(View.INVISIBLE);
        mButtonForeverSubscribe1.setVisibility(View.VISIBLE);
        mTextViewForeverHeaderIntro1.setVisibility(View.VISIBLE);
        mTextViewForeverHeaderIntro1.setText(content);
        mButtonForeverSubscribe1.setText(title);
        mButtonForeverSubscribe1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check runs when the button is clicked, not when the header is drawn.
                if(systemManager.haveNetworkConnection(getContext())){
                    FragmentController.showSubscribeFragment(getFragmentManager(),id);
                }
                else{
                    alertDialog("目前沒有網路連線，請稍候再試。");
                }
            }
        });
        mTextViewForeverHeaderEndTime2.setVisibility(View.INVISIBLE);
        mButtonForeverSubscribe2.setVisibility(View.VISIBLE);
        mTextViewForeverHeaderIntro2.setVisibility(View.VISIBLE);
        mTextViewForeverHeaderIntro2.setText(content);
        mButtonForeverSubscribe2.setText(title);
        mButtonForeverSubscribe2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(systemManager.haveNetworkConnection(getContext())){
                    FragmentController.showSubscribeFragment(getFragmentManager(),id);
                }
                else{
                    alertDialog("目前沒有網路連線，請稍候再試。");
                }

            }
        });
    }

    /**
     * Tablets use 3 grid and 2 list columns at orientation 0, and 4 and 3 otherwise. Phones use 2
     * or 3 grid columns and always 1 list column. The header offset used in position conversions
     * equals these counts, so changing them shifts every conversion too.
     */
    public void gridViewAdjust() {

        int orientation = systemManager.getOrientation();
        boolean isTablet = systemManager.isTablet();
        if(isTablet) {
            if (orientation == 0) {
                mGridViewBook.setNumColumns(3);
                mGridListBook.setNumColumns(2);
            } else {
                mGridViewBook.setNumColumns(4);
                mGridListBook.setNumColumns(3);
            }
        }else{

            if (orientation == 0) {
                mGridViewBook.setNumColumns(2);
                mGridListBook.setNumColumns(1);
            } else {
                mGridViewBook.setNumColumns(3);
                mGridListBook.setNumColumns(1);
            }
        }
    }

    /**
     * Builds the cover cells of the grid from list, which the fragment reassigns on paged loads.
     * Cells are recycled through a ViewTag holder, so every branch below must set each view's
     * state itself instead of relying on a freshly inflated layout.
     */
    public class GridViewBookAdapter extends BaseAdapter {

        private static final String TAG = "MainActivity";
        ArrayList<MooBookItem> list = null;
        ProgressBar downloadBar;
        Context context;
        private LayoutInflater myInflater;
        private MooStringManager mooString = MooStringManager.getInstance();
        private MooUserManager currentUser = MooUserManager.getInstance();
        private MooDefine define = MooDefine.getInstance();
        private int lastItem;

        public GridViewBookAdapter(Context context, ArrayList<MooBookItem> list) {
            if (context != null) {
                myInflater = LayoutInflater.from(context);
            }
            this.list = list;
            this.context = context;
        }

        public int getCount() {
            return list
                    .size();// 回傳ListView項目數量
        }

        public Object getItem(int position) {
            return list.get(position);// 回傳position
        }

        public long getItemId(int position) {
            return position;// 回傳項目的id
        }

        /**
         * For each cell: tablet sizing, the cover from disk or a background download, download
         * progress and icons, reading progress, then tags and end-date state from
         * FOREVER_BOOK_STATUS. Later steps override visibility set earlier; status 2, for example,
         * hides the cloud even when the file size showed it.
         */
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            final ViewTag viewTag;
            // A layout is inflated only for a new cell. A recycled cell already carries its
            // ViewTag, which saves the lookups.
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.gridview_book, null);
                viewTag = new ViewTag((ImageView) convertView.findViewById(R.id.imageView_gridview_book),
                        (TextView) convertView.findViewById(R.id.textView_gridview_progress), //下載進度條數字
                        (TextView) convertView.findViewById(R.id.textView_gridview_readinglog),
                        (TextView) convertView.findViewById(R.id.textView_gridview_tag1),
                        (TextView) convertView.findViewById(R.id.textView_gridview_tag2),
                        (TextView) convertView.findViewById(R.id.textView_gridview_end_time),
                        (ProgressBar) convertView.findViewById(R.id.progressBar_gridview_readinglog),
                        (ProgressBar) convertView.findViewById(R.id.progressBar_gridview_downloadbook));
                convertView.setTag(viewTag);

            } else {
                viewTag = (ViewTag) convertView.getTag();
            }
            // The pause button and the mask are not kept in ViewTag, so they are looked up on
            // every bind.
            final Button pause = (Button) convertView.findViewById(R.id.button_gridview_pause);
            final ImageView mask = (ImageView) convertView.findViewById(R.id.imageView_gridview_book_mask);
            mask.setVisibility(View.GONE);
            final MooBookItem currentBook = list.get(position);



            // Screen density converts dp to pixels as dp times density plus 0.5, truncated. At
            // density 2.0 the 15 dp padding becomes 30 px, and the 196 by 275 dp cover becomes 392
            // by 550 px.
            float scale = context.getResources().getDisplayMetrics().density;

            int imagePadding = (int) (15 * scale + 0.5f);
            int downloadTextViewMargin = (int) (100 * scale + 0.5f);
            if(isTablet(context)){
                //有需要重hard code layout
                viewTag.downloadTextView.setTextSize(22);
                viewTag.endTime.setTextSize(16);
                viewTag.readinglogText.setTextSize(16);
                viewTag.tag1.setTextSize(16);
                viewTag.tag2.setTextSize(16);

                //coverImageView
                ViewGroup.LayoutParams p = viewTag.image.getLayoutParams();
                viewTag.image.setLayoutParams(p);
                viewTag.image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);

                mask.setLayoutParams(p);
                p.width = (int)(196 * scale + 0.5f);
                p.height = (int)(275 * scale + 0.5f);

                //downloadProgrssBar
                ViewGroup.LayoutParams downloadParam = viewTag.downloadBar.getLayoutParams();
                viewTag.downloadBar.setLayoutParams(downloadParam);
                downloadParam.width = (int)(180 * scale + 0.5f);
                downloadParam.height = (int)(180 * scale + 0.5f);

                //downloadPauseButton
                ViewGroup.LayoutParams pauseParam = pause.getLayoutParams();
                pause.setLayoutParams(pauseParam);
                pauseParam.width = (int)(45 * scale + 0.5f);
                pauseParam.height = (int)(45 * scale + 0.5f);
                // The new RelativeLayout params are built from the 45 dp size just set. They add a
                // 100 dp top margin and horizontal centring.
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(pause.getLayoutParams());
                marginParams.setMargins(0, downloadTextViewMargin, 0, 0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                pause.setLayoutParams(layoutParams);

                //tag1
                ViewGroup.LayoutParams p1 = viewTag.tag1.getLayoutParams();
                viewTag.tag1.setLayoutParams(p1);
                p1.width = (int)(70 * scale + 0.5f);
                p1.height = (int)(35 * scale + 0.5f);

                //tag2
                ViewGroup.LayoutParams p2 = viewTag.tag2.getLayoutParams();
                viewTag.tag2.setLayoutParams(p2);
                p2.width = (int)(70 * scale + 0.5f);
                p2.height = (int)(35 * scale + 0.5f);

            }

            // When the cover file is present it is decoded on this thread each time the cell is
            // bound. Otherwise the default cover shows while a download starts.
            File imgFile = new File(context.getFilesDir() + "/" + currentBook.CoverFile);

            if (imgFile.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                viewTag.image.setImageBitmap(myBitmap);

            }else {

                viewTag.image.setImageResource(R.drawable.default_cover);
                // The callback re-encodes the downloaded bitmap as JPEG at quality 100 and writes
                // it to BookCoverPath/BookID.jpg under the files directory. getGridViewVisibleItem
                // then reloads the cover from disk for position, if that book is on screen.
                mooAsyncTaskBookCover getBookCover = new mooAsyncTaskBookCover(new mooAsyncResponseBookCover() {
                    @Override
                    public void onTaskComplete(Bitmap image,String BookID) {
                        try {

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                            //取得此版本epub的新封面圖
                            String BookCoverPath = String.format("%s/%s.jpg",currentUser.BookCoverPath,BookID);
                            String path = context.getFilesDir() + "/" + BookCoverPath;
                            // The finally block closes the file stream even when a write throws.
                            // The outer catch then only prints the stack trace.
                            OutputStream outputStream = new FileOutputStream(path);
                            try {
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = bs.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, length);
                                }

                                outputStream.flush();
                            } finally {
                                //Close the stream
                                outputStream.close();
                            }
                            bs.close();
                            getGridViewVisibleItem(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                try {
                    if (define.DEBUG) {
                        Log.d(TAG, "Start Download Book Cover:" + currentBook.BookCoverURL);
                    }
                    // executeOnExecutor throws when the executor rejects the task, as when its
                    // pool and queue are full. The cover then stays the default until the cell is
                    // bound again.
                    getBookCover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, //多執行緒
                            currentBook.BookCoverURL,currentBook.BookID);
                } catch (Exception e) {
                    if (define.DEBUG) {
                        Log.e(TAG, "AsyncTask Pool Full");
                    }
                }
            }

            final ImageView cloud = (ImageView) convertView.findViewById(R.id.imageView_gridview_cloud);
            final ImageView binb = (ImageView) convertView.findViewById(R.id.imageView_gridview_binb);

            // A stored progress of 0 is displayed as 10%. Any other value is shown as stored.
            if (currentBook.DownloadProgress == 0) {

                viewTag.downloadBar.setProgress(10);
                viewTag.downloadTextView.setText(Integer.toString(10) + "%");
            } else {

                viewTag.downloadBar.setProgress(currentBook.DownloadProgress);
                viewTag.downloadTextView.setText(Integer.toString(currentBook.DownloadProgress) + "%");
            }

            Double fileSize = currentBook.FileSize;
            // intValue truncates, so any size below 1 byte counts as 0. Size -1 hides both icons.
            // Size 0 shows the binb icon, and any other size shows the cloud icon.
            switch (fileSize.intValue()) {
                case -1:
                    binb.setVisibility(View.INVISIBLE);
                    cloud.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    binb.setVisibility(View.VISIBLE);
                    cloud.setVisibility(View.INVISIBLE);
                    break;
                default:
                    cloud.setVisibility(View.VISIBLE);
                    binb.setVisibility(View.INVISIBLE);
                    break;
            }

            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDownloadingEpubByTouch(currentBook,position);
                }
            });
            pause.setVisibility(View.GONE);
            // Only a downloading book shows the mask, the pause button and the progress. Other
            // cells hide them, which matters because a recycled cell may carry a previous book's
            // state.
            if (currentBook.isDownloading==true) {
                //停止下載按鈕
                mask.setVisibility(View.VISIBLE);
                pause.setVisibility(View.VISIBLE);
                viewTag.downloadBar.setVisibility(View.VISIBLE);
                viewTag.downloadTextView.setVisibility(View.VISIBLE);
            } else{
                //隱藏停止下載按鈕
                mask.setVisibility(View.GONE);
                pause.setVisibility(View.GONE);
                viewTag.downloadBar.setVisibility(View.INVISIBLE);
                viewTag.downloadTextView.setVisibility(View.INVISIBLE);
            }

            //check epub file exists
            String path = context.getFilesDir() + "/" + currentBook.EpubFile;
            File epub = new File(path);

            String bookPath = context.getFilesDir() + "/" + currentBook.BookFile;
            File bookFile = new File(bookPath);
            // A downloaded epub hides the cloud icon that the file-size switch above may have
            // shown.
            if (epub.exists()) //如果已下載, 不顯示雲端
            {
                cloud.setVisibility(View.INVISIBLE);
            }

            String readingLogString = "閱讀進度";
            Float readingLogPercent = currentBook.PROGRESS;
            // PROGRESS is a fraction: 0.456 becomes round(45.6) = 46 and is shown as "閱讀進度 46%". A
            // finished state then overrides this to 100%.
            int readingLogInt = Math.round(readingLogPercent * 100);
            String readingLog = Integer.toString(readingLogInt) + "%";

            viewTag.readinglogText.setText(readingLogString + " " + readingLog);
            viewTag.readinglog.setProgress(readingLogInt);
            String state = currentBook.STATE;
            if (state != null) {
                if (state.equals("finished")) {
                    viewTag.readinglogText.setText(readingLogString + " " + 100 + "%");
                    viewTag.readinglog.setProgress(100);
                }
            }

            // Forever books get tags and status styling. Other books hide both tags and the end
            // date.
            if(currentBook.isForeverBook){

                // Both flags put 新上架 in tag1 and 熱門書 in tag2. A single flag uses tag1 alone, and
                // no flag hides both tags.
                if (currentBook.NEW_ARRIVE && currentBook.POPULAR) {
                    viewTag.tag1.setVisibility(View.VISIBLE);
                    viewTag.tag2.setVisibility(View.VISIBLE);

                    viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                    viewTag.tag1.setText("新上架");

                    viewTag.tag2.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                    viewTag.tag2.setText("熱門書");
                } else if (currentBook.NEW_ARRIVE && (!currentBook.POPULAR)) {
                    viewTag.tag1.setVisibility(View.VISIBLE);
                    viewTag.tag2.setVisibility(View.INVISIBLE);
                    viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                    viewTag.tag1.setText("新上架");
                } else if ((!currentBook.NEW_ARRIVE) && currentBook.POPULAR) {
                    viewTag.tag1.setVisibility(View.VISIBLE);
                    viewTag.tag2.setVisibility(View.INVISIBLE);
                    viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                    viewTag.tag1.setText("熱門書");
                } else {
                    viewTag.tag1.setVisibility(View.INVISIBLE);
                    viewTag.tag2.setVisibility(View.INVISIBLE);
                }

                // Status 0, an unsubscribed or ended set, hides the end date and both icons,
                // leaving only the cover.
                if (currentBook.FOREVER_BOOK_STATUS == 0){
                    //沒訂閱也要隱藏到期日和雲端圖標
                    viewTag.endTime.setVisibility(View.GONE);
                    cloud.setVisibility(View.INVISIBLE);
                    binb.setVisibility(View.INVISIBLE);
                }else if(currentBook.FOREVER_BOOK_STATUS == 1){

                    // Under status 1 the end date appears, in red, only for a book flagged
                    // isGoingToExpire at load time. Otherwise it stays hidden, and the colour is
                    // reset to gray for cell reuse.
                    if(currentBook.END_TIME.equals("null")) {
                        viewTag.endTime.setVisibility(View.GONE);
                    } else {
                        if (currentBook.isGoingToExpire == true) {
                            viewTag.endTime.setVisibility(View.VISIBLE);
                            String time = systemManager.timeZoneTransform(currentBook.END_TIME);
                            String date = time.substring(0, 10);
                            viewTag.endTime.setText("到期日期：" + date);
                            viewTag.endTime.setTextColor(context.getResources().getColor(R.color.red_private));
                        } else {
                            viewTag.endTime.setVisibility(View.GONE);
                            viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));

                        }
                    }

                }else if(currentBook.FOREVER_BOOK_STATUS == 2){
                    // Status 2 shows the purchase hint, the mask, and a dark 已到期 tag in tag1 that
                    // replaces any new or popular tag set above.
                    viewTag.endTime.setVisibility(View.VISIBLE);
                    viewTag.endTime.setText("可至Readmoo網站購買此書");
                    viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));

                    mask.setVisibility(View.VISIBLE);

                    cloud.setVisibility(View.INVISIBLE);
                    binb.setVisibility(View.INVISIBLE);

                    viewTag.tag1.setVisibility(View.VISIBLE);
                    viewTag.tag2.setVisibility(View.INVISIBLE);

                    viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_dark));
                    viewTag.tag1.setText("已到期");


                }

            }else{
                viewTag.tag1.setVisibility(View.GONE);
                viewTag.tag2.setVisibility(View.GONE);
                viewTag.endTime.setVisibility(View.GONE);
            }

            return convertView;
        }


        /**
         * True when the screen size class is large or larger. It drives the per-cell sizing above,
         * while the column counts come from systemManager.isTablet.
         */
        public boolean isTablet(Context context) {
            return (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        }

        /**
         * Holds the child views of one grid cell that were looked up once, so a recycled cell
         * skips findViewById for them.
         */
        public class ViewTag {
            ImageView image;
            TextView downloadTextView, readinglogText, tag1, tag2, endTime;
            ProgressBar readinglog, downloadBar;

            public ViewTag(ImageView image, TextView downloadTextView,
                           TextView readinglogText,
                           TextView tag1,TextView tag2,TextView endTime,
                           ProgressBar readinglog, ProgressBar downloadBar) {
                super();
                this.image = image;
                this.downloadTextView = downloadTextView;
                this.readinglogText = readinglogText;
                this.readinglog = readinglog;
                this.tag1 = tag1;
                this.tag2 = tag2;
                this.endTime = endTime;

                this.downloadBar = downloadBar;

            }
        }
    }

    /**
     * Builds the detail rows of the list view from the same list as the grid adapter, with the
     * same recycling and status rules. Icons hidden here use GONE, and end dates hidden under
     * status 0 or 1 use INVISIBLE.
     */
    public class ListViewBookAdapter extends BaseAdapter {

        private static final String TAG = "MainActivity";
        ArrayList<MooBookItem> list = null;
        private Context context;
        private LayoutInflater myInflater;
        private MooUserManager currentUser = MooUserManager.getInstance();
        private MooDefine define = MooDefine.getInstance();
        private MooStringManager mooString;

        public ListViewBookAdapter(Context context, ArrayList<MooBookItem> list) {
            if (context != null) {
                myInflater = LayoutInflater.from(context);
            }
            this.list = list;
            this.context = context;
            mooString = MooStringManager.getInstance();
        }

        public int getCount() {
            return list
                    .size();// 回傳ListView項目數量
        }

        public Object getItem(int position) {
            return list.get(position);// 回傳position
        }

        public long getItemId(int position) {
            return position;// 回傳項目的id
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            final ViewTag viewTag;

            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.listview_book, null);
                //listView
                viewTag = new ViewTag((ImageView) convertView.findViewById(R.id.imageView_listview_book),
                        (TextView) convertView.findViewById(R.id.textView_listView_title), //書的title
                        (TextView) convertView.findViewById(R.id.textView_listView_author), //書的作者
                        (TextView) convertView.findViewById(R.id.textView_listView_reading), //讀書進度 數字
                        (TextView) convertView.findViewById(R.id.textView_listview_progress), //下載進度條數字
                        (TextView) convertView.findViewById(R.id.textView_listView_filesize), //書的filesize
                        (TextView) convertView.findViewById(R.id.textView_listView_tag1),
                        (TextView) convertView.findViewById(R.id.textView_listView_tag2),
                        (TextView) convertView.findViewById(R.id.textView_listView_end_time),
                        (ProgressBar) convertView.findViewById(R.id.progressBar_listview_readinglog),
                        (ProgressBar) convertView.findViewById(R.id.progressBar_listview_downloadbook));
                convertView.setTag(viewTag);
            } else {
                viewTag = (ViewTag) convertView.getTag();
            }
            final ImageView cloud = (ImageView) convertView.findViewById(R.id.imageView_listview_cloud);
            final ImageView binb = (ImageView) convertView.findViewById(R.id.imageView_listview_binb);

            float scale = context.getResources().getDisplayMetrics().density;

            final MooBookItem currentBook = list.get(position);
            Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "fonts/bratatro-rs3.ttf");

            // Cover handling matches the grid adapter, except that the completion refreshes the
            // cell through getListViewVisibleItem.
            File imgFile = new File(context.getFilesDir() + "/" + currentBook.CoverFile);
            //顯示封面
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                viewTag.image.setImageBitmap(myBitmap);
            } else {
                viewTag.image.setImageResource(R.drawable.default_cover);

                mooAsyncTaskBookCover getBookCover = new mooAsyncTaskBookCover(
                        new mooAsyncResponseBookCover() {
                            @Override
                            public void onTaskComplete(Bitmap image, String BookID) {

                                try {
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                    byte[] bitmapdata = bos.toByteArray();
                                    ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                                    //取得此版本epub的封面圖
                                    String BookCoverPath = String.format("%s/%s.jpg",currentUser.BookCoverPath,BookID);
                                    String path = context.getFilesDir() + "/" + BookCoverPath;
                                    OutputStream outputStream = new FileOutputStream(path);
                                    try {
                                        byte[] buffer = new byte[1024];
                                        int length;
                                        while ((length = bs.read(buffer)) > 0) {
                                            outputStream.write(buffer, 0, length);
                                        }

                                        outputStream.flush();
                                    } finally {
                                        //Close the stream
                                        outputStream.close();
                                    }
                                    bs.close();

                                    getListViewVisibleItem(position);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                try {
                    getBookCover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, //多執行緒
                            currentBook.BookCoverURL, currentBook.BookID);
                } catch (Exception e) {
                    if (define.DEBUG) {
                        Log.e(TAG, "AsyncTask Pool Full");
                    }
                }
            }

            viewTag.title.setText(currentBook.BookTitle);
            // The author line is the string resource followed directly by the author name.
            viewTag.author.setText(mooString.str(R.string.LIBRARY_LIST_AUTHOR_NAME) + currentBook.BookAuthor);
            String readingLogString = "閱讀進度";
            Float readingLogPercent = currentBook.PROGRESS;
            int readingLogInt = Math.round(readingLogPercent * 100);
            String readingLog = Integer.toString(readingLogInt) + "%";
            viewTag.reading.setText(readingLogString + " " + readingLog);
            viewTag.readinglog.setProgress(readingLogInt);
            String state = currentBook.STATE;
            if (state != null) {
                if (state.equals("finished")) {
                    viewTag.reading.setText(readingLogString + " " + 100 + "%");
                    viewTag.readinglog.setProgress(100);
                }
            }

            //下載按鈕遮罩
            final ImageView mask = (ImageView) convertView.findViewById(R.id.imageView_listview_download_mask);
            // This mask belongs to the download state. The separate book mask below marks status
            // 2.
            mask.setVisibility(View.GONE);
            final Button mButtonPause = (Button) convertView.findViewById(R.id.button_listview_pause);
            //停止下載
            mButtonPause.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //停止下載
                    cancelDownloadingEpubByTouch(currentBook,position);

                }
            });

            if (currentBook.isDownloading == true) {
                mask.setVisibility(View.VISIBLE);
                mButtonPause.setVisibility(View.VISIBLE);
                viewTag.downloadBar.setVisibility(View.VISIBLE);
                viewTag.downloadTextView.setVisibility(View.VISIBLE);

            } else {
                mask.setVisibility(View.GONE);
                mButtonPause.setVisibility(View.GONE);
                viewTag.downloadBar.setVisibility(View.INVISIBLE);
                viewTag.downloadTextView.setVisibility(View.INVISIBLE);
            }

            if (currentBook.DownloadProgress == 0) {

                viewTag.downloadBar.setProgress(10);
                viewTag.downloadTextView.setText(Integer.toString(10) + "%");
            } else {

                viewTag.downloadBar.setProgress(currentBook.DownloadProgress);
                viewTag.downloadTextView.setText(Integer.toString(currentBook.DownloadProgress) + "%");
            }

            // Same icon rule as the grid: the size is truncated to an int, -1 hides both icons, 0
            // shows binb, and any other value shows the cloud.
            Double fileSize = currentBook.FileSize;
            switch (fileSize.intValue()) {
                case -1:
                    binb.setVisibility(View.GONE);
                    cloud.setVisibility(View.GONE);
                    break;
                case 0:
                    binb.setVisibility(View.VISIBLE);
                    cloud.setVisibility(View.GONE);
                    break;
                default:
                    cloud.setVisibility(View.VISIBLE);
                    binb.setVisibility(View.GONE);
                    break;
            }

            // Scales by 1000 per unit, up to MB. 2,500,000 bytes gives 2500 KB and then 2.5 MB,
            // shown as "書籍大小：2.5 MB"; 45,000 bytes shows "45.0 KB".
            Double showSize = 0.0;
            String dataUnit = " B";
            if (fileSize >= 1000.0) {
                showSize = fileSize / 1000.0;
                dataUnit = " KB";
                if (showSize >= 1000.0) {
                    showSize = showSize / 1000.0;
                    dataUnit = " MB";
                }
            }
            viewTag.fileSize.setText("書籍大小：" + String.format("%.1f", showSize) + dataUnit);

            //check epub file exists
            String path = context.getFilesDir() + "/" + currentBook.EpubFile;
            File epub = new File(path);

            String bookPath = context.getFilesDir() + "/" + currentBook.BookFile;
            File bookFile = new File(bookPath);
            if (epub.exists()) {
                cloud.setVisibility(View.GONE);
            }

            // The book mask is reset on every bind and shown only for status 2 below.
            ImageView mask1 = (ImageView) convertView.findViewById(R.id.imageView_listview_book_mask);
            mask1.setVisibility(View.GONE);

            //set tag here
            if(currentBook.isForeverBook){

                if (currentBook.NEW_ARRIVE && currentBook.POPULAR) {
                    viewTag.tag1.setVisibility(View.VISIBLE);
                    viewTag.tag2.setVisibility(View.VISIBLE);

                    viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                    viewTag.tag1.setText("新上架");

                    viewTag.tag2.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                    viewTag.tag2.setText("熱門書");
                } else if (currentBook.NEW_ARRIVE && (!currentBook.POPULAR)) {
                    viewTag.tag1.setVisibility(View.VISIBLE);
                    viewTag.tag2.setVisibility(View.INVISIBLE);
                    viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                    viewTag.tag1.setText("新上架");
                } else if ((!currentBook.NEW_ARRIVE) && currentBook.POPULAR) {
                    viewTag.tag1.setVisibility(View.VISIBLE);
                    viewTag.tag2.setVisibility(View.INVISIBLE);
                    viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                    viewTag.tag1.setText("熱門書");
                } else {
                    viewTag.tag1.setVisibility(View.INVISIBLE);
                    viewTag.tag2.setVisibility(View.INVISIBLE);
                }

                // Same status handling as the grid adapter, except that hidden end dates use
                // INVISIBLE and keep their space in the row.
                if (currentBook.FOREVER_BOOK_STATUS == 0){
                    //沒訂閱也要隱藏到期日和雲端圖標
                    viewTag.endTime.setVisibility(View.INVISIBLE);
                    cloud.setVisibility(View.INVISIBLE);
                    binb.setVisibility(View.INVISIBLE);

                }else if(currentBook.FOREVER_BOOK_STATUS == 1){

                    if(currentBook.END_TIME.equals("null")) {
                        viewTag.endTime.setVisibility(View.INVISIBLE);
                    } else {

                        if (currentBook.isGoingToExpire == true) {
                            viewTag.endTime.setVisibility(View.VISIBLE);
                            String time = systemManager.timeZoneTransform(currentBook.END_TIME);
                            String date = time.substring(0, 10);
                            viewTag.endTime.setText("到期日期：" + date);
                            viewTag.endTime.setTextColor(context.getResources().getColor(R.color.red_private));
                        } else {
                            viewTag.endTime.setVisibility(View.INVISIBLE);
                            viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));

                        }
                    }
                }else if(currentBook.FOREVER_BOOK_STATUS == 2){
                    viewTag.endTime.setVisibility(View.VISIBLE);
                    viewTag.endTime.setText("可至Readmoo網站購買此書");
                    viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));

                    mask1.setVisibility(View.VISIBLE);

                    cloud.setVisibility(View.INVISIBLE);
                    binb.setVisibility(View.INVISIBLE);

                    viewTag.tag1.setVisibility(View.VISIBLE);
                    viewTag.tag2.setVisibility(View.INVISIBLE);
                    viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_dark));
                    viewTag.tag1.setText("已到期");


                }

            }else{
                viewTag.tag1.setVisibility(View.GONE);
                viewTag.tag2.setVisibility(View.GONE);
                viewTag.endTime.setVisibility(View.GONE);
            }

            return convertView;
        }

        public boolean isTablet(Context context) {
            return (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        /**
         * Holds the child views of one list row that were looked up once, reused when the row is
         * recycled.
         */
        public class ViewTag {
            ImageView image;
            TextView title, author, reading, fileSize, downloadTextView, tag1, tag2, endTime;
            ProgressBar readinglog, downloadBar;

            public ViewTag(ImageView image, TextView title, TextView author,
                           TextView reading,
                           TextView downloadTextView,
                           TextView fileSize,
                           TextView tag1,TextView tag2,TextView endTime,
                           ProgressBar readinglog, ProgressBar downloadBar) {
                super();
                this.image = image;
                this.title = title;
                this.author = author;
                this.reading = reading;
                this.downloadTextView = downloadTextView;
                this.fileSize = fileSize;
                this.tag1 = tag1;
                this.tag2 = tag2;
                this.endTime = endTime;
                this.readinglog = readinglog;
                this.downloadBar = downloadBar;

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows a modal alert that cannot be cancelled, with one OK button. The button's handler is
     * empty; the dialog's default button behaviour dismisses it.
     */
    private void alertDialog(String alert){

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);

        dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Called from a cell's pause button. Clears the book's download flag and progress, redraws
     * both adapters, and asks the BookIntroFragment in frameLayout_fragment, if one is there, to
     * cancel its download.
     */
    public void cancelDownloadingEpubByTouch(MooBookItem thisBook,int position) {
        thisBook.isDownloading = false;
        thisBook.DownloadProgress = 0;

        // position is the cell's index in the adapter's list, and it is used here as the
        // bookItemList index.
        bookItemList.set(position, thisBook);
        // Both adapters are notified because the shared list also backs the hidden view.
        mGridViewBookAdapter.notifyDataSetChanged();
        mGridListBookAdapter.notifyDataSetChanged();

        //fragment reading檢查book book intro
        BookIntroFragment bookIntroFragment = (BookIntroFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragment);

        // The fragment found in frameLayout_fragment must be a BookIntroFragment whenever one is
        // present, or the cast above throws.
        if(bookIntroFragment != null) {
            bookIntroFragment.cancelDownloadingBook();
        }
    }

    /**
     * Shows one view, hides the other, and moves the newly shown view to the book the other view
     * had first on screen, by swapping the header offsets.
     */
    public void changeForeverLibraryGridOrList(int gridOrLsit) {
        if (gridOrLsit == 0) {
            // Removes the list header width and adds the grid header width. On a phone at
            // orientation 0 (1 list, 2 grid columns), list position 3 becomes grid position 4.
            int position = mGridListBook.getFirstVisiblePosition() - mGridListBook.getNumColumns() + mGridViewBook.getNumColumns();

            mGridViewBook.setVisibility(View.VISIBLE);
            mGridViewBook.setSelection(position);
            mGridListBook.setVisibility(View.GONE);
        } else if (gridOrLsit == 1) {
            // Reverse conversion: on a phone at orientation 0, grid position 6 becomes list
            // position 6 - 2 + 1 = 5, both showing book index 4.
            int position = mGridViewBook.getFirstVisiblePosition() - mGridViewBook.getNumColumns() + mGridListBook.getNumColumns();

            mGridListBook.setVisibility(View.VISIBLE);
            mGridListBook.setSelection(position);
            mGridViewBook.setVisibility(View.GONE);

        }
    }

    /**
     * Forces a full reload from page 0, clearing setIsEnded and replacing both adapters. The
     * connecting guard ignores it while a load is still running.
     */
    public void updateForeverLibrary() {
        loadItemsInAnotherThread(LoadStatus.FIRST_CREATED);
    }

    /**
     * Marks the last chosen book as downloading when its id matches, and redraws both views, which
     * then show the mask, the pause button and the progress. Any other id changes nothing.
     */
    public void updateBookDownloadStatus(String BookID) {

        if (currentBook != null && currentBook.BookID.equals(BookID)) {
            currentBook.isDownloading = true;


            // Writes the book back at currentBookPosition, the index it was read from when chosen.
            bookItemList.set(currentBookPosition, currentBook);

            mGridViewBookAdapter.notifyDataSetChanged();
            mGridListBookAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Clears the download flag and progress of the last chosen book when the id matches, returning
     * its cell to the idle look. The cloud icon is hidden once the epub exists on disk.
     */
    public void updateBookItemList(String BookID) {

        if (currentBook != null && currentBook.BookID.equals(BookID)) {
            currentBook.isDownloading = false;
            currentBook.DownloadProgress = 0;

            bookItemList.set(currentBookPosition, currentBook);

            mGridViewBookAdapter.notifyDataSetChanged();
            mGridListBookAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Updates only the on-screen cell of the book being downloaded, without rebinding the adapter.
     * Returns true when the book is visible but no longer flagged as downloading, which tells the
     * caller to stop. A book off screen, or visible and still downloading, gives false.
     */
    public Boolean updateDownloadProgress(String BookID, int progress){
        Boolean forceStop = false;
        int firstVisiblePosition;
        int lastVisiblePosition;

        if(mGridViewBook.getVisibility()==View.VISIBLE) {
            firstVisiblePosition = mGridViewBook.getFirstVisiblePosition();
            // Visible adapter positions become list indices by removing the header's numColumns.
            // With 2 columns and positions 4 to 9 on screen, books 2 to 7 are scanned.
            lastVisiblePosition = mGridViewBook.getLastVisiblePosition()-mGridViewBook.getNumColumns();

            int range = firstVisiblePosition - mGridViewBook.getNumColumns();
            // While the header is on screen the first visible position is below numColumns, so the
            // start of the scan is clamped to book 0.
            if(range<0)
                range = 0;

            for (int i = range; i <= lastVisiblePosition; i++) {
                MooBookItem visibleBook = bookItemList.get(i);
                //check episode being visible
                if (visibleBook.BookID.equals(BookID)) {
                    if (visibleBook.isDownloading) {
                        //update progress
                        View view = mGridViewBook.getChildAt(i - firstVisiblePosition+mGridViewBook.getNumColumns());

                        // Children are indexed from the first visible position. In the example
                        // above, book 3 is adapter position 5, which is child 5 - 4 = 1.
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar_gridview_downloadbook);
                        TextView textView = (TextView) view.findViewById(R.id.textView_gridview_progress);

                        progressBar.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        progressBar.setProgress(progress);

                        // At 100 the text drops the percent sign. Any other value reads like
                        // "42%".
                        if(progress == 100)
                            textView.setText(Integer.toString(progress));
                        else
                            textView.setText(Integer.toString(progress) + "%");
                    } else {
                        //prevent scroll before update episode item in APIcallCompletion
                        //just cancel the connection here
                        forceStop = true;

                    }
                    // The scan stops at the first book with this id, whether or not that book was
                    // downloading.
                    break;
                }
            }

        }else {
            // List branch, with the same conversion using the list's column count.
            firstVisiblePosition = mGridListBook.getFirstVisiblePosition();
            lastVisiblePosition = mGridListBook.getLastVisiblePosition()-mGridListBook.getNumColumns();

            int range = firstVisiblePosition - mGridListBook.getNumColumns();
            if(range<0)
                range = 0;

            for (int i = range; i <= lastVisiblePosition; i++) {

                MooBookItem visibleBook = bookItemList.get(i);
                //check episode being visible
                if (visibleBook.BookID.equals(BookID)) {
                    if (visibleBook.isDownloading) {
                        View view = mGridListBook.getChildAt(i - firstVisiblePosition+mGridListBook.getNumColumns());

                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar_listview_downloadbook);
                        TextView textView = (TextView) view.findViewById(R.id.textView_listview_progress);

                        progressBar.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        progressBar.setProgress(progress);
                        textView.setText(Integer.toString(progress) + "%");
                        if (progress == 100)
                            textView.setText(Integer.toString(progress));
                        else
                            textView.setText(Integer.toString(progress) + "%");
                    } else {

                        forceStop = true;

                    }
                    break;

                }
            }
        }
        return forceStop;
    }

    /**
     * Finds the first book with this id anywhere in the list and clears its download state. Each
     * view is redrawn only if that book's index lies in its visible range. An id not in the list
     * changes nothing.
     */
    public void cancelDownloadingEpub(String BookID) {
        int num = -1;
        for(int i = 0;i< bookItemList.size();i++) {
            MooBookItem book = bookItemList.get(i);
            if (book.BookID.equals(BookID)) {

                book.isDownloading = false;
                book.DownloadProgress = 0;
                bookItemList.set(i, book);
                num = i;
                break;
            }
        }

        if(num>=0) {
            // Visible range expressed as list indices, the same way as in updateDownloadProgress.
            int firstVisiblePosition = mGridViewBook.getFirstVisiblePosition()-mGridViewBook.getNumColumns();
            int lastVisiblePosition = mGridViewBook.getLastVisiblePosition()-mGridViewBook.getNumColumns();
            if(num >= firstVisiblePosition && num <= lastVisiblePosition) {
                mGridViewBookAdapter.notifyDataSetChanged();
            }

            firstVisiblePosition = mGridListBook.getFirstVisiblePosition()-mGridListBook.getNumColumns();
            lastVisiblePosition = mGridListBook.getLastVisiblePosition()-mGridListBook.getNumColumns();
            if(num >= firstVisiblePosition && num <= lastVisiblePosition) {
                mGridListBookAdapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Moves both views to currentBookPosition. Exceptions are only logged.
     */
    public void scrollToPosition(){

        try {

            mGridViewBook.setSelection(this.currentBookPosition);
            mGridListBook.setSelection(this.currentBookPosition);

        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reloads one book's cover from disk into its on-screen grid cell when that book is visible,
     * so only that cell changes. The cover-download callback uses it. A missing file shows the
     * plain white background instead of the default cover.
     */
    public void getGridViewVisibleItem(int position){
        // position is a list index, and the visible range is converted the same way. With 3
        // columns and first visible position 6, the first visible book is 3, so book 5 is child 5
        // - 3 = 2.
        int firstVisiblePosition = mGridViewBook.getFirstVisiblePosition()-mGridViewBook.getNumColumns();
        int lastVisiblePosition = mGridViewBook.getLastVisiblePosition()-mGridViewBook.getNumColumns();
        if(position >= firstVisiblePosition && position <= lastVisiblePosition) {
            //update item
            View view = mGridViewBook.getChildAt(position - firstVisiblePosition);

            ImageView image = (ImageView) view.findViewById(R.id.imageView_gridview_book);

            File imgFile = new File(getActivity().getFilesDir() + "/" + bookItemList.get(position).CoverFile);

            if (imgFile.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                image.setImageBitmap(myBitmap);



            } else {
                image.setImageResource(R.drawable.background_white_no_corner);
            }
        }
    }

    /**
     * Same refresh for the list view, used by the list adapter's cover callback.
     */
    public void getListViewVisibleItem(int position){
        int firstVisiblePosition = mGridListBook.getFirstVisiblePosition()-mGridListBook.getNumColumns();
        int lastVisiblePosition = mGridListBook.getLastVisiblePosition()-mGridListBook.getNumColumns();
        if(position >= firstVisiblePosition && position <= lastVisiblePosition) {
            //update item
            View view = mGridListBook.getChildAt(position - firstVisiblePosition);

            ImageView image = (ImageView) view.findViewById(R.id.imageView_listview_book);

            File imgFile = new File(getActivity().getFilesDir() + "/" + bookItemList.get(position).CoverFile);

            if (imgFile.exists()) {

                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                image.setImageBitmap(myBitmap);



            } else {
                image.setImageResource(R.drawable.background_white_no_corner);
            }
        }
    }

    private void finish(){
        getActivity().onBackPressed();

    }
}
