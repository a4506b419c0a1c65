// Stand-in for Google Analytics: hands out Trackers that keep their hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    public boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setDryRun(boolean dryRun) { this.dryRun = dryRun; }

    /**
     * The config resource is ignored, whereas the real method loads tracker settings from it.
     */
    public Tracker newTracker(int configResId) { return new Tracker(); }
}
