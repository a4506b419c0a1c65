// Replacement for Google Play services location: the settings of a location request (setters chain, as Mapbox's location engine calls them).
package com.google.android.gms.location;

/**
 * Priority defaults to high accuracy rather than Play services' balanced power, and the setters
 * accept negative values that Play services rejects.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval = 3600000, fastestInterval = 600000, maxWaitTime;
    private float smallestDisplacement;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public long getInterval() { return interval; }
    public LocationRequest setInterval(long interval) { this.interval = interval; return this; }
    public long getFastestInterval() { return fastestInterval; }
    public LocationRequest setFastestInterval(long fastestInterval) { this.fastestInterval = fastestInterval; return this; }
    public long getMaxWaitTime() { return maxWaitTime; }
    public LocationRequest setMaxWaitTime(long maxWaitTime) { this.maxWaitTime = maxWaitTime; return this; }
    public float getSmallestDisplacement() { return smallestDisplacement; }
    public LocationRequest setSmallestDisplacement(float meters) { smallestDisplacement = meters; return this; }
    public int getPriority() { return priority; }
    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
}
