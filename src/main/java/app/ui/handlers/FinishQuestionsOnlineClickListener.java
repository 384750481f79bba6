/*
 * Click listener on the finish-questions screen that opens the online questionnaire screen for one
 * questionnaire. The questionnaire is captured when the listener is built, so each click builds a
 * new OnlineQuestionnaireFragment from that object, not from whatever the finish screen holds at
 * click time. The activity receives both the tag and the new instance.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.ui.FinishQuestionsFragment;
import com.talvario.ixviria.ui.OnlineQuestionnaireFragment;

public final class FinishQuestionsOnlineClickListener implements View.OnClickListener {
    public final FinishQuestionsFragment fragment;
    public final Questionnaire questionnaire;

    public FinishQuestionsOnlineClickListener(FinishQuestionsFragment finishQuestionsFragment, Questionnaire questionnaire) {
        this.fragment = finishQuestionsFragment;
        this.questionnaire = questionnaire;
    }

    @Override
    public final void onClick(View view) {
        FinishQuestionsFragment finishQuestionsFragment = this.fragment;
        Questionnaire questionnaire = this.questionnaire;
        finishQuestionsFragment.mActivity.showFragment("OnlineQuestionnaireFragment", OnlineQuestionnaireFragment.newInstance(questionnaire));
    }
}
