package app.ixviria.screens;

import com.google.android.play.core.review.ReviewInfo;

/**
 * Keeps the fragment and the start time so the follow-up listener gets the same start time.
 */
public final class ReviewCompleteListener implements d.g.a.e.a.g.a_2 {
    public final DashboardFragment2 fragment;
    public final d.g.a.e.a.e.a_2 reviewManager;
    public final long startTime;

    public ReviewCompleteListener(DashboardFragment2 fragment, d.g.a.e.a.e.a_2 reviewManager, long startTime) {
        this.fragment = fragment;
        this.reviewManager = reviewManager;
        this.startTime = startTime;
    }

    @Override
    public final void a(d.g.a.e.a.g.p task) {
        // The review flow starts only when task.g() is true. task.f() is read only after that
        // check.
        if (task.g()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.f();
            reviewManager.a(fragment.mActivity, reviewInfo).b(new ReviewFlowCompleteListener(fragment, startTime));
        }
    }
}
