/*
 * Stand-in for a Firebase JobDispatcher type that app.jobs names (not served by any registry):
 * a job, which a job evaluator takes.
 */
package com.firebase.jobdispatcher;

public interface Job {
}
