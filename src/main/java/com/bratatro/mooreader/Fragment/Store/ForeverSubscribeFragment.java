/*
 * Shows the sales plans of one forever set, chosen by the set id in the arguments, and runs either
 * a paid checkout or a free redemption. Each onStart creates the managers, then the two listeners,
 * then calls start, which shows loading and requests the simple set list. mTaskListener picks the
 * set matching setId and builds the adapter. Tapping a plan checks the network and then either
 * asks to confirm a free redemption or passes the plan to the payment screen. A successful
 * redemption sets closeFragmentAfterBuying and requests the full set list through the same
 * mTaskListener, which then closes this screen and reloads the set listing.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bratatro.mooreader.Adapter.Store.ForeverSubscribeAdapter;
import com.bratatro.mooreader.Classes.MooForeverSalesPlan;
import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooForeverManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.R;

import java.util.ArrayList;

/**
 * 電子書 - 常客開賣書
 */
public class ForeverSubscribeFragment extends DialogFragment implements View.OnClickListener, ForeverSubscribeAdapter.ViewListener {

    private static final String TAG = "ForeverSubscribeFragment";

    private onFragmentInteractionListener mListener;

    private MooForeverManager foreverManager;
    private StatusViewManager statusViewManager;
    private AnalyticsManager analyticsManager;

    /**
     * Used both for the first load in start and for the refresh after a free redemption;
     * closeFragmentAfterBuying tells the two apart.
     */
    private MooForeverManager.ForeverTaskResponse mTaskListener;
    private MooForeverManager.ForeverListener mForeverListener;

    /**
     * Set from each non-empty response; it is null when no set's SET_ID equals setId.
     */
    private MooForeverSets currentSet;
    /**
     * Set when a plan is tapped with a connection; the free-redemption confirmation and
     * getFreeItem read its sale id.
     */
    private MooForeverSalesPlan currentSalesPlan;

    private ViewGroup rootViewGroup;
    private RecyclerView.Adapter mMainAdapter;

    @BindView(R.id.recyclerView_forever_subscribe) RecyclerView mMainRecyclerView;
    @BindView(R.id.toolbar_forever_subscribe) Toolbar mToolBar;

    private String setId;
    /**
     * False until a free redemption succeeds; once true, the next non-empty set response closes
     * this screen.
     */
    private Boolean closeFragmentAfterBuying = false;

    enum AlertType {
        GET_FREE, NETWORK_LOST, ERROR
    }

    public interface onFragmentInteractionListener {
        public void mooPointFragmentInteraction();
    }

    public ForeverSubscribeFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the set id under "set_id", the key onCreate reads back.
     */
    public static ForeverSubscribeFragment newInstance(String setId) {
        ForeverSubscribeFragment fragment = new ForeverSubscribeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("set_id", setId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setId = getArguments().getString("set_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forever_subscibe, container, false);
        rootViewGroup = (ViewGroup) view.findViewById(R.id.root_forever_subscribe);

        // View Binding
        ButterKnife.bind(this, view);

        // Setup Tool Bar
        Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP tints the back arrow white while keeping its shape.
        upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        mToolBar.setNavigationIcon(upArrow);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow pops only the top back-stack entry.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Order matters: init creates the managers that the listeners and start use, and
        // initListener must precede start because start passes mTaskListener.
        init();
        initListener();
        start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
    }

    private void init() {
        foreverManager = new MooForeverManager(getContext());
        statusViewManager = new StatusViewManager(getContext(), rootViewGroup);
        analyticsManager = (new AnalyticsManager.Builder(getContext(), AnalyticsManager.ScreenName.foreverSubscribe)).build();
    }

    private void initListener() {
        mTaskListener = new MooForeverManager.ForeverTaskResponse() {
            @Override
            public void onTaskComplete(ArrayList<MooForeverSets> foreverSetsList) {
                // Loading is hidden on every response, including a null or empty list, which
                // leaves the screen unchanged.
                statusViewManager.showLoading(false);
                // The fragment may have been left while the request was running. In that case
                // the screen is not touched.
                if (foreverSetsList != null && foreverSetsList.size() != 0 && getContext() != null) {
                    currentSet = getCurrentSetById(foreverSetsList);
                    mMainRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    mMainAdapter = new ForeverSubscribeAdapter(getContext(), currentSet, ForeverSubscribeFragment.this);
                    mMainRecyclerView.setAdapter(mMainAdapter);

                    // Only after a free redemption: this screen is popped, and the set listing
                    // under the tag "Forever" reloads if it is still held by the fragment manager.
                    if (closeFragmentAfterBuying) {
                        getFragmentManager().popBackStack();
                        ForeverIntroFragment introFragment = (ForeverIntroFragment) getFragmentManager()
                                .findFragmentByTag("Forever");
                        if (introFragment != null) {
                            introFragment.reloadData();
                        }
                    }
                }
            }
        };

        mForeverListener = new MooForeverManager.ForeverListener() {
            @Override
            public void onTaskComplete(final Type type) {
                switch (type) {
                    case GET_FREE_SUCCESS:
                        if (getView() != null) {
                            Snackbar.make(getView(), "兌換成功，更新暢讀資訊中...", Snackbar.LENGTH_SHORT).show();
                        }
                        closeFragmentAfterBuying = true;
                        foreverManager.getFullForeverSet(mTaskListener);
                        break;
                    // On failure, loading is hidden here because no refresh follows.
                    case GET_FREE_ERROR:
                        statusViewManager.showLoading(false);
                        showAlert(AlertType.ERROR);
                        break;
                }
            }
        };
    }

    /**
     * The loading indicator shown here is hidden by mTaskListener when the response arrives.
     */
    private void start() {
        statusViewManager.showLoading(true);
        foreverManager.getSimpleForeverSet(mTaskListener);
    }

    /**
     * Linear scan that returns the first set whose SET_ID equals setId, or null when none matches
     * or the list is empty.
     */
    private MooForeverSets getCurrentSetById(ArrayList<MooForeverSets> foreverSetsList) {
        for (MooForeverSets foreverSets : foreverSetsList) {
            if (foreverSets.SET_ID.equals(setId)) {
                return foreverSets;
            }
        }
        return null;
    }

    @Override
    public void recyclerViewOnClick(MooForeverSalesPlan salesPlanItem) {
        // Without a connection only the alert is shown, and currentSalesPlan keeps its previous
        // value.
        if (!MooSystemManager.haveNetworkConnection(getContext())) {
            showAlert(AlertType.NETWORK_LOST);
        } else {
            currentSalesPlan = salesPlanItem;
            // A price of 0 leads to the free-redemption confirmation; any other price leads to the
            // payment screen.
            if (currentSalesPlan.getPrice() == 0) {
                showAlert(AlertType.GET_FREE);
            } else {
                // The set title is copied onto the plan before it is passed to the payment screen.
                currentSalesPlan.setTitle(currentSet.SET_TITLE);

                // GA - 電子書 - 常客開賣書-方案點擊
                analyticsManager.setEvent(AnalyticsManager.Action.clickSalePlan,
                        currentSalesPlan.getSaleId());

                FragmentController.showPaymentFragment(getFragmentManager(), currentSalesPlan);
            }
        }
    }

    /**
     * Only GET_FREE gets a positive action and a cancel button; the other types show a message
     * that OK simply dismisses.
     */
    private void showAlert(AlertType alertType) {
        String message = "";
        String negativeText = null;
        boolean negativeButton = false;
        DialogInterface.OnClickListener positiveOnClick = null;

        switch (alertType) {
            case GET_FREE:
                message = "您確定要免費兌換此暢讀方案嗎？";
                positiveOnClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // getFreeItem checks the network again, since the connection can drop
                        // while the dialog is open.
                        getFreeItem();
                        // GA - 常客開賣書-領取授權額度
                        analyticsManager.setEvent(AnalyticsManager.Action.getFree, currentSalesPlan.getSaleId());
                    }
                };
                negativeText = "取消";
                negativeButton = true;
                break;
            case NETWORK_LOST:
                message = "目前沒有網路連線，請稍候再試。";
                break;
            case ERROR:
                message = "領取失敗，請稍候再試。";
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton("確定", positiveOnClick);
        builder.setCancelable(true);
        if (negativeButton) {
            builder.setNegativeButton(negativeText, null);
        }
        builder.show();
    }

    /**
     * The result arrives at mForeverListener; loading is shown here and hidden by that listener's
     * error case or by the later set response.
     */
    private void getFreeItem() {
        if (!MooSystemManager.haveNetworkConnection(getContext())) {
            showAlert(AlertType.NETWORK_LOST);
        } else {
            statusViewManager.showLoading(true);
            foreverManager.getFreeItem(mForeverListener, currentSalesPlan.getSaleId());
        }
    }
}
