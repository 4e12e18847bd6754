/*
 * Shows the store's main page: MooStore fetches the content, then the list gets a
 * StoreRecyclerViewAdapter over store.partialList, or the error view appears if that list is still
 * null. onStart recreates the status view manager and task listener each time, but fetches only
 * while partialList is null, so a fragment that has already loaded keeps its data.
 * Swipe-to-refresh and the error view's reload action both go through reload(), which dims the
 * list, hides the error and fetches again if there is a network connection. Tapping an item opens
 * a web intent, a book intro or a detail page, depending on the page's type.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bratatro.mooreader.Adapter.Store.StoreRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.Store.MooStore;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.Interface.ReloadClickListener;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.R;

/**
 * Use the {@link StoreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StoreFragment extends Fragment implements StoreRecyclerViewAdapter.ViewListener, ReloadClickListener {

    private static final String TAG = "MainActivity";

    private InteractionListener mListener; //宣告 interaction interface, 待實作

    private RecyclerView mMainRecyclerView; //主要ListView
    private RecyclerView.Adapter mMainAdapter; //主要ListView的adapter
    private SwipeRefreshLayout mSwipeRefresh;
    private ViewGroup rootViewGroup; //讓loading與error都可以吃到Touch事件的容器 , 上面有Touch事件往下傳
    private StatusViewManager statusViewManager;

    private MooStore.StoreTaskResponse mApiTaskListener;

    private MooStore store;
    private AnalyticsManager analyticsManager;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment StoreFragment.
     */
    public static StoreFragment newInstance() {
        StoreFragment fragment = new StoreFragment();
        return fragment;
    }

    public StoreFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so it outlives view re-creation; onStart checks its
        // partialList to decide whether to fetch.
        store = new MooStore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_store, container, false);

        rootViewGroup = (ViewGroup) view.findViewById(R.id.root_store);

        initView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        init();
        initTaskListener();
        // A null partialList means no successful load yet, so only then does a fetch start.
        if (store.partialList == null) {
            start();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        showLoadingView(false);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /********************* private method *************************/

    private void init(){
        statusViewManager = new StatusViewManager(getContext(), rootViewGroup);

        analyticsManager = new AnalyticsManager.Builder(getContext(), AnalyticsManager.ScreenName.store).build();
    }

    private void initView(View view) {

        // Touches on the root view are passed on to the recycler view, so swipe-to-refresh still
        // works when they land outside the list.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 將touch event 往下傳 (使swipe refresh可以生效)
                return mMainRecyclerView.dispatchTouchEvent(event);
            }
        });
        mMainRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_store);
        mMainRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.laySwipe_store);
        mSwipeRefresh.setColorSchemeResources(R.color.mooblue);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same path as the error view's reload action.
                reload();
            }
        });
    }

    private void initTaskListener() {
        mApiTaskListener = new MooStore.StoreTaskResponse() {
            @Override
            public void onTaskComplete() {

                // The loading view is hidden on success and on failure alike, before the result is
                // checked.
                showLoadingView(false);

                mMainRecyclerView.animate().alpha(0.0f).setDuration(0).start();
                mMainRecyclerView.animate().alpha(1.0f).setDuration(500).start();

                // A list that is still null after the task finishes counts as a failed load.
                if (store.partialList == null){
                    showErrorView(true);
                }else {
                    mMainAdapter = new StoreRecyclerViewAdapter(StoreFragment.this, StoreFragment.this.store.partialList);
                    mMainRecyclerView.setAdapter(mMainAdapter);
                }

            }
        };
    }

    @Override
    public void onReloadClick() {

        reload();
    }

    @Override
    public void recyclerViewOnClick(StorePage page) {

        // Without a network connection only a short snackbar appears, and only while the
        // fragment's view still exists.
        if(!MooSystemManager.haveNetworkConnection(getContext())){

            if(getView() != null){
                Snackbar.make(getView(), "目前沒有網路連線，請稍候再試", Snackbar.LENGTH_SHORT).show();
            }
        }else{
            if(page.type.equals("web")){

                // For "web" items the id is used as the URI of an ACTION_SENDTO intent.
                Intent intent = new Intent(Intent.ACTION_SENDTO,  Uri.parse(page.id));
                startActivity(intent);

            }else if(page.type.equals("books")){

                // When a "books" item carries no book object, a MooBookV2 is built from its id.
                if(page.book == null){
                    page.book = new MooBookV2(page.id);
                }

                FragmentController.showBookIntroFragment(getFragmentManager(), page.book);
            }else{
                FragmentController.showDetailFragment(getFragmentManager(), page);

            }
        }

    }

    private void start() {

        // Fetches only when a network connection exists, otherwise shows the error view at once;
        // the loading view appears after the request has started.
        if (MooSystemManager.haveNetworkConnection(getContext())) {
            store.getContent(mApiTaskListener);
            showLoadingView(true);
        } else {
            showErrorView(true);
        }

    }

    private void reload() {
        // Dims the list to 0.3 opacity over 400 ms; onTaskComplete fades it back to full. The
        // swipe spinner is stopped at once because the loading view takes over.
        mMainRecyclerView.animate().alpha(0.3f).setDuration(400).start();
        mSwipeRefresh.setRefreshing(false);
        showErrorView(false);
        start();
    }

    private void showLoadingView(Boolean visible) {
        statusViewManager.showLoading(visible);
    }

    private void showErrorView(Boolean visible) {
        // Passes this fragment as the ReloadClickListener, so the error view's reload action calls
        // onReloadClick.
        statusViewManager.showError(this, visible);
    }

    /**
     * Interaction interface between this fragment and its hosting activity.
     */
    public interface InteractionListener {
        void MainContentFragmentInteraction();
    }

}
