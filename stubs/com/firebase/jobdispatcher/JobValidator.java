// Stand-in for Firebase JobDispatcher (not served): checks a job before it is built.
package com.firebase.jobdispatcher;

import java.util.List;

public interface JobValidator {
    /** Returns the problems found, empty when the job is valid. */
    List<String> validate(Job job);
}
