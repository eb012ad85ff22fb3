/*
 * Turns an order push message, delivered as job extras, into a system notification that opens the
 * order screen. onStartJob reads the type, source, order id, muted flag, title and message from
 * the extras, and ends the job if the type or order id is missing or cannot be parsed. It then
 * picks a sound from the source and a channel id from that sound's resource name, and calls one
 * builder method per notification type. ORDER_ADDED and ORDER_CHANGED post an event bus message
 * before the muted check, so in-app listeners hear of the order even when no notification appears.
 * The notification is posted under the order id, so a newer one for the same order replaces the
 * older one, and every exit returns false.
 */
package ru.drasazo.ordermachine.service.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Locale;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.activity.OrderActivity;
import ru.drasazo.ordermachine.events.OrderAdded;
import ru.drasazo.ordermachine.events.OrderChanged;
import ru.drasazo.ordermachine.fragment.SettingsFragment;
import ru.drasazo.ordermachine.util.DateTimeUtils;

import timber.log.Timber;

/**
 * Runs once for each job that FcmMessagingService schedules. Its only fields are constants, so
 * each onStartJob call works from that job's extras and the default shared preferences alone.
 */
public class FcmJobService extends JobService {

    /**
     * Matched by upper-casing the message's type string: "order_added" becomes ORDER_ADDED. The
     * chosen value is also put into the intent that opens OrderActivity, under
     * ARG_NOTIFICATION_TYPE.
     */
    public enum NOTIFICATION_TYPE {
        ORDER_ASSIGNED, ORDER_RESCHEDULED, ORDER_CANCELLED, ORDER_ADDED, ORDER_CHANGED, ORDER_MESSAGE
    }

    /**
     * Keys into the job extras, which hold each message field as a String, so ids and flags are
     * parsed below rather than read as numbers or booleans.
     */
    private static final String NOTIFICATION_ORDER_ID_KEY = "order_id";
    private static final String NOTIFICATION_PICK_UP_AT_KEY = "pick_up_at";
    /**
     * The two "_changed" keys count only when they hold exactly "true";
     * createOrderRescheduledBuilder then reads the matching time key.
     */
    private static final String NOTIFICATION_PICK_UP_AT_CHANGED_KEY = "pick_up_at_changed";
    private static final String NOTIFICATION_DELIVERY_AT_KEY = "delivery_at";
    private static final String NOTIFICATION_DELIVERY_AT_CHANGED_KEY = "delivery_at_changed";

    /**
     * FcmMessagingService fills title and message from the notification payload, or from the data
     * map when there is no notification payload.
     */
    private static final String NOTIFICATION_TITLE = "title";
    private static final String NOTIFICATION_MESSAGE = "message";
    /**
     * Parsed with Boolean.parseBoolean, so any value other than "true" (in any letter case) means
     * not muted.
     */
    private static final String NOTIFICATION_MUTED = "muted";
    /**
     * Extra keys set on the intent that opens OrderActivity, giving it the notification type and
     * the order id as a long.
     */
    public static final String ARG_NOTIFICATION_TYPE = "ru.drasazo.ordermachine.NOTIFICATION_TYPE";
    public static final String ARG_ORDER_ID = "ru.drasazo.ordermachine.ORDER_ID";

    /**
     * Returns false on every path, which tells the dispatcher the job is already finished; nothing
     * keeps running after this method returns.
     */
    @Override
    public boolean onStartJob(JobParameters job) {
        NOTIFICATION_TYPE notificationType;
        long orderId;
        String source;

        JSONObject data = new JSONObject();

        NotificationCompat.Builder builder;

        Bundle extras = job.getExtras();

        // Without extras there is no type or order id, so there is nothing to show.
        if (extras == null) {
            return false;
        }

        boolean muted;
        String description;
        String title;
        try {
            // A missing type throws NullPointerException and an unknown name throws
            // IllegalArgumentException; both fall into the catch below. Locale.ROOT keeps
            // upper-casing from changing with the device language, for example the Turkish dotted
            // i.
            notificationType = NOTIFICATION_TYPE.valueOf(extras.getString("type").toUpperCase(Locale.ROOT));
            source = extras.getString("source");
            // A missing source falls back to "default", which selects the siren sound below.
            if (source == null) {
                source = "default";
            }
            // A missing or non-numeric id throws NumberFormatException, and an id of 0 is also
            // rejected, so every later step has a real, nonzero order id.
            orderId = Long.parseLong(extras.getString(NOTIFICATION_ORDER_ID_KEY));
            if (orderId == 0L) {
                throw new IllegalArgumentException("can not convert order_id to long");
            }
            // An absent muted key defaults to "false", so notifications are shown unless the
            // message asks otherwise.
            muted = Boolean.parseBoolean(extras.getString(NOTIFICATION_MUTED, "false"));
            description = extras.getString(NOTIFICATION_MESSAGE, null);
            title = extras.getString(NOTIFICATION_TITLE, null);
        } catch (Exception e) {
            try {
                data.put("error", e.toString());
            } catch (JSONException ignored) {
            }
            return false;
        }

        Timber.d("new notification:" + notificationType + " with orderId=" + orderId);

        JSONObject payload = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                payload.put(key, JSONObject.wrap(extras.get(key)));
            } catch (JSONException ignored) {
            }
        }

        // Loud mode makes an ORDER_ADDED notification ongoing. Repeat mode sets FLAG_INSISTENT
        // further down, and that flag does not depend on loud mode.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isSoundOn = pref.getBoolean(SettingsFragment.PREF_LOUD_NOTIFICATIONS, false);
        boolean isRepeatAlertOn = pref.getBoolean(SettingsFragment.PREF_LOUD_NOTIFICATIONS_REPEAT, false);

        int defaultSound;
        // Two named sources get the buzzer sound. Every other value, including the "default"
        // fallback, gets the siren.
        switch (source) {
            case "foodfox":
            case "delivery_club":
                defaultSound = R.raw.buzzer;
                break;
            case "default":
            default:
                defaultSound = R.raw.siren;
                break;
        }
        // An android.resource URI with the numeric resource id after the package lets the system
        // play the raw sound file directly.
        Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/"
                + defaultSound);
        // Android keeps a channel's first sound, so each sound has a channel of its own.
        String channelId = getPackageName() + "." + getResources().getResourceEntryName(defaultSound);

        // Each builder fills in a fallback text when the message has none, and attaches an intent
        // that opens OrderActivity for this order.
        switch (notificationType) {
            case ORDER_ASSIGNED:
                builder = createOrderAssignedBuilder(orderId, defaultSoundUri, description);
                break;
            case ORDER_RESCHEDULED:
                builder = createOrderRescheduledBuilder(orderId, extras, defaultSoundUri, description);
                break;
            case ORDER_CANCELLED:
                builder = createOrderCancelledBuilder(orderId, defaultSoundUri, description);
                break;
            case ORDER_ADDED:
                // Posted before the muted check, so the app can refresh its order list even when
                // the message asks for silence.
                EventBus.getDefault().post(new OrderAdded(orderId));
                if (muted) {
                    return false;
                }
                builder = createOrderAddedBuilder(orderId, defaultSoundUri, description, isSoundOn);
                break;
            case ORDER_CHANGED:
                EventBus.getDefault().post(new OrderChanged(orderId));
                if (muted){
                    return false;
                }
                builder = createOrderChangedBuilder(orderId, defaultSoundUri, description);
                break;
            case ORDER_MESSAGE:
                // ORDER_MESSAGE posts no event; a muted message is simply dropped.
                if (muted) {
                    return false;
                }
                // The order number goes into the title; the message's title extra is passed as the
                // builder's description and so becomes the content text.
                String orderNumber = extras.getString("order_number");
                builder = createOrderMessageNotification(orderId, defaultSoundUri, title, orderNumber);
                break;
            default:
                return false;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the system notification service there is nowhere to post, so the job ends.
        if (notificationManager == null) {
            return false;
        }
        try {
            // setChannelId replaces the package-name channel id that each builder was created
            // with, so the notification goes to the channel of its sound.
            Notification notification = builder.setChannelId(channelId).build();

            if (isSoundOn && isRepeatAlertOn) {
                switch (notificationType) {
                    case ORDER_ADDED:
                        break;
                }
            }

            // On Android O and later a notification is only shown through a channel. The builder
            // was given this sound's channel id, which matches the id created here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Alarm usage here replaces the notification usage that createNotificationChannel
                // set, before the channel is registered.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                // Once a channel exists, Android keeps its sound and vibration. Re-creating it on
                // every job only updates the name; a sound's settings apply to its own channel.
                NotificationChannel notificationChannel = createNotificationChannel(channelId, defaultSoundUri);
                notificationChannel.setSound(defaultSoundUri, attributes);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the
            // shade is opened. It is set on the built Notification, so it applies to every type.
            if (isRepeatAlertOn) {
                notification.flags |= Notification.FLAG_INSISTENT;
            }
            // The order id is cast to int as the notification id, which keeps its low 32 bits. For
            // example, 4294967297 becomes 1. A later notification with the same id replaces the
            // earlier one.
            notificationManager.notify((int)orderId, notification);
        } catch (Exception e) {
            try {
                data.put("error", e.toString());
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * High importance allows heads-up display. The vibration pattern alternates wait and vibrate
     * times in milliseconds, starting with a 350 ms wait and running 3500 ms in total. The app
     * name becomes the channel name the user sees.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String channelId, Uri sound) {
        NotificationChannel channel = new NotificationChannel(channelId,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setLightColor(Color.RED);
        channel.enableLights(true);
        channel.setVibrationPattern(new long[]{350,850,300,850,300,850});
        channel.setSound(sound, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
        return channel;

    }

    /**
     * Returning false asks the dispatcher not to retry the job if it is stopped before it
     * finishes.
     */
    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

    /**
     * The sound and vibration set on this builder act only before Android O; from O on, the
     * channel's settings apply instead. A null description falls back to the assigned-order text.
     */
    private NotificationCompat.Builder createOrderAssignedBuilder(long orderId, Uri defaultSoundUri, String description) {
        Intent resultIntent;
        NotificationCompat.Builder builder;

        if (description == null) {
            description = getResources().getString(R.string.notification_assigned_text);
        }
        builder = new NotificationCompat.Builder(this, getApplication().getPackageName())
                .setSmallIcon(R.drawable.ic_add_white_24dp)
                .setContentTitle(getString(R.string.notification_assigned_title))
                .setContentText(description)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{350,850,300,850,300,850})
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.drasazo_courier))

                .setCategory(NotificationCompat.CATEGORY_SERVICE);


        resultIntent = new Intent(this, OrderActivity.class);
        resultIntent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_ASSIGNED);
        resultIntent.putExtra(ARG_ORDER_ID, orderId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // PendingIntents that differ only in extras are treated as the same. The order id as
        // request code keeps each order's apart, so FLAG_UPDATE_CURRENT does not hand one order's
        // extras to another's notification.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) orderId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // The same pending intent also serves as the full-screen intent, so both open this order's
        // screen.
        builder.setFullScreenIntent(pendingIntent, false);

        return builder;
    }

    /**
     * Builds the reschedule text from the changed times. If both times changed and both parse, the
     * collapsed text is the generic rescheduled line and the expanded view shows both times on
     * separate lines. If one changed, that line is the text. If none changed, the generic line is
     * used. A description from the message replaces all of these.
     */
    private NotificationCompat.Builder createOrderRescheduledBuilder(long orderId, Bundle extras, Uri defaultSoundUri, String description) {
        Intent resultIntent;
        NotificationCompat.Builder builder;

        StringBuilder sb = new StringBuilder();
        int changedCount = 0;
        String pickUpAtChanged = extras.getString(NOTIFICATION_PICK_UP_AT_CHANGED_KEY);
        String deliveryAtChanged = extras.getString(NOTIFICATION_DELIVERY_AT_CHANGED_KEY);
        String val;

        // Only the exact string "true" counts as changed, so "True" or "1" leaves the pick-up time
        // out.
        if (pickUpAtChanged != null && pickUpAtChanged.equals("true")) {
            val = parseDateField(extras, NOTIFICATION_PICK_UP_AT_KEY);
            // A time that fails to parse is left out and not counted, so one good time and one bad
            // time gives a single plain line.
            if (val != null) {
                sb.append(String.format("%s: %s", getString(R.string.notification_rescheduled_pick_up_at_text), val));
                ++changedCount;
            }
        }

        if (deliveryAtChanged != null && deliveryAtChanged.equals("true")) {
            val = parseDateField(extras, NOTIFICATION_DELIVERY_AT_KEY);
            if (val != null) {
                // A newline is added only when a pick-up line already precedes this one.
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(String.format("%s: %s", getString(R.string.notification_rescheduled_delivery_at_text), val));
                ++changedCount;
            }
        }

        builder = new NotificationCompat.Builder(this, getApplication().getPackageName())
                .setSmallIcon(R.drawable.ic_mode_edit_white_24dp)
                .setContentTitle(getString(R.string.notification_rescheduled_title))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0,800,300,800,300,800})
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.drasazo_courier));

        // The generic text is appended only when no time was usable and the message carries no
        // description, so the content text is never empty.
        if (changedCount == 0 && description == null) {
            sb.append(getString(R.string.notification_rescheduled_text));
        }

        // With zero or one changed line, the plain text is used unless a description will replace
        // it below; BigTextStyle is used only for two lines without a description.
        if (changedCount <= 1 || description != null) {
            if (description == null) {
                builder.setContentText(sb.toString());
            }
        } else {
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                    .bigText(sb.toString());

            builder.setContentText(getString(R.string.notification_rescheduled_text))
                    .setStyle(bigStyle);
        }

        // Applied last so the message's own text overrides any time lines or big-text summary.
        if (description != null) {
            builder.setContentText(description);
        }

        resultIntent = new Intent(this, OrderActivity.class);
        resultIntent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_RESCHEDULED);
        resultIntent.putExtra(ARG_ORDER_ID, orderId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // The order id as request code keeps this order's pending intent apart from other orders'
        // intents.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) orderId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setFullScreenIntent(pendingIntent, false);

        return builder;
    }

    private NotificationCompat.Builder createOrderCancelledBuilder(long orderId, Uri defaultSoundUri, String description) {
        Intent resultIntent;
        NotificationCompat.Builder builder;

        // A null description falls back to the cancelled-order text.
        if (description == null) {
            description = getString(R.string.notification_cancelled_text);
        }

        builder = new NotificationCompat.Builder(this, getApplication().getPackageName())
                .setSmallIcon(R.drawable.ic_cancel_white_24dp)
                .setContentTitle(getString(R.string.notification_cancelled_title))
                .setContentText(description)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0,800,300,800,300,800})
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.drasazo_courier));


        resultIntent = new Intent(this, OrderActivity.class);
        resultIntent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_CANCELLED);
        resultIntent.putExtra(ARG_ORDER_ID, orderId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) orderId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setFullScreenIntent(pendingIntent, false);

        return builder;
    }

    /**
     * isSoundOn makes the notification ongoing, so in loud mode it cannot be swiped away but still
     * clears when tapped, through auto-cancel.
     */
    private NotificationCompat.Builder createOrderAddedBuilder(long orderId, Uri defaultSoundUri, String description, boolean isSoundOn) {
        Intent resultIntent;
        NotificationCompat.Builder builder;

        // A null description falls back to the order-created text.
        if (description == null) description = getString(R.string.notification_order_created);

        builder = new NotificationCompat.Builder(this, getApplication().getPackageName())
                .setSmallIcon(R.drawable.ic_add_white_24dp)
                .setContentTitle(getString(R.string.notification_order_created_title))
                .setContentText(description)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0,800,300,800,300,800})
                .setAutoCancel(true)
                .setOngoing(isSoundOn)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.drasazo_courier));

        resultIntent = new Intent(this, OrderActivity.class);
        resultIntent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_ADDED);
        resultIntent.putExtra(ARG_ORDER_ID, orderId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) orderId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setFullScreenIntent(pendingIntent, false);

        return builder;
    }

    private NotificationCompat.Builder createOrderChangedBuilder(long orderId, Uri defaultSoundUri, String description) {
        Intent resultIntent;
        NotificationCompat.Builder builder;

        // A null description falls back to the order-changed text.
        if (description == null) {
            description = getString(R.string.notification_order_changed);
        }

        builder = new NotificationCompat.Builder(this, getApplication().getPackageName())
                .setSmallIcon(R.drawable.ic_mode_edit_white_24dp)
                .setContentTitle(getString(R.string.notification_order_changed_title))
                .setContentText(description)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0,800,300,800,300,800})
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.drasazo_courier));

        resultIntent = new Intent(this, OrderActivity.class);
        resultIntent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_CHANGED);
        resultIntent.putExtra(ARG_ORDER_ID, orderId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) orderId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setFullScreenIntent(pendingIntent, false);

        return builder;
    }

    /**
     * The description parameter holds the message title. An absent title becomes an empty content
     * text, and an absent order number is formatted into the title as the text "null".
     */
    private NotificationCompat.Builder createOrderMessageNotification(long orderId, Uri defaultSoundUri, String description, String orderNumber) {
        Intent resultIntent;
        NotificationCompat.Builder builder;

        if (description == null) {
            description = "";
        }

        builder = new NotificationCompat.Builder(this, getApplication().getPackageName())
                .setSmallIcon(R.drawable.ic_place_black_24dp)
                .setContentTitle(getString(R.string.order_detail_title_number, orderNumber))
                .setContentText(description)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0,800,300,800,300,800})
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.drasazo_courier));

        resultIntent = new Intent(this, OrderActivity.class);
        resultIntent.putExtra(ARG_NOTIFICATION_TYPE, NOTIFICATION_TYPE.ORDER_MESSAGE);
        resultIntent.putExtra(ARG_ORDER_ID, orderId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) orderId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setFullScreenIntent(pendingIntent, false);

        return builder;
    }

    /**
     * Reads an ISO 8601 time from the extras and returns it reformatted for display. Any exception
     * from parsing or formatting is printed and returns null, which the caller treats as "not
     * shown".
     */
    private static String parseDateField(Bundle bundle, String field) {
        try {
            Date v = DateTimeUtils.ISO8601_TIME_FORMAT.parse(bundle.getString(field));
            return DateTimeUtils.dateToString(v);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
