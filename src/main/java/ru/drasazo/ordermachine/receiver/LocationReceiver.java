package ru.drasazo.ordermachine.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import ru.drasazo.ordermachine.service.LocationService;

/**
 * Relays LocationService's location broadcast to an open order detail. The instance the system
 * makes for the manifest entry has no listener, so the stop broadcast sent to it changes nothing.
 */
public class LocationReceiver extends BroadcastReceiver {

    public interface ILocationListener {
        void onLocationReceived(Location location);
    }

    private final ILocationListener mListener;

    public LocationReceiver() {
        this(null);
    }

    public LocationReceiver(ILocationListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            mListener.onLocationReceived(intent.getParcelableExtra(LocationService.BROADCAST_EXTRA_LOCATION));
        }
    }
}
