// Stand-in for Google Analytics' Tracker: keeps the hits it is given in memory, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final String propertyId;
    public final List<Map<String, String>> hits = new ArrayList<>();
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * Does nothing in this stub; the real Tracker turns advertising-ID collection on or off.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        fields.put("screen", screenName);
    }

    public void setAppVersion(String version) {
        fields.put("version", version);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        hits.add(all);
    }
}
