/*
 * Receives push messages and hands each one to FcmJobService as a one-off scheduled job instead of
 * building a notification here. extrasFromRemoteMessage flattens a message into a Bundle of
 * strings: title and message come from the notification payload when one exists, otherwise from
 * the data map. Every non-null data entry is then copied on top. A random tag keeps jobs for
 * messages that arrive together from replacing each other.
 */
package ru.drasazo.ordermachine.service.fcm;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

public class FcmMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        // The new token is only logged here.
        Timber.d("FCM token: %s", s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A dispatcher backed by the Play services driver is created for each message.
        Driver driver = new GooglePlayDriver(getApplicationContext());
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);

        Bundle data = extrasFromRemoteMessage(remoteMessage);

        // The job is non-recurring, kept across reboots by Lifetime.FOREVER, and retried with
        // exponential backoff when rescheduling is requested.
        Job job = dispatcher.newJobBuilder()
                .setService(FcmJobService.class)
                .setTag(uniqueJobId())
                .setExtras(data)
                .setRecurring(false)
                .setLifetime(Lifetime.FOREVER)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();

        // mustSchedule throws when scheduling fails, instead of returning an error code.
        dispatcher.mustSchedule(job);
    }

    private Bundle extrasFromRemoteMessage(RemoteMessage remoteMessage) {
        Bundle extras = new Bundle();

        // check if the notification payload is present
        RemoteMessage.Notification n = remoteMessage.getNotification();
        if (n != null) {
            String title = n.getTitle();
            if (title != null) {
                extras.putString("title", title);
            }
            String message = n.getBody();
            if (message != null) {
                extras.putString("message", message);
            }
        }

        // This fallback runs only without a notification payload; absent title or message keys are
        // put as null.
        if (n == null && remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            String message = data.get("message");

            extras.putString("title", title);
            extras.putString("message", message);
        }

        // Data entries are copied last, so a data "title" or "message" overrides the notification
        // payload's value. Entries with a null key or value are skipped.
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            for (Map.Entry<String, String> stringStringEntry : data.entrySet()) {
                String key = stringStringEntry.getKey();
                String val = stringStringEntry.getValue();
                if (key == null || val == null) {
                    continue;
                }
                extras.putString(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }

        return extras;
    }

    /**
     * A random UUID, so two messages that arrive together never share a tag.
     */
    private static String uniqueJobId() {
        return UUID.randomUUID().toString();
    }
}
