/*
 * Shows the screen after a successful purchase and sends the user onward. The purchased item
 * arrives serialized in the arguments under "item" and is read back in onCreate. In initView, the
 * item's type decides which click handler both buttons share. Each handler reports an Action to
 * the hosting activity through the listener taken in onAttach, may pop a named back-stack entry,
 * and logs an event through the analytics tracker built in onStart.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bratatro.mooreader.Classes.Store.MooPurchaseItem;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

/**
 * 電子書 - 購買成功
 */

public class BuySuccessFragment extends Fragment {

    private static final String TAG = "MainActivity";

    /**
     * Set from the host activity in onAttach and cleared in onDetach, so the click handlers can
     * rely on it only while the fragment is attached.
     */
    private onFragmentInteractionListener mListener;
    /**
     * Built in onStart, which runs before the buttons are visible, so it is set by the time either
     * click handler logs an event.
     */
    private AnalyticsManager analyticsManager;
    /**
     * Read from the arguments in onCreate; initView switches on its type, and the fragment
     * lifecycle runs onCreate before onCreateView.
     */
    private MooPurchaseItem purchaseItem;

    /**
     * Values handed to the host activity; within this fragment only Library and Forever are sent.
     */
    public enum Action {
        Login,
        Sync,
        Library,
        Forever
    }

    public interface onFragmentInteractionListener {
        void buySuccessFragmentInteraction(Action action);
    }

    /**
     * Stores the item in the arguments bundle under "item", the key onCreate reads, so the item is
     * restored when the fragment is re-created.
     */
    public static BuySuccessFragment newInstance(MooPurchaseItem purchaseItem) {
        BuySuccessFragment fragment = new BuySuccessFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", purchaseItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing at attach time surfaces a host without the listener at once, not at the first
        // button press.
        if (context instanceof onFragmentInteractionListener) {
            mListener = (onFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was not made through newInstance, and this line
        // then throws a NullPointerException.
        purchaseItem = (MooPurchaseItem) getArguments().getSerializable("item");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_buy_success, container, false);

        initView(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // GA Tracking
        analyticsManager = (new AnalyticsManager.Builder(getContext(), AnalyticsManager.ScreenName.buySuccess))
                .build();
    }

    private void initView(View rootView) {
        Button mButtonLibrary = (Button) rootView.findViewById(R.id.button_buy_success_library);
        Button mButtonHangOut = (Button) rootView.findViewById(R.id.button_buy_success_hangout);

        MooSystemManager systemManager = MooSystemManager.getInstance();
        // On tablets the content block's width is fixed at 760 dp, converted to pixels for the
        // device's density.
        if (systemManager.isTablet()) {
            RelativeLayout mRelativeContent = (RelativeLayout) rootView
                    .findViewById(R.id.relative_buy_success_content);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRelativeContent
                    .getLayoutParams();
            layoutParams.width = systemManager.dpToPx(760);
            mRelativeContent.setLayoutParams(layoutParams);
        }

        // Types other than BOOK and FOREVER attach no listener, so both buttons keep their layout
        // text and do nothing when pressed.
        switch (purchaseItem.getType()) {
            case BOOK:
                mButtonLibrary.setText("前往書櫃");
                mButtonHangOut.setText("繼續逛逛");
                mButtonLibrary.setOnClickListener(bookOnClick);
                mButtonHangOut.setOnClickListener(bookOnClick);
                break;
            case FOREVER:
                mButtonLibrary.setText("開始閱讀");
                mButtonHangOut.setText("繼續逛逛");
                mButtonLibrary.setOnClickListener(foreverOnClick);
                mButtonHangOut.setOnClickListener(foreverOnClick);
                break;
        }
    }

    // 書櫃OnClickListener
    private View.OnClickListener bookOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button_buy_success_library:
                    mListener.buySuccessFragmentInteraction(Action.Library);
                    analyticsManager.setEvent(AnalyticsManager.Action.goToLibrary, "");
                    break;
                case R.id.button_buy_success_hangout:
                    // A named pop with POP_BACK_STACK_INCLUSIVE removes the "BookIntro" entry
                    // together with every entry above it, returning to the screen under the book
                    // intro.
                    getFragmentManager().popBackStack("BookIntro", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    analyticsManager.setEvent(AnalyticsManager.Action.goToStore, "");
                    break;
            }
        }
    };

    // 常客OnClickListener
    private View.OnClickListener foreverOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button_buy_success_library:
                    getFragmentManager().popBackStack("ForeverSubscribe", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    mListener.buySuccessFragmentInteraction(Action.Forever);
                    analyticsManager.setEvent(AnalyticsManager.Action.goToLibrary, "");
                    break;
                case R.id.button_buy_success_hangout:
                    getFragmentManager().popBackStack("ForeverSubscribe", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    mListener.buySuccessFragmentInteraction(Action.Forever);
                    analyticsManager.setEvent(AnalyticsManager.Action.goToStore, "");
                    break;
            }

            // After either button, the set listing registered under the tag "Forever" reloads its
            // data if the fragment manager still holds it.
            ForeverIntroFragment introFragment = (ForeverIntroFragment) getFragmentManager()
                    .findFragmentByTag("Forever");
            if (introFragment != null) {
                introFragment.reloadData();
            }
        }
    };
}
