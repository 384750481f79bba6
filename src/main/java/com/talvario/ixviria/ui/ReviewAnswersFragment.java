/*
 * Reuses the questionnaire pager and layout to page through a questionnaire's questions under the
 * results title. Unlike answering, next and done are enabled and labelled at once, and their
 * clicks go to review handler objects given this.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Question;
import com.talvario.ixviria.api.model.Questionnaire;

import app.ui.handlers.ReviewAnswersAssessmentsClickListener;
import app.ui.handlers.ReviewAnswersNextClickListener;

import java.util.ArrayList;
import java.util.List;

public class ReviewAnswersFragment extends QuestionnaireFragment {
    public static final String TAG = ReviewAnswersFragment.class.getSimpleName();

    public static ReviewAnswersFragment newInstance(Questionnaire questionnaire) {
        Bundle args = new Bundle();
        args.putSerializable("QUESTIONNAIRE", questionnaire);
        ReviewAnswersFragment fragment = new ReviewAnswersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so the results title replaces the questionnaire or video title
        // chosen there.
        mTitleResId = R.string.results;
        mLayoutResId = R.layout.fragment_questions;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enabled without condition, because this class has no solved callback to gate moving on.
        done.setEnabled(true);
        next.setEnabled(true);
        done.setText(R.string.done);

        done.setOnClickListener(new ReviewAnswersAssessmentsClickListener(this));

        next.setOnClickListener(new ReviewAnswersNextClickListener(this));
    }

    @Override
    public void setQuestionsAdapter() {
        AnswersAdapter answersAdapter = new AnswersAdapter(getChildFragmentManager(), questions);
        questionViewPager.setAdapter(answersAdapter);
    }

    public static class AnswersAdapter extends FragmentPagerAdapter {
        public ArrayList<Question> questions;

        public AnswersAdapter(FragmentManager fm, List<Question> questions) {
            // Uses the one-argument FragmentPagerAdapter constructor, with the default behavior,
            // unlike the answering adapter; the list is copied so the caller's list can change
            // without affecting the count.
            super(fm);
            this.questions = new ArrayList<>(questions);
        }

        @Override
        public Fragment getItem(int position) {
            Question question = questions.get(position);
            Fragment fragment;
            String type = question.type;
            switch (type) {
                // Radio and checkbox questions share AnswersRadioFragment; text and any unknown
                // type fall through to QuestionInputFragment.
                case RADIO:
                case CHECKBOX:
                    fragment = AnswersRadioFragment.newInstance(question);
                    break;

                case TEXT:
                default:
                    fragment = QuestionInputFragment.newInstance(question);
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return questions == null ? 0 : questions.size();
        }
    }
}
