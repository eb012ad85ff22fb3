/*
 * Stand-in for Firebase JobDispatcher, which no registry serves here: only the members the app
 * calls. The driver really schedules a job by starting its JobService with the job's extras.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {
    /** The job outlives reboots. */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
