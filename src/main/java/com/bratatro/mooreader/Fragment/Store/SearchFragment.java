/*
 * Drives a book search screen with a text box, a list of top keywords, the saved search history,
 * and a main grid that shows either keyword suggestions or book results. Every data request goes
 * through one MooSearch object, and every answer comes back to the single listener built in
 * initTaskListener. That listener switches on the result type to fill the matching list and
 * adapter. Typing asks for suggestions, Enter or the search button runs a keyword search, and
 * tapping a suggestion or history entry runs a suggestion search; each search is saved to history
 * and logged to analytics. Scrolling to the end of keyword results fetches further pages by the
 * last book's next URL, with flags and a counter limiting the requests.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratatro.mooreader.Adapter.Store.SearchRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.MooSearch;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.Fragment.BookIntroFragment;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the adapter's row-tap callback and the click handler for the search and clear-history
 * buttons; both are wired up in initView.
 */
public class SearchFragment extends Fragment implements SearchRecyclerViewAdapter.SearchRecyclerViewListener, View.OnClickListener
{
    private static final String TAG = "MainActivity";
    //Set TaskListener
    private MooSearch.SearchTaskResponse mTaskListener;
    //Set Top
    private RecyclerView mTopRecyclerView;
    private RecyclerView.Adapter mTopAdapter;
    private ProgressBar mTopProgressBar;
    //Set History
    private View mHistoryView;
    private RecyclerView mHistoryRecyclerView;
    private RecyclerView.Adapter mHistoryAdapter;
    private Button mHistoryClearButton;
    //Set main recyclerView
    private View mMainSearchView;
    private RecyclerView mMainRecyclerView;
    private RecyclerView.Adapter mMainAdapter;
    private GridLayoutManager mMainGridLayoutManager;
    private ProgressBar mMainProgressBar;
    private TextView mMainHintTextView;
    /**
     * Each list holds the latest result of its request type and is the same object handed to that
     * type's adapter, so recyclerViewOnClick can index it by adapter position.
     */
    private ArrayList<MooSearch.Suggest> suggestList = new ArrayList<>();
    private ArrayList<MooSearch.TopKeyword> topKeywordList = new ArrayList<>();
    private ArrayList<MooBookV2> bookList = new ArrayList<>();
    private ArrayList<MooSearch.History> historyList = new ArrayList<>();
    //Set others
    private Button mSearchButton;
    private EditText mInputEditText;
    private Snackbar mMainSnackbar;
    //Set Object
    private MooSearch.SearchType searchType;
    private MooSearch search;
    private InteractionListener mListener;
    //Set Analytics
    private AnalyticsManager analyticsManager;
    /**
     * Set just before the app writes into the text box itself, so the text watcher skips one
     * suggestion request; the watcher clears it again.
     */
    private Boolean textByApp = false;
    /**
     * True while a next-page request is outstanding; cleared when a PAGINATION or fresh result
     * arrives, so scrolling cannot fire duplicate page requests.
     */
    private Boolean connecting = false;
    /**
     * Next-page URL last requested; a last book whose nextUrl equals it is not fetched again.
     */
    private String tempUrl = "";
    /**
     * Number of extra pages loaded for the current results, capped at 5 by the scroll listener and
     * reset to 0 by each fresh result.
     */
    private int pageCount = 0;

    public SearchFragment()
    {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment SearchFragment.
     */
    public static SearchFragment newInstance()
    {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before MooSearch is built: the field's current value is passed below, so
        // building MooSearch first would hand it null.
        initTaskListener();
        search = new MooSearch(getContext(), mTaskListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Recreated on every start; it needs getView(), which exists by now because onCreateView
        // runs before onStart.
        init();
        // Both answers arrive later through mTaskListener, which fills the top list and shows or
        // hides the history block.
        search.getTopKeyword();
        search.getSearchHistory();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops both callbacks when the fragment leaves its activity.
        mListener = null;
        mTaskListener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only tablets change their column count; see resetLayoutManager.
        resetLayoutManager(newConfig.orientation);
    }

    private void init()
    {
        if( getView() != null )
            mMainSnackbar = Snackbar.make(getView(), "載入更多書籍", Snackbar.LENGTH_INDEFINITE);
        analyticsManager = new AnalyticsManager.Builder(getContext(), AnalyticsManager.ScreenName.search).build();
    }

    private void initView(View view)
    {
        //初始化Top List
        mTopRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView_search_web_top);
        mTopRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));//顯示類型
        // Touching any of the three lists hides the soft keyboard; see viewOnTouch.
        mTopRecyclerView.setOnTouchListener(viewOnTouch);
        mTopProgressBar = (ProgressBar)view.findViewById(R.id.progressBar_search_web_top);
        mTopProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.mooblue), android.graphics.PorterDuff.Mode.SRC_IN);
        //初始化History List
        mHistoryView = view.findViewById(R.id.relative_search_init_history);
        mHistoryRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView_search_web_history);
        mHistoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mHistoryRecyclerView.setOnTouchListener(viewOnTouch);
        mHistoryClearButton = (Button)view.findViewById(R.id.button_search_web_clear_history);
        mHistoryClearButton.setOnClickListener(this);
        //初始化Suggest List
        mMainSearchView = view.findViewById(R.id.include_search_web_main);
        mMainRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView_search_web_main);
        mMainRecyclerView.setOnTouchListener(viewOnTouch);
        // Drives paging of keyword results; see onScrollListener.
        mMainRecyclerView.addOnScrollListener(onScrollListener);
        // Hidden until the first search or suggestion request; the toolbar arrow and the text
        // watcher use this visibility to tell the result screen from the initial one.
        mMainSearchView.setVisibility(View.INVISIBLE);
        initLayoutManager();
        mMainProgressBar = (ProgressBar)view.findViewById(R.id.progressBar_search_web_main);
        mMainProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.mooblue), android.graphics.PorterDuff.Mode.SRC_IN);
        mMainProgressBar.setVisibility(View.GONE);
        mMainHintTextView = (TextView)view.findViewById(R.id.textView_search_web_hint);
        //初始化Toolbar
        Toolbar mToolbar = (Toolbar)view.findViewById(R.id.toolbar_web_search);
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationIcon(upArrow);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // While results or suggestions are shown, the arrow empties the text box instead
                // of leaving; the text watcher then hides the main view, returning to the
                // top-keyword and history screen.
                if( mMainSearchView.getVisibility() == View.VISIBLE )
                    mInputEditText.setText("");
                else
                {
                    closeKeyboard();
                    getFragmentManager().popBackStack();
                }
            }
        });
        //初始化Others
        mInputEditText = (EditText)view.findViewById(R.id.editText_search_web);
        mInputEditText.addTextChangedListener(searchWatcher);
        mInputEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Enter on key-down is consumed even when the box is empty, so it never reaches
                // the EditText; key-up and all other keys return false and go through normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    if (!mInputEditText.getText().toString().equals(""))
                        searchBooksByKeyword(mInputEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mSearchButton = (Button)view.findViewById(R.id.button_search_web_confirm);
        //TODO i18n
        mSearchButton.setText("搜尋");
        mSearchButton.setOnClickListener(this);
    }
    private void initTaskListener()
    {
        mTaskListener = new MooSearch.SearchTaskResponse()
        {
            @Override
            public void onTaskComplete(MooSearch.SearchType type, Object result)
            {
                switch (type)
                {
                    case TOP_KEYWORD:
                        // Replaced, not merged, so positions in recyclerViewOnClick match the new
                        // adapter.
                        topKeywordList = (ArrayList<MooSearch.TopKeyword>) result;
                        mTopProgressBar.setVisibility(View.GONE);
                        mTopAdapter = new SearchRecyclerViewAdapter(SearchFragment.this, MooSearch.SearchType.TOP_KEYWORD, topKeywordList);
                        mTopRecyclerView.setAdapter(mTopAdapter);
                        break;
                    case HISTORY:
                        historyList = (ArrayList<MooSearch.History>) result;
                        mHistoryAdapter = new SearchRecyclerViewAdapter(SearchFragment.this, MooSearch.SearchType.HISTORY, historyList);
                        mHistoryRecyclerView.setAdapter(mHistoryAdapter);
                        // An empty history hides the history block.
                        if( historyList.size() == 0 )
                            showHistoryView(false);
                        else
                            showHistoryView(true);
                        break;
                    case SUGGEST:
                        // Marks the main grid as suggestions, which stops the scroll listener from
                        // paging.
                        searchType = MooSearch.SearchType.SUGGEST;
                        suggestList = (ArrayList<MooSearch.Suggest>)result;
                        mMainProgressBar.setVisibility(View.GONE);
                        mMainRecyclerView.setVisibility(View.VISIBLE);
                        mMainAdapter = new SearchRecyclerViewAdapter(SearchFragment.this, MooSearch.SearchType.SUGGEST, suggestList);
                        mMainRecyclerView.setAdapter(mMainAdapter);
                        // The hint shows only for an empty list; for example zero suggestions
                        // shows the no-suggestions text.
                        if( suggestList.size() == 0 )
                            mMainHintTextView.setText("無建議關鍵字");
                        else
                            mMainHintTextView.setText("");
                        break;
                    case PAGINATION:
                        // Frees the scroll listener to request the next page.
                        connecting = false;
                        showMainSnackbar(false);
                        // Appended to the current results and redrawn through the existing adapter
                        // instead of setting a new one.
                        bookList.addAll((ArrayList<MooBookV2>)result);
                        mMainAdapter.notifyDataSetChanged();
                        break;
                    // Any other type is a fresh set of book results: the page counter and
                    // in-flight flag reset so paging can start over, and the list is replaced.
                    default:
                        pageCount = 0;
                        connecting = false;
                        showMainSnackbar(false);
                        searchType = MooSearch.SearchType.KEYWORD;
                        bookList = (ArrayList<MooBookV2>)result;
                        mMainProgressBar.setVisibility(View.GONE);
                        mMainRecyclerView.setVisibility(View.VISIBLE);
                        mMainAdapter = new SearchRecyclerViewAdapter(SearchFragment.this, MooSearch.SearchType.KEYWORD, bookList);
                        mMainRecyclerView.setAdapter(mMainAdapter);
                        if( bookList.size() == 0 )
                            mMainHintTextView.setText("無搜尋結果");
                        else
                            mMainHintTextView.setText("");
                        break;
                }
            }
        };
    }
    private void initLayoutManager()
    {
        MooSystemManager system = MooSystemManager.getInstance();
        int column;
        // Phones get one column; tablets get 2 when MooSystemManager reports orientation 0,
        // otherwise 3.
        if( !system.isTablet() )
            column = 1;
        else if( system.getOrientation() == 0 )
            column = 2;
        else
            column = 3;

        mMainGridLayoutManager = new GridLayoutManager(getActivity(), column);
        mMainRecyclerView.setLayoutManager(mMainGridLayoutManager);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_search_web_confirm:
                // An empty box does nothing, as with the Enter key.
                if( !mInputEditText.getText().toString().equals("") )
                    searchBooksByKeyword(mInputEditText.getText().toString());
                break;
            case R.id.button_search_web_clear_history:
                // The snackbar confirms at once, without waiting for any reply from MooSearch.
                search.clearSearchHistory();
                //TODO i18n
                Snackbar.make(getView(), "已清除所有歷史紀錄", Snackbar.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
    @Override
    public void recyclerViewOnClick(MooSearch.SearchType type, int position)
    {
        switch(type)
        {
            case TOP_KEYWORD:
                MooSearch.TopKeyword topKeyword = topKeywordList.get(position);
                // Setting the text below fires the text watcher synchronously; the flag makes it
                // skip the suggestion request, so only the keyword search runs.
                textByApp = true;
                mInputEditText.setText(topKeyword.word);
                // Puts the cursor after the inserted word.
                mInputEditText.setSelection(topKeyword.word.length());
                searchBooksByKeyword(topKeyword.word);
                break;
            case HISTORY:
                MooSearch.History history = historyList.get(position);
                // Keyword searches are stored with an empty type (see searchBooksByKeyword), so an
                // empty type replays a plain keyword search; otherwise the stored id, type and
                // value are rebuilt into a Suggest with an empty first field.
                if( history.type.equals("") )
                    searchBooksByKeyword(history.value);
                else
                {
                    MooSearch.Suggest s = search.new Suggest("", history.id, history.type, history.value);
                    searchBooksBySuggest(s);
                }
                break;
            case SUGGEST:
                MooSearch.Suggest suggest = suggestList.get(position);
                searchBooksBySuggest(suggest);
                break;
            default:
                // Any other type is a book row from the results; opens its detail screen.
                MooBookV2 book = bookList.get(position);
                FragmentController.showBookIntroFragment(getFragmentManager(), book);
                break;
        }
        // Runs after every tap, whatever the row type.
        closeKeyboard();
    }
    private void closeKeyboard()
    {
        // Hiding needs the focused view's window token; with nothing focused there is nothing to
        // hide.
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    private void showBookIntroFragment(MooBookV2 book, BookIntroFragment.State state)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removes a BookIntro fragment already present so only one is added.
        Fragment prev = getFragmentManager().findFragmentByTag("BookIntro");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);

        // The book is handed over through the static MooDataManager.transBookItem field, set
        // before the fragment is created.
        MooDataManager.transBookItem = transferV2BookToBookItem(book);
        BookIntroFragment bookIntroFragment  = BookIntroFragment.newInstance(state);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.frameLayout_fragment, bookIntroFragment, "BookIntro")
                .addToBackStack("BookIntro")
                .commit();
    }
    //隱藏歷史紀錄，顯示檢查結果
    private void showSearchView()
    {
        mMainSearchView.setVisibility(View.VISIBLE);
        mMainProgressBar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the grid's space while the progress bar spins; the task
        // listener makes it visible when results arrive.
        mMainRecyclerView.setVisibility(View.INVISIBLE);
        mMainHintTextView.setText("");
        // Scrolls back to the top so a new search does not start in the middle of old results.
        mMainRecyclerView.smoothScrollToPosition(0);
    }
    //顯示或隱藏歷史紀錄
    private void showHistoryView(Boolean visible)
    {
        if( visible )
            mHistoryView.setVisibility(View.VISIBLE);
        else
            mHistoryView.setVisibility(View.GONE);
    }
    private void showMainSnackbar(Boolean visible)
    {
        if( visible )
            mMainSnackbar.show();
        else
            mMainSnackbar.dismiss();
    }
    private void resetLayoutManager(int orientation)
    {
        MooSystemManager system = MooSystemManager.getInstance();
        // Phones keep their single column; tablets use 2 columns in portrait and 3 otherwise.
        if( system.isTablet() )
        {
            int column;
            if( orientation == Configuration.ORIENTATION_PORTRAIT )
                column = 2;
            else
                column = 3;
            mMainGridLayoutManager = new GridLayoutManager(getActivity(), column);
            mMainRecyclerView.setLayoutManager(mMainGridLayoutManager);
        }
    }
    /**
     * Sets a downloaded cover on a main-grid row, but only while the result view is shown and the
     * row's position is on screen; for example with rows 4 to 9 visible, position 12 is ignored.
     */
    public void updateMainRecyclerView(int position, Bitmap bitmap)
    {
        if( mMainSearchView.getVisibility() == View.VISIBLE )
        {
            int first = mMainGridLayoutManager.findFirstVisibleItemPosition();
            int last = mMainGridLayoutManager.findLastVisibleItemPosition();
            if( position >= first && position <= last )
            {
                RecyclerView.ViewHolder viewHolder = mMainRecyclerView.findViewHolderForAdapterPosition(position);
                // none between a data change and the next layout, which binds the row with the saved cover
                if( viewHolder == null ) return;
                ImageView cover = (ImageView)viewHolder.itemView.findViewById(R.id.imageView_search_book_cover);
                cover.setImageBitmap(bitmap);
            }
        }
    }
    /**
     * Saves the keyword as history with empty id and type, which is how recyclerViewOnClick later
     * recognizes it as a plain keyword.
     */
    private void searchBooksByKeyword(String keyword)
    {
        showSearchView();
        search.getBooksByKeyword(keyword);
        MooSearch.History history = search.new History("", "", keyword);
        search.insertSearchHistory(history);
        analyticsManager.setEvent(AnalyticsManager.Action.keyword, keyword);
    }
    /**
     * Records the suggestion's id, type and value so a history tap can rebuild it; analytics gets
     * the id rather than the text.
     */
    private void searchBooksBySuggest(MooSearch.Suggest suggest)
    {
        showSearchView();
        search.getBooksBySuggest(suggest);
        MooSearch.History history = search.new History(suggest.id, suggest.type, suggest.value);
        search.insertSearchHistory(history);
        analyticsManager.setEvent(AnalyticsManager.Action.suggest, suggest.id);
    }
    /**
     * Shows the spinner; the SUGGEST answer then replaces the main grid's adapter.
     */
    private void searchSuggest(String text)
    {
        showSearchView();
        search.getSuggest(text);
    }
    private MooBookItem transferV2BookToBookItem(MooBookV2 book)
    {
        MooBookItem bookItem = new MooBookItem();
        bookItem.BookID = book.id;
        bookItem.BookTitle = book.title;
        bookItem.BookAuthor = book.author;
        bookItem.BookPublisher = book.publisher;
        bookItem.BookPublishedAt = book.publicationDate;
        // Local cover path built from the book id; for example id 123 gives temp/123.jpg.
        bookItem.CoverFile = String.format("%s/%s.jpg", "temp", bookItem.BookID);
        bookItem.BookCoverURL = book.coverUrl;
        return bookItem;
    }
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            // First visible position plus on-screen child count reaching the item count means the
            // last row is visible; for example first 20 and 5 children of 25 items gives 25 >= 25.
            // With no items, first is -1 and there are 0 children, so -1 >= 0 fails and bookList
            // is never read.
            int pastVisibleItems = mMainGridLayoutManager.findFirstVisibleItemPosition();
            int visibleItemCount = mMainGridLayoutManager.getChildCount();
            int total = mMainGridLayoutManager.getItemCount();
            if( (visibleItemCount + pastVisibleItems) >= total &&
                    searchType == MooSearch.SearchType.KEYWORD )
            {
                // Requests the next page only if the last book has a nextUrl not already
                // requested, no page request is in flight, and fewer than 5 extra pages have
                // loaded; a sixth is refused until a fresh result resets the counter.
                if( bookList.get(total - 1).nextUrl != null &&
                        !(bookList.get(total - 1).nextUrl.equals(tempUrl)) &&
                        !connecting &&
                        pageCount < 5 )
                {
                    // Flag, counter and tempUrl are set before the request so further scroll
                    // events during the load are ignored.
                    connecting = true;
                    pageCount++;
                    tempUrl = bookList.get(total - 1).nextUrl;
                    search.getBooksByUrl(tempUrl);
                    showMainSnackbar(true);
                }
            }
        }
    };
    private TextWatcher searchWatcher = new TextWatcher()
    {
        private Timer timer;
        private TimerTask timerTask;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){}

        @Override
        public void afterTextChanged(Editable s)
        {
            // Clearing the box hides the result view, showing the top keywords and history again.
            if( s.toString().equals("") )
                mMainSearchView.setVisibility(View.INVISIBLE);
            else
            {
                if( !textByApp )
                    searchSuggest(s.toString());
                // Reset after one change, so only the app's own setText is skipped.
                textByApp = false;
            }
        }
    };
    private View.OnTouchListener viewOnTouch = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            closeKeyboard();
            // Returning false leaves the touch unconsumed, so lists still scroll and rows still
            // respond.
            return false;
        }
    };
    /**
     * Declared for a host to implement; this fragment only ever sets mListener to null, in
     * onDetach.
     */
    public interface InteractionListener
    {
        void MainContentFragmentInteraction();
    }
}
