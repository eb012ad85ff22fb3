/*
 * Runs as a started Android service that requests high-accuracy fused location fixes, keeps itself
 * in the foreground while doing so, and handles each fix by posting it to the server, broadcasting
 * it, storing it in LocationManager and checking accepted orders against their restaurants.
 * onCreate prepares the request, the broadcast intent, the fused client and the GoogleApiClient;
 * onStartCommand connects that client and may start updates, and onConnected starts them again
 * once connected. The mRequestingLocationUpdates flag and the single locationCallback field are
 * shared by the start, stop and callback paths. When the courier is inside an order's pickup area
 * and UserManager reports no arriving message yet, a notification with a confirm action is posted
 * for that order.
 */
package ru.drasazo.ordermachine.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.LocationManager;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.data.UserManager;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.model.Restaurant;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.receiver.ConfirmNearPlaceReceiver;
import ru.drasazo.ordermachine.receiver.LocationReceiver;

import timber.log.Timber;

/**
 * Besides the GoogleApiClient callbacks, onLocationChanged is also called directly by the fused
 * location callback built in startLocationUpdates.
 */
public class LocationService
        extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public static final String TAG = "LocationService";
    /**
     * Action used by the per-fix broadcast and by the broadcasts sent from onDestroy and
     * onTaskRemoved.
     */
    public static final String BROADCAST_ACTION_LOCATION = "LocationService.BROADCAST_ACTION_LOCATION";
    public static final String BROADCAST_EXTRA_LOCATION = "LocationService.BROADCAST_EXTRA_LOCATION";

    /**
     * Extra key under which the boxed order id is passed to OrderActivity from the arrival
     * notification.
     */
    public static final String ARG_ORDER_ID = "ru.drasazo.ordermachine.ORDER_ID";
    /**
     * Ten seconds; createLocationRequest passes it to both setInterval and setFastestInterval.
     */
    private static final int FASTEST_INTERVAL_MILLS = 10 * 1000;
    private static final int INTERVAL_MILLS = 30 * 1000;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Set on each fix before the distance loop, which measures from it.
     */
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * True from startLocationUpdates until a connected stopLocationUpdates; it keeps
     * onStartCommand from restarting updates and makes the callback drop fixes after a stop.
     */
    private boolean mRequestingLocationUpdates = false;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * One intent is reused for every fix, so its location extra is overwritten each time before
     * sending.
     */
    private Intent mBroadcastIntent;

    /**
     * Id of the foreground notification, also passed to cancel in stopLocationUpdates.
     */
    public static final int NOTIFICATION_CHANNEL_INT = 1;
    public static final String NOTIFICATION_CHANNEL_ID = "locationRequest";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These fields must exist before onStartCommand, which uses mGoogleApiClient and may call
        // startLocationUpdates.
        mLocationRequest = createLocationRequest();
        mBroadcastIntent = new Intent(BROADCAST_ACTION_LOCATION);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        buildGoogleApiClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Once connected, onConnected calls startLocationUpdates regardless of GPS state, so
        // updates can be started twice; each start removes the previous callback, so only one
        // stays registered.
        mGoogleApiClient.connect();

        if (GPSEnabled() && (!mRequestingLocationUpdates)){
            startLocationUpdates();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is never read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An explicit broadcast to LocationReceiver with the location action is sent whenever the
        // service is destroyed.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_LOCATION);
        broadcastIntent.setClass(this, LocationReceiver.class);
        sendBroadcast(broadcastIntent);
        // Removing the callback keeps fixes from reaching a destroyed service.
        if (locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Timber.d("GoogleApiClient onConnected");
        try {
            // startLocationUpdates can throw SecurityException when location permission is
            // missing; the service then stops itself.
            startLocationUpdates();
        } catch (SecurityException e) {
            this.stopSelf();
            Timber.e("ACCESS_FINE_LOCATION not granted, location service will not started.");
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.d("GoogleApiClient onConnectionSuspended");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Unlike onDestroy, this broadcast names no component and carries no location extra.
        sendBroadcast(new Intent(BROADCAST_ACTION_LOCATION));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.d("GoogleApiClient onConnectionFailed: %s", connectionResult.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        Timber.d("onLocationChanged: %s", location.toString());

            mLastLocation = location;

            mBroadcastIntent.putExtra(BROADCAST_EXTRA_LOCATION, location);
            sendBroadcast(mBroadcastIntent);

            LocationManager.get().updateLocation(location);

        // Without a current user, the fix is still broadcast and stored, but no order is checked.
        if (UserManager.get().getCurrentUser(this) == null) {
            return;
        }

        List<Order> acceptedOrders = OrderManager.get().getAcceptedOrders();

        if (!UserManager.get().canSendArrivingNotification(this)) {
            return;
        }

        for (Order order: acceptedOrders) {
            if (order == null) {
                continue;
            }

            Restaurant restaurant = null;
            OrderManager orderManager = OrderManager.get();
            if (orderManager == null) {
                continue;
            }

            restaurant = orderManager.getRestaurantById(order.getRestaurantId());
            if (restaurant == null) {
                continue;
            }


            double lat = restaurant.getLatitude();
            double lng = restaurant.getLongitude();

            Location restaurantLocation = new Location("restaurant");
            restaurantLocation.setLatitude(lat);
            restaurantLocation.setLongitude(lng);

            // Distance in meters from the latest fix to the restaurant coordinates.
            float distance = mLastLocation.distanceTo(restaurantLocation);
            boolean arrivingSent = UserManager.get().isArrivingSent(this, order.getMessages());

            // Threshold in meters from the order's courier pickup area, or 0 when absent. With an
            // area of 150, a distance of 120 qualifies and 200 does not; with 0 no notification is
            // posted, because a distance is never negative.
            long threshold =
                    (order.getFeatures() != null && order.getFeatures().getCourierPickupArea() != null) ?
                    order.getFeatures().getCourierPickupArea().longValue() : 0L;

            if (distance < threshold && !arrivingSent) {
                Long orderId = order.getId();

                Intent approveIntent = new Intent(this, ConfirmNearPlaceReceiver.class);
                // The confirm receiver gets the id as a primitive long under "orderId", while the
                // activity gets the boxed Long under ARG_ORDER_ID.
                approveIntent.putExtra("orderId", orderId.longValue());

                Intent activityIntent = new Intent(this, OrderActivity.class);
                activityIntent.putExtra(LocationService.ARG_ORDER_ID, orderId);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(activityIntent);

                // The order id as request code keeps each order's pending intents apart, so
                // FLAG_UPDATE_CURRENT does not hand one order's id to another's notification.
                PendingIntent activityPendingIntent = stackBuilder.getPendingIntent(
                        orderId.intValue(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                // Same request code as the activity intent, but activity and broadcast pending
                // intents are kept apart by the system, so they do not overwrite each other.
                PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(),
                        orderId.intValue(),
                        approveIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                Uri alarmSound = null;
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The loud-notifications preference switches from the default notification sound
                // to the app's raw sound resource.
                if (mPrefs.getBoolean(SettingsFragment.PREF_LOUD_NOTIFICATIONS, false)){
                    alarmSound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification_loud);
                }else{
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                // The "OrderMachine" channel is created below before notify, and setOnlyAlertOnce
                // keeps a re-posted notification with the same id from sounding again.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "OrderMachine")
                        .setSmallIcon(R.drawable.ic_place_black_24dp)
                        .setContentTitle(getString(R.string.message_close_to_restaurant))
                        .setContentText(getString(R.string.message_submit_close_to_restaurant))
                        .setContentIntent(activityPendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSound(alarmSound)
                        .addAction(R.drawable.ic_place_black_24dp, "Подтвердить", broadcastPendingIntent)
                        .setOnlyAlertOnce(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                // Android O and later drop a notification whose channel does not exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManagerCompat.createNotificationChannel(new NotificationChannel("OrderMachine",
                            getString(R.string.message_close_to_restaurant), NotificationManager.IMPORTANCE_HIGH));
                }

                // The notification id comes from Long.hashCode, which folds the high 32 bits into
                // the low ones; id 42 gives 42. While the courier stays inside the area and no
                // arriving message is recorded, each fix re-posts under the same id, replacing the
                // earlier notification.
                notificationManagerCompat.notify(orderId.hashCode(), builder.build());
            }
        }
    }

    /**
     * On Android O and later, this creates the NOTIFICATION_CHANNEL_ID channel and attaches the
     * builder to it. Earlier versions have no channels, so the builder is left without one.
     */
    public Notification createLocationUpdatesNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "*******", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // This builder takes no channel; the channel is set below only where the platform has
        // channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_place_black_24dp)
                .setContentTitle(getString(R.string.notification_courier_location_polling_title))
                .setContentText(getString(R.string.notification_courier_location_polling_message))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        return builder.build();
    }


    /**
     * Only the GPS provider is checked, so a device with only network location enabled counts as
     * off.
     */
    public boolean GPSEnabled() {
        android.location.LocationManager locationManager =
                (android.location.LocationManager) getApplicationContext().getSystemService(
                        Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(
                android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * Called once from onCreate; the service registers itself for connection and failure
     * callbacks.
     */
    protected synchronized void buildGoogleApiClient() {
        Timber.d("buildGoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void startLocationUpdates() {
        Timber.d("startLocationUpdates");
        // Each call posts the foreground notification under the same id, so a restart replaces it
        // rather than adding another.
        startForeground(NOTIFICATION_CHANNEL_INT, createLocationUpdatesNotification());
        mRequestingLocationUpdates = true;

        // A new callback is created on each call, and the previous one is removed, so each fix
        // arrives once. Its availability handler starts updates when GPS turns on and stops them
        // when GPS turns off; after a stop it stays registered only to see GPS come back, and its
        // fixes are dropped.
        if (locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // The result may be null, and fixes arriving after stopLocationUpdates cleared the
                // flag are ignored.
                if (locationResult == null || !mRequestingLocationUpdates) {
                    return;
                }
                // Only the newest fix in a batched result is posted to the server and handed on.
                postCourierLocationRequest(locationResult.getLastLocation());
                // The server post comes first, then the broadcast, storage and proximity checks in
                // onLocationChanged.
                onLocationChanged(locationResult.getLastLocation());
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                // startLocationUpdates called from here replaces this very callback with a new
                // one.
                if (GPSEnabled() && (!mRequestingLocationUpdates)){
                    startLocationUpdates();
                }

                if (!GPSEnabled() && (mRequestingLocationUpdates)) {
                    stopLocationUpdates();
                }
            }
        };
        try {
            // Callbacks run on the main looper, so onLocationChanged and its notifications also
            // run on the main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    locationCallback,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            this.stopSelf();
            Timber.e("ACCESS_FINE_LOCATION not granted, location service will not started.");
        }
    }

    protected void stopLocationUpdates() {
        Timber.d("stopLocationUpdates");
        // If the client is not connected, nothing changes: the flag stays true and the foreground
        // notification remains.
        if (mGoogleApiClient.isConnected()) {
            mRequestingLocationUpdates = false;
            // stopForeground(true) already removes the foreground notification; the explicit
            // cancel uses the same id.
            stopForeground(true);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NOTIFICATION_CHANNEL_INT);
        }
    }

    private void postCourierLocationRequest(Location location) {
        // The task is built and executed at once; both outcomes are only logged, and a failed post
        // is not retried.
        RequestBuilder.buildPostCourierLocationTask(
                this,
                location,
                response -> Timber.d("postCourierLocationRequest is successful"),
                (error) -> {
                    error.printStackTrace();
                    Timber.d("postCourierLocationRequest error");
                })
                .execute();
    }

    /**
     * Static because it reads only constants; onCreate calls it once and keeps the result in
     * mLocationRequest.
     */
    private static LocationRequest createLocationRequest() {
        LocationRequest request = LocationRequest.create();
        request.setInterval(FASTEST_INTERVAL_MILLS);
        request.setFastestInterval(FASTEST_INTERVAL_MILLS);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }
}
