/*
 * Next button listener for the answer review screen, which is handled here as a questionnaire
 * fragment. A click moves its question pager one page forward.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.ui.QuestionnaireFragment;
import com.talvario.ixviria.ui.ReviewAnswersFragment;

public final class ReviewAnswersNextClickListener implements View.OnClickListener {
    public final ReviewAnswersFragment fragment;

    public ReviewAnswersNextClickListener(ReviewAnswersFragment reviewAnswersFragment) {
        this.fragment = reviewAnswersFragment;
    }

    @Override
    public final void onClick(View view) {
        QuestionnaireFragment questionnaireFragment = this.fragment;
        int currentItem = questionnaireFragment.questionViewPager.getCurrentItem();
        // Past the last page, ViewPager clamps the index to the last page.
        questionnaireFragment.questionViewPager.setCurrentItem(currentItem + 1);
    }
}
