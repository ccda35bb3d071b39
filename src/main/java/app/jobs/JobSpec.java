/*
 * Read-only view of everything needed to schedule a Firebase JobDispatcher job, from trigger and
 * retry settings to persistence and recurrence, which JobValidator implementations inspect.
 */
package app.jobs;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.RetryStrategy;

public interface JobSpec
{
    public Bundle getExtras();
    public int[] getRetryDelays();
    public String getServiceName();
    public String getTag();
    public RetryStrategy getRetryPolicy();
    public JobTrigger getTrigger();

    public boolean isPersistent();
    public boolean isRecurring();

    public int getRetryCount();
}
