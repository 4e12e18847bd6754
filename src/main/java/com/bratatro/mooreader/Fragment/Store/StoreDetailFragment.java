/*
 * Shows one store page, passed in through the fragment arguments, as a list whose content
 * MooStoreDetail fetches; each full load then rebuilds the layout manager, the adapter and the
 * toolbar to suit the page's type. onStart creates the status view manager and both task listeners
 * before the first fetch, so they exist when results come back. Scrolling to the end requests the
 * next page, but only while no request is running and fewer than five extra pages have loaded
 * since the last full load. The sort buttons clear the book list and run a full load again, and
 * taps on items, the spinner or the menu open other fragments through FragmentController.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.bratatro.mooreader.Adapter.Store.StoreDetailRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.Store.MooStoreDetail;
import com.bratatro.mooreader.Classes.Store.StoreCategory;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.CustomViews.CustomSpinner;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.R;

import java.util.ArrayList;

/**
 * 一個類似於卡片式排版的 fragment
 * Use the {@link StoreDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StoreDetailFragment extends Fragment implements StoreDetailRecyclerViewAdapter.ViewListener, Toolbar.OnMenuItemClickListener, View.OnClickListener{

    private static final String TAG = "MainActivity";

    /**
     * Set in onAttach and cleared in onDetach; only the login dialog's positive button uses it.
     */
    private InteractionListener mCallBack;                      // 宣告 interaction interface

    private RecyclerView mMainRecyclerView;                     // 主畫面的 RecyclerView
    /**
     * Replaced by a new StoreDetailRecyclerViewAdapter on every full load; the next-page listener
     * and sort() both refresh it with notifyDataSetChanged.
     */
    private RecyclerView.Adapter mMainAdapter;                  // 主畫面的 Adapter
    private Toolbar mToolBar;                                   // 主標頭
    private Button mSortNewButton;                              // 排序條的按鈕，排序方法為最新
    private Button mSortHotButton;                              // 排序條的按鈕，排序方法為最熱
    private View mSortView;                                     // 排序條
    /**
     * Built in initLayoutManager once data has arrived; the scroll listener and spanSizeLookup
     * both read their positions and span count from it.
     */
    private GridLayoutManager mMainLayoutManger;                // 控制layout的layoutManger
    private CustomSpinner mCategorySpinner;                     // spinner
    private ViewGroup rootViewGroup;                            // 根層的view，讓loading與error都可以吃到Touch事件。
    private StatusViewManager statusViewManager;                // 控制畫面 (loading、errorView) 的class
    /**
     * Shown by the scroll listener while a next page loads, and dismissed by the next-page
     * listener.
     */
    private Snackbar mSnackBar;
    /**
     * Handles full loads (the first load and each re-sort); mApiNextTaskListener handles pages
     * fetched from nextUrl, which are appended to the existing list.
     */
    private MooStoreDetail.DetailTaskResponse mApiTaskListener;
    private MooStoreDetail.DetailTaskResponse mApiNextTaskListener;

    private StorePage page;
    private MooStoreDetail detail;
    /**
     * Reset to 0 on every full load and raised by one on every next-page load, so after five
     * appended pages scrolling requests nothing until the next full load.
     */
    private int pageCount = 0;                  // 計算有沒有已經連接了五次以上。避免刷太多頁還沒結束。
    /**
     * True from the moment a next-page request starts until a task listener runs, so scroll events
     * during loading don't start a second request.
     */
    private Boolean connecting = false;

    private AnalyticsManager analyticsManager;

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @return A new instance of fragment StoreDetailFragment.
     */
    public static StoreDetailFragment newInstance(StorePage page) {

        StoreDetailFragment fragment = new StoreDetailFragment();

        // The page travels as a Serializable under the key "page", and onCreate reads it back
        // under the same key.
        Bundle bundle = new Bundle();
        bundle.putSerializable("page", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    public StoreDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments bundle from newInstance; a fragment made any other way has no page
        // to read.
        page = (StorePage) getArguments().getSerializable("page");
        detail = new MooStoreDetail(page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store_detail, container, false);

        // Passed to StatusViewManager in init(), which places the loading and error views in this
        // container.
        rootViewGroup = (ViewGroup) view.findViewById(R.id.root_store_detail);      // 找尋 rootViewGroup

        initView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Order matters: init() creates statusViewManager before showLoadingView uses it, and both
        // listeners must exist before getContent can report back. onStart runs every time the
        // fragment starts again, so each return reloads the content from scratch.
        init();                                             // 初始化
        initTaskListener();
        initTaskListenerForNextUrl();
        detail.getContent(mApiTaskListener);                // 取得網路串接的內容
        showLoadingView(true);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement InteractionListener, otherwise attaching fails at once
        // with a RuntimeException.
        if (context instanceof InteractionListener) {
            mCallBack = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallBack = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the loading view so it does not stay on screen after the fragment's view is gone.
        showLoadingView(false);
    }

    /********************* private method *************************/

    private void init(){
        // ScreenName.valueOf needs page.type to match a constant name exactly, otherwise it throws
        // IllegalArgumentException.
        analyticsManager = new AnalyticsManager.Builder(getContext(), AnalyticsManager.ScreenName.valueOf(page.type)).setScreenId(page.id).build();

        statusViewManager = new StatusViewManager(getContext(), rootViewGroup);
    }

    private void initView(View view){

        mMainRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_store_detail);
        // A placeholder until the first full load, when initLayoutManager swaps in a
        // GridLayoutManager.
        mMainRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mMainRecyclerView.addOnScrollListener(onScrollListener);

        // 設定主標頭
        mToolBar = (Toolbar) view.findViewById(R.id.toolbar_store_detail);
        // Tints the back arrow white; tapping it pops this fragment off the back stack.
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        mToolBar.setNavigationIcon(upArrow);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        initSortControlView(view);
        initSpinner(view);
    }

    private void initSortControlView(View view){
        mSortView = view.findViewById(R.id.include_category_sort_control);
        mSortNewButton = (Button)view.findViewById(R.id.button_store_detail_sort1);
        mSortHotButton = (Button)view.findViewById(R.id.button_store_detail_sort2);
        mSortNewButton.setText("最新");
        mSortHotButton.setText("熱門");

        mSortHotButton.setOnClickListener(this);
        mSortNewButton.setOnClickListener(this);

        // Starts with "最新" (position 0) selected, matching the order the list is loaded in first.
        selectSortButtonAt(0);
    }

    private void initSpinner(View view){
        mCategorySpinner = (CustomSpinner) view.findViewById(R.id.spinner_store_detail);
        // INVISIBLE keeps the spinner's space in the layout; resetSpinner shows it only for
        // category pages that have child categories.
        mCategorySpinner.setVisibility(View.INVISIBLE);
    }

    private void resetSpinner(){
        mCategorySpinner.setVisibility(View.VISIBLE);
        ArrayList<String> child = new ArrayList<>();
        // Titles are added in the same order as relativeCategory.child, so a spinner position maps
        // straight back to its child category in onItemSelected.
        for(StoreCategory category : detail.relativeCategory.child){
            child.add(category.title);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.simple_spinner_item,
                child
        );
        mCategorySpinner.setAdapter(adapter);
        mCategorySpinner.setSelection(Integer.MIN_VALUE, false);
        // Each selection opens a new detail fragment for the chosen child category.
        mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                StoreCategory childCate = detail.relativeCategory.child.get(position);
                StorePage childPage = new StorePage(childCate);
                FragmentController.showDetailFragment(getFragmentManager(), childPage);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    private void initLayoutManager(){

        // Column count by type and device: category_all gets 2 on a phone and 3 on a tablet; every
        // other type gets 1 on a phone and 2 on a tablet.
        int columnCount = 2;
        if(detail.type == MooStoreDetail.Type.category_all){
            if(MooSystemManager.isTablet(getContext())){columnCount = 3;}
        }else {
            if(MooSystemManager.isTablet(getContext())){columnCount = 2;}
            else{columnCount = 1;}
        }
        mMainLayoutManger = new GridLayoutManager(getContext(), columnCount);
        mMainRecyclerView.setLayoutManager(mMainLayoutManger);
        // For these types the first item spans the whole row and every other item takes one
        // column. category_all and any other type keep one column per item.
        switch (detail.type){
            case collection:
            case block:
            case publisher:
            case contributor:
            case category:
                mMainLayoutManger.setSpanSizeLookup(spanSizeLookup);
                break;
            case category_all:
            default:
        }

    }

    private void initAdapter(){
        mMainAdapter = new StoreDetailRecyclerViewAdapter(this, detail);
        mMainRecyclerView.setAdapter(mMainAdapter);
    }

    private void initTaskListener(){
        mApiTaskListener = new MooStoreDetail.DetailTaskResponse() {
            @Override
            public void onTaskComplete() {

                // A full load clears the connecting flag and resets pageCount, so scrolling may
                // again fetch up to five more pages.
                connecting = false;
                pageCount = 0;
                // getContext() is null once the fragment is detached, so a response that arrives
                // late skips all view work.
                if(getContext() != null) {

                    // The layout manager is set before the adapter, and resetUIByPageType runs
                    // after both so the toolbar matches the loaded detail.
                    initLayoutManager();
                    initAdapter();
                    resetUIByPageType();

                    showLoadingView(false);
                    // Jumps to fully transparent and then fades the list in over 500 ms.
                    mMainRecyclerView.animate().alpha(0.0f).setDuration(0).start();
                    mMainRecyclerView.animate().alpha(1.0f).setDuration(500).start();

                }
            }
        };
    }

    private void initTaskListenerForNextUrl(){
        mApiNextTaskListener = new MooStoreDetail.DetailTaskResponse() {
            @Override
            public void onTaskComplete() {

                connecting = false;
                // Counted even when the fragment is detached, because the request still ran.
                pageCount++;
                if(getContext() != null) {
                    // The new items were appended to the list the adapter already holds, so
                    // refreshing the adapter is enough.
                    mMainAdapter.notifyDataSetChanged();                        // 將所有資料重新載入畫面。
                    mSnackBar.dismiss();
                }
            }
        };
    }

    private void resetUIByPageType(){

        // Clearing before inflating keeps repeated full loads (such as after a re-sort) from
        // adding the store_detail menu items twice.
        mToolBar.getMenu().clear();                         // 清空 menu
        mToolBar.inflateMenu(R.menu.store_detail);          // inflate menu
        mToolBar.setOnMenuItemClickListener(this);

        // category pages get the sort bar, their own title and the spinner when they have
        // children; category_all gets a fixed title; every other type uses detail.title.
        switch (detail.type) {

            case category:

                showSortControlView();
                mToolBar.setTitle(detail.title);
                if(detail.relativeCategory.child.size() > 0){
                    resetSpinner();
                }
                break;
            case category_all:

                mToolBar.setTitle("所有類別");
                break;
            default:

                mToolBar.setTitle(detail.title);
                break;
        }
    }

    private void showSortControlView() {

        mSortView.setVisibility(View.VISIBLE);

    }

    private void selectSortButtonAt(int position) {

        // Array order sets the positions: 0 is the "最新" (NEW) button and 1 the "熱門" (HOT) button,
        // matching the calls in onClick.
        Button[] buttons = new Button[]{
                mSortNewButton, mSortHotButton};

        int index = 0;
        for (Button button :
                buttons) {
            if (index == position) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
            index++;
        }

    }

    private void showLoadingView(Boolean visible) {

        statusViewManager.showLoading(visible);
    }

    @Override
    public void onClick(View v) {
        // A tap on the button that is already selected does nothing, so the same order is never
        // fetched twice in a row.
        switch (v.getId()){
            case R.id.button_store_detail_sort1:
                if(!mSortNewButton.isSelected()) {
                    detail.sort = MooStoreDetail.Sort.NEW;
                    sort();
                    selectSortButtonAt(0);
                }
                break;
            case R.id.button_store_detail_sort2:
                if(!mSortHotButton.isSelected()) {
                    detail.sort = MooStoreDetail.Sort.HOT;
                    sort();
                    selectSortButtonAt(1);
                }
                break;
        }
    }

    @Override
    public void recyclerViewOnClick(StorePage page) {

        // Only "books" and "category" items do anything here; taps on any other type are ignored.
        switch (page.type){
            case "books":
                FragmentController.showBookIntroFragment(getFragmentManager(), page.book);
                break;
            case "category":
                FragmentController.showDetailFragment(getFragmentManager(), page);
                break;
        }

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()){
            case R.id.point:

                // The point center opens only for a signed-in user; the default user gets the
                // login prompt.
                MooUserManager currentUser = MooUserManager.getInstance();
                if(!currentUser.isDefaultUser()){
                    FragmentController.showPointCenterFragment(getFragmentManager());
                }else{
                    alertDialogNeedLogin();
                }

                break;
            case R.id.search:
                FragmentController.showSearchFragment(getFragmentManager());
                break;
            default:
                // Any other menu item counts as a child category, and its menu order is the index
                // into relativeCategory.child; for example, order 2 opens the third child.
                StoreCategory childCate = detail.relativeCategory.child.get(item.getOrder());
                StorePage childPage = new StorePage(childCate);
                FragmentController.showDetailFragment(getFragmentManager(), childPage);
                break;
        }

        return false;
    }

    // 藉由 new infinite loading 方式 讀取更多資料。
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // End-of-list check: with the first visible item at position 18, 2 visible children
            // and 20 items in total, 2 + 18 >= 20, so the last item is on screen.
            int pastVisibleItems = mMainLayoutManger.findFirstVisibleItemPosition();
            int visibleItemCount = mMainLayoutManger.getChildCount();
            int total = mMainLayoutManger.getItemCount();

            if ( (visibleItemCount + pastVisibleItems) >= total){
                // A null nextUrl means there are no more pages to fetch.
                if(detail.nextUrl != null){
                    if(!connecting && pageCount < 5){       // 避免還在讀取 還沒讀完時 又重頭繼續讀取
                        connecting = true;
                        detail.getNextContent(mApiNextTaskListener);
                        if(getView() != null){
                            mSnackBar = Snackbar.make(getView(), "載入更多書籍...", Snackbar.LENGTH_INDEFINITE);
                            mSnackBar.show();
                        }
                    }
                }
            }

        }
    };



    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // The first item fills every column, for example 2 of 2, and each other item takes 1.
            return (position == 0)? mMainLayoutManger.getSpanCount():1;
        }
    };

    /**
     * Shows loading, then empties the list and refreshes the adapter so old books disappear, then
     * runs a full load with mApiTaskListener. That full load rebuilds the adapter and layout
     * manager and resets pageCount.
     */
    private void sort(){
        showLoadingView(true);
        detail.bookList.clear();
        mMainAdapter.notifyDataSetChanged();
        detail.getContent(mApiTaskListener);
    }

    private void alertDialogNeedLogin(){

        // Cancelable login prompt: "登入" hands off to the host through mCallBack, and "取消" just
        // closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("請先登入");
        dialog.setMessage("登入後才能查看個人犢幣資訊");
        dialog.setCancelable(true);
        dialog.setPositiveButton("登入",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCallBack.storeDetailInteraction();
                    }
                });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    /**
     * Implemented by the host activity and called when the user chooses to log in from the dialog.
     */
    public interface InteractionListener {
        void storeDetailInteraction();
    }


}
