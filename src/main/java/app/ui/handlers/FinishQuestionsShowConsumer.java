/*
 * RxJava consumer that receives a questionnaire for the questions screen and, when one arrives,
 * shows the finish-questions screen built from it.
 */
package app.ui.handlers;

import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.ui.FinishQuestionsFragment;
import com.talvario.ixviria.ui.QuestionsFragment;

import io.reactivex.functions.Consumer;

public final class FinishQuestionsShowConsumer implements Consumer {
    public final QuestionsFragment fragment;

    public FinishQuestionsShowConsumer(QuestionsFragment questionsFragment) {
        this.fragment = questionsFragment;
    }

    @Override
    public final void accept(Object value) {
        QuestionsFragment questionsFragment = this.fragment;
        Questionnaire questionnaire = (Questionnaire) value;
        // A null value leaves the current screen in place rather than opening a finish screen with
        // no questionnaire.
        if (questionnaire != null) {
            questionsFragment.mActivity.showFragment("FinishQuestionsFragment", FinishQuestionsFragment.newInstance(questionnaire));
        }
    }
}
