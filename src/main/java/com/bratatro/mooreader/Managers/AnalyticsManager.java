/*
 * Sends Google Analytics screen views and events for one screen, and each hit is tagged with the
 * app version. A Builder gathers the context, a ScreenName and an optional id. The constructor
 * reads the version, sets the dispatch period and sends one screen view at once, so building a
 * manager records a view. setEvent later sends events whose category is that same screen. Setup
 * errors are only logged, which leaves the analytics instance and the version unset.
 */
package com.bratatro.mooreader.Managers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bratatro.mooreader.Classes.MooDefine;

public class AnalyticsManager {
    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * Each constant's value becomes the screen-view name, while its name() is sent as the event
     * category in setEvent.
     */
    public enum ScreenName {
        store("書店"),
        collection("collection"),
        block("block"),
        ranks("排行"),
        publisher("出版社"),
        contributor("作者"),
        category("分類"),
        search("搜尋"),
        book("單書頁"),
        settlement("結帳頁"),
        buyMooPoint("儲值頁"),
        buySuccess("購買成功"),
        mooPointInfo("犢幣資訊"),
        forever("暢讀"),
        foreverSubscribe("暢讀訂閱");

        public String value;

        ScreenName(String value) {
            this.value = value;
        }
    }

    /**
     * Events send the constant's name() as the action, not its value.
     */
    public enum Action {
        preview("試讀"),
        buy("購買"),
        getFree("免費領取"),
        goToLibrary("前往書櫃"),
        goToStore("繼續逛逛"),
        keyword("關鍵字"),
        suggest("建議詞"),
        buyMooPoint("儲值"),
        success("儲值成功"),
        subscribe("訂閱"),
        open("開啟暢讀"),
        clickSalePlan("選擇方案");

        public String value;

        Action(String value) {
            this.value = value;
        }
    }

    private ScreenName screenName;
    private String screenId;
    private GoogleAnalytics analytics;
    private String version;

    public static class Builder {
        private Context context;
        private ScreenName screenName;
        private String screenId;

        public Builder(Context context, ScreenName screenName) {
            this.context = context;
            this.screenName = screenName;
        }

        public Builder setScreenId(String screenId) {
            this.screenId = screenId;
            return this;
        }

        public AnalyticsManager build() {
            return new AnalyticsManager(this);
        }
    }

    public AnalyticsManager(Builder builder) {
        screenName = builder.screenName;
        screenId = builder.screenId;
        try {
            init(builder.context);
            setScreenName(getScreenName());
        } catch (Exception e) {
            Log.e("Google", e.getLocalizedMessage());
        }
    }

    private void init(Context context) throws Exception {
        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // Appends (dev) when DEBUG is set, so hits from a debug build carry a distinct app
        // version.
        version = String.format("%s%s", versionName, MooDefine.DEBUG ? "(dev)" : "");
        // The local dispatch period is in seconds, so queued hits are sent about every 30 seconds.
        GoogleAnalytics
                .getInstance(context)
                .setLocalDispatchPeriod(30);
        analytics = GoogleAnalytics.getInstance(context);
        Tracker t = analytics.newTracker(PROPERTY_ID);
        t.enableAdvertisingIdCollection(true);
    }

    private String getScreenName() {
        // Example: ScreenName.book with screen id 42 gives the book label followed by /42; with no
        // id, the result is only the label.
        return String.format("%s%s", screenName.value, screenId != null ? String.format("/%s", screenId) : "");
    }

    /**
     * Each call creates a new tracker for the property and sets the name and version on it before
     * sending.
     */
    private void setScreenName(String screenName) {
        Tracker mTracker = analytics.newTracker(PROPERTY_ID);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName(screenName);
        mTracker.setAppVersion(version);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void setEvent(Action action, String label) {
        Tracker mTracker = analytics.newTracker(PROPERTY_ID);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setAppVersion(version);
        mTracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(screenName.name())
                        .setAction(action.name())
                        .setLabel(label)
                        .build()
        );
    }
}
