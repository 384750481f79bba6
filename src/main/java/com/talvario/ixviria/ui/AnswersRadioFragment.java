/*
 * Renders one quiz question as a title plus one non-interactive TextView per answer. Each answer
 * is colored and given an icon according to whether it is correct and whether the user chose it.
 * The Question arrives as a serializable argument set by newInstance, and onCreateView reads it
 * back before building the rows.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Answer;
import com.talvario.ixviria.api.model.Question;

import java.util.List;

public class AnswersRadioFragment extends Fragment {

    public AnswersRadioFragment() {
    }

    /**
     * Margins are in pixels: 40 on the left and 20 above and below, with no right margin.
     */
    private ViewGroup.LayoutParams getLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(40, 20, 0, 20);
        return params;
    }

    /**
     * Membership test by Answer.equals; a null set counts as containing nothing. isUsers below
     * applies the same test to the user's answers.
     */
    private boolean isCorrect(List<Answer> answersSet, Answer answer) {
        if (answersSet == null) {
            return false;
        }
        for (Answer el : answersSet) {

            if (el.equals(answer)) {
                return true;
            }
        }
        return false;
    }

    private boolean isUsers(List<Answer> answersSet, Answer answer) {
        if (answersSet == null) {
            return false;
        }
        for (Answer el : answersSet) {

            if (el.equals(answer)) {
                return true;
            }
        }
        return false;
    }

    public static AnswersRadioFragment newInstance(Question question) {

        Bundle args = new Bundle();
        args.putSerializable("QUESTION", question);
        AnswersRadioFragment fragment = new AnswersRadioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_answers_radio, container, false);
        // Assumes creation through newInstance; without the QUESTION argument getArguments() is
        // null and this line throws.
        Question question = (Question) getArguments().getSerializable("QUESTION");

        TextView title = v.findViewById(R.id.question_title);
        title.setText(question.body);

        LinearLayout layout = v.findViewById(R.id.radio_answers_layout);

        List<Answer> answers = question.answers;
        List<Answer> correctAnswersSet = question.correctAnswers;
        List<Answer> usersAnswersSet = question.usersAnswers;


        // A null answers list yields a title with no rows.
        if (answers != null) {
            for (Answer answer : answers) {
                int iconResource = R.drawable.ic_neutral;
                int textColorId = R.color.neutral_option;

                boolean isUsersChoice = isUsers(usersAnswersSet, answer);
                boolean isCorrect = isCorrect(correctAnswersSet, answer);

                // Outcomes: correct and chosen gives the correct color and icon; correct but not
                // chosen gives the correct color with the neutral icon; chosen but wrong gives the
                // incorrect color and icon; neither keeps both neutral.
                if (isCorrect) {
                    textColorId = R.color.correct_option;
                    if (isUsersChoice) {
                        iconResource = R.drawable.ic_correct;
                    }

                }

                if (isUsersChoice && !isCorrect) {
                    textColorId = R.color.incorrect_option;
                    iconResource = R.drawable.ic_incorrect;
                }

                TextView answerBtn = new TextView(requireContext());
                answerBtn.setText(answer.text);
                answerBtn.setLayoutParams(getLayoutParams());
                answerBtn.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
                answerBtn.setTextColor(getResources().getColor(textColorId));
                // The icon sits 15 pixels from the text.
                answerBtn.setCompoundDrawablePadding(15);
                layout.addView(answerBtn);
            }
        }
        return v;
    }
}
