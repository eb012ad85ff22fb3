/*
 * Stand-in for Firebase JobDispatcher, which no registry serves here: only the members the app
 * calls. The driver really schedules a job by starting its JobService with the job's extras.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the job's service at once with the job's extras; the service's onStartCommand hands
 * them to onStartJob.
 */
public class GooglePlayDriver implements Driver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(context, job.getService()).setAction(ACTION_EXECUTE);
        if (job.getExtras() != null) {
            intent.putExtras(job.getExtras());
        }
        return context.startService(intent) != null
                ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS
                : FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
    }
}
