/*
 * Stand-in for Firebase JobDispatcher, which no registry serves here: only the members the app
 * calls. The driver really schedules a job by starting its JobService with the job's extras.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {
    private final Bundle extras;

    JobParameters(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
