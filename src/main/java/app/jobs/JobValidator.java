/*
 * Checks a JobSpec and returns its error messages; ThrowingJobValidator treats a null result as
 * valid.
 */
package app.jobs;

import java.util.List;

public interface JobValidator
{
    public List<String> validate(JobSpec job);
}
