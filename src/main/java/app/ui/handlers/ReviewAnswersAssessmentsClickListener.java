/*
 * Click listener on the answer review screen that sends the user back to the online assessments
 * list by asking the fragment's activity to show that screen's tag.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.ui.ReviewAnswersFragment;

public final class ReviewAnswersAssessmentsClickListener implements View.OnClickListener {
    public final ReviewAnswersFragment fragment;

    public ReviewAnswersAssessmentsClickListener(ReviewAnswersFragment reviewAnswersFragment) {
        this.fragment = reviewAnswersFragment;
    }

    @Override
    public final void onClick(View view) {
        ReviewAnswersFragment reviewAnswersFragment = this.fragment;
        reviewAnswersFragment.mActivity.showFragment("OnlineAssessmentsFragment");
    }
}
