// Stand-in for Firebase JobDispatcher (not served): what a JobService is told about a job run.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
