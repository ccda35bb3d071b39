/*
 * Stand-in for a Firebase JobDispatcher type that app.jobs names (not served by any registry):
 * a job's retry policy.
 */
package com.firebase.jobdispatcher;

public interface RetryStrategy {
}
