/*
 * Lists the forever sets in a RecyclerView and routes taps on them. onCreateView binds the views
 * and sets the layout manager. Each onStart recreates the managers and calls loadData, so the list
 * is rebuilt every time the screen starts. loadData asks MooForeverManager to load the sets and,
 * right after that call, builds a ForeverSetAdapter over getForeverSetsList(). Taps come back
 * through recyclerViewOnClick: viewing a set is handed to the host activity, while subscribing
 * opens the subscription screen only when a network connection exists and otherwise shows an
 * alert. reloadData lets other fragments that find this one by the tag "Forever" rebuild the list.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bratatro.mooreader.Adapter.Store.ForeverSetAdapter;
import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooForeverManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.R;

/**
 * 電子書 - 常客開賣書
 */

public class ForeverIntroFragment extends Fragment implements ForeverSetAdapter.ViewListener {

    private static final String TAG = "ForeverIntroFragment";

    /**
     * Taken from the host activity in onAttach and set to null in onDetach.
     */
    private InteractionListener mCallBack;

    private MooForeverManager foreverManager;
    private AnalyticsManager analyticsManager;
    private StatusViewManager statusViewManager;

    private ViewGroup rootViewGroup;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Replaced by a new adapter on every loadData call.
     */
    private RecyclerView.Adapter mMainAdapter;
    /**
     * Filled by ButterKnife.bind in onCreateView and null before that.
     */
    @BindView(R.id.recyclerView_forever_set) RecyclerView mMainRecyclerView;

    public interface InteractionListener {
        public void foreverInteraction(MooForeverSets foreverSets);
    }

    public ForeverIntroFragment() {
        // Required empty public constructor
    }

    public static ForeverIntroFragment newInstance() {
        ForeverIntroFragment fragment = new ForeverIntroFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            mCallBack = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forever, container, false);
        // The container the status view manager draws into; it must be set here, before init in
        // onStart passes it on.
        rootViewGroup = (ViewGroup) view.findViewById(R.id.root_store);

        // Binding has to come before initView, which uses mMainRecyclerView.
        ButterKnife.bind(this, view);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // init must run first because loadData uses the foreverManager that init creates.
        init();
        loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallBack = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void init() {
        statusViewManager = new StatusViewManager(getContext(), rootViewGroup);

        // GA Tracking
        analyticsManager = (new AnalyticsManager.Builder(getContext(), AnalyticsManager.ScreenName.forever))
                .build();

        foreverManager = new MooForeverManager(getContext());
    }

    private void initView(View view) {
        // Touches on the root view are forwarded to the list, and the list's own result decides
        // whether the event counts as handled.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mMainRecyclerView.dispatchTouchEvent(event);
            }
        });

        // Setup Recycler View
        mMainRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Requires init to have run, since foreverManager is created there; each call builds a fresh
     * adapter over whatever list the manager holds right after loadForeverSet returns.
     */
    private void loadData() {
        foreverManager.loadForeverSet();
        mMainAdapter = new ForeverSetAdapter(getContext(), foreverManager.getForeverSetsList(), this);
        mMainRecyclerView.setAdapter(mMainAdapter);
    }

    @Override
    public void recyclerViewOnClick(ForeverSetAdapter.Action action, MooForeverSets foreverSet) {
        // VIEW hands the set to the host activity; SUBSCRIBE opens the subscription screen for the
        // set's SET_ID.
        switch (action) {
            case VIEW:
                Log.d(TAG, "recyclerViewOnClick: 開啟暢讀包");
                mCallBack.foreverInteraction(foreverSet);
                // The event is labelled with the set's SET_ID, so each open can be told apart by
                // set.
                analyticsManager.setEvent(AnalyticsManager.Action.open, foreverSet.SET_ID);
                break;
            case SUBSCRIBE:
                // The subscription screen is opened only with a connection; without one, the
                // NETWORK_LOST alert is shown and no event is logged.
                if (MooSystemManager.haveNetworkConnection(getContext())) {
                    FragmentController.showSubscribeFragment(getFragmentManager(), foreverSet.SET_ID);
                    analyticsManager.setEvent(AnalyticsManager.Action.subscribe, foreverSet.SET_ID);
                } else {
                    showAlert(AlertType.NETWORK_LOST);
                }
                break;
        }
    }

    /**
     * Public entry used by BuySuccessFragment and ForeverSubscribeFragment after a subscription
     * changes, which rebuilds the adapter through loadData.
     */
    public void reloadData() {
        loadData();
    }



    /**
     * Asks for confirmation before opening url in whatever app handles ACTION_VIEW. The dialog
     * cannot be dismissed by back or an outside tap, and cancelling only closes it.
     */
    public void alertIntentBrowser(final String url) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage("您即將連至『Bratatro 買書』，確定前往？");
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);

        dialog.setPositiveButton("確定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                });

        dialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        dialog.show();
    }

    /* AlertType
    * NETWORK_LOST          - 網路未開啟
     * ERROR                - 取得錯誤
    * */
    enum AlertType {
        NETWORK_LOST, ERROR
    }

    /**
     * Builds the alert text from the type. The positive listener is null, so the OK button only
     * dismisses, and negativeButton stays false, so no cancel button is added.
     */
    private void showAlert(AlertType alertType) {
        String message = "";
        String negativeText = null;
        boolean negativeButton = false;
        DialogInterface.OnClickListener positiveOnClick = null;

        switch (alertType) {
            case NETWORK_LOST:
                message = "目前沒有網路連線，請稍候再試。";
                break;
            case ERROR:
                message = "領取失敗，請稍候再試。";
                break;
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton("確定", positiveOnClick);
        builder.setCancelable(true);
        if (negativeButton) {
            builder.setNegativeButton(negativeText, null);
        }
        builder.show();
    }
}
