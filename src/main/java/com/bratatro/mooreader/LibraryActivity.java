/*
 * Runs the library screen. It initialises the shared managers, loads the current user's books into
 * shelfList and shows them in a grid or list adapter, or shows a forever set's pager in their
 * place. Taps go through open: a missing EPUB is fetched by BookDownloadTask and unpacked by
 * mooAsyncTaskUnzip, and then the reader starts with the book in MooDataManager.transBookItem. A
 * log-in result runs UserSetupTask, which registers a device key pair; LibrarySyncTask runs at
 * start, after a log-in, every five minutes and after purchases, and a successful sync ends in
 * loadUser. Store, payment, redeem and forever screens are fragments over the shelf that call back
 * through the listener interfaces.
 */
package com.bratatro.mooreader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratatro.mooreader.Adapter.ExpandableListSortAdapter;
import com.bratatro.mooreader.Adapter.GridViewBookAdapter;
import com.bratatro.mooreader.Adapter.GridViewDocumentAdapter;
import com.bratatro.mooreader.Adapter.ListDocumentBookAdapter;
import com.bratatro.mooreader.Adapter.ListViewBookAdapter;
import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseUnzip;
import com.bratatro.mooreader.AsyncTasks.LoginTask;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskUnzip;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooTags;
import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.BookIntroFragment;
import com.bratatro.mooreader.Fragment.ForeverFragment;
import com.bratatro.mooreader.Fragment.Redeem.InsertRedeemFragment;
import com.bratatro.mooreader.Fragment.Redeem.RedeemFragment;
import com.bratatro.mooreader.Fragment.Store.BuySuccessFragment;
import com.bratatro.mooreader.Fragment.Store.ForeverIntroFragment;
import com.bratatro.mooreader.Fragment.Store.PaymentFragment;
import com.bratatro.mooreader.Fragment.Store.StoreDetailFragment;
import com.bratatro.mooreader.Fragment.Store.StoreFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooAppTipsManager;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooDecryptManager;
import com.bratatro.mooreader.Managers.MooEpubManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.Managers.MooSyncManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.Utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The launcher: the user's book shelf (grid or list), the documents shelf, the sort and filter
 * menu, and the library tips on first start. Tapping a book opens it in the reader.
 */
public class LibraryActivity extends AppCompatActivity implements AppTipsFragment.OnFragmentInteractionListener,
        TipsContentFragment.OnFragmentInteractionListener, StoreDetailFragment.InteractionListener,
        PaymentFragment.onFragmentInteractionListener, BuySuccessFragment.onFragmentInteractionListener,
        ForeverIntroFragment.InteractionListener, RedeemFragment.onFragmentInteraction, BookIntroFragment.InteractionListener,
        ForeverFragment.OnFragmentForeverBookClickListener {

    /**
     * Singletons shared with the other screens; onCreate initialises them before any shelf code
     * runs.
     */
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    private MooLibraryManager libraryManager = MooLibraryManager.getInstance();
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooAppTipsManager appTips = new MooAppTipsManager();
    private StatusViewManager statusViewManager;

    private GridView mGridView;
    private ListView mListView;
    private ExpandableListView mSortListView;
    private FrameLayout mFrameLayoutAppTips;
    private Button mButtonLayout;
    private Button mButtonDocuments;
    private Button mButtonLogin;
    private Button mButtonShelf;
    private ViewPager mForeverPager;
    private AppTipsFragment appTipsFragment;
    /**
     * Rebuilt on every reloadShelf; the download task and refreshVisibleItem use whichever adapter
     * is current at the time.
     */
    private BaseAdapter shelfAdapter;
    /**
     * One timer per activity, cancelled in onDestroy.
     */
    private Timer syncTimer = new Timer();
    // downloads under way, by book id
    private HashMap<String, BookDownloadTask> downloads = new HashMap<String, BookDownloadTask>();

    // the shelf shows the user's documents instead of the books
    private boolean showDocuments = false;
    // books of the shelf, kept apart from the manager's list, which every load refills
    private ArrayList<MooBookItem> shelfList = new ArrayList<MooBookItem>();

    /**
     * Group titles of the sort menu, in the order that gives sortClick its group positions: 0
     * filter, 1 reading state, 2 order, 3 tags.
     */
    private static final ArrayList<String> SORT_TITLES = new ArrayList<String>(Arrays.asList("篩選", "閱讀狀態", "排序", "標籤"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        // the managers say they must be initialised first, in this order
        systemManager.initMooSystemManager(this);
        libraryManager.initMooLibraryManager(this);
        MooEpubManager.getInstance().init(this);
        MooDecryptManager.getInstance().init(this);
        appTips.init(this);

        mGridView = (GridView) findViewById(R.id.gridView_library);
        mListView = (ListView) findViewById(R.id.listView_library);
        mSortListView = (ExpandableListView) findViewById(R.id.expandableListView_library_sort);
        mFrameLayoutAppTips = (FrameLayout) findViewById(R.id.frameLayout_app_tips);
        mButtonLayout = (Button) findViewById(R.id.button_library_layout);
        mButtonDocuments = (Button) findViewById(R.id.button_library_documents);
        mButtonLogin = (Button) findViewById(R.id.button_library_login);
        mButtonShelf = (Button) findViewById(R.id.button_library_shelf);
        mForeverPager = (ViewPager) findViewById(R.id.viewPager_library_forever);
        statusViewManager = new StatusViewManager(this, (FrameLayout) findViewById(R.id.root_library));

        mButtonLayout.setOnClickListener(controlClick);
        mButtonDocuments.setOnClickListener(controlClick);
        mButtonLogin.setOnClickListener(controlClick);
        mButtonShelf.setOnClickListener(controlClick);
        findViewById(R.id.button_library_sort).setOnClickListener(controlClick);
        mGridView.setOnItemClickListener(bookClick);
        mListView.setOnItemClickListener(bookClick);
        mGridView.setOnItemLongClickListener(bookLongClick);
        mListView.setOnItemLongClickListener(bookLongClick);
        mSortListView.setOnChildClickListener(sortClick);

        // The stored library is shown first, so the shelf is filled before any sync answers.
        loadUser();
        if (!currentUser.isDefaultUser()) {
            // The default user has no account library, so there is nothing to sync.
            new LibrarySyncTask().execute();
        }
        // MooDefine.UPLOAD_FROM_LIBRARY_TIMER: every five minutes, as the reader's timer
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so the AsyncTask is started on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!currentUser.isDefaultUser()) {
                            new LibrarySyncTask().execute();
                        }
                    }
                });
            }
        }, 1000 * 60 * 5, 1000 * 60 * 5);

        // Index 0 is the library's tips; onFragmentInteraction marks it not to be shown again when
        // the box is ticked.
        if (appTips.needToShowAppTips(0)) {
            showAppTips();
        }
    }

    /**
     * Loads the current user (the default user with the bundled book when nobody is logged in),
     * the user's tags and library options, and shows the shelf.
     */
    private void loadUser() {
        // Each call runs in this order: the lists are reset and the user is loaded, then ids,
        // files, tags, forever set and options; the shelf comes last because it reads the filter,
        // order and tag state loaded before it.
        libraryManager.initLibraryAllList();
        libraryManager.loadCurrentUser();
        // the ids of the user's books, by which the store tells an owned book
        libraryManager.loadAllBookID();
        libraryManager.createTempAndPreviewFiles();
        libraryManager.loadBookTags();
        libraryManager.loadForeverSet();
        libraryManager.loadLibraryOption();
        reloadShelf();
    }

    /**
     * Fills the shelf with the user's books (or documents) by the chosen filter and order, in the
     * chosen layout.
     */
    public void reloadShelf() {
        // An empty filter keeps every book, and the where clause always limits the rows to the
        // user.
        String filterCommand = "";
        // section 1: unread, reading, finished; section 3: the books of a tag
        if (MooLibraryManager.filterSectionIndex == 1) {
            String[] states = {"and (C.STARTED_AT is null or C.STARTED_AT = 'null') ", "and C.STATE = 'reading'", "and C.STATE = 'finished'"};
            // filterRowIndex picks one of the three states; e.g. row 2 keeps only the finished
            // books.
            filterCommand = states[MooLibraryManager.filterRowIndex];
        } else if (MooLibraryManager.filterSectionIndex == 3 && !libraryManager.getFilterTagSQLCommand().equals("")) {
            // Added only when the tag command is non-empty, and its text is placed after "in" as
            // it comes.
            filterCommand = "and A.BOOK_ID in " + libraryManager.getFilterTagSQLCommand();
        }
        // E.g. section 1 row 0 yields "where A.USER_ID=? and (C.STARTED_AT is null or C.STARTED_AT
        // = 'null')" followed by the order clause for orderIndex; the user id is bound as the one
        // argument.
        String whereCommand = String.format("where A.USER_ID=? %s %s",
                filterCommand, libraryManager.getOrderColumnNameByIndex(MooLibraryManager.orderIndex));
        // Fills MooLibraryManager.bookItemList, which the loop below copies from.
        libraryManager.loadUserLibraryItems(libraryManager.getBookItemSelectCommand(whereCommand, showDocuments),
                new String[]{currentUser.UserId}, showDocuments);

        shelfList.clear();
        // The bundled book leads the shelf only for the default user on the books view, so in that
        // case every other book sits one position later.
        if (currentUser.isDefaultUser() && !showDocuments) {
            shelfList.add(bundledBook());
        }
        for (MooBookItem book : MooLibraryManager.bookItemList) {
            // section 0 row 1: downloaded books only
            boolean downloaded = new File(getFilesDir(), book.EpubFile).exists();
            // Any other filter keeps every loaded book; e.g. with section 0 row 1, a book whose
            // EPUB is not on disk is left out.
            if (MooLibraryManager.filterSectionIndex != 0 || MooLibraryManager.filterRowIndex != 1 || downloaded) {
                shelfList.add(book);
            }
        }

        boolean grid = MooLibraryManager.gridOrList == MooDefine.LIBRARY_GRID;
        // One of four adapters: documents or books, each in grid or list form.
        if (showDocuments) {
            shelfAdapter = grid ? new GridViewDocumentAdapter(this, shelfList) : new ListDocumentBookAdapter(this, shelfList);
        } else {
            shelfAdapter = grid ? new GridViewBookAdapter(this, shelfList) : new ListViewBookAdapter(this, shelfList);
        }
        mGridView.setVisibility(grid ? View.VISIBLE : View.GONE);
        mListView.setVisibility(grid ? View.GONE : View.VISIBLE);
        // Only the visible view is given the new adapter.
        if (grid) {
            mGridView.setAdapter(shelfAdapter);
        } else {
            mListView.setAdapter(shelfAdapter);
        }
        mButtonLayout.setText(grid ? "列表" : "格狀");
        mButtonDocuments.setText(showDocuments ? "書籍" : "文件");
        mButtonLogin.setText(currentUser.isDefaultUser() ? "登入" : "登出");
        // Called last, so forever mode can hide the grid and list that were just made visible.
        showForeverShelf();
    }

    /**
     * The book that ships with the app (assets bratatro.epub and bratatro_cover.jpg), which
     * MooUserManager copies into the default user's folders.
     */
    private MooBookItem bundledBook() {
        // Built fresh on each reload; its EpubFile and CoverFile sit under the current user's
        // paths, so open checks it through the same file tests as any other book.
        MooBookItem book = new MooBookItem();
        book.BookID = MooDefine.DEFAULT_BOOK_ID;
        book.READING_ID = MooDefine.DEFAULT_READING_ID;
        book.BookTitle = getString(R.string.DEFAULT_BOOK_TITLE);
        book.BookAuthor = getString(R.string.app_name);
        book.EpubFile = currentUser.EpubPath + "/" + MooDefine.DEFAULT_BOOK_FILE;
        book.CoverFile = currentUser.BookCoverPath + "/" + MooDefine.DEFAULT_BOOK_COVER;
        book.BookFile = libraryManager.getBookFilePath(MooDefine.DEFAULT_BOOK_ID);
        return book;
    }

    private View.OnClickListener controlClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_library_layout:
                    // Flips between the two layouts, held in the manager's static field that
                    // reloadShelf reads.
                    MooLibraryManager.gridOrList = MooLibraryManager.gridOrList == MooDefine.LIBRARY_GRID ? MooDefine.LIBRARY_LIST : MooDefine.LIBRARY_GRID;
                    reloadShelf();
                    break;
                case R.id.button_library_documents:
                    showDocuments = !showDocuments;
                    reloadShelf();
                    break;
                case R.id.button_library_sort:
                    // The same button opens and closes the menu.
                    showSortMenu(mSortListView.getVisibility() != View.VISIBLE);
                    break;
                case R.id.button_library_shelf:
                    // out of forever mode, back to the user's shelf
                    libraryManager.isForeverLibrary = false;
                    libraryManager.updateUserLibraryOption();
                    reloadShelf();
                    break;
                case R.id.button_library_login:
                    if (currentUser.isDefaultUser()) {
                        // The result comes back to onActivityResult under ACTIVITY_LOGIN.
                        startActivityForResult(new Intent(LibraryActivity.this, LoginActivity.class), MooDefine.ACTIVITY_LOGIN);
                    } else {
                        // the user's files and rows go; with no user left the default user comes back
                        currentUser.userLogout();
                        loadUser();
                    }
                    break;
            }
        }
    };

    private void showSortMenu(boolean show) {
        if (show) {
            // The map is keyed by the SORT_TITLES entries, which set the group order; the tag
            // group is rebuilt each time from the loaded tags.
            HashMap<String, ArrayList<String>> rows = new HashMap<String, ArrayList<String>>();
            rows.put(SORT_TITLES.get(0), new ArrayList<String>(Arrays.asList("全部書籍", "已下載")));
            rows.put(SORT_TITLES.get(1), new ArrayList<String>(Arrays.asList("未讀", "閱讀中", "已讀完")));
            rows.put(SORT_TITLES.get(2), new ArrayList<String>(Arrays.asList("最新加入", "最近閱讀")));
            ArrayList<String> tagNames = new ArrayList<String>();
            for (MooTags tag : MooLibraryManager.bookTagsList) {
                tagNames.add(tag.NAME);
            }
            rows.put(SORT_TITLES.get(3), tagNames);
            mSortListView.setAdapter(new ExpandableListSortAdapter(this, SORT_TITLES, rows));
        }
        mSortListView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private ExpandableListView.OnChildClickListener sortClick = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // group 2 is the order; the other groups are one filter at a time
            if (groupPosition == 2) {
                MooLibraryManager.orderIndex = childPosition;
            } else {
                // A filter replaces the one before it, since section and row are both overwritten;
                // e.g. choosing group 0 child 1 drops an earlier tag filter.
                MooLibraryManager.filterSectionIndex = groupPosition;
                MooLibraryManager.filterRowIndex = childPosition;
                if (groupPosition == 3) {
                    MooLibraryManager.filterTagIndex = childPosition;
                    // The tag is found by the same child position, which lines up because the menu
                    // lists bookTagsList in its order.
                    MooLibraryManager.filterTag = MooLibraryManager.bookTagsList.get(childPosition).TAG_ID;
                }
            }
            // Saved before the reload, and reloadShelf reads the static fields set here.
            libraryManager.updateUserLibraryOption();
            showSortMenu(false);
            reloadShelf();
            return true;
        }
    };

    private AdapterView.OnItemClickListener bookClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions match shelfList indexes because the adapter is built on that list.
            open(shelfList.get(position), position);
        }
    };

    /** Opens a book of the shelf (position: its cell) or of the forever shelf (-1: no cell of the shelf). */
    private void open(MooBookItem book, int position) {
        // A tap while the book is downloading does nothing.
        if (book.isDownloading) {
            return;
        }
        if (!new File(getFilesDir(), book.EpubFile).exists()) {
            // only in the cloud: fetch it first
            BookDownloadTask task = new BookDownloadTask(book, position);
            // Keyed by id so cancelDownloadingEpubByTouch can find the task; the task removes its
            // own entry when it ends.
            downloads.put(book.BookID, task);
            task.execute();
        } else if (!new File(getFilesDir(), book.BookFile).exists()) {
            // The EPUB is on disk but not unpacked to BookFile: it is unpacked first and then
            // opened.
            unzipAndOpen(book, position);
        } else {
            // Both files are present, so the book opens at once.
            openBook(book);
        }
    }

    private AdapterView.OnItemLongClickListener bookLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            bookMenu(shelfList.get(position));
            return true;
        }
    };

    private void bookMenu(final MooBookItem book) {
        new AlertDialog.Builder(LibraryActivity.this)
                .setTitle(book.BookTitle)
                .setItems(new String[]{"閱讀", "刪除"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 reads and item 1 deletes.
                        bookAction(book, which == 0 ? MooDefine.USER_BOOK_READ : MooDefine.USER_BOOK_DELETE);
                    }
                }).show();
    }

    public void bookAction(MooBookItem book, int action) {
        if (action == MooDefine.USER_BOOK_READ) {
            // a set's book opens only as its forever shelf allows
            if (book.isForeverBook && !foreverPage().mayOpen(book)) {
                return;
            }
            // indexOf gives -1 for a book not on the shelf, so no cell shows its progress.
            open(book, shelfList.indexOf(book));
        } else if (action == MooDefine.USER_BOOK_DELETE) {
            libraryManager.deleteBookFile(book);
            // a forever book stays in its set: only its download goes
            if (!book.isForeverBook) {
                libraryManager.deleteBookDB(book.BookID);
            }
            reloadShelf();
        }
    }

    private void unzipAndOpen(final MooBookItem book, int position) {
        // Progress goes to the cell's progress text when the cell is on screen; otherwise, for an
        // off-screen cell or position -1, a detached TextView takes it and nothing is shown.
        View cell = cellAt(position);
        TextView progress = cell == null ? new TextView(this)
                : (TextView) cell.findViewById(MooLibraryManager.gridOrList == MooDefine.LIBRARY_GRID ? R.id.textView_gridview_progress : R.id.textView_listview_progress);
        new mooAsyncTaskUnzip(new mooAsyncResponseUnzip() {
            @Override
            public void onTaskComplete(Boolean result) {
                // A failed unpack leaves the book closed without a message.
                if (result) {
                    openBook(book);
                }
            }
        }).execute(this, book, progress);
    }

    private View cellAt(int position) {
        AdapterView<?> shelf = MooLibraryManager.gridOrList == MooDefine.LIBRARY_GRID ? mGridView : mListView;
        // Turns an adapter position into a child index, since only visible cells are children;
        // e.g. position 12 with first visible 10 is child 2, and an index out of range gives null.
        return shelf.getChildAt(position - shelf.getFirstVisiblePosition());
    }

    private void openBook(MooBookItem book) {
        // The reader takes the book from this shared field, not from the intent.
        MooDataManager.transBookItem = book;
        startActivityForResult(new Intent(this, ReaderActivity.class), MooDefine.ACTIVITY_READER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MooDefine.ACTIVITY_LOGIN && resultCode == RESULT_OK) {
            // The log-in screen returns the access token in its extras under "accessToken".
            new UserSetupTask(MooDefine.PUBLIC_KEY_LOGIN).execute(data.getExtras().getString("accessToken"));
        } else if (requestCode == MooDefine.ACTIVITY_READER && data != null && data.getExtras() != null
                && data.getExtras().getInt("message") == MooDefine.MESSAGE_KEYPAIR_LOST) {
            // the book's key can't be opened with this device's key pair: the copy goes, and the
            // book is fetched again for the key pair made anew
            libraryManager.deleteBookFile(MooDataManager.transBookItem);
            new UserSetupTask(MooDefine.PUBLIC_KEY_REGISTER_AGAIN).execute(MooUserManager.getAccessToken());
            Toast.makeText(this, "此裝置的金鑰已遺失，請重新下載書籍", Toast.LENGTH_LONG).show();
            reloadShelf();
        } else if (requestCode == MooDefine.ACTIVITY_READER) {
            // Any other return from the reader reloads the shelf, so reading state and order
            // reflect the session.
            reloadShelf();
        }
    }

    /**
     * After a log-in (PUBLIC_KEY_LOGIN): fetches and stores the user's profile with the token;
     * then, and after a lost key pair (PUBLIC_KEY_REGISTER_AGAIN), makes the device's key pair and
     * sends its public key, for which the user's books are encrypted. Then the shelf is the user's.
     */
    private class UserSetupTask extends AsyncTask<String, Void, Boolean> {
        /**
         * PUBLIC_KEY_LOGIN or PUBLIC_KEY_REGISTER_AGAIN; only PUBLIC_KEY_LOGIN fetches the
         * profile.
         */
        private final int mode;

        UserSetupTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected Boolean doInBackground(String... tokens) {
            try {
                if (mode == MooDefine.PUBLIC_KEY_LOGIN) {
                    // The token is stored before the profile request.
                    MooUserManager.setAccessToken(tokens[0]);
                    currentUser.parseMeFromJSON(Tools.streamToString(new URL(String.format(BratatroApi.API_GET_ME, tokens[0])).openStream()));
                    // the user's own library options (sort, filter, sync times); a row already there stays
                    libraryManager.insertUserLibraryOption();
                }
                MooDecryptManager decryptManager = MooDecryptManager.getInstance();
                // When generateKeyPair returns null, generateKeyPairInternal is tried for the same
                // user id.
                String publicKey = decryptManager.generateKeyPair(currentUser.UserId);
                if (publicKey == null) {
                    publicKey = decryptManager.generateKeyPairInternal(currentUser.UserId);
                }
                // Success means postForm returned a non-null reply; any exception, a failed
                // profile request included, makes the task report false.
                return LoginTask.postForm(String.format(BratatroApi.API_POST_PUBLIC_KEY, tokens[0]), "public_key", publicKey) != null;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (!done) {
                Toast.makeText(LibraryActivity.this, "目前網路不穩，請稍候再試", Toast.LENGTH_LONG).show();
            }
            // The shelf is reloaded either way, so after a failure it shows whichever user
            // loadCurrentUser finds.
            loadUser();
            // A sync and the waiting payment or redeem screens follow only a successful log-in;
            // after the key pair is registered again, the reload is all that happens.
            if (done && mode == MooDefine.PUBLIC_KEY_LOGIN) {
                new LibrarySyncTask().execute();
                loggedIn();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic sync so no task starts for a destroyed activity.
        syncTimer.cancel();
    }

    // a cover was saved: the cell at this position is drawn again
    public void getGridViewVisibleItem(int position) {
        refreshVisibleItem(mGridView, position);
    }

    /**
     * This and the two document variants do the same work; the adapter in use decides how the cell
     * is drawn.
     */
    public void getListViewVisibleItem(int position) {
        refreshVisibleItem(mListView, position);
    }

    public void getDocumentGridViewVisibleItem(int position) {
        refreshVisibleItem(mGridView, position);
    }

    public void getDocumentListVisibleItem(int position) {
        refreshVisibleItem(mListView, position);
    }

    private void refreshVisibleItem(AdapterView<?> view, int position) {
        int first = view.getFirstVisiblePosition();
        // Only cells on screen exist as children; getView draws into the existing child view.
        if (position >= first && position <= view.getLastVisiblePosition()) {
            shelfAdapter.getView(position, view.getChildAt(position - first), view);
        }
    }

    public void cancelDownloadingEpubByTouch(MooBookItem book, int position) {
        // No entry exists unless the book is downloading, and then the tap does nothing;
        // cancel(true) interrupts the task, and onCancelled clears the flag and deletes the
        // partial file.
        BookDownloadTask task = downloads.get(book.BookID);
        if (task != null) {
            task.cancel(true);
        }
    }

    public void cancelDownloadingDocumentEpubByTouch(MooBookItem book, int position) {
        // Documents share the same download map, so this defers to the book version.
        cancelDownloadingEpubByTouch(book, position);
    }

    /**
     * Fetches a book's file into its EpubFile, showing the progress in its cell; cancelled or
     * failed, the partial file goes. Done, the book is unpacked and opened.
     */
    private class BookDownloadTask extends AsyncTask<Void, Integer, Boolean> {
        private final MooBookItem book;
        private final int position;
        private final File epub;

        BookDownloadTask(MooBookItem book, int position) {
            this.book = book;
            this.position = position;
            // The path is resolved under the files folder once, and finished deletes this same
            // file.
            this.epub = new File(getFilesDir(), book.EpubFile);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so open ignores further taps right
            // away.
            book.isDownloading = true;
            book.DownloadProgress = 0;
            shelfAdapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                // The book id and the access token fill the URL template.
                conn = (HttpURLConnection) new URL(String.format(BratatroApi.API_GET_EPUB,
                        book.BookID, MooUserManager.getAccessToken())).openConnection();
                // Any status other than 200 is a failure; finished then deletes the file path,
                // which has not been written yet.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // getContentLength is -1 when the length is unknown, and then no progress is
                // published.
                int total = conn.getContentLength();
                in = conn.getInputStream();
                out = new FileOutputStream(epub);
                byte[] buffer = new byte[8192];
                int done = 0;
                int length;
                // The cancel check stops the copy between chunks once cancel(true) has been
                // called.
                while ((length = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, length);
                    done += length;
                    if (total > 0) {
                        // Computed in long so large files don't overflow; e.g. 3,000,000 of
                        // 12,000,000 bytes gives 25.
                        publishProgress((int) (done * 100L / total));
                    }
                }
                // Closed here so a write error reaches the catch; finally closes them again
                // quietly.
                out.close();
                in.close();
                // A cancelled copy returns false, so the partial file is treated as a failure.
                return !isCancelled();
            } catch (Exception e) {
                return false;
            } finally {
                Tools.closeQuietly(out);
                Tools.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            book.DownloadProgress = values[0];
            shelfAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // finished runs first, so the book is no longer marked as downloading when
            // unzipAndOpen runs.
            finished(done);
            if (done) {
                unzipAndOpen(book, position);
            } else {
                Toast.makeText(LibraryActivity.this, "目前網路不穩，請稍候再試", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled(Boolean done) {
            // After a cancel onPostExecute is not called, so this removes the task and deletes the
            // partial file.
            finished(false);
        }

        private void finished(boolean done) {
            // Shared ending: the map entry goes, the flag clears, a failed file is deleted and the
            // shelf is redrawn.
            downloads.remove(book.BookID);
            book.isDownloading = false;
            if (!done) {
                epub.delete();
            }
            shelfAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Brings the user's library from the bookstore, then shows it; the shelf stays as it was
     * when the bookstore can't be reached.
     */
    private class LibrarySyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // The loading overlay stays up for the whole sync.
            statusViewManager.showLoading(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // syncLibrary's result decides whether the local library is reloaded.
            return MooSyncManager.getInstance().syncLibrary(LibraryActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean done) {
            statusViewManager.showLoading(false);
            if (done) {
                // loadUser reloads everything from the database that the sync has just filled.
                loadUser();
            } else {
                Toast.makeText(LibraryActivity.this, "目前網路不穩，請稍候再試", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showAppTips() {
        mFrameLayoutAppTips.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        mFrameLayoutAppTips.setVisibility(View.VISIBLE);
        appTipsFragment = AppTipsFragment.newInstance(0, true);
        // Put on the back stack so onFragmentInteraction can close it with popBackStack.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_app_tips,
                appTipsFragment, "AppTipsFragment").addToBackStack("AppTips").commit();
    }

    // the tips were skipped or finished
    @Override
    public void onFragmentInteraction(Uri uri) {
        // The tick box decides whether index 0 is marked not to be shown again.
        if (appTipsFragment.mCheckBox.isChecked()) {
            appTips.doNotShowTipsAgain(0);
        }
        mFrameLayoutAppTips.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        getSupportFragmentManager().popBackStack();
        mFrameLayoutAppTips.setVisibility(View.GONE);
    }

    // ---- the store, points, forever sets and redeem codes, shown over the shelf in frameLayout_fragment ----

    public void openStore(View v) {
        showFragment(StoreFragment.newInstance(), "Store");
    }

    public void openForever(View v) {
        showFragment(ForeverIntroFragment.newInstance(), "Forever");
    }

    public void openRedeem(View v) {
        // InsertRedeemFragment closes itself by removing the fragment tagged "InsertRedeem"
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout_fragment, InsertRedeemFragment.newInstance(MooUserManager.getAccessToken()), "InsertRedeem").commit();
    }

    public void openPointCenter(View v) {
        FragmentController.showPointCenterFragment(getSupportFragmentManager());
    }

    private void showFragment(android.support.v4.app.Fragment fragment, String tag) {
        // Each store screen goes on the back stack under its tag, so showShelf can pop them all at
        // once.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_fragment, fragment, tag).addToBackStack(tag).commit();
    }

    /** Closes every store screen, back to the shelf. */
    private void showShelf() {
        // Pops every back-stack entry; the redeem fragment was added without the back stack, so it
        // is removed by its tag.
        getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        android.support.v4.app.Fragment redeem = getSupportFragmentManager().findFragmentByTag("InsertRedeem");
        if (redeem != null) {
            getSupportFragmentManager().beginTransaction().remove(redeem).commit();
        }
        // Redrawn because a purchase, sync or mode change may have altered the library.
        reloadShelf();
    }

    private void login() {
        startActivityForResult(new Intent(this, LoginActivity.class), MooDefine.ACTIVITY_LOGIN);
    }

    /** Syncs the library of a logged-in user after a purchase or a redeemed code. */
    @Override
    public void sync() {
        // The default user has no account, so only a logged-in user is synced.
        if (!currentUser.isDefaultUser()) {
            new LibrarySyncTask().execute();
        }
    }

    @Override
    public void storeDetailInteraction() {
        login();
    }

    @Override
    public void mooPointFragmentInteraction(PaymentFragment.Action action) {
        switch (action) {
            // Payment actions map to log-in, sync or a return to the shelf.
            case Login: login(); break;
            case Sync: sync(); break;
            case Library: showShelf(); break;
        }
    }

    @Override
    public void buySuccessFragmentInteraction(BuySuccessFragment.Action action) {
        switch (action) {
            case Login: login(); break;
            case Sync: sync(); break;
            case Library: showShelf(); break;
            default: break;
        }
    }

    /** A set of the list (VIEW): the library goes into forever mode with the set's shelf. */
    @Override
    public void foreverInteraction(MooForeverSets foreverSets) {
        // Set and saved before the set is loaded, so reloadShelf inside showShelf finds forever
        // mode on.
        libraryManager.isForeverLibrary = true;
        libraryManager.foreverSetID = foreverSets.SET_ID;
        libraryManager.updateUserLibraryOption();
        // loadLibraryOption finds the set among the stored ones
        libraryManager.loadForeverSet();
        libraryManager.loadLibraryOption();
        showShelf();
    }

    /**
     * In forever mode the set's shelf stands over the user's: one ForeverFragment page per entry of
     * the set's tag list (0 the set's intro, 1 all its books, then its tags).
     */
    private void showForeverShelf() {
        boolean forever = libraryManager.isForeverLibrary;
        mForeverPager.setVisibility(forever ? View.VISIBLE : View.GONE);
        mButtonShelf.setVisibility(forever ? View.VISIBLE : View.GONE);
        if (forever) {
            // The set's pager replaces both shelf views, one of which reloadShelf made visible
            // just before.
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            libraryManager.loadForeverBookTags();
            // Copied, so the pager's count and titles don't change if the manager's list is
            // refilled.
            final ArrayList<String> tags = new ArrayList<String>(MooLibraryManager.bookForeverTagList);
            mForeverPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    // Each page is given its index in the tag list.
                    return ForeverFragment.newInstance(position);
                }

                @Override
                public int getCount() {
                    return tags.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return tags.get(position);
                }
            });
        }
    }

    /** The forever shelf's page on screen. */
    private ForeverFragment foreverPage() {
        // Asks the adapter for the current page's fragment; bookAction calls this only for forever
        // books, which are shown while the pager has its adapter.
        return (ForeverFragment) mForeverPager.getAdapter().instantiateItem(mForeverPager, mForeverPager.getCurrentItem());
    }

    /** A book of the forever shelf, in MooDataManager.transBookItem: a tap opens it as on the shelf, a long press shows its menu. */
    @Override
    public void onFragmentForeverBookClick(int action) {
        if (action == MooDefine.FOREVER_BOOK_CLICK) {
            // -1 because the forever shelf has no cell on the shelf, so any progress goes to a
            // detached view.
            open(MooDataManager.transBookItem, -1);
        } else if (action == MooDefine.FOREVER_BOOK_LONG_CLICK) {
            bookMenu(MooDataManager.transBookItem);
        }
    }

    /** After a log-in asked for by the payment or the redeem screen, that screen goes on for the user. */
    private void loggedIn() {
        // Each waiting screen is looked up by its tag, and a screen that isn't open is skipped.
        Fragment payment = getSupportFragmentManager().findFragmentByTag("MooPoint");
        if (payment != null) {
            ((PaymentFragment) payment).userDidLogin();
        }
        Fragment redeem = getSupportFragmentManager().findFragmentByTag("RedeemBookList");
        if (redeem != null) {
            ((RedeemFragment) redeem).loginDone(MooUserManager.getAccessToken());
        }
    }

    @Override
    public void goToLibraryFromRedeem() {
        showShelf();
    }

    @Override
    public void startOAuthLoginInLibrary() {
        login();
    }

    /** The book is MooDataManager.transBookItem: an unpacked preview is opened; an owned book is downloaded or opened as on the shelf. */
    @Override
    public void bookIntroInteraction(BookIntroFragment.Action action) {
        MooBookItem book = MooDataManager.transBookItem;
        // The intro fragment has already unpacked the preview, so it opens straight away.
        if (action == BookIntroFragment.Action.Preview) {
            openBook(book);
            return;
        }
        // An owned book goes through the shelf's click path by position, so download, unpacking
        // and opening work as they do on the shelf; a book not on the current shelf does nothing.
        for (int i = 0; i < shelfList.size(); i++) {
            if (shelfList.get(i).BookID.equals(book.BookID)) {
                // Null views are passed because onItemClick uses only the position.
                bookClick.onItemClick(null, null, i, 0);
                return;
            }
        }
    }
}
