package ru.drasazo.ordermachine.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.enums.UserType;
import ru.drasazo.ordermachine.model.User;
import ru.drasazo.ordermachine.service.LocationService;

import timber.log.Timber;

/**
 * Relays LocationService's location broadcast to an open order detail. The instance the system
 * makes for the manifest entry has no listener: the stop broadcast sent to it starts the location
 * service again, where the app itself runs it (a signed-in courier with the location permission).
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
            return;
        }
        User currentUser = UserManager.get().getCurrentUser(context);
        if (OrderActivity.mLocationService != null
                && currentUser != null && currentUser.getAccountType().equals(UserType.courier)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // As in OrderActivity.startApp, a start the system refuses in this state is only logged.
            try {
                context.startService(OrderActivity.mLocationService);
            } catch (IllegalStateException e) {
                Timber.d(e.getMessage());
            }
        }
    }
}
