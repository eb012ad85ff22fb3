/*
 * Drives the courier location pipeline under Robolectric. Signing in as a courier starts
 * LocationService, and a fix reaches the service through its registered Play services callback or
 * through onLocationChanged. The tests then read the server record, the LocationManager singleton,
 * broadcast intents and posted notifications. Fine location is granted before sign-in in most
 * tests, because the service start is read right after it. The last test leaves the permission out
 * so the explanation dialog appears first.
 */
package ru.drasazo.ordermachine;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;

import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.data.LocationManager;
import ru.drasazo.ordermachine.host.Host;
import ru.drasazo.ordermachine.host.HostTest;
import ru.drasazo.ordermachine.receiver.ConfirmNearPlaceReceiver;
import ru.drasazo.ordermachine.receiver.LocationReceiver;
import ru.drasazo.ordermachine.service.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends HostTest {
    /**
     * Builds a bare fix with only latitude and longitude set; the provider string is only a label
     * on the Location object.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Starts the service OrderActivity asked for, as the system would, with GPS on. */
    private LocationService startService(Intent intent) {
        // GPS is marked enabled on the shadow location manager before the service is built, so the
        // service is created with that provider on.
        shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // create then startCommand(0, 1) follows the system's order: onCreate once, then
        // onStartCommand with no flags and start id 1.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** What Google Play services does with a new fix: hands it to the callback the service registered. */
    private static void deliver(LocationService service, Location location) throws Exception {
        // The callback field is private, so reflection reads it and calls onLocationResult with a
        // one-fix result, the same entry point Play services uses.
        Field field = LocationService.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        ((LocationCallback) field.get(service)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    /**
     * Notification ids here match order ids: 104 is the near-restaurant prompt whose confirm
     * action carries orderId 104.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void courierPositionIsPostedAndArrivalConfirmedFromTheNotification() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OrderActivity app = Host.signIn("courier@example.com");
        // Robolectric only records started services, so the intent the courier sign-in produced is
        // read back and started by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        LocationService service = startService(started);
        // A foreground notification shows the service went through startForeground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Location atRestaurant = at(55.7571, 37.6131);
        deliver(service, atRestaurant);
        // The post reaches the server asynchronously, so the test waits until courier 10's record
        // gains a lat field, then compares its value to within 1e-9.
        Host.waitUntil("the posted position", () -> server.find("couriers", 10).has("lat"));
        assertEquals(55.7571, server.find("couriers", 10).get("lat").getAsDouble(), 1e-9);
        // assertSame checks identity: the very Location handed to the callback is stored in
        // LocationManager and carried in the broadcast.
        assertSame(atRestaurant, LocationManager.get().getLocation());
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> LocationService.BROADCAST_ACTION_LOCATION.equals(i.getAction())).findFirst().get();
        assertSame(atRestaurant, broadcast.getParcelableExtra(LocationService.BROADCAST_EXTRA_LOCATION));

        // Order 104 gets a near-restaurant notification on a registered channel, and order 106
        // gets its own, which later outlives the confirmation.
        Notification near = notification(104);
        assertEquals(context.getString(R.string.message_close_to_restaurant), near.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(near.getChannelId()));
        assertNotNull(notification(106));
        // The first action's PendingIntent is unwrapped to its saved intent and passed straight to
        // ConfirmNearPlaceReceiver, as a tap on the action would.
        Intent confirm = shadowOf(near.actions[0].actionIntent).getSavedIntent();
        assertEquals(104L, confirm.getLongExtra("orderId", -1));
        new ConfirmNearPlaceReceiver().onReceive(app, confirm);
        // Confirming adds exactly one message to order 104, in category
        // courier_restaurant_arriving, and removes notification 104.
        Host.waitUntil("the arrival message", () -> server.find("orders", 104).getAsJsonArray("messages").size() == 1);
        Host.waitUntil("the notification to go", () -> notification(104) == null);
        assertEquals("courier_restaurant_arriving",
                server.find("orders", 104).getAsJsonArray("messages").get(0).getAsJsonObject().get("category").getAsString());

        // A repeat of the same fix after confirmation must not post 104 again, while 106 stays.
        deliver(service, atRestaurant);
        assertNull(notification(104));
        assertNotNull(notification(106));
    }

    @Test
    public void onlyACourierStrictlyInsideThePickupAreaIsNotified() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OrderActivity app = Host.signIn("courier@example.com");
        LocationService service = startService(shadowOf(app).getNextStartedService());
        // Both fixes lie due north of 55.7570, 37.6130. One degree of latitude is roughly 111 km,
        // so 0.0030 is about 334 m and 0.0026 about 289 m. The test therefore puts the
        // notification boundary between those two distances from that point.
        service.onLocationChanged(at(55.7570 + 0.0030, 37.6130));
        assertNull(notification(104));
        service.onLocationChanged(at(55.7570 + 0.0026, 37.6130));
        assertNotNull(notification(104));
    }

    @Test
    public void otherRolesGetNoLocationTracking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OrderActivity admin = Host.signIn("admin@example.com");
        // An admin sign-in requests no service. The service is then started by hand to show it
        // ignores fixes for this role and is not restarted after onDestroy.
        assertNull(shadowOf(admin).getNextStartedService());
        LocationService service = startService(new Intent(admin, LocationService.class));
        service.onLocationChanged(at(55.7571, 37.6131));
        assertNull(notification(104));
        service.onDestroy();
        Host.settle();
        assertNull(shadowOf(admin).getNextStartedService());
    }

    @Test
    public void aStoppedServiceIsStartedAgainForACourier() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OrderActivity courier = Host.signIn("courier@example.com");
        // For a courier, destroying the service leads, once pending work has run, to a new start
        // request, unlike the admin case above.
        startService(shadowOf(courier).getNextStartedService()).onDestroy();
        Host.settle();
        assertEquals(LocationService.class.getName(), shadowOf(courier).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aCourierWithoutPermissionIsAskedAndTheStopIsBroadcast() {
        // No permission is granted before this launch, so the app first explains background
        // location in a dialog.
        ActivityController<OrderActivity> controller = Host.launch("courier@example.com", Host.PASSWORD, null);
        OrderActivity app = controller.get();
        Host.waitUntil("the explanation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_background_location_title), shadowOf(alert).getTitle());
        Host.click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
        String[] asked = shadowOf(app).getLastRequestedPermission().requestedPermissions;
        // Background location is the second requested permission, and the service stays unstarted
        // until the result arrives.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked[1]);
        assertNull(shadowOf(app).getNextStartedService());
        // Fine location is granted on the shadow before the result is delivered, with both entries
        // reported granted; only then is the service start requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Closing the host sends an explicit broadcast to LocationReceiver, which the check finds
        // by component class name.
        Host.close();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(LocationReceiver.class.getName())));
    }
}
