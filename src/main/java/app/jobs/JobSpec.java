package app.jobs;

import android.os.Bundle;

import com.firebase.jobdispatcher.q_2;
import com.firebase.jobdispatcher.r_2;

/**
 * Read-only description of a scheduled job: its identity, trigger, retry settings, persistence and
 * extras.
 */
public interface JobSpec
{
    public Bundle getExtras();
    public int[] getRetryDelays();
    public String getServiceName();
    public String getTag();
    public q_2 getRetryPolicy();
    public r_2 getTrigger();

    public boolean isPersistent();
    public boolean isRecurring();

    public int getRetryCount();
}
