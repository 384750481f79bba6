// Stand-in for Firebase JobDispatcher (not served): runs jobs in this process through the main
// looper instead of Google Play services.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs jobs through this process's main looper instead of Google Play services. It refuses a job
 * whose service the manifest does not declare for the execute action.
 */
public final class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** Posts the first run at the window start; the manifest must declare the service. */
    @Override
    public int schedule(Job job) {
        Intent probe = new Intent(FirebaseJobDispatcher.ACTION_EXECUTE).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(probe, 0)) {
            if (info.serviceInfo != null && job.service.equals(info.serviceInfo.name)) {
                FirebaseJobDispatcher.post(context, job, job.trigger.windowStart, job.replaceCurrent);
                return SCHEDULE_RESULT_SUCCESS;
            }
        }
        Log.e("FJD.GooglePlayDriver", job.service + " is not declared for "
                + FirebaseJobDispatcher.ACTION_EXECUTE);
        return SCHEDULE_RESULT_BAD_SERVICE;
    }

    @Override
    public JobValidator getValidator() {
        return job -> {
            List<String> errors = new ArrayList<>();
            if (job.service == null) {
                errors.add("no service set");
            }
            if (job.getTag() == null || job.getTag().isEmpty() || job.getTag().length() > 100) {
                errors.add("the tag must be 1 to 100 characters");
            }
            if (job.recurring && job.trigger.period() <= 0) {
                errors.add("a recurring job needs an execution window");
            }
            return errors;
        };
    }
}
