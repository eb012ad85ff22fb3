/*
 * Stand-in for Firebase JobDispatcher, which no registry serves here: only the members the app
 * calls. The driver really schedules a job by starting its JobService with the job's extras.
 */
package com.firebase.jobdispatcher;

/**
 * Runs scheduled jobs. schedule answers FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS or an error.
 */
public interface Driver {
    int schedule(Job job);
}
