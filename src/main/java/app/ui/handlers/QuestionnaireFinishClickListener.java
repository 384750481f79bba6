/*
 * Click listener for a row in the online assessments questionnaire list. It reaches the owning
 * fragment through the adapter and shows the finish-questions screen. That screen is built from
 * the row questionnaire's number, not from the whole questionnaire object as the questions flow
 * does.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.ui.FinishQuestionsFragment;
import com.talvario.ixviria.ui.OnlineAssessmentsFragment;

public final class QuestionnaireFinishClickListener implements View.OnClickListener {
    public final OnlineAssessmentsFragment.QuestionnaireAdapter adapter;
    public final Questionnaire questionnaire;

    public QuestionnaireFinishClickListener(OnlineAssessmentsFragment.QuestionnaireAdapter questionnaireAdapter, Questionnaire questionnaire) {
        this.adapter = questionnaireAdapter;
        this.questionnaire = questionnaire;
    }

    @Override
    public final void onClick(View view) {
        OnlineAssessmentsFragment.QuestionnaireAdapter questionnaireAdapter = this.adapter;
        Questionnaire questionnaire = this.questionnaire;
        questionnaireAdapter.fragment.mActivity.showFragment("FinishQuestionsFragment", FinishQuestionsFragment.newInstance(questionnaire.questionnaireNo));
    }
}
