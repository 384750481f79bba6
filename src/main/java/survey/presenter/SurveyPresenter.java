/*
 * Presenter for one survey screen that picks answers on the survey's first two questions and then
 * tells the view what to show. Each action calls c() on a question with an entry from that
 * question's g() list. When the survey is a Google Play app-rating one, the constructor starts a
 * ReviewInfo request. submitSurvey starts the review flow with the reviewInfo field only when that
 * field is non-null and the view still gives an activity. view.get() may return null, so every
 * view call is guarded and skipped in that case.
 */
package survey.presenter;

import com.google.android.play.core.review.ReviewInfo;
import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.survey.models.Survey;
import com.instabug.survey.models.b_2;

import b.l.a.c_2;
import d.g.a.e.a.g.p;
import survey.ReviewCallbackBase;
import survey.review.ReviewFlowFailureListener;
import survey.review.ReviewFlowSuccessListener;
import survey.review.ReviewRequestFailureListener;
import survey.review.ReviewRequestSuccessListener;
import survey.util.SurveyUtils;

import java.util.ArrayList;
import java.util.List;

public class SurveyPresenter extends BasePresenter<SurveyView> implements BaseContract.Presenter {
    public Survey survey;
    public ReviewInfo reviewInfo = null;

    public SurveyPresenter(SurveyView view, Survey survey) {
        super(view);
        this.survey = survey;
        // A ReviewInfo request is only sent when the survey asks for a Google Play rating and the
        // view can give an activity; otherwise the constructor just stores the survey.
        if (survey.isGooglePlayAppRating() && view.getViewContext() != null && view.getViewContext().getActivity() != null) {
            c_2 activity = view.getViewContext().getActivity();
            ReviewCallbackBase callback = new ReviewCallbackBase() {};

            p<ReviewInfo> request = d.g.a.c.d.n.k_2.J(activity).b();
            // The success and failure listeners both wrap the same empty callback; the failure
            // listener is registered together with d_2.a.
            request.b(new ReviewRequestSuccessListener(callback));
            request.c(d.g.a.e.a.g.d_2.a, new ReviewRequestFailureListener(callback));
        }
    }

    /**
     * Requires at least two questions, each with at least two g() entries. For example, if the
     * second question's g() is ["No", "Yes"], it calls c("Yes") before showSecondOption.
     */
    public void selectSecondOption() {
        List<b_2> surveyQuestions = survey.getQuestions();
        if (surveyQuestions == null || surveyQuestions.size() < 2) {
            return;
        }
        ArrayList<String> optionsList = surveyQuestions.get(0).g();
        // The first question's g() list must hold at least two entries and so must the second's.
        // Otherwise nothing is changed.
        if (optionsList == null || optionsList.size() < 2
                || surveyQuestions.get(1).g() == null || surveyQuestions.get(1).g().size() < 2) {
            return;
        }
        surveyQuestions.get(1).c(surveyQuestions.get(1).g().get(1));

        SurveyView surveyView = view.get();
        if (surveyView != null) {
            surveyView.showSecondOption(survey);
        }
    }

    public void submitSurvey() {
        // Yields null when there are no questions, so the selection below is skipped rather than
        // indexing into an empty list.
        ArrayList<String> optionsList = survey.getQuestions() == null || survey.getQuestions().isEmpty()
                ? null : survey.getQuestions().get(0).g();

        if (optionsList != null && !optionsList.isEmpty()) {
            survey.getQuestions().get(0).c(optionsList.get(0));
        }

        // Whatever branch is taken, the first question has already had its first g() entry
        // selected above.
        if (SurveyUtils.isInAppReviewEnabled()) {
            if (!survey.isGooglePlayAppRating()) {
                ArrayList<b_2> surveyQuestions = survey.getQuestions();
                // Needs a second question with at least two g() entries; with fewer, nothing is
                // shown.
                if (surveyQuestions != null && surveyQuestions.size() >= 2) {
                    b_2 secondQuestion = surveyQuestions.get(1);
                    SurveyView surveyView = view.get();
                    if (surveyView != null && secondQuestion != null) {
                        if (secondQuestion.g() != null && secondQuestion.g().size() >= 2) {
                            String choiceOne = secondQuestion.g().get(0);
                            String choiceTwo = secondQuestion.g().get(1);
                            // The view gets a null first argument, the second question's h() and
                            // its first two g() entries as the two choices.
                            surveyView.showQuestion(null, secondQuestion.h(), choiceOne, choiceTwo);
                        }
                    }
                }
            } else {
                SurveyView view = this.view.get();
                if (view != null && survey != null) {
                    // The review prompt is shown before the review flow starts, and it is shown
                    // even when reviewInfo is still null.
                    view.showReviewPrompt(survey);
                }

                SurveyView surveyView = this.view.get();
                // The review flow only starts when reviewInfo has been set and an activity is
                // still reachable.
                if (surveyView != null && reviewInfo != null && surveyView.getViewContext() != null && surveyView.getViewContext().getActivity() != null) {
                    c_2 activity = surveyView.getViewContext().getActivity();

                    ReviewInfo reviewInfoRequest = this.reviewInfo;
                    ReviewCallback reviewCallback = new ReviewCallback();

                    p<Void> request = d.g.a.c.d.n.k_2.J(activity).a(activity, reviewInfoRequest);
                    request.b(new ReviewFlowSuccessListener(reviewCallback));
                    request.c(d.g.a.e.a.g.d_2.a, new ReviewFlowFailureListener(reviewCallback));
                }
            }
        } else {
            List<b_2> surveyQuestions = survey.getQuestions();

            // Returns without calling showFirstOption when there are no questions or the first
            // question has no g() entries.
            if (surveyQuestions == null || surveyQuestions.isEmpty()) {
                return;
            }

            ArrayList<String> answers = surveyQuestions.get(0).g();
            if (answers == null || answers.isEmpty()) {
                return;
            }

            surveyQuestions.get(0).c(answers.get(0));

            SurveyView surveyView = view.get();
            if (surveyView != null) {
                surveyView.showFirstOption(survey);
            }
        }
    }

    public void submitRating() {
        // With fewer than two questions, or an empty g() on the first question, the selection is
        // skipped but the rate event and showRateResult still happen.
        List<b_2> surveyQuestions = survey.getQuestions();
        if (surveyQuestions != null && surveyQuestions.size() >= 2) {
            ArrayList<String> optionsList = surveyQuestions.get(0).g();

            if (optionsList != null && !optionsList.isEmpty()) {
                // When the first question has options but the second has none, the method returns
                // early, so no rate event is added and no result is shown.
                if (surveyQuestions.get(1).g() == null || surveyQuestions.get(1).g().size() == 0) {
                    return;
                }
                surveyQuestions.get(1).c(surveyQuestions.get(1).g().get(0));
            }
        }

        survey.addRateEvent();

        SurveyView surveyView = view.get();
        if (surveyView != null) {
            surveyView.showRateResult(survey);
        }
    }

    /**
     * Selects index 1 of the first question's g() list, not index 0, and needs at least two
     * entries. For example, ["Bad", "Good"] leads to c("Good") and then showSecondQuestion.
     */
    public void selectFirstOption() {
        ArrayList<b_2> surveyQuestions = survey.getQuestions();
        if (surveyQuestions == null || surveyQuestions.isEmpty()) {
            return;
        }
        b_2 surveyQuestion = survey.getQuestions().get(0);
        if (surveyQuestion == null || surveyQuestion.g() == null || surveyQuestion.g().size() < 2) {
            return;
        }
        surveyQuestion.c(surveyQuestion.g().get(1));

        SurveyView surveyView = view.get();
        if (surveyView != null) {
            surveyView.showSecondQuestion(survey);
        }
    }
}
