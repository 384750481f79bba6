/*
 * Click listener for the questions screen's next button; it advances the question pager that the
 * questions fragment inherits by one page.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.ui.QuestionnaireFragment;
import com.talvario.ixviria.ui.QuestionsFragment;

public final class QuestionsNextClickListener implements View.OnClickListener {
    public final QuestionsFragment fragment;

    public QuestionsNextClickListener(QuestionsFragment questionsFragment) {
        this.fragment = questionsFragment;
    }

    @Override
    public final void onClick(View view) {
        QuestionnaireFragment questionnaireFragment = this.fragment;
        int currentItem = questionnaireFragment.questionViewPager.getCurrentItem();
        // No upper bound is checked here; ViewPager clamps an index past the last page to the last
        // page.
        questionnaireFragment.questionViewPager.setCurrentItem(currentItem + 1);
    }
}
