/*
 * Stand-in for Firebase JobDispatcher's JobService (not served by any registry): a Service whose
 * onStartJob() starts and onStopJob() stops a job. Nothing here schedules jobs.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.jobs.JobSpec;

public abstract class JobService extends Service {
    /**
     * Starts the job; true while work goes on in the background.
     */
    public abstract boolean onStartJob(JobSpec job);

    /**
     * Stops the job; true when it should be retried.
     */
    public abstract boolean onStopJob(JobSpec job);

    /**
     * Gives null here; the library's JobService returns a binder for starting jobs.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
