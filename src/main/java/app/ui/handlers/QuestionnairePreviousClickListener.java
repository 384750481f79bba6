/*
 * Click listener for the questionnaire's previous button. It works on the fragment's question
 * pager and falls back to the fragment's back handling.
 */
package app.ui.handlers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.talvario.ixviria.ui.QuestionnaireFragment;

public final class QuestionnairePreviousClickListener implements View.OnClickListener {
    public final QuestionnaireFragment fragment;

    public QuestionnairePreviousClickListener(QuestionnaireFragment questionnaireFragment) {
        this.fragment = questionnaireFragment;
    }

    @Override
    public final void onClick(View view) {
        QuestionnaireFragment questionnaireFragment = this.fragment;
        // Go back one page, or leave the questionnaire from the first one
        int currentItem = questionnaireFragment.questionViewPager.getCurrentItem();
        // For example, on page 3 the pager moves to page 2; on page 0 there is no earlier page, so
        // the fragment's own back handling runs instead.
        if (currentItem != 0) {
            ViewPager questionViewPager = questionnaireFragment.questionViewPager;
            currentItem--;
            questionViewPager.setCurrentItem(currentItem);
        } else {
            questionnaireFragment.onBackPressed();
        }
    }
}
