/*
 * Shows a question's body and header in a fixed layout, with no answer loading or reporting.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Question;

public class QuestionInputFragment extends Fragment {

    public QuestionInputFragment() {
    }

    /**
     * Stores the question in the arguments under "QUESTION", so it survives fragment recreation
     * and onCreateView can read it back.
     */
    public static QuestionInputFragment newInstance(Question question) {
        Bundle args = new Bundle();
        args.putSerializable("QUESTION", question);
        QuestionInputFragment fragment = new QuestionInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_input, container, false);
        // Reads the question saved by newInstance; if the fragment is built any other way, the
        // arguments are missing.
        Question question = (Question) getArguments().getSerializable("QUESTION");

        TextView questionTitle = (TextView) view.findViewById(R.id.question_title);
        questionTitle.setText(question.body);

        TextView questionNum = (TextView) view.findViewById(R.id.question_num);
        questionNum.setText(question.header);

        return view;
    }

}
