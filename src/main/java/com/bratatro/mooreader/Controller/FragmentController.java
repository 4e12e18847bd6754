/*
 * Static helpers that open store and book screens from a FragmentManager. Most build a fragment
 * through its newInstance factory and add it to the frameLayout_fragment container with an open
 * transition, placing it on the back stack under the same name as its tag, so Back removes it and
 * findFragmentByTag can locate it. The point center instead appears through its own show call, and
 * the book intro also writes the chosen book into the shared static MooDataManager.transBookItem
 * before its fragment is built.
 */
package com.bratatro.mooreader.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.Store.MooPurchaseItem;
import com.bratatro.mooreader.Classes.Store.StorePage;
import com.bratatro.mooreader.Fragment.BookIntroFragment;
import com.bratatro.mooreader.Fragment.Store.ForeverSubscribeFragment;
import com.bratatro.mooreader.Fragment.Store.PaymentFragment;
import com.bratatro.mooreader.Fragment.Store.PointCenterFragment;
import com.bratatro.mooreader.Fragment.Store.SearchFragment;
import com.bratatro.mooreader.Fragment.Store.StoreDetailFragment;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.R;

public class FragmentController
{
    public static void showDetailFragment(FragmentManager manager, StorePage storePage)
    {
        StoreDetailFragment storeDetailFragment = StoreDetailFragment.newInstance(storePage);

        // add keeps the fragment beneath in the container instead of replacing it; commit runs
        // asynchronously and throws IllegalStateException if called after the activity has saved
        // its state.
        manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
               .add(R.id.frameLayout_fragment,storeDetailFragment,"StoreDetail").addToBackStack("StoreDetail").commit();
    }

    public static void showBookIntroFragment(FragmentManager manager,MooBookV2 mooBookV2)
    {
        // Static shared slot overwritten on every call, so it only ever holds the most recently
        // opened book.
        MooDataManager.transBookItem = new MooBookItem(mooBookV2);

        BookIntroFragment bookIntroFragment = BookIntroFragment.newInstance(BookIntroFragment.State.NewBook);
        Bundle argument = new Bundle();
        // The book goes into the arguments under the "book" key; setArguments has to happen before
        // the transaction attaches the fragment.
        argument.putSerializable("book",mooBookV2);
        bookIntroFragment.setArguments(argument);

        manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
               .add(R.id.frameLayout_fragment,bookIntroFragment,"BookIntro").addToBackStack("BookIntro").commit();
    }

    public static void showSearchFragment(FragmentManager manager)
    {
        SearchFragment searchFragment = SearchFragment.newInstance();

        manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
               .add(R.id.frameLayout_fragment,searchFragment,"Search").addToBackStack("Search").commit();
    }

    public static void showPointCenterFragment(FragmentManager manager)
    {
        PointCenterFragment pointCenterFragment = PointCenterFragment.newInstance();
        // Shown through the fragment's own show(manager, tag), so this method neither places it in
        // frameLayout_fragment nor adds a back-stack entry.
        pointCenterFragment.show(manager,"PointCenter");
    }

    public static void showSubscribeFragment(FragmentManager manager,String setId)
    {
        ForeverSubscribeFragment foreverSubscribeFragment = ForeverSubscribeFragment.newInstance(setId);
        manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
               .add(R.id.frameLayout_fragment,foreverSubscribeFragment,"ForeverSubscribe").addToBackStack("ForeverSubscribe").commit();
    }

    public static void showPaymentFragment(FragmentManager manager,Object object)
    {
        // The untyped object is handed to the MooPurchaseItem constructor, which decides how it is
        // interpreted before PaymentFragment receives it.
        MooPurchaseItem purchaseItem = new MooPurchaseItem(object);

        PaymentFragment paymentFragment = PaymentFragment.newInstance(purchaseItem);

        manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
               .add(R.id.frameLayout_fragment,paymentFragment,"MooPoint").addToBackStack("MooPoint").commit();
    }


    /**
     * Builds and shows a modal alert with a warning icon and one confirm button.
     */
    private static void alertDialog(Activity activity,String alert)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setMessage(alert);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        // Back presses and taps outside do not dismiss the dialog; only the button closes it.
        alertBuilder.setCancelable(false);
        // The empty listener means the button does nothing beyond the dialog's automatic
        // dismissal.
        alertBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        alertBuilder.show();
    }
}
