/*
 * Click listener on the online questionnaire screen that starts the answering step. It builds a
 * new QuestionsFragment from the questionnaire captured at construction and asks the fragment's
 * activity to show it under the questions tag. Each click creates a fresh fragment instance rather
 * than reusing one.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.ui.OnlineQuestionnaireFragment;
import com.talvario.ixviria.ui.QuestionsFragment;

public final class OnlineQuestionnaireQuestionsClickListener implements View.OnClickListener {
    public final OnlineQuestionnaireFragment fragment;
    public final Questionnaire questionnaire;

    public OnlineQuestionnaireQuestionsClickListener(OnlineQuestionnaireFragment onlineQuestionnaireFragment, Questionnaire questionnaire) {
        this.fragment = onlineQuestionnaireFragment;
        this.questionnaire = questionnaire;
    }

    @Override
    public final void onClick(View view) {
        OnlineQuestionnaireFragment onlineQuestionnaireFragment = this.fragment;
        Questionnaire questionnaire = this.questionnaire;
        onlineQuestionnaireFragment.mActivity.showFragment("QuestionsFragment", QuestionsFragment.newInstance(questionnaire));
    }
}
