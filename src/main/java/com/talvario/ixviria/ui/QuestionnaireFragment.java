/*
 * Shows a questionnaire in a ViewPager, one page per question, with a progress strip, a counter
 * and back, next and done controls. onCreate reads the Questionnaire from the arguments and picks
 * the title. onActivityCreated finds the views, wires paging and lets a subclass install its
 * adapter through setQuestionsAdapter. Every page change goes through showDone, which swaps next
 * and done and updates the counter. Subclasses attach their own next and done actions after
 * calling super.onActivityCreated, because those views are only looked up there.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Question;
import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.widgets.QuestionsView;

import app.ui.handlers.QuestionnairePreviousClickListener;

import java.util.List;

public abstract class QuestionnaireFragment extends DwFragment {
    public static final String QUESTION = "QUESTION";
    /**
     * Question type strings that the subclasses' adapters compare against Question.type to choose
     * a page fragment.
     */
    public static final String CHECKBOX = "checkbox";
    public static final String RADIO = "radio";
    public static final String TEXT = "text";

    /**
     * Public so subclasses and the handler objects given this can read them; questions stays null
     * when the questionnaire has no questions.
     */
    public List<Question> questions;
    public Questionnaire questionnaire;
    public ViewPager questionViewPager;
    public QuestionsView questionsView;
    public TextView next;
    public TextView done;
    public TextView questionsCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_questions;
        mTitleResId = R.string.online_questionnaire;

        // Without arguments, questionnaire stays null, setQuestions installs nothing and the plain
        // questionnaire title is kept; a video questionnaire switches to the video assessment
        // title.
        if (getArguments() != null) {
            questionnaire = (Questionnaire) getArguments().getSerializable("QUESTIONNAIRE");
            if (questionnaire.hasVideo) {
                mTitleResId = R.string.online_video_assessment;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        questionViewPager = (ViewPager) mFragmentView.findViewById(R.id.questions_viewpager);
        next = (TextView) mFragmentView.findViewById(R.id.next_question);
        TextView back = (TextView) mFragmentView.findViewById(R.id.back_question);
        done = (TextView) mFragmentView.findViewById(R.id.done_question);
        questionsCounter = (TextView) mFragmentView.findViewById(R.id.questions_counter);

        back.setOnClickListener(new QuestionnairePreviousClickListener(this));

        questionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int questionNumber) {
                showDone(questionNumber);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        questionsView = (QuestionsView) mFragmentView.findViewById(R.id.questions_view);

        // Order matters: setQuestions must fill questions before showDone(0), which returns early
        // while questions is null. The explicit call sets the first page's state, since the page
        // listener only handles later selections.
        setQuestions();
        showDone(0);
    }

    public abstract void setQuestionsAdapter();

    private void setQuestions() {
        if (questionnaire != null && questionnaire.questions != null && questionnaire.questions.size() > 0) {
            this.questions = questionnaire.questions;
            setQuestionsAdapter();
            questionsView.setCount(questions.size());
        }
    }

    /**
     * Example with 5 questions: page 3 keeps next visible; page 4 equals size minus 1, so next is
     * hidden, done is shown and the counter is formatted with 5 and 5.
     */
    private void showDone(int questionNumber) {
        if (questions == null) {
            return;
        }
        next.setVisibility(View.VISIBLE);
        done.setVisibility(View.GONE);
        if (questionNumber == (questions.size() - 1)) {
            next.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
        }
        questionsView.setCurrent(questionNumber);
        questionsCounter.setText(CommonUtils.replaceArabicDigits(getString(R.string.questions_counter, questionNumber + 1, questions.size())));
    }

    @Override
    public boolean onBackPressed() {
        // On the first question the press goes to the superclass; on any other page it moves one
        // page back and returns true so the press is consumed.
        int i = questionViewPager.getCurrentItem();
        if (i == 0) {
            return super.onBackPressed();
        } else {
            questionViewPager.setCurrentItem(i - 1);
            return true;
        }
    }
}
