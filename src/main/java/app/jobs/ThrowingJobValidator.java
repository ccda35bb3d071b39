/*
 * Wraps another JobValidator. validate passes the call straight through, while validateOrThrow
 * turns the delegate's error list into a ValidationException whose message joins every error.
 */
package app.jobs;

import android.text.TextUtils;

import java.util.List;

public class ThrowingJobValidator implements JobValidator
{
    private final JobValidator delegate;

    public ThrowingJobValidator(JobValidator delegate)
    {
        this.delegate = delegate;
    }

    private static void throwIfErrors(List<String> errors)
    {
        // A null list means valid; any non-null list, even an empty one, throws.
        if (errors != null)
            throw new ValidationException("JobParameters is invalid", errors);
    }

    @Override
    public List<String> validate(JobSpec job)
    {
        return delegate.validate(job);
    }

    public final void validateOrThrow(JobSpec job)
    {
        List<String> errors = validate(job);
        throwIfErrors(errors);
    }

    public static final class ValidationException extends RuntimeException
    {
        private final List<String> errors;

        public ValidationException(String message, List<String> errors)
        {
            // Errors a and b give "JobParameters is invalid: a", then a new line "  - b"; the
            // first error gets no dash prefix.
            super(message + ": " + TextUtils.join("\n  - ", errors));
            this.errors = errors;
        }
    }
}
