/*
 * Stand-in for a Firebase JobDispatcher type that app.jobs names (not served by any registry):
 * a job's trigger.
 */
package com.firebase.jobdispatcher;

public interface JobTrigger {
}
