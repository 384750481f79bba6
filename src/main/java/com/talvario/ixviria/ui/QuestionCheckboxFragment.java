/*
 * Shows one multiple-choice question as a column of checkboxes and reports the current selection
 * to the parent QuestionsFragment. On the first resume, the answer saved for this question is read
 * from the UserAnswersDao. It is used only if the stored question text still matches the current
 * body; otherwise the stored row is deleted. The surviving answers seed userAnswerModel before the
 * checkboxes are built, since each box takes its checked state from that model. Each click then
 * updates the model and reports it again through solve.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Answer;
import com.talvario.ixviria.api.model.Question;
import com.talvario.ixviria.api.model.UserAnswerModel;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.dao.UserAnswersDao;
import com.talvario.ixviria.util.FontUtils;

import io.reactivex.Observable;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;

public class QuestionCheckboxFragment extends Fragment {

    /**
     * Holds the current selection reported to the parent. It outlives view recreation, so rebuilt
     * checkboxes restore from it.
     */
    private UserAnswerModel userAnswerModel = new UserAnswerModel();
    private Question question;
    private LinearLayout layout;
    /**
     * Set after the first load, so later resumes re-report the existing selection instead of
     * loading it again.
     */
    private boolean isFilled = false;

    private UserAnswersDao userAnswersDao;
    private Disposable disposable;

    public QuestionCheckboxFragment() {
    }

    public static QuestionCheckboxFragment newInstance(Question question) {
        Bundle args = new Bundle();
        args.putSerializable("QUESTION", question);
        QuestionCheckboxFragment fragment = new QuestionCheckboxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userAnswersDao = DwApplication.getApplication().getAppDatabase().userAnswersDao();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkbox_question, container, false);
        // The Question comes from the arguments Bundle that newInstance filled in.
        question = (Question) getArguments().getSerializable("QUESTION");

        TextView questionTitle = (TextView) view.findViewById(R.id.question_title);
        questionTitle.setText(question.body);

        TextView questionNum = (TextView) view.findViewById(R.id.question_num);
        questionNum.setText(question.header);

        layout = (LinearLayout) view.findViewById(R.id.question_checkbox_layout);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isFilled) {
            getUserAnswers();
            isFilled = true;
        } else {
            // A view recreated after a finished load starts with an empty layout, so the
            // checkboxes are rebuilt from the model kept in memory instead of being read from the
            // database again.
            if (layout.getChildCount() == 0) {
                fillAnswers();
            }
            solve();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The disposable is non-null only while the first load is pending, so isFilled is reset
        // only then and the next resume starts the load again.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
            isFilled = false;
        }
    }

    /**
     * Must run after fillUserAnswerModel, because each box's checked state is read from
     * userAnswerModel.answers. Box ids are the positions 0 to n-1.
     */
    private void fillAnswers() {
        if (question.answers != null) {
            int i=0;
            for (Answer item : question.answers) {
                CheckBox radioButton = new CheckBox(requireContext());
                radioButton.setText(item.text);
                radioButton.setTag(item);
                radioButton.setId(i);
                radioButton.setLayoutParams(getLayoutParams());
                radioButton.setTextColor(getResources().getColor(R.color.subtext));
                radioButton.setTypeface(FontUtils.getSansTypeface(requireContext()));
                radioButton.setChecked(isChecked(item, userAnswerModel.answers));
                radioButton.setOnClickListener(view -> {
                    // A CheckBox toggles itself before onClick runs, so isChecked already shows
                    // the new state.
                    if( radioButton.isChecked()) {
                        userAnswerModel.answers.add(item);
                    } else {
                        userAnswerModel.answers.remove(item);
                    }
                    solve();
                });

                layout.addView(radioButton);
                i++;
            }
        }
    }


    private Question getUserAnswers() {
        userAnswersDao.getById(question.questionCd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<UserAnswerModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onSuccess(UserAnswerModel userAnswer) {
                        disposable = null;
                        // A stored row whose question text no longer matches the current body is
                        // deleted rather than restored, and the question then starts with no saved
                        // answers.
                        if (userAnswer.question != null && userAnswer.question.equals(question.body)) {
                            question.usersAnswers = new ArrayList<>(userAnswer.answers);
                        } else {
                            removeQuestion();
                        }

                        fillUserAnswerModel();
                        fillAnswers();
                    }

                    @Override
                    public void onError(Throwable e) {
                        disposable = null;
                        e.printStackTrace();
                        // On any error, the question starts with an empty saved selection.
                        question.usersAnswers = new ArrayList<>();
                        fillUserAnswerModel();
                        fillAnswers();
                    }
                });
        return question;
    }

    private void fillUserAnswerModel() {
        userAnswerModel.questionCd = question.questionCd;
        userAnswerModel.question = question.body;
        if (question.usersAnswers != null) {
            // Adds to what the model already holds instead of replacing it.
            userAnswerModel.answers.addAll(question.usersAnswers);
        }
    }

    /**
     * Compares answers with equals, so the Answer type's equality decides whether a saved answer
     * matches an offered one.
     */
    private boolean isChecked(Answer answer, Collection<Answer> usersAnswers) {
        if(usersAnswers == null) {
            return false;
        }

        for(Answer ans: usersAnswers) {
            if(answer.equals(ans)) {
                return true;
            }
        }
        solve();
        return false;
    }

    private LinearLayout.LayoutParams getLayoutParams() {
        // RadioGroup.LayoutParams extends LinearLayout.LayoutParams, so it fits this return type.
        // The margins are 12 pixels above and below.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 12, 0, 12);
        return params;
    }

    private void solve() {
        // A parent of any type other than QuestionsFragment fails this cast; with no parent,
        // nothing is reported.
        QuestionsFragment parentFragment = (QuestionsFragment) this.getParentFragment();
        if (parentFragment != null) {
            parentFragment.solved(userAnswerModel);
        }
    }

    private void removeQuestion() {
        // Runs the delete on the io scheduler, and its result is not used.
        Observable.just(userAnswersDao)
                .map(dao -> dao.deleteItemById(question.questionCd))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }
}
