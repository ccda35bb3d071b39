/*
 * Contract that turns a dispatcher Job into an int score and supplies the validator used for that
 * job.
 */
package app.jobs;

import com.firebase.jobdispatcher.Job;

public interface JobEvaluator
{
    public int evaluate(Job params);
    public JobValidator getValidator();
}
