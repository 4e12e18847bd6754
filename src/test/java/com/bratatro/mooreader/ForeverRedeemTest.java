package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Fragment.ForeverFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.BookstoreServer;

/**
 * Forever sets and redeem codes through the library, for a user who logs in there, against the replacement of the bookstore.
 */
@RunWith(MooTestRunner.class)
public class ForeverRedeemTest {

    /** Async.until, with the screen's frames (layout passes) coming as the time goes on. */
    private static void until(Async.Condition condition) throws Exception {
        Async.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.holds();
        });
    }

    private static View view(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        return fragment == null ? null : fragment.getView();
    }

    private static ForeverFragment page(FragmentManager fm, int index) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ForeverFragment && f.getArguments().getInt("index") == index) return (ForeverFragment) f;
        }
        return null;
    }

    /** How often the bookstore was asked for path. */
    private static long asked(String path) {
        return BookstoreServer.requests().stream().filter(r -> r.startsWith(path + "?")).count();
    }

    /**
     * Once the app's tasks have the bookstore's answer for path (the screens not yet told), the screens take it and Back
     * is pressed while the bookstore holds back the requests that follow; then those are answered.
     */
    private static void backAfterTheAnswerTo(String path, LibraryActivity library) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 600 && !(asked(path) > 0 && pool.getActiveCount() == 0); i++) Thread.sleep(50);
        synchronized (BookstoreServer.class) {
            StoreTest.idle();
            library.onBackPressed();
            StoreTest.idle();
        }
        StoreTest.idle();
    }

    /** The toolbar's up arrow. */
    private static View up(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theFreePlanSubscribesASetWhoseShelfShowsItsBooksAndOpensThem() throws Exception {
        final LibraryActivity library = LoginTest.logInFromLibrary();
        StoreTest.online(library);
        final FragmentManager fm = library.getSupportFragmentManager();
        library.findViewById(R.id.button_library_forever).performClick();
        until(() -> view(fm, "Forever") != null);
        final RecyclerView sets = (RecyclerView) view(fm, "Forever").findViewById(R.id.recyclerView_forever_set);
        assertEquals("[Living Shelf, Winter Stories]", StoreTest.texts(sets, R.id.textView_forever_set_title));

        sets.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_forever_set_subscribe).performClick();
        until(() -> view(fm, "ForeverSubscribe") != null
                && ((RecyclerView) view(fm, "ForeverSubscribe").findViewById(R.id.recyclerView_forever_subscribe)).getAdapter() != null);
        final RecyclerView plans = (RecyclerView) view(fm, "ForeverSubscribe").findViewById(R.id.recyclerView_forever_subscribe);
        assertEquals("[暢讀 30 天, 暢讀 90 天]", StoreTest.texts(plans, R.id.textView_forever_subscribe_1));
        // the free plan, confirmed: subscribed, the screen closes and the list shows the days left
        until(() -> plans.findViewHolderForAdapterPosition(1) != null);
        plans.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linear_forever_subscribe).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> fm.findFragmentByTag("ForeverSubscribe") == null);
        until(() -> StoreTest.texts(sets, R.id.textView_forever_set_state).startsWith("[剩餘"));

        // the set (VIEW): its shelf, page 0 its intro with the end date, page 1 all its books
        until(() -> sets.findViewHolderForAdapterPosition(0) != null);
        sets.findViewHolderForAdapterPosition(0).itemView.performClick();
        final ViewPager pager = (ViewPager) library.findViewById(R.id.viewPager_library_forever);
        until(() -> pager.getVisibility() == View.VISIBLE && page(fm, 1) != null && page(fm, 1).getView() != null);
        assertEquals("所有類別", pager.getAdapter().getPageTitle(1));
        String end = LocalDateTime.of(2040, 12, 31, 23, 59, 59).atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString();
        // the grid's header row is found once the grid has laid it out
        until(() -> {
            TextView endTime = (TextView) page(fm, 0).getView().findViewById(R.id.textView_forever_header_end_time1);
            return endTime != null && ("到期日期：" + end).equals(endTime.getText().toString());
        });
        final GridView books = (GridView) page(fm, 1).getView().findViewById(R.id.gridView_forever_book);
        until(() -> books.getAdapter() != null && books.getAdapter().getCount() == books.getNumColumns() + 2);
        // the header takes the first row
        assertEquals("Learning Tea", ((MooBookItem) books.getAdapter().getItem(books.getNumColumns())).BookTitle);
        assertEquals("River Maps", ((MooBookItem) books.getAdapter().getItem(books.getNumColumns() + 1)).BookTitle);

        // a tap (401) fetches, unpacks and opens it
        books.performItemClick(null, books.getNumColumns(), 0);
        until(() -> shadowOf(library).peekNextStartedActivity() != null);
        assertEquals(ReaderActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());

        // the ended set, not subscribed: its book (one the user owns) shows its cover only; neither a tap nor
        // the long press's 閱讀 fetches or opens it
        library.findViewById(R.id.button_library_forever).performClick();
        until(() -> view(fm, "Forever") != null);
        final RecyclerView sets2 = (RecyclerView) view(fm, "Forever").findViewById(R.id.recyclerView_forever_set);
        until(() -> sets2.findViewHolderForAdapterPosition(1) != null);
        sets2.findViewHolderForAdapterPosition(1).itemView.performClick();
        until(() -> page(fm, 1) != null && page(fm, 1).getView() != null);
        final GridView ended = (GridView) page(fm, 1).getView().findViewById(R.id.gridView_forever_book);
        until(() -> ended.getAdapter() != null && ended.getAdapter().getCount() == ended.getNumColumns() + 1);
        MooBookItem book = (MooBookItem) ended.getAdapter().getItem(ended.getNumColumns());
        assertEquals("The Quiet River", book.BookTitle);
        ended.performItemClick(null, ended.getNumColumns(), 0);
        ended.getOnItemLongClickListener().onItemLongClick(ended, null, ended.getNumColumns(), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertFalse(book.isDownloading);
        assertNull(shadowOf(library).peekNextStartedActivity());
    }

    @Test
    public void aRedeemCodeIsRefusedUntilRegisteredThenAfterTheLogInItAsksForItsBookComesToTheShelf() throws Exception {
        new LoginTest().startFacebookProvider();
        final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final FragmentManager fm = library.getSupportFragmentManager();
        library.findViewById(R.id.button_app_tips_skip).performClick();
        library.findViewById(R.id.button_library_redeem).performClick();
        until(() -> view(fm, "InsertRedeem") != null);
        View insert = view(fm, "InsertRedeem");
        // it covers the shelf: a tap on the shelf's book opens nothing (the code's lookup below runs after
        // any unpacking that the tap would have started)
        StoreTest.covers(insert, R.id.toolbar_redeem_insert);
        StoreTest.tap(library, ((GridView) library.findViewById(R.id.gridView_library)).getChildAt(0));
        StoreTest.idle();
        ((EditText) insert.findViewById(R.id.edittext_redeem_insert)).setText("MOO-2024");
        insert.findViewById(R.id.button_redeem_insert).performClick();
        until(() -> "This redeem code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(library).peekNextStartedActivity());

        BookstoreServer.registerRedeemCode("MOO-2024", "9000105");
        insert.findViewById(R.id.button_redeem_insert).performClick();
        until(() -> view(fm, "RedeemBookList") != null);
        final RecyclerView books = (RecyclerView) view(fm, "RedeemBookList").findViewById(R.id.recyclerview_redeem_booklist);
        // it covers the code screen: a tap where the code field lies lands on the list's book, whose intro opens
        StoreTest.covers(view(fm, "RedeemBookList"), R.id.toolbar_redeem_booklist);
        StoreTest.tap(library, insert.findViewById(R.id.edittext_redeem_insert));
        StoreTest.idle();
        assertFalse(insert.findViewById(R.id.edittext_redeem_insert).isFocused());
        assertTrue(fm.popBackStackImmediate("BookIntro", FragmentManager.POP_BACK_STACK_INCLUSIVE));
        assertEquals("[Learning Tea]", StoreTest.texts(books, R.id.textView_search_book_title));
        until(() -> books.findViewHolderForAdapterPosition(0) != null);
        View exchange = books.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_redeem_exchange);
        assertEquals(View.VISIBLE, exchange.getVisibility());
        exchange.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // nobody is logged in: the screen asks for it, and once the library has set the user up, the code is redeemed
        until(() -> "請先登入或註冊".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(library).peekNextStartedActivityForResult() != null);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        LoginTest.logIn(login, "reader@example.com", "moo-pass-1");
        until(login::isFinishing);
        library.onActivityResult(MooDefine.ACTIVITY_LOGIN, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        until(() -> view(fm, "SuccessFragment") != null);

        // the sync it starts puts the book on the shelf
        view(fm, "SuccessFragment").findViewById(R.id.button_buy_success_library).performClick();
        final GridView shelf = (GridView) library.findViewById(R.id.gridView_library);
        until(() -> {
            for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
                if ("9000105".equals(((MooBookItem) shelf.getAdapter().getItem(i)).BookID)) return true;
            }
            return false;
        });
        assertNull(fm.findFragmentByTag("InsertRedeem"));
    }

    @Test
    public void aScreenLeftWhileItsRequestRunsIsLeftAsItIs() throws Exception {
        final LibraryActivity library = LoginTest.logInFromLibrary();
        StoreTest.online(library);
        final FragmentManager fm = library.getSupportFragmentManager();
        BookstoreServer.registerRedeemCode("MOO-2025", "9000105");
        // the code screen is closed while the bookstore looks the code up: no list opens
        library.findViewById(R.id.button_library_redeem).performClick();
        until(() -> view(fm, "InsertRedeem") != null);
        View insert = view(fm, "InsertRedeem");
        ((EditText) insert.findViewById(R.id.edittext_redeem_insert)).setText("MOO-2025");
        synchronized (BookstoreServer.class) {
            insert.findViewById(R.id.button_redeem_insert).performClick();
            up((Toolbar) insert.findViewById(R.id.toolbar_redeem_insert)).performClick();
            StoreTest.idle();
        }
        StoreTest.idle();
        assertNull(fm.findFragmentByTag("InsertRedeem"));
        assertNull(fm.findFragmentByTag("RedeemBookList"));

        // the book list is left while the bookstore redeems the code: the code is used, no success screen opens
        library.findViewById(R.id.button_library_redeem).performClick();
        until(() -> view(fm, "InsertRedeem") != null);
        insert = view(fm, "InsertRedeem");
        ((EditText) insert.findViewById(R.id.edittext_redeem_insert)).setText("MOO-2025");
        insert.findViewById(R.id.button_redeem_insert).performClick();
        until(() -> view(fm, "RedeemBookList") != null);
        final RecyclerView books = (RecyclerView) view(fm, "RedeemBookList").findViewById(R.id.recyclerview_redeem_booklist);
        until(() -> books.findViewHolderForAdapterPosition(0) != null);
        books.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_redeem_exchange).performClick();
        synchronized (BookstoreServer.class) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            library.onBackPressed();
            StoreTest.idle();
        }
        StoreTest.idle();
        assertEquals(1, asked("/redeem"));
        assertNull(fm.findFragmentByTag("RedeemBookList"));
        assertNull(fm.findFragmentByTag("SuccessFragment"));

        // the payment is left while the sets reload after a paid plan: no success screen opens
        BookstoreServer.givePoints("5001", 100);
        library.findViewById(R.id.button_library_forever).performClick();
        until(() -> view(fm, "Forever") != null);
        final RecyclerView sets = (RecyclerView) view(fm, "Forever").findViewById(R.id.recyclerView_forever_set);
        until(() -> sets.findViewHolderForAdapterPosition(0) != null);
        sets.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_forever_set_subscribe).performClick();
        until(() -> view(fm, "ForeverSubscribe") != null
                && ((RecyclerView) view(fm, "ForeverSubscribe").findViewById(R.id.recyclerView_forever_subscribe)).getAdapter() != null);
        final RecyclerView plans = (RecyclerView) view(fm, "ForeverSubscribe").findViewById(R.id.recyclerView_forever_subscribe);
        until(() -> plans.findViewHolderForAdapterPosition(2) != null);
        plans.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.linear_forever_subscribe).performClick();
        until(() -> view(fm, "MooPoint") != null && "Settlement".equals(view(fm, "MooPoint").findViewById(R.id.button_moo_point_confirm).getTag()));
        view(fm, "MooPoint").findViewById(R.id.button_moo_point_confirm).performClick();
        backAfterTheAnswerTo("/purchases", library);
        // the first at the log-in, the second after the payment
        assertEquals(2, asked("/forever/sets/full"));
        assertNull(fm.findFragmentByTag("MooPoint"));
        assertNull(fm.findFragmentByTag("Success"));

        // the plans, shown again, are left while the sets reload after the free plan: the screen under them stays
        until(() -> plans.findViewHolderForAdapterPosition(1) != null);
        plans.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linear_forever_subscribe).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backAfterTheAnswerTo("/forever/free", library);
        assertEquals(3, asked("/forever/sets/full"));
        assertNull(fm.findFragmentByTag("ForeverSubscribe"));
        assertTrue(view(fm, "Forever") != null);
    }
}
