/*
 * Shows the result screen for a finished questionnaire: score, completion title, points text and
 * icon, which differ for video and non-video questionnaires, plus actions to review it or watch
 * the video again. The questionnaire either comes serialized in the arguments or, when only an id
 * is given, is fetched from the network. Only in that fetched path are the locally stored answers
 * for its questions then deleted in the background. Back navigation returns to the online
 * assessments screen.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Question;
import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.api.model.Score;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.dao.UserAnswersDao;

import app.ui.handlers.DeleteAnswersFunction;
import app.ui.handlers.FinishQuestionsOnlineClickListener;
import app.ui.handlers.FinishQuestionsReviewClickListener;

import io.reactivex.Observable;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FinishQuestionsFragment extends DwFragment {

    public static final String TAG = "FinishQuestionsFragment";
    /**
     * Argument key for the id form of newInstance; the object form uses the separate key
     * QUESTIONNAIRE.
     */
    public static final String QUESTIONNAIRE_ID = "QUESTIONNAIRE_ID";

    /**
     * Tracks only the fetch started in loadQuestionnaire. It is disposed in onDestroyView.
     */
    private Disposable disposable;
    /**
     * Set in onActivityCreated and read only by removeQuestionsFromDataBase, which runs when a
     * fetched questionnaire arrives.
     */
    private UserAnswersDao userAnswersDao;
    private ImageView questionnareIcon;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_finish_questions;
        mTitleResId = R.string.results;
    }

    public static FinishQuestionsFragment newInstance(Questionnaire questionnaire) {
        Bundle args = new Bundle();
        args.putSerializable("QUESTIONNAIRE", questionnaire);
        FinishQuestionsFragment fragment = new FinishQuestionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static FinishQuestionsFragment newInstance(int questionnareId) {
        Bundle bundle = new Bundle();
        bundle.putInt(QUESTIONNAIRE_ID, questionnareId);
        FinishQuestionsFragment fragment = new FinishQuestionsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        questionnareIcon = mFragmentView.findViewById(R.id.questionnareIcon);
        // A serialized questionnaire takes priority; otherwise the stored id is used, and if
        // neither was stored, getInt yields 0.
        if (getArguments() != null) {
            Questionnaire questionnaire = (Questionnaire) getArguments().getSerializable("QUESTIONNAIRE");
            if (questionnaire != null) {
                fillQuestionnaire(questionnaire);
            } else {
                loadQuestionnaire(getArguments().getInt(QUESTIONNAIRE_ID));
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userAnswersDao = mActivity.getAppDatabase().userAnswersDao();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the toolbar navigation icon with a check mark each time the screen resumes.
        mActivity.getToolbar().setNavigationIcon(R.drawable.ic_check);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true marks the back press as handled after switching to the assessments screen
        // by its tag.
        mActivity.showFragment("OnlineAssessmentsFragment");
        return true;
    }

    /**
     * Fetches the completed questionnaire on an io thread and delivers it on the main thread.
     * Errors are only logged, so the screen keeps the texts and icon its layout starts with.
     */
    private void loadQuestionnaire(int cd) {
        lanteTraApiService.getCompletedQuestionnaire(cd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Questionnaire>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Questionnaire questionnaire) {
                        FinishQuestionsFragment.this.fillQuestionnaire(questionnaire);
                        // A questionnaire passed in the arguments never reaches this call, so its
                        // stored answers stay in place.
                        removeQuestionsFromDataBase(questionnaire);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        disposable = null;
                    }
                });
    }

    /**
     * Binds both actions to this questionnaire, then fills the texts. A null score leaves the
     * score text as laid out. The title embeds landing.header in lower case, and hasVideo picks
     * the video or plain variant of icon, title and points text, also showing or removing the
     * watch-again action.
     */
    private void fillQuestionnaire(Questionnaire questionnaire) {
        mFragmentView.findViewById(R.id.finishQuestions).setOnClickListener(new FinishQuestionsReviewClickListener(this, questionnaire));

        TextView watchVideoAgain = mFragmentView.findViewById(R.id.watchVideoAgain);
        watchVideoAgain.setOnClickListener(new FinishQuestionsOnlineClickListener(this, questionnaire));

        Score score = questionnaire.score;
        if (score != null) {
            ((TextView) mFragmentView.findViewById(R.id.questionnaire_score))
                    .setText(getString(R.string.out_of, score.userScore, score.maxScore));
        }

        TextView successTitle = mFragmentView.findViewById(R.id.successfully_title);
        if (questionnaire.hasVideo) {
            watchVideoAgain.setVisibility(View.VISIBLE);
            questionnareIcon.setImageResource(R.drawable.ic_online_video_completed);
            successTitle.setText(getString(R.string.video_success, questionnaire.landing.header.toLowerCase()));
            ((TextView) mFragmentView.findViewById(R.id.questionnaire_points))
                    .setText(R.string.video_questionnaire_points);
        } else {
            watchVideoAgain.setVisibility(View.GONE);
            successTitle.setText(getString(R.string.questionnaire_success, questionnaire.landing.header.toLowerCase()));
            questionnareIcon.setImageResource(R.drawable.ic_questionnaiere_complete);
            ((TextView) mFragmentView.findViewById(R.id.questionnaire_points))
                    .setText(R.string.questionnaire_points);
        }
    }

    /**
     * Collects the questionCd of every question, so three questions give a list of three codes. It
     * then runs DeleteAnswersFunction with those codes against the DAO on an io thread; the mapped
     * result is not used.
     */
    private void removeQuestionsFromDataBase(Questionnaire questionnaire) {
        List<Question> questions = questionnaire.questions;
        ArrayList<Long> questionsCds = new ArrayList<>();
        for (Question question : questions) {
            questionsCds.add(question.questionCd);
        }

        Observable.just(userAnswersDao)
                .map(new DeleteAnswersFunction(questionsCds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fetch still pending when the view is destroyed is dropped. A new view starts
        // its own load in onViewCreated.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }
}
