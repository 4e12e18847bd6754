/*
 * Shows the user's point balance in a fragment that can also be shown as a dialog, with a button
 * that opens the recharge page. onCreate makes the point manager, and onCreateView builds the
 * label and progress bar with a balance of zero. Each onStart rebuilds the status and analytics
 * helpers and requests the balance. updateMooPointView replaces the zero with the real total and
 * hides the progress bar, while updateBuyStatus changes nothing on screen.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratatro.mooreader.Controller.ActivityController;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooPointManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.R;

// 犢幣中心
public class PointCenterFragment extends DialogFragment
        implements View.OnClickListener, MooPointManager.MooPointListener
{
    private static final String TAG = "MainActivity";

    /**
     * Same three request kinds as the checkout screen's Action, declared again as a separate type
     * for this fragment's listener.
     */
    public enum Action
    {
        Login, Sync, Library
    }

    private onFragmentInteractionListener mListener;

    private ViewGroup rootViewGroup;

    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();

    private ProgressBar mProgressBar;
    private TextView mBalanceTextView;

    private MooPointManager pointManager;
    private StatusViewManager statusViewManager;
    private AnalyticsManager analyticsManager;

    public static PointCenterFragment newInstance()
    {
        return new PointCenterFragment();
    }

    // Constructor
    public PointCenterFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance in onCreate, unlike the helpers that init rebuilds on
        // each start.
        pointManager = new MooPointManager(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_moo_point_center, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // init runs before the balance request, so the analytics tracker that the recharge button
        // logs to exists before any tap.
        init();
        pointManager.getUserMooPoint();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    private void init()
    {
        statusViewManager = new StatusViewManager(getContext(), rootViewGroup);
        analyticsManager = new AnalyticsManager.Builder(
                getContext(), AnalyticsManager.ScreenName.mooPointInfo).build();
    }

    private void initView(View view)
    {
        // The coin icon is 20 dp on every device here, with no separate tablet size.
        int iconSize = MooSystemManager.getInstance().dpToPx(20);
        ((TextView) view.findViewById(R.id.textView_point_center_title)).setText("犢幣資訊");
        Button mRechargeButton = (Button) view.findViewById(R.id.button_point_center_recharge);
        mRechargeButton.setOnClickListener(this);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_point_center);
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.loading), PorterDuff.Mode.SRC_IN);
        mBalanceTextView = (TextView) view.findViewById(R.id.textView_point_center_balance);
        // Shows 0 until the balance arrives, with the progress bar visible in the meantime.
        mBalanceTextView.setText("0");

        // moo point label
        TextView mBalanceTitleTextView = (TextView)
                view.findViewById(R.id.textView_point_center_balance_title);
        // Index 3 of this label is the M, which the image span replaces with the gray coin, so the
        // coin follows the colon.
        SpannableString s = new SpannableString("餘額：M");
        Drawable image = ContextCompat.getDrawable(getActivity(), R.drawable.icon_coin);
        image.setBounds(0, 0, iconSize, iconSize);
        image.setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.gray_9b9b9b), PorterDuff.Mode.SRC_IN);

        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        s.setSpan(imageSpan, 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBalanceTitleTextView.setText(s);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_point_center_recharge:
                ActivityController.showRechargeBrowser(getActivity());
                // Logs the recharge tap after opening the page, with an empty label.
                analyticsManager.setEvent(AnalyticsManager.Action.buyMooPoint, "");
                break;
            default:
                break;
        }
    }

    /**
     * 更新犢幣狀態
     *
     * @param total
     */
    public void updateMooPointView(int total)
    {
        Activity activity = getActivity();
        // Skips the update once detached, so no view is touched after the screen is left.
        if (activity != null)
        {
            mProgressBar.setVisibility(View.INVISIBLE);
            // Shows the total as plain digits, for example 120 as "120", and hides the progress
            // bar that was shown while loading.
            mBalanceTextView.setText(String.format("%s", total));
        }
    }

    /**
     * 更新支付狀態
     *
     * @param result
     */
    public void updateBuyStatus(MooPointManager.ServerResult result)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // Returns in both branches without using the result, so this screen shows no purchase
            // outcome.
            return;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface onFragmentInteractionListener
    {
        // fragment interaction
        void mooPointFragmentInteraction(Action action);
    }

    enum PurchaseState
    {
        Purchase, Login, NetworkLost
    }
}
