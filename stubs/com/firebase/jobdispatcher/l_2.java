/*
 * Stand-in for a Firebase JobDispatcher type that app.jobs names (not served by any registry):
 * the parameters a job evaluator reads.
 */
package com.firebase.jobdispatcher;

public interface l_2 {
}
