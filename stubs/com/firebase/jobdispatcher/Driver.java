// Stand-in for Firebase JobDispatcher (not served): the scheduling back end a dispatcher uses.
package com.firebase.jobdispatcher;

public interface Driver {
    int SCHEDULE_RESULT_SUCCESS = 0;
    int SCHEDULE_RESULT_BAD_SERVICE = 1;

    int schedule(Job job);

    JobValidator getValidator();
}
