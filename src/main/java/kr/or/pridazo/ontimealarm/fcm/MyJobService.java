/*
 * Job service whose start and stop callbacks both return false, so it does no job work and asks
 * for no rescheduling.
 */
package kr.or.pridazo.ontimealarm.fcm;

import com.firebase.jobdispatcher.JobService;

import app.jobs.JobSpec;

public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(JobSpec jobSpec) {
        return false;
    }

    @Override
    public boolean onStopJob(JobSpec jobSpec) {
        return false;
    }
}
