// Stand-in for Google Play services location: the request settings handed on to Android's
// LocationManager (GPS provider). Only the members the app calls are here.
package com.google.android.gms.location;

public class LocationRequest {
    private long interval;
    private long fastestInterval;
    private int priority;

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /**
     * Kept but never read; only the interval is handed on.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
