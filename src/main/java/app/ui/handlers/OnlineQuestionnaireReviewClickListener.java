/*
 * Click listener on the online questionnaire screen that opens the review of the answers given. On
 * every click, the questionnaire fixed at construction is passed to
 * ReviewAnswersFragment.newInstance, and the new fragment is handed to the fragment's activity
 * together with the review tag.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.ui.OnlineQuestionnaireFragment;
import com.talvario.ixviria.ui.ReviewAnswersFragment;

public final class OnlineQuestionnaireReviewClickListener implements View.OnClickListener {
    public final OnlineQuestionnaireFragment fragment;
    public final Questionnaire questionnaire;

    public OnlineQuestionnaireReviewClickListener(OnlineQuestionnaireFragment onlineQuestionnaireFragment, Questionnaire questionnaire) {
        this.fragment = onlineQuestionnaireFragment;
        this.questionnaire = questionnaire;
    }

    @Override
    public final void onClick(View view) {
        OnlineQuestionnaireFragment onlineQuestionnaireFragment = this.fragment;
        Questionnaire questionnaire = this.questionnaire;
        onlineQuestionnaireFragment.mActivity.showFragment("ReviewAnswersFragment", ReviewAnswersFragment.newInstance(questionnaire));
    }
}
