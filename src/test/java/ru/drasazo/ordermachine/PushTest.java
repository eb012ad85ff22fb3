/*
 * Robolectric tests of the push path. A data map or a raw FCM bundle is fed to
 * FcmMessagingService, the service intent it starts is run through FcmJobService, and the posted
 * notifications are read back from the shadow NotificationManager. The two push helpers chain: the
 * varargs form builds a RemoteMessage and hands it to the other. Notifications are looked up by
 * order id. The tests check titles, texts, channel sounds, the insistent flag and tap intents, the
 * order list growing, and messages that must post nothing.
 */
package ru.drasazo.ordermachine;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.fragment.OrderDetailFragment;
import ru.drasazo.ordermachine.host.Host;
import ru.drasazo.ordermachine.host.HostTest;
import ru.drasazo.ordermachine.service.fcm.FcmJobService;
import ru.drasazo.ordermachine.service.fcm.FcmMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends HostTest, which supplies the context field used by the lookups below.
 */
public class PushTest extends HostTest {

    /** Hands the message to the app as FCM does, then runs the job it schedules as the system would. */
    private void push(RemoteMessage message) {
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(message);
        // The messaging service hands the message off as a started-service intent. Taking the next
        // one and checking its component fails the test if any other service was started.
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FcmJobService.class.getName(), job.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, which drives onStartCommand with the
        // captured intent as the system would.
        Robolectric.buildService(FcmJobService.class, job).create().startCommand(0, 1);
    }

    /**
     * Reads the arguments as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later value.
     * For example, ("type", "order_added", "order_id", "109") gives {type=order_added,
     * order_id=109}.
     */
    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The builder needs a destination string; only the data map matters to these tests.
        push(new RemoteMessage.Builder("app@fcm").setData(data).build());
    }

    /**
     * The tests post under the order id, so 109 here means the notification for order 109.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private int notificationCount() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /**
     * The sound is read from the notification's channel, because on channel-based Android versions
     * the channel carries the sound. A missing channel or sound throws NullPointerException.
     */
    private String channelSound(Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.getNotificationChannel(notification.getChannelId()).getSound().toString();
    }

    /**
     * The first saved intent of the content PendingIntent is what a tap would launch.
     */
    private static Intent tapped(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntents()[0];
    }

    @Test
    public void anAddedOrderIsNotifiedListedAndOpenedFromTheNotification() {
        OrderActivity app = Host.signIn("manager-logist@example.com");
        RecyclerView list = app.getSupportFragmentManager().findFragmentByTag("MyOrderListFragment").getView().findViewById(R.id.order_list);
        // The row count is taken before the push, so the wait below can expect exactly one more
        // row.
        int rows = list.getAdapter().getItemCount();

        push("type", "order_added", "order_id", "109", "source", "foodfox", "message", "Заказ 109 ждёт");
        Notification n = notification(109);
        assertEquals(context.getString(R.string.notification_order_created_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Заказ 109 ждёт", n.extras.getString(Notification.EXTRA_TEXT));
        // The channel sound URI ends with the raw resource id, so a suffix check shows which sound
        // is attached.
        assertTrue(channelSound(n).endsWith("/" + R.raw.buzzer));
        // The list updates after the push arrives, so the test polls instead of asserting at once.
        Host.waitUntil("the listed order", () -> list.getAdapter().getItemCount() == rows + 1);

        Intent open = tapped(n);
        // -1 is returned when the extra is absent, so a missing id fails the comparison.
        assertEquals(109L, open.getLongExtra(FcmJobService.ARG_ORDER_ID, -1));
        // Launching OrderActivity with the tap intent and then settling lets it route to the
        // detail fragment.
        OrderActivity opened = Host.started(Robolectric.buildActivity(OrderActivity.class, open)).get();
        Host.settle();
        assertTrue(opened.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OrderDetailFragment));
    }

    @Test
    public void eachTypeGetsItsNotification() {
        // Loud notifications and their repeat are switched on before any push. With them on, the
        // assigned order below gets the siren channel and the insistent flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_loud_notifications", true)
                .putBoolean("pref_key_loud_notifications_repeat", true).commit();
        // The type is upper case here and lower case elsewhere, so a notification for 102 shows
        // that the type is matched without regard to case.
        push("type", "ORDER_ASSIGNED", "order_id", "102");
        assertEquals(context.getString(R.string.notification_assigned_text), notification(102).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(channelSound(notification(102)).endsWith("/" + R.raw.siren));
        // FLAG_INSISTENT makes the sound repeat until the notification is dismissed; the bit test
        // checks that it is set.
        assertTrue((notification(102).flags & Notification.FLAG_INSISTENT) != 0);

        // Both changed flags are true, so the expanded text gets a pick-up line and a delivery
        // line.
        push("type", "order_rescheduled", "order_id", "104", "pick_up_at_changed", "true",
                "pick_up_at", "2026-12-18T11:05:00+0000", "delivery_at_changed", "true", "delivery_at", "2026-12-18T11:45:00+0000");
        Notification rescheduled = notification(104);
        assertEquals(context.getString(R.string.notification_rescheduled_text), rescheduled.extras.getString(Notification.EXTRA_TEXT));
        String lines = rescheduled.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // The whole text is the assertion message, so a failure shows it. Only the localized
        // prefixes and the day-month part are pinned; the clock part is not.
        assertTrue(lines, lines.startsWith("Забрать в: 18 декабря, ") && lines.contains("\nДоставить в: 18 декабря, "));

        // For order_message, the title is built from order_number and the data title becomes the
        // text.
        push("type", "order_message", "order_id", "106", "order_number", "106", "title", "Клиент ждёт у подъезда");
        assertEquals("Заказ #106", notification(106).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Клиент ждёт у подъезда", notification(106).extras.getString(Notification.EXTRA_TEXT));

        push("type", "order_cancelled", "order_id", "108", "source", "delivery_club");
        assertTrue(channelSound(notification(108)).endsWith("/" + R.raw.buzzer));
        // Posting the cancelled order leaves the earlier siren channel of 102 unchanged.
        assertTrue(channelSound(notification(102)).endsWith("/" + R.raw.siren));
        assertEquals(102L, tapped(notification(102)).getLongExtra(FcmJobService.ARG_ORDER_ID, -1));
        Intent open = tapped(notification(108));
        assertEquals(FcmJobService.NOTIFICATION_TYPE.ORDER_CANCELLED, open.getSerializableExtra(FcmJobService.ARG_NOTIFICATION_TYPE));
        // Earlier notifications stay posted with their own tap intents. Four orders were pushed,
        // so four notifications remain.
        assertEquals(4, notificationCount());
    }

    @Test
    public void mutedOrMalformedMessagesPostNothing() {
        // Each of these must be dropped: muted in either letter case, a missing type, a type that
        // posts nothing, a zero id and a non-numeric id.
        push("type", "order_changed", "order_id", "101", "muted", "TRUE");
        push("type", "order_message", "order_id", "101", "muted", "true");
        push("order_id", "101");
        push("type", "order_paid", "order_id", "101");
        push("type", "order_added", "order_id", "0");
        push("type", "order_added", "order_id", "abc");
        assertEquals(0, notificationCount());
    }

    @Test
    public void theNotificationBlockAndTheDataBecomeTheJobsExtras() {
        // The gcm.n.* keys form the message's notification block with its title and body; the
        // plain keys are its data.
        Bundle fcm = new Bundle();
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "Из уведомления");
        fcm.putString("gcm.n.body", "Текст уведомления");
        fcm.putString("type", "order_changed");
        fcm.putString("order_id", "103");
        push(new RemoteMessage(fcm));
        // With no message in the data, the notification block's body becomes the text.
        assertEquals("Текст уведомления", notification(103).extras.getString(Notification.EXTRA_TEXT));

        // The same bundle now also carries a data message, and that text wins. The repost under id
        // 103 replaces the earlier notification.
        fcm.putString("message", "Текст из данных");
        push(new RemoteMessage(fcm));
        assertEquals("Текст из данных", notification(103).extras.getString(Notification.EXTRA_TEXT));
    }
}
