/*
 * Shows a checkout screen for one purchase item paid with in-app points, and handles the balance
 * check, the purchase result and the navigation that follows. newInstance puts the item into the
 * arguments and onCreate reads it back; onCreateView then either builds the views or pops the back
 * stack when no item is present. On each onStart the point manager, loading overlay and analytics
 * tracker are rebuilt, and a balance request starts with the loading view shown.
 * updateMooPointView decides whether the confirm button buys or recharges, and updateBuyStatus
 * turns a purchase result into a success screen or a dialog. Login, sync and library requests go
 * to the hosting activity through the listener interface.
 */
package com.bratatro.mooreader.Fragment.Store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooForeverSets;
import com.bratatro.mooreader.Classes.Store.MooPurchaseItem;
import com.bratatro.mooreader.Controller.ActivityController;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooForeverManager;
import com.bratatro.mooreader.Managers.MooPointManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.R;

import java.util.ArrayList;

// 犢幣支付流程
public class PaymentFragment extends Fragment
        implements View.OnClickListener, MooPointManager.MooPointListener
{
    private static final String TAG = "MainActivity";

    public enum Type
    {
        Book, Forever
    }

    /**
     * Requests sent to the hosting activity: Login from the login button or the login dialog, Sync
     * after a book purchase or when the book is already owned, and Library from the owned-book
     * dialog.
     */
    public enum Action
    {
        Login, Sync, Library
    }

    /**
     * Set in onAttach from the hosting context and cleared in onDetach; every Action is sent
     * through it.
     */
    private onFragmentInteractionListener mListener;

    private ViewGroup rootViewGroup;
    private Toolbar mToolBar;

    private TextView mTextViewUserPoint;
    private Button mButtonConfirm;
    private Button mButtonRecharge;
    private Button mButtonLogin;

    private ImageView mImageViewHeader;

    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooSystemManager systemManager = MooSystemManager.getInstance();

    /**
     * Edge length in pixels of the coin icons in the price and balance labels. initView sets it to
     * 24 dp on tablets and 18 dp otherwise, and updateMooPointView sizes its icon with it.
     */
    private int mooPointIconSize;
    private Boolean firstCreate = true;

    /**
     * Item being bought, read from the "item" argument in onCreate; the price, title, id and type
     * used on this screen all come from it.
     */
    private MooPurchaseItem purchaseItem;
    private MooPointManager pointManager;
    private StatusViewManager statusViewManager;
    private AnalyticsManager analyticsManager;

    /**
     * Stores the item as a serializable argument under "item", so it is kept when the fragment is
     * re-created and can be read back in onCreate.
     */
    public static PaymentFragment newInstance(MooPurchaseItem item)
    {
        PaymentFragment fragment = new PaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Constructor
    public PaymentFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host that does not implement the listener fails at once with a RuntimeException, so
        // while the fragment is attached the listener calls below always have a target.
        if (context instanceof onFragmentInteractionListener)
        {
            mListener = (onFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If there is no "item" entry, purchaseItem stays null, and onCreateView checks for that.
        purchaseItem = (MooPurchaseItem) getArguments().getSerializable("item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_moo_point, container, false);
        rootViewGroup = (ViewGroup) view.findViewById(R.id.root_moo_point);

        // check important parameter
        if (purchaseItem == null)
        {
            getFragmentManager().popBackStack();
            view = null;
        }
        else initView(view);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // init must run before start, because start uses the point manager and the loading overlay
        // that init creates.
        init();
        start();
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
        // Hides the loading overlay so it does not stay on screen after this view is gone.
        showLoadingView(false);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs on each onStart. Each time the fragment starts it makes a new point manager, a new
     * status view manager on the root layout, and a new analytics tracker whose screen id is the
     * item's id.
     */
    private void init()
    {
        pointManager = new MooPointManager(this);
        statusViewManager = new StatusViewManager(getContext(), rootViewGroup);
        analyticsManager = new AnalyticsManager.Builder(
                getContext(), AnalyticsManager.ScreenName.settlement)
                .setScreenId(purchaseItem.getBratatroId()).build();
    }

    private void initView(View rootView)
    {
        // View objects
        mToolBar = (Toolbar) rootView.findViewById(R.id.toolbar_moo_point);
        TextView mTextViewBookTitle = (TextView) rootView.findViewById(R.id.textView_moo_point_title);
        TextView mTextViewBookPrice = (TextView) rootView.findViewById(R.id.textView_moo_point_price);
        mTextViewUserPoint = (TextView) rootView.findViewById(R.id.textView_moo_point_user);

        mButtonConfirm = (Button) rootView.findViewById(R.id.button_moo_point_confirm);
        mButtonRecharge = (Button) rootView.findViewById(R.id.button_moo_point_recharge);
        mButtonLogin = (Button) rootView.findViewById(R.id.button_moo_point_login);
        mImageViewHeader = (ImageView) rootView.findViewById(R.id.imageView_moo_point_header);

        // ORs the underline flag into the existing paint flags, so the other flags are kept.
        mButtonLogin.setPaintFlags(mButtonLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mButtonConfirm.setOnClickListener(this);
        mButtonRecharge.setOnClickListener(this);
        mButtonLogin.setOnClickListener(this);

        mTextViewBookTitle.setText(String.format("%s", purchaseItem.getTitle()));

        SpannableString rechargeSpan = new SpannableString("儲值犢幣");
        // Underlines characters 0 to 4, which is the whole four-character label.
        rechargeSpan.setSpan(new UnderlineSpan(), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mButtonRecharge.setText(rechargeSpan);

        // toolbar
        Drawable upArrow = ContextCompat.getDrawable(
                getActivity(), R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        mToolBar.setNavigationIcon(upArrow);

        mToolBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getFragmentManager().popBackStack();
            }
        });

        // Tablets get the cashier header image, a content area 760 dp wide, larger text sizes and
        // a 24 dp coin icon.
        if (systemManager.isTablet())
        {
            mImageViewHeader.setImageResource(R.drawable.img_cashier);
            RelativeLayout mRelativeContent =
                    (RelativeLayout) rootView.findViewById(R.id.relative_moo_point_content);
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mRelativeContent.getLayoutParams();
            layoutParams.width = systemManager.dpToPx(760);
            mRelativeContent.setLayoutParams(layoutParams);

            // font size of textView
            mTextViewBookTitle.setTextSize(20);
            mTextViewUserPoint.setTextSize(18);
            mTextViewBookPrice.setTextSize(30);

            // moo point size for tablet
            mooPointIconSize = systemManager.dpToPx(24);
        }
        else mooPointIconSize = systemManager.dpToPx(18);

        // price view
        SpannableString s = new SpannableString("L" + purchaseItem.getPrice());
        Drawable image = ContextCompat.getDrawable(getActivity(), R.drawable.icon_coin);
        image.setBounds(0, 0, mooPointIconSize, mooPointIconSize);
        // SRC_IN keeps the icon's shape but fills it with the red point color.
        image.setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.red_moo_point), PorterDuff.Mode.SRC_IN);

        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        s.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextViewBookPrice.setText(s);
    }

    /**
     * Requests the balance and shows the loading overlay, which updateMooPointView hides.
     */
    private void start()
    {
        pointManager.getUserMooPoint();
        showLoadingView(true);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_moo_point_confirm:
                // updateMooPointView writes this tag. It is "Settlement" when the balance covers
                // the price and "Recharge" otherwise, so the one button either buys or opens the
                // recharge page.
                if (mButtonConfirm.getTag().equals("Settlement")) // 確認付款
                {
                    // The network is checked before any request is made; with no connection only
                    // the network dialog appears and nothing is sent.
                    if (systemManager.haveNetworkConnection()) // 已連線
                    {
                        // The loading overlay stays until updateBuyStatus hides it. The buy event
                        // is logged with the item's id as soon as the request is sent, before any
                        // result comes back.
                        showLoadingView(true);
                        // 發交易
                        pointManager.buyItemByPoint(purchaseItem.getBratatroId());
                        analyticsManager.setEvent(AnalyticsManager.Action.buy, purchaseItem.getBratatroId());
                    }
                    else purchaseAlert(PurchaseState.NetworkLost); // 無網路連線
                }
                else if (mButtonConfirm.getTag().equals("Recharge")) // 儲犢幣
                {
                    openRechargeBrowser();
                }

                break;

            case R.id.button_moo_point_recharge: // 儲犢幣
                openRechargeBrowser();
                break;

            case R.id.button_moo_point_login: // 登入
                mListener.mooPointFragmentInteraction(Action.Login);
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
        // Checking the activity first skips every view update once the fragment is detached.
        Activity activity = getActivity();
        if (activity != null)
        {
            showLoadingView(false);

            // user point amount label
            SpannableString s = new SpannableString("餘額：M" + total);
            Drawable image = ContextCompat.getDrawable(activity, R.drawable.icon_coin);
            image.setBounds(0, 0, mooPointIconSize, mooPointIconSize);
            image.setColorFilter(
                    ContextCompat.getColor(activity, R.color.gray_9b9b9b), PorterDuff.Mode.SRC_ATOP);

            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            s.setSpan(imageSpan, 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextViewUserPoint.setText(s);

            // 金額不足
            if (total < purchaseItem.getPrice())
            {
                mButtonConfirm.setTag("Recharge");
                mButtonConfirm.setText("餘額不足，請先儲值");
                mButtonConfirm.setBackground(ContextCompat.getDrawable(activity, R.drawable.selector_button_red));
                mButtonRecharge.setVisibility(View.INVISIBLE);
            }
            else
            {
                mButtonConfirm.setTag("Settlement");
                mButtonConfirm.setText("確認購買");
                mButtonConfirm.setBackground(ContextCompat.getDrawable(activity, R.drawable.selector_button_blue_inside));
                mButtonRecharge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更新支付狀態
     *
     * @param result server result
     */
    public void updateBuyStatus(MooPointManager.ServerResult result)
    {
        // Skips everything once detached, so no dialog or navigation is attempted without an
        // activity.
        Activity activity = getActivity();
        if (activity != null)
        {
            // Dialog text based on result
            String title;
            String message;
            String positiveText;
            // Stays null for results that need only one button; the negative button is added only
            // when this text is set.
            String negativeText = null;
            DialogInterface.OnClickListener positiveOnClickListener = null;
            // No case assigns a negative listener, so the negative button only closes the dialog.
            DialogInterface.OnClickListener negativeOnClickListener = null;

            // SUCCESS returns before the dialog code; every other result breaks out of the switch
            // into the dialog built after it.
            switch (result)
            {
                case SUCCESS: // 支付成功
                    // A bought book hides the loading view, asks the host for a library sync, and
                    // opens the success screen at once.
                    if (purchaseItem.getType() == MooPurchaseItem.Type.BOOK)
                    {
                        showLoadingView(false);
                        // 全書同步
                        mListener.mooPointFragmentInteraction(Action.Sync);
                        showSuccessFragment();
                        return;
                    }
                    else if (purchaseItem.getType() == MooPurchaseItem.Type.FOREVER)
                    {
                        // A forever plan first shows a short snackbar and then reloads the forever
                        // set; the loading overlay stays up until that reload completes.
                        if (getView() != null)
                            Snackbar
                                    .make(getView(), "購買成功，更新暢讀資訊中...", Snackbar.LENGTH_SHORT).show();

                        // 更新暢讀
                        MooForeverManager foreverManager = new MooForeverManager(getContext());
                        // The success screen opens only in this callback, after the forever data
                        // has come back, and only if the fragment is still attached.
                        foreverManager.getFullForeverSet(new MooForeverManager.ForeverTaskResponse() {
                            @Override
                            public void onTaskComplete(ArrayList<MooForeverSets> foreverSetsList)
                            {
                                showLoadingView(false);
                                // 購買成功介面, unless the screen was left during the update
                                if (getActivity() != null) showSuccessFragment();
                            }
                        });
                    }
                    return;

                case ERROR_MOO_POINT: // 餘額不足
                    title = "餘額不足";
                    message = "請先儲值犢幣";
                    positiveText = "儲值";
                    negativeText = "取消";
                    // The positive button sends the user to the recharge page.
                    positiveOnClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // 導向儲值
                            openRechargeBrowser();
                        }
                    };
                    break;

                case ERROR_PRICE: // 0元書籍，請使用領用功能
                    title = "0元書籍";
                    message = "請使用領用功能";
                    positiveText = "確定";
                    break;

                // For a book the user already owns, the host is asked to sync right away, before
                // the dialog appears. The library is therefore updated whichever button the user
                // taps.
                case ERROR_OWNED_BOOK: // 已購買過此書
                    title = "您已擁有此書";
                    message = "立刻前往書櫃查看吧！";
                    positiveText = "前往書櫃";
                    negativeText = "取消";
                    // The positive button asks the host to open the library.
                    positiveOnClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mListener.mooPointFragmentInteraction(Action.Library);
                        }
                    };

                    // 已購買過的書籍就更新書櫃
                    mListener.mooPointFragmentInteraction(Action.Sync);
                    break;

                // Any other result, including unlisted server codes, gets a generic error dialog
                // with one button.
                default: // other status code
                    title = "Oops！";
                    message = "發生了一些錯誤";
                    positiveText = "確定";
                    break;
            }

            // 針對錯誤訊息顯示Dialog
            showLoadingView(false);
            // 錯誤提示
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // Cancelable, so back or a tap outside closes the dialog without running either
            // listener.
            dialog.setCancelable(true);
            dialog.setPositiveButton(positiveText, positiveOnClickListener);
            if (negativeText != null) dialog.setNegativeButton(negativeText, negativeOnClickListener);
            dialog.show();
        }
    }

    /**
     * 當使用者登入後，隱藏登入btn並重新取得犢幣
     */
    public void userDidLogin()
    {
        // hide login button
        mButtonLogin.setVisibility(View.GONE);
        // Shows the balance label and requests the balance again, as start does for the first
        // load.
        mTextViewUserPoint.setVisibility(View.VISIBLE);
        pointManager.getUserMooPoint();
    }

    /**
     * 支付前alert
     *
     * @param state trigger
     */
    private void purchaseAlert(PurchaseState state)
    {
        // Each state fills in the title, message and buttons; NetworkLost has one confirm button
        // with no action.
        String title = "";
        String message = "";
        String positiveText = "";
        String negativeText = null;
        DialogInterface.OnClickListener positiveOnClickListener = null;
        DialogInterface.OnClickListener negativeOnClickListener = null;

        switch (state)
        {
            // When the user agrees, the Purchase confirmation checks the network again, so a
            // connection lost while the dialog was open leads to the network dialog instead of a
            // request.
            case Purchase:
                title = "購買確認";
                // For a price of 50 the message reads "您要用 50 犢幣購買《title》嗎？" with the item's title
                // between the brackets.
                message = String.format("您要用 %s 犢幣購買《%s》嗎？",
                        purchaseItem.getPrice(),
                        purchaseItem.getTitle());
                positiveText = "確定";
                negativeText = "取消";
                positiveOnClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 發交易
                        if (systemManager.haveNetworkConnection())
                        {
                            showLoadingView(true);
                            pointManager.buyItemByPoint(purchaseItem.getBratatroId());
                        }
                        else purchaseAlert(PurchaseState.NetworkLost); // 無網路連線
                    }
                };
                break;

            case Login:
                title = "請先登入";
                message = "登入後才能兌換書籍！";
                positiveText = "登入";
                negativeText = "取消";
                positiveOnClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 導向登入視窗
                        mListener.mooPointFragmentInteraction(Action.Login);
                    }
                };
                break;

            case NetworkLost:
                title = "無網路連線";
                message = "請先檢查您的網路狀態";
                positiveText = "確定";
                break;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setPositiveButton(positiveText, positiveOnClickListener);
        if (negativeText != null) dialog.setNegativeButton(negativeText, negativeOnClickListener);
        dialog.show();
    }

    /**
     * Depends on statusViewManager from init, so it works only after onStart has run.
     */
    private void showLoadingView(Boolean visible)
    {
        statusViewManager.showLoading(visible);
    }

    private void showSuccessFragment()
    {
        // Any fragment already tagged "Success" is removed in the same transaction, so only one
        // success screen is shown.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("Success");
        if (prev != null) ft.remove(prev);
        ft.addToBackStack(null);

        // Create and show the success fragment.
        BuySuccessFragment buySuccessFragment = BuySuccessFragment.newInstance(purchaseItem);
        // Adds the success screen on top of this one in the frameLayout_fragment container, and
        // the back stack entry lets back return to the checkout.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.frameLayout_fragment, buySuccessFragment, "Success").addToBackStack("Success").commit();
    }

    private void openRechargeBrowser()
    {
        ActivityController.showRechargeBrowser(getActivity());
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
        void mooPointFragmentInteraction(PaymentFragment.Action action);
    }

    /**
     * Kinds of pre-purchase dialog that purchaseAlert can build.
     */
    enum PurchaseState
    {
        Purchase, Login, NetworkLost
    }
}
