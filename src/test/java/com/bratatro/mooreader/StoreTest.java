package com.bratatro.mooreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Fragment.BookIntroFragment;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import stubserver.BookstoreServer;

/**
 * The store, hosted by the library, against the replacement of the bookstore's servers.
 */
@RunWith(MooTestRunner.class)
public class StoreTest {

    private LibraryActivity activity;

    @Before
    public void setUp() {
        MooLibraryManager.gridOrList = MooDefine.LIBRARY_GRID;
        // the banner holders size their pager on every layout pass: frames come at a device's pace
        ShadowChoreographer.setPostFrameCallbackDelay(16);
    }

    /** Starts the library with the network up. */
    private void launch() {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).create();
        activity = controller.get();
        online(activity);
        controller.start().resume().visible();
        idle();
    }

    /** Wi-Fi connected, named as the app's check needs (Robolectric's network infos carry no type name). */
    static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(info).setConnectionStatus(info.getType() == ConnectivityManager.TYPE_WIFI
                    ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Lets the app's background requests and the main looper run until the screen settles. */
    static void idle() {
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The row at position, bound as the list would bind it. */
    static View bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The text of each row's textId view, each row bound as the list would bind it. */
    static String texts(RecyclerView list, int textId) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = (TextView) bound(list, i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts.toString();
    }

    /** A tap on the lowest line of what shows of view, sent as a touch through the activity's window. */
    static void tap(android.app.Activity activity, View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        view.getGlobalVisibleRect(shown);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, shown.centerX(), shown.bottom - 1, 0));
        }
    }

    /** A screen stacked over another: it has a background and its toolbar comes first. */
    static void covers(View screen, int toolbar) {
        assertNotNull(screen.getBackground());
        assertEquals(toolbar, ((android.view.ViewGroup) screen).getChildAt(0).getId());
    }

    /** Opens a page of the store, as tapping it on the store home does. */
    private void openPage(String type, String id) {
        com.bratatro.mooreader.Classes.Store.StorePage page = new com.bratatro.mooreader.Classes.Store.StorePage();
        page.type = type;
        page.id = id;
        ((com.bratatro.mooreader.Fragment.Store.StoreFragment) fragment("Store")).recyclerViewOnClick(page);
        idle();
    }

    private Fragment fragment(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    @Test
    public void storeHomeListsThePartialsAndReloadsAfterTheErrorView() throws Exception {
        launch();
        BookstoreServer.setDown(true);
        activity.findViewById(R.id.button_library_store).performClick();
        idle();
        View store = fragment("Store").getView();
        // the request fails: the error view, whose reload loads the store once the bookstore is back
        View reload = store.findViewById(R.id.button_status_reload);
        assertNotNull(reload);
        BookstoreServer.setDown(false);
        reload.performClick();
        idle();

        RecyclerView list = (RecyclerView) store.findViewById(R.id.recyclerView_store);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(8, adapter.getItemCount());
        int[] partials = new int[adapter.getItemCount()];
        for (int i = 0; i < partials.length; i++) {
            partials[i] = adapter.getItemViewType(i);
        }
        // the adapter's Partial ordinals: banner_set, nav_circle, nav_rectangle, data_row, data_column, banner, rank, footer
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", java.util.Arrays.toString(partials));
        assertEquals(null, store.findViewById(R.id.button_status_reload));
        // in their time windows: the carousel's two current banners (a copy at each end; the ended one left out),
        // both carousels of books, the single banner
        assertEquals(4, ((android.support.v4.view.ViewPager) bound(list, 0).findViewById(R.id.viewPager_store_banner)).getAdapter().getCount());
        assertEquals(View.VISIBLE, bound(list, 3).findViewById(R.id.viewPager_store_collection).getVisibility());
        assertEquals(View.VISIBLE, bound(list, 4).findViewById(R.id.viewPager_store_collection).getVisibility());
        assertEquals(View.VISIBLE, bound(list, 5).findViewById(R.id.imageView_store_single_banner).getVisibility());
        // the rectangle row: its buttons stand side by side on the phone's screen
        RecyclerView rectangles = (RecyclerView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.recyclerView_store_category);
        assertTrue(rectangles.getChildCount() > 1);
        assertTrue(rectangles.getChildAt(1).getRight() <= rectangles.getWidth());
    }

    @Test
    public void bookIntroFromAStoreRowShowsTheBookAndOpensItsPreview() {
        launch();
        activity.findViewById(R.id.button_library_store).performClick();
        idle();
        // the first banner's second page is a book page; tapping a store row goes the same way
        openPage("books", "9000101");

        View intro = fragment("BookIntro").getView();
        assertEquals("The Quiet River", ((TextView) intro.findViewById(R.id.textView_book_intro_title)).getText().toString());
        assertTrue(((TextView) intro.findViewById(R.id.textView_book_intro_description)).getText().length() > 0);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.button_book_intro_buy).getVisibility());

        intro.findViewById(R.id.button_book_intro_preview).performClick();
        idle();
        // the plain preview EPUB is unpacked and handed to the reader
        assertTrue(MooDataManager.transBookItem.isPreviewBook);
        assertTrue(new File(activity.getFilesDir(), MooDataManager.transBookItem.BookFile + "/META-INF/container.xml").exists());
        assertEquals(ReaderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pointCentreShowsTheBalanceAndRechargeOpensTheRechargePage() throws Exception {
        launch();
        String token = signIn();
        BookstoreServer.givePoints("5001", 250);
        activity.findViewById(R.id.button_library_points).performClick();
        idle();
        View centre = fragment("PointCenter").getView();
        assertEquals("250", ((TextView) centre.findViewById(R.id.textView_point_center_balance)).getText().toString());

        centre.findViewById(R.id.button_point_center_recharge).performClick();
        android.content.Intent recharge = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), recharge.getComponent().getClassName());
        assertTrue(recharge.getStringExtra("url").contains("/payments/prepaid_card"));
        String autoUrl = recharge.getStringExtra("auto_url");
        assertTrue(autoUrl.endsWith("access_token=" + token));
        // the page opened signed in; its HTML, which the page's script hands over, is not a success: the page stays
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, recharge).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webView_activity);
        assertEquals(autoUrl, shadowOf(web).getLastLoadedUrl());
        Object android = shadowOf(web).getJavascriptInterface("Android");
        java.lang.reflect.Method getContent = android.getClass().getMethod("getContent", String.class);
        getContent.setAccessible(true);
        // (a browser drops the line break that Base64.DEFAULT puts into the address)
        getContent.invoke(android, com.bratatro.mooreader.Utils.Tools.streamToString(new java.net.URL(autoUrl.replace("\n", "")).openStream()));
        assertFalse(page.isFinishing());
    }

    /** Gives the app a signed-in user's token (5001's) and returns it. */
    private static String signIn() throws Exception {
        java.net.HttpURLConnection login = (java.net.HttpURLConnection) new java.net.URL(
                com.bratatro.mooreader.Classes.BratatroApi.API_POST_LOGIN).openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("email=reader%40example.com&password=moo-pass-1".getBytes("UTF-8"));
        String token = new org.json.JSONObject(com.bratatro.mooreader.Utils.Tools.streamToString(login.getInputStream())).getString("access_token");
        com.bratatro.mooreader.Managers.MooUserManager.setAccessToken(token);
        return token;
    }

    @Test
    public void payingForABookShowsTheBalanceAndEndsInNotEnoughPoints() throws Exception {
        // billing is unpaid: the balance is 0
        launch();
        signIn();
        activity.findViewById(R.id.button_app_tips_skip).performClick();

        com.bratatro.mooreader.Controller.FragmentController.showBookIntroFragment(activity.getSupportFragmentManager(),
                new com.bratatro.mooreader.Classes.MooBookV2("9000101"));
        idle();
        fragment("BookIntro").getView().findViewById(R.id.button_book_intro_buy).performClick();
        idle();

        View payment = fragment("MooPoint").getView();
        covers(payment, R.id.toolbar_moo_point);
        // a tap where the intro's 購買 lies opens no second payment
        int pages = activity.getSupportFragmentManager().getBackStackEntryCount();
        tap(activity, fragment("BookIntro").getView().findViewById(R.id.button_book_intro_buy));
        idle();
        assertEquals(pages, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("The Quiet River", ((TextView) payment.findViewById(R.id.textView_moo_point_title)).getText().toString());
        assertTrue(((TextView) payment.findViewById(R.id.textView_moo_point_price)).getText().toString().matches("L[1-9][0-9]*"));
        assertEquals("餘額：M0", ((TextView) payment.findViewById(R.id.textView_moo_point_user)).getText().toString());
        TextView confirm = (TextView) payment.findViewById(R.id.button_moo_point_confirm);
        assertEquals("餘額不足，請先儲值", confirm.getText().toString());
        // that button opens the recharge page
        confirm.performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-port")
    public void onATabletTheStoreHomeShowsFiveNavButtonsAndABooksPaymentOpens() {
        launch();
        activity.findViewById(R.id.button_library_store).performClick();
        idle();
        RecyclerView home = (RecyclerView) fragment("Store").getView().findViewById(R.id.recyclerView_store);
        android.view.ViewGroup bar = (android.view.ViewGroup) home.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linear_layout_button_bar);
        assertEquals(5, bar.getChildCount());
        assertEquals("Best Sellers", ((TextView) bar.getChildAt(4).findViewById(R.id.textView_store_button_bar_title)).getText().toString());

        openPage("books", "9000101");
        fragment("BookIntro").getView().findViewById(R.id.button_book_intro_buy).performClick();
        idle();
        View payment = fragment("MooPoint").getView();
        assertEquals("The Quiet River", ((TextView) payment.findViewById(R.id.textView_moo_point_title)).getText().toString());
        // the tablet's content block is 760dp wide
        assertEquals(com.bratatro.mooreader.Managers.MooSystemManager.getInstance().dpToPx(760),
                payment.findViewById(R.id.relative_moo_point_content).getLayoutParams().width);
    }

    @Test
    public void categoryPageSortsNewOrHotAndLoadsTheNextPageOnScroll() {
        launch();
        activity.findViewById(R.id.button_library_store).performClick();
        idle();
        // the home's Harbor Press, as a user taps it: a publisher's page has no sort bar
        RecyclerView home = (RecyclerView) fragment("Store").getView().findViewById(R.id.recyclerView_store);
        ((android.view.ViewGroup) home.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linear_layout_button_bar)).getChildAt(2).performClick();
        idle();
        View publisher = fragment("StoreDetail").getView();
        assertEquals("Harbor Press", ((android.support.v7.widget.Toolbar) publisher.findViewById(R.id.toolbar_store_detail)).getTitle().toString());
        assertEquals(View.GONE, publisher.findViewById(R.id.include_category_sort_control).getVisibility());
        activity.getSupportFragmentManager().popBackStackImmediate();

        openPage("category", "living");
        View detail = fragment("StoreDetail").getView();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.recyclerView_store_detail);
        // two books a page: the end of the first page is on screen, so the second one follows
        assertEquals("[Learning Tea, River Maps, Garden Notes]", texts(list, R.id.textView_store_collection_item_title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.include_category_sort_control).getVisibility());

        int pages = activity.getSupportFragmentManager().getBackStackEntryCount();
        detail.findViewById(R.id.button_store_detail_sort2).performClick();
        idle();
        list.scrollBy(0, 2000);
        idle();
        // the last page ends the loading: scrolling on brings nothing twice
        assertEquals("[Garden Notes, Learning Tea, River Maps]", texts(list, R.id.textView_store_collection_item_title));
        detail.findViewById(R.id.button_store_detail_sort1).performClick();
        idle();
        // the reloads set the child spinner anew: no child page opens by itself
        assertEquals(pages, activity.getSupportFragmentManager().getBackStackEntryCount());

        // the user picks the child (the one shown first): its page opens, once
        android.widget.Spinner spinner = (android.widget.Spinner) detail.findViewById(R.id.spinner_store_detail);
        spinner.performClick();
        android.widget.ListView choices = ((android.widget.ListPopupWindow) ReflectionHelpers.getField(spinner, "mPopup")).getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        idle();
        assertEquals(pages + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Travel", ((android.support.v7.widget.Toolbar) fragment("StoreDetail").getView().findViewById(R.id.toolbar_store_detail)).getTitle().toString());
    }

    @Test
    public void searchFromTopKeywordsAndSuggestionsThenClearsTheHistory() {
        launch();
        com.bratatro.mooreader.Controller.FragmentController.showSearchFragment(activity.getSupportFragmentManager());
        idle();
        View search = fragment("Search").getView();
        RecyclerView top = (RecyclerView) search.findViewById(R.id.recyclerView_search_web_top);
        assertEquals("[river, tea, garden, stars, maps]", texts(top, R.id.textView_search_simple_item_title));

        top.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        RecyclerView main = (RecyclerView) search.findViewById(R.id.recyclerView_search_web_main);
        assertEquals("[The Quiet River, River Maps]", texts(main, R.id.textView_search_book_title));
        // a search result has no 兌換, which only the redeem list shows
        assertEquals(View.GONE, bound(main, 0).findViewById(R.id.button_redeem_exchange).getVisibility());

        ((android.widget.EditText) search.findViewById(R.id.editText_search_web)).setText("ar");
        idle();
        assertEquals("[Garden Notes, Star Picture Book, Learning Tea, Cara Wu, Harbor Press]", texts(main, R.id.textView_search_suggest_item_title));

        RecyclerView history = (RecyclerView) search.findViewById(R.id.recyclerView_search_web_history);
        assertEquals("[river]", texts(history, R.id.textView_search_simple_item_title));
        // a keyword inside an earlier one is a search of its own
        ((android.widget.EditText) search.findViewById(R.id.editText_search_web)).setText("riv");
        search.findViewById(R.id.button_search_web_confirm).performClick();
        idle();
        assertEquals("[riv, river]", texts(history, R.id.textView_search_simple_item_title));
        search.findViewById(R.id.button_search_web_clear_history).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.relative_search_init_history).getVisibility());
    }
}
