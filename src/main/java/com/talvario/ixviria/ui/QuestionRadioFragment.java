package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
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
import java.util.List;

/**
 * Shows a single-choice question as a RadioGroup and reports the selected answer to the parent
 * QuestionsFragment. Each resume of a new view reads the saved answer from the UserAnswersDao. It
 * keeps that answer only while the stored question text matches the current body; otherwise the
 * stored row is deleted. Buttons are preselected from question.usersAnswers, and a preselected
 * match is placed into userAnswerModel. After that, each change in the group replaces the model's
 * answer and reports it through solve.
 */
public class QuestionRadioFragment extends Fragment {

    private UserAnswerModel userAnswerModel = new UserAnswerModel();

    private Question question;
    private RadioGroup radioGroup;

    private UserAnswersDao userAnswersDao;

    private boolean isFilled = false;

    private Disposable disposable;

    public QuestionRadioFragment() {
    }

    public static QuestionRadioFragment newInstance(Question question) {
        Bundle args = new Bundle();
        args.putSerializable("QUESTION", question);
        QuestionRadioFragment fragment = new QuestionRadioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userAnswersDao = DwApplication.getApplication().getAppDatabase().userAnswersDao();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userAnswersDao = DwApplication.getApplication().getAppDatabase().userAnswersDao();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio_question, container, false);
        question = (Question) getArguments().getSerializable("QUESTION");

        TextView questionTitle = (TextView) view.findViewById(R.id.question_title);
        questionTitle.setText(question.body);

        radioGroup = (RadioGroup) view.findViewById(R.id.answer_radio_group);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset in onDestroyView, so each new view loads again; a resume of the same
        // view only reports the current selection again.
        if (!isFilled) {
            getUserAnswers();
            isFilled = true;
        } else {
            solve();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag is reset whether or not a load is pending, so a recreated view always reloads
        // its buttons from the database.
        isFilled = false;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void fillAnswers() {
        if (question.answers != null) {
            int i=0;
            for (Answer item : question.answers) {
                RadioButton radioButton = new RadioButton(requireContext());
                radioButton.setText(item.text);
                radioButton.setLayoutParams(getLayoutParams());
                radioButton.setId(i);
                radioButton.setTextColor(getResources().getColor(R.color.subtext));
                radioButton.setTypeface(FontUtils.getSansTypeface(requireContext()));
                radioButton.setTag(item);
                // Buttons are checked before they are added to the group and before the listener
                // is set, so preselection does not fire the listener. The model gets its starting
                // answer from isChecked instead.
                radioButton.setChecked(isChecked(item, question.usersAnswers));
                radioGroup.addView(radioButton);
                i++;
            }

            // Clears the model and stores only the newly checked button's answer, keeping at most
            // one answer at a time.
            radioGroup.setOnCheckedChangeListener((radioGroup, i1) -> {
                int selectedId = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = radioGroup.findViewById(selectedId);
                userAnswerModel.answers.clear();
                userAnswerModel.answers.add((Answer) radioButton.getTag());
                solve();
            });
        }
    }

    private ViewGroup.LayoutParams getLayoutParams() {
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins are in pixels: 20 on the left, 15 above and 20 below.
        params.setMargins(20, 15, 0, 20);
        return params;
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
                        if (userAnswer.question != null && userAnswer.question.equals(question.body)) {
                            question.usersAnswers = new ArrayList<>(userAnswer.answers);
                        } else {
                            // A stored row whose text differs from the current body is deleted,
                            // and the buttons then start with no saved selection.
                            removeQuestion();
                        }

                        // fillUserAnswerModel clears the answers, so it has to run before
                        // fillAnswers, whose isChecked calls add the preselected answer.
                        fillUserAnswerModel();
                        fillAnswers();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        question.usersAnswers = new ArrayList<>();
                        fillUserAnswerModel();
                        fillAnswers();
                    }
                });
        return question;
    }

    private boolean isChecked(Answer answer, List<Answer> usersAnswers) {
        if (usersAnswers == null) {
            return false;
        }
        for (Answer ans : usersAnswers) {
            if (answer.equals(ans)) {
                // Side effect: a matching answer is also added to userAnswerModel, so the first
                // solve call reports the restored selection.
                userAnswerModel.answers.add(ans);
                return true;
            }
        }
        return false;
    }

    private void fillUserAnswerModel() {
        userAnswerModel.questionCd = question.questionCd;
        userAnswerModel.question = question.body;
        userAnswerModel.answers.clear();
    }

    private void solve() {
        // The parent must be a QuestionsFragment for this cast to work; with no parent, nothing is
        // reported.
        QuestionsFragment parentFragment = (QuestionsFragment) this.getParentFragment();
        if (parentFragment != null) {
            parentFragment.solved(userAnswerModel);
        }
    }

    private void removeQuestion() {
        // Deletes the stored row on the io scheduler without using its result.
        Observable.just(userAnswersDao)
                .map(dao -> dao.deleteItemById(question.questionCd))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }
}
