/*
 * Holds one shared Location behind a lazily made singleton; every access takes the lock, so a
 * reader on any thread sees the newest write. Until the first update, getLocation returns null.
 */
package ru.drasazo.ordermachine.data;

import android.location.Location;

/**
 * The courier's newest location, as LocationService last received it.
 */
public class LocationManager {

    private static LocationManager mInstance;

    private Location mLocation;

    public static synchronized LocationManager get() {
        if (mInstance == null) {
            mInstance = new LocationManager();
        }
        return mInstance;
    }

    public synchronized Location getLocation() {
        return mLocation;
    }

    public synchronized void updateLocation(Location location) {
        mLocation = location;
    }
}
