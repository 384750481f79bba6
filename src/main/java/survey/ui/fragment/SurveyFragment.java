/*
 * Base fragment for survey screens. onCreate takes the Survey from a hosting SurveyActivity, and
 * initViews wires the dialog container and close button to this fragment. Touches go to
 * SwipeHandler and to a GestureDetector that is built on first use; its next and back swipes call
 * onSwipeNext and onSwipeBack. Going forward sets the activity's presentation state through k0,
 * based on question types, and then puts a QuestionFragment carrying the survey into the fragment
 * container. Going back asks a SurveyHostActivity to show the survey again. SwipeHandler's static
 * fields are state shared by every fragment: onResume resets them and onDestroy clears the
 * listener.
 */
package survey.ui.fragment;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import b.l.a.p;
import b.l.a.x;

import com.instabug.library.core.ui.InstabugBaseFragment;
import com.instabug.library.util.LocaleHelper;
import com.instabug.library.util.OrientationUtils;
import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.f_2;

import core.util.ui.Credentials;
import survey.ui.SurveyHostActivity;
import survey.ui.SurveyPresenterImpl;
import survey.ui.swipe.SwipeGestureListener;
import survey.ui.swipe.SwipeHandler;

import survey.ui.fragment.nps.NpsSurveyFragment;
import survey.ui.fragment.text.view.TextQuestionFragment;
import survey.ui.fragment.rating.screen.RatingScaleFragment;
import survey.ui.fragment.choice.screen.MultipleChoiceFragment;
import survey.ui.fragment.storerating.view.StoreRatingFragment;

public abstract class SurveyFragment extends InstabugBaseFragment implements View.OnClickListener, View.OnTouchListener, SwipeHandler.SwipeListener {

    /**
     * Only set in onCreate, and only when the host is a SurveyActivity; while it is null, swipes,
     * clicks and onResume work do nothing.
     */
    public Survey survey;
    public TextView questionTextView;
    public RelativeLayout dialogContainer;
    public ImageView closeButton;
    public com.instabug.survey.models.b_2 currentQuestion;
    public QuestionCallback questionCallback;

    public View shadowView;
    /**
     * Created lazily on the first touch and then reused for later touches.
     */
    public GestureDetector gestureDetector;

    public abstract String getFragmentTag();

    /**
     * True for the four custom-layout subclasses. It stops the RTL rotation in initViews and is
     * passed to SwipeHandler on every touch.
     */
    public boolean isCustomLayoutSurvey() {
        if (this instanceof StoreRatingFragment) {
            return true;
        } else if (this instanceof TextQuestionFragment) {
            return true;
        } else if (this instanceof MultipleChoiceFragment) {
            return true;
        } else
            return this instanceof RatingScaleFragment;
    }

    @Override
    public void onSwipeNext() {
        if (survey == null) {
            return;
        }
        // Moving forward never requests the soft keyboard.
        showQuestionScreen(survey, false);
    }

    @Override
    public void onSwipeBack() {
        if (survey == null) {
            return;
        }
        // An NPS survey shown in an NPS fragment goes back to the NPS screen, and any other case
        // to the plain survey screen. Both only act when the host is a SurveyHostActivity;
        // otherwise a back swipe does nothing.
        if (survey.isNPSSurvey() && this instanceof NpsSurveyFragment) {
            if (getActivity() instanceof SurveyHostActivity)
                ((SurveyHostActivity) getActivity()).showNpsSurvey(survey);
        } else {
            if (getActivity() instanceof SurveyHostActivity)
                ((SurveyHostActivity) getActivity()).showSurvey(survey);
        }
    }

    @Override
    public void initViews(View rootView, Bundle savedInstanceState) {
        // Without an activity, no views are looked up and no listeners are attached.
        if (getActivity() == null) return;

        // A SurveyActivity host gets x0(false) before any view is touched.
        if (getActivity() instanceof SurveyActivity) {
            ((SurveyActivity) getActivity()).x0(false);
        }

        if (getContext() == null) return;

        shadowView = findViewById(R.id.survey_shadow);
        closeButton = findViewById(R.id.survey_partial_close_btn);
        // The question text is looked up through rootView, while the other views use findViewById.
        questionTextView = rootView.findViewById(R.id.instabug_text_view_question);

        dialogContainer = findViewById(R.id.instabug_survey_dialog_container);
        // The container gets both listeners, so touches on it drive swipes and keyboard hiding.
        if (dialogContainer != null) {
            dialogContainer.setOnTouchListener(this);
            dialogContainer.setOnClickListener(this);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        // Mirror the layout for RTL locales, except for custom layout surveys
        boolean isCustomLayoutSurvey = isCustomLayoutSurvey();
        if (getContext() != null && !isCustomLayoutSurvey && LocaleHelper.isRTL(getContext())) {
            rootView.setRotation(180);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getActivity() == null) return;

        if (getActivity() instanceof SurveyActivity) {
            // The survey is read from the activity's field c before super.onCreate runs, so it is
            // available to everything that follows.
            survey = ((SurveyActivity) getActivity()).c;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (survey == null) {
            return;
        }

        int id = view.getId();

        // The close button always closes the survey, whatever the presentation state.
        if (id == R.id.survey_partial_close_btn) {
            closeSurvey(survey);

        } else if (id == R.id.instabug_survey_dialog_container
                || id == R.id.instabug_text_view_question) {
            if (getActivity() == null) return;

            SurveyPresenterImpl surveyPresenter = (SurveyPresenterImpl) ((SurveyActivity) getActivity()).presenter;
            // Defaults to PRIMARY, so when no presenter is set a click still opens the question
            // screen.
            f_2 presentationState = f_2.PRIMARY;

            if (surveyPresenter != null) {
                presentationState = surveyPresenter.currentState;
            }

            // While the survey is shown in SECONDARY mode, clicking the question
            // doesn't open the question screen
            if (presentationState != f_2.SECONDARY) {
                showQuestionScreen(survey, false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The listener is a static field shared by all survey fragments, so destroying any one of
        // them clears it for all.
        SwipeHandler.swipeListener = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (survey != null) {
            if (getActivity() != null && getActivity() instanceof SurveyActivity) {
                // Only a StoreRatingFragment changes the presentation state here. It uses PRIMARY
                // with true for a store-rating survey and PARTIAL with false otherwise.
                if ((this instanceof StoreRatingFragment)) {
                    if (survey.isStoreRatingSurvey()) {
                        ((SurveyActivity) getActivity()).k0(f_2.PRIMARY, true);
                    } else {
                        ((SurveyActivity) getActivity()).k0(f_2.PARTIAL, false);
                    }
                }

                // Reset the swipe tracking state
                SwipeHandler.trackedPointer = -1;
                SwipeHandler.startPosition = -1.0F;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false when detached leaves the touch unconsumed and skips the swipe handling.
        if (getActivity() == null) {
            return false;
        }

        // Every touch hides the soft keyboard before it is treated as a possible swipe.
        Credentials.hideKeyboard(getActivity());

        // The raw event goes to SwipeHandler first, with this fragment as the listener for the
        // swipe callbacks above.
        SwipeHandler.handleTouch(view, motionEvent, isCustomLayoutSurvey(), false, this);

        if (gestureDetector == null && getContext() != null) {
            // Only the next and back callbacks do anything; right, up and down swipes are ignored.
            gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener(new SwipeGestureListener.SwipeCallbacks() {
                @Override
                public void onSwipeRight() {

                }

                @Override
                public void onSwipeUp() {

                }

                @Override
                public void onSwipeDown() {

                }

                @Override
                public void onSwipeNext() {
                    SurveyFragment.this.onSwipeNext();
                }

                @Override
                public void onSwipeBack() {
                    SurveyFragment.this.onSwipeBack();
                }
            }));
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(motionEvent);
        }
        // Every touch is reported as consumed once an activity exists.
        return true;
    }


    /**
     * show a {@link QuestionFragment} using the fragment manager
     * showKeyboard is a boolean that controls whether we want to show soft keyboard or not when
     * showing the question screen
     */
    public void showQuestionScreen(Survey survey, boolean showKeyboard) {
        // Only a SurveyActivity host can show the question screen.
        if (getActivity() == null || !(getActivity() instanceof SurveyActivity)) return;

        if (survey != null && survey.getQuestions() != null && survey.getQuestions().size() > 0) {

            // Type 2, or a first question whose i() is 3, means PRIMARY.
            if (survey.getType() == 2 || survey.getQuestions().get(0).i() == 3) {
                ((SurveyActivity) getActivity()).k0(f_2.PRIMARY, true);
            } else {
                // A first question whose i() is 2 sets PRIMARY and then switches to SECONDARY if
                // any question differs. For example, i() values 2, 2, 1 call k0 with PRIMARY, then
                // with SECONDARY. Any other first-question i() goes straight to SECONDARY.
                if (survey.getQuestions().get(0).i() == 2) {
                    ((SurveyActivity) getActivity()).k0(f_2.PRIMARY, true);

                    // Switch to SECONDARY as soon as any question is of another type
                    boolean hasCustomizedSurvey = false;
                    for (com.instabug.survey.models.b_2 question : survey.getQuestions()) {
                        if (question.i() != 2) {
                            hasCustomizedSurvey = true;
                            break;
                        }
                    }
                    if (hasCustomizedSurvey) {
                        ((SurveyActivity) getActivity()).k0(f_2.SECONDARY, true);
                    }
                } else {
                    ((SurveyActivity) getActivity()).k0(f_2.SECONDARY, true);
                }
            }
        }

        // The presentation state above is set either way, but the QuestionFragment is only added
        // while the activity's lifecycle state is RESUMED; otherwise nothing new is shown.
        if (getActivity() != null && ((b.p.j_2) getActivity().getLifecycle()).b_4 == Lifecycle.State.RESUMED) {
            p fm = getActivity().getSupportFragmentManager();
            x transaction = new b.l.a.a_2(fm);
            transaction.l(0, 0);

            Bundle bundle = new Bundle();
            // The survey and the keyboard flag reach QuestionFragment as arguments under these two
            // keys.
            bundle.putSerializable("survey", survey);
            bundle.putBoolean("should_show_keyboard", showKeyboard);
            Fragment fragment = new QuestionFragment();
            fragment.setArguments(bundle);
            // The QuestionFragment goes into instabug_fragment_container with no tag.
            transaction.k(R.id.instabug_fragment_container, fragment, null);
            transaction.f();
        }
    }

    public void limitQuestionLines() {
        if (getActivity() != null) {
            // Only landscape caps the question at three lines; in portrait the line limit is left
            // unchanged.
            if (OrientationUtils.isInLandscape(getActivity()) && questionTextView != null) {
                questionTextView.setMaxLines(3);
            }
        }
    }

    /**
     * An NPS survey shown in an NPS fragment is dismissed through the activity,
     * any other survey through the activity's presenter
     */
    public void closeSurvey(Survey survey) {
        if (getActivity() == null) return;

        if (survey.isNPSSurvey() && this instanceof NpsSurveyFragment) {
            ((SurveyActivity) getActivity()).w(survey);
        } else {
            // When the activity has no presenter, closing does nothing.
            SurveyPresenterImpl surveyPresenter = (SurveyPresenterImpl) ((SurveyActivity) getActivity()).presenter;
            if (surveyPresenter != null) {
                surveyPresenter.closeSurvey(survey);
            }
        }
    }
}
