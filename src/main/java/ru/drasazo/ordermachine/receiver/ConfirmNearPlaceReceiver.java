package ru.drasazo.ordermachine.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonParser;

import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;
import timber.log.Timber;

/**
 * The confirm action of LocationService's near-restaurant notification: posts the
 * courier-near-restaurant message for the "orderId" extra, stores the order the server answers
 * with, whose messages now mark the arrival as sent, and removes the notification.
 */
public class ConfirmNearPlaceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final long orderId = intent.getLongExtra("orderId", -1);
        RequestBuilder.buildPostCourierNearRestaurantTask(appContext, orderId,
                response -> {
                    Timber.d("postCourierNearRestaurant is successful");
                    OrderManager.get().updateOrder(orderId,
                            ApiDeserializer.orderFromJson(new JsonParser().parse(response.toString())));
                    NotificationManager notificationManager =
                            (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(((Long) orderId).hashCode());
                },
                error -> Timber.d("postCourierNearRestaurant error"))
                .execute();
    }
}
