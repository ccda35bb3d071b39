package app.jobs;

import com.firebase.jobdispatcher.l_2;

/**
 * Turns job parameters into an int result and exposes the validator that applies to them.
 */
public interface JobEvaluator
{
    public int evaluate(l_2 params);
    public JobValidator getValidator();
}
