/*
 * Click listener on the finish-questions screen that opens the answer review for the questionnaire
 * captured at construction. Each click builds a fresh ReviewAnswersFragment from that
 * questionnaire and hands it, with its tag, to the fragment's activity.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.ui.FinishQuestionsFragment;
import com.talvario.ixviria.ui.ReviewAnswersFragment;

public final class FinishQuestionsReviewClickListener implements View.OnClickListener {
    public final FinishQuestionsFragment fragment;
    public final Questionnaire questionnaire;

    public FinishQuestionsReviewClickListener(FinishQuestionsFragment finishQuestionsFragment, Questionnaire questionnaire) {
        this.fragment = finishQuestionsFragment;
        this.questionnaire = questionnaire;
    }

    @Override
    public final void onClick(View view) {
        FinishQuestionsFragment finishQuestionsFragment = this.fragment;
        Questionnaire questionnaire = this.questionnaire;
        finishQuestionsFragment.mActivity.showFragment("ReviewAnswersFragment", ReviewAnswersFragment.newInstance(questionnaire));
    }
}
