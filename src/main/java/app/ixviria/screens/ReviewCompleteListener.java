/*
 * Handles the result of a Play in-app review request by launching the review flow on the
 * fragment's activity. It then passes the fragment and start time on to a RatePromptListener,
 * which handles the end of that flow.
 */
package app.ixviria.screens;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class ReviewCompleteListener implements OnCompleteListener {
    public final DashboardFragment2 fragment;
    public final ReviewManager reviewManager;
    /**
     * Not read here; it is only forwarded to RatePromptListener.
     */
    public final long startTime;

    public ReviewCompleteListener(DashboardFragment2 fragment, ReviewManager reviewManager, long startTime) {
        this.fragment = fragment;
        this.reviewManager = reviewManager;
        this.startTime = startTime;
    }

    @Override
    public final void onComplete(Task task) {
        // The review flow starts only when task.isSuccessful() is true. task.getResult() is read
        // only after that check.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            reviewManager.launchReviewFlow(fragment.mActivity, reviewInfo).addOnCompleteListener(new RatePromptListener(fragment, startTime));
        }
    }
}
