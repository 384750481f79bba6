/*
 * Runs a questionnaire that the user answers. Each page reports its answer through solved, which
 * enables the next and done controls, keeps the answer in memory and writes it to the local
 * database on an IO thread. Pressing done turns the kept answers into UserAnswer objects and posts
 * them with the questionnaire code. The result goes to FinishQuestionsShowConsumer, and a failure
 * shows a network error toast. The pending request is disposed in onDestroy.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentPagerAdapter;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Question;
import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.api.model.UserAnswer;
import com.talvario.ixviria.api.model.UserAnswerModel;
import com.talvario.ixviria.dao.UserAnswersDao;

import app.ui.handlers.FinishQuestionsShowConsumer;
import app.ui.handlers.InsertAnswerFunction;
import app.ui.handlers.QuestionsNextClickListener;
import app.ui.handlers.QuestionsTagRunnable;

import io.reactivex.Observable;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class QuestionsFragment extends QuestionnaireFragment {
    public static final String TAG = QuestionsFragment.class.getSimpleName();

    /**
     * Collected answers; add leaves an existing equal entry in place, and which entries count as
     * equal is decided by UserAnswerModel.
     */
    private HashSet<UserAnswerModel> answers = new HashSet<>();
    private UserAnswersDao userAnswersDao;
    private Disposable disposable;

    public static QuestionsFragment newInstance(Questionnaire questionnaire) {
        Bundle args = new Bundle();
        args.putSerializable("QUESTIONNAIRE", questionnaire);
        QuestionsFragment fragment = new QuestionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached after super.onActivityCreated, because that is where next and
        // done are looked up.
        done.setOnClickListener(v -> sendAnswers());
        next.setOnClickListener(new QuestionsNextClickListener(this));
        userAnswersDao = mActivity.getAppDatabase().userAnswersDao();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops the error toast and the finish consumer from being called after destroy;
        // nulling the field makes a repeated call a no-op.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void setQuestionsAdapter() {
        QuestionsAdapter questionsAdapter = new QuestionsAdapter(getChildFragmentManager(), questions);
        questionViewPager.setAdapter(questionsAdapter);
    }

    private List<UserAnswer> getAnswers() {
        List<UserAnswer> results = new ArrayList<>();

        // The list follows HashSet iteration order, not question order.
        for (UserAnswerModel answerModel : answers) {
            results.add(new UserAnswer(answerModel.questionCd, answerModel.answers));
        }
        return results;
    }

    public void solved(UserAnswerModel result) {
        // Both controls are enabled only when the result holds at least one answer, so an empty
        // choice blocks moving on.
        next.setEnabled(!result.answers.isEmpty());
        done.setEnabled(!result.answers.isEmpty());
        answers.add(result);

        // The insert runs on the IO scheduler, and the mapped result is ignored.
        Observable.just(userAnswersDao).map(new InsertAnswerFunction(result))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void sendAnswers() {
        // The four-argument subscribe takes onNext, onError, onComplete and an empty onSubscribe;
        // the returned Disposable replaces any earlier one held in the field.
        disposable = lanteTraApiService.sendAnswers(questionnaire.questionnaireCd, getAnswers())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new FinishQuestionsShowConsumer(this), throwable -> {
                            throwable.printStackTrace();
                            Toast.makeText(getContext(), R.string.network_error_body, Toast.LENGTH_LONG).show();
                        },
                        QuestionsTagRunnable.instance, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    public class QuestionsAdapter extends FragmentPagerAdapter {
        public ArrayList<Question> questions;

        public QuestionsAdapter(androidx.fragment.app.FragmentManager fm, List<Question> questions) {
            // 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the question page on screen is
            // resumed. The list is copied, so later changes to the passed list do not change the
            // page count.
            super(fm, 1);
            this.questions = new ArrayList<>(questions);
        }

        @Override
        public Fragment getItem(int position) {
            Question question = questions.get(position);
            Fragment fragment;
            String type = question.type;
            // text and any unknown type fall through to the free-text input page.
            switch (type) {
                case RADIO:
                    fragment = QuestionRadioFragment.newInstance(question);
                    break;

                case CHECKBOX:
                    fragment = QuestionCheckboxFragment.newInstance(question);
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
