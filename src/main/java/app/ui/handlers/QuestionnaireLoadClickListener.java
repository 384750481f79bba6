/*
 * Click listener for a row in the online assessments list. It asks the fragment that owns the
 * adapter to load the questionnaire identified by the row's code field. The row object is captured
 * at construction, so a click loads whatever code that object holds.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.ui.OnlineAssessmentsFragment;

public final class QuestionnaireLoadClickListener implements View.OnClickListener {
    public final OnlineAssessmentsFragment.QuestionnaireAdapter adapter;
    public final Questionnaire questionnaire;

    public QuestionnaireLoadClickListener(OnlineAssessmentsFragment.QuestionnaireAdapter questionnaireAdapter, Questionnaire questionnaire) {
        this.adapter = questionnaireAdapter;
        this.questionnaire = questionnaire;
    }

    @Override
    public final void onClick(View view) {
        OnlineAssessmentsFragment.QuestionnaireAdapter questionnaireAdapter = this.adapter;
        Questionnaire questionnaire = this.questionnaire;
        questionnaireAdapter.fragment.loadQuestionnaire(questionnaire.questionnaireCd);
    }
}
