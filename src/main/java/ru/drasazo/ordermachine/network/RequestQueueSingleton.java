/*
 * Holds one Volley RequestQueue for the whole process, made on the first get call and shared by
 * every caller that adds requests through addToRequest.
 */
package ru.drasazo.ordermachine.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class RequestQueueSingleton {

    private static RequestQueueSingleton mInstance;

    private final RequestQueue mRequestQueue;

    /**
     * The application context is used so the long-lived queue keeps no reference to the Activity
     * or receiver that first asked for it.
     */
    private RequestQueueSingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueSingleton get(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequest(Request<T> request) {
        mRequestQueue.add(request);
    }
}
