// Stand-in for play-services-location (its fused provider can't answer under Robolectric): how often and how precisely to locate. Java, so Kotlin code can import PRIORITY_HIGH_ACCURACY as a static member.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60000L;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    /** Desired time between updates, in milliseconds. */
    public long getInterval() {
        return interval;
    }

    public void setInterval(long millis) {
        interval = millis;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
