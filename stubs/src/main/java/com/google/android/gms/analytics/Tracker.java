// Stand-in for Google Analytics: keeps set() values and every sent hit (merged with them) in public fields; sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final Map<String, String> values = Collections.synchronizedMap(new HashMap<>());
    public final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<>());

    public void set(String key, String value) { values.put(key, value); }
    public void setScreenName(String screenName) { set("&cd", screenName); }
    public void setAppVersion(String version) { set("&av", version); }
    public void setClientId(String clientId) { set("&cid", clientId); }
    /**
     * This is a no-op, whereas Google's Tracker starts sending screen hits automatically.
     */
    public void enableAutoActivityTracking(boolean enabled) {}
    public void enableExceptionReporting(boolean enabled) {}

    /**
     * The hit is only recorded in sent; Google's Tracker dispatches it.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> all;
        synchronized (values) { all = new HashMap<>(values); }
        all.putAll(hit);
        sent.add(all);
    }
}
