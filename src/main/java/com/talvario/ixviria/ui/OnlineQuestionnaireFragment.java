package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.app.DwFragment;

import app.ui.handlers.OnlineQuestionnaireQuestionsClickListener;
import app.ui.handlers.OnlineQuestionnaireReviewClickListener;

/**
 * Landing screen of one online questionnaire: its title and text, a button that opens the
 * questions and, once the questionnaire is completed, a button that opens the answers for review.
 */
public class OnlineQuestionnaireFragment extends DwFragment {

    public static final String TAG = "OnlineQuestionnaireFragment";
    private static final String QUESTIONNAIRE = "QUESTIONNAIRE";

    public static OnlineQuestionnaireFragment newInstance(Questionnaire questionnaire) {
        Bundle args = new Bundle();
        args.putSerializable(QUESTIONNAIRE, questionnaire);
        OnlineQuestionnaireFragment fragment = new OnlineQuestionnaireFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_online_questionnaire;
        mTitleResId = R.string.online_questionnaire;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Questionnaire questionnaire = getArguments() == null ? null
                : (Questionnaire) getArguments().getSerializable(QUESTIONNAIRE);
        if (questionnaire == null) {
            return;
        }
        // The landing texts are preferred; a questionnaire without them shows its name and body.
        String title = questionnaire.landing != null && !TextUtils.isEmpty(questionnaire.landing.header)
                ? questionnaire.landing.header : questionnaire.name;
        String body = questionnaire.landing != null && !TextUtils.isEmpty(questionnaire.landing.body)
                ? questionnaire.landing.body : questionnaire.body;
        ((TextView) mFragmentView.findViewById(R.id.questionnaire_title)).setText(title);
        ((TextView) mFragmentView.findViewById(R.id.questionnaire_body)).setText(body == null ? "" : Html.fromHtml(body));

        mFragmentView.findViewById(R.id.start_questionnaire)
                .setOnClickListener(new OnlineQuestionnaireQuestionsClickListener(this, questionnaire));
        View review = mFragmentView.findViewById(R.id.review_questionnaire);
        // completed is a Boolean wrapper, so a missing value counts as not completed.
        review.setVisibility(Boolean.TRUE.equals(questionnaire.completed) ? View.VISIBLE : View.GONE);
        review.setOnClickListener(new OnlineQuestionnaireReviewClickListener(this, questionnaire));
    }
}
