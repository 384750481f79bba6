/*
 * Shows the user's online assessments as a list of cards and opens a chosen one. Each resume
 * fetches the questionnaire list from lanteTraApiService and renders it in a RecyclerView. The
 * list uses one card layout for open questionnaires and another for completed ones. When no item
 * has video, a placeholder video card is added to the end. Tapping a card's start text calls
 * loadQuestionnaire, which fetches the full questionnaire and asks mActivity to show an
 * OnlineQuestionnaireFragment for it. List requests are disposed on pause, and questionnaire loads
 * are disposed when the view is destroyed.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;

import app.ui.handlers.QuestionnaireFinishClickListener;
import app.ui.handlers.QuestionnaireLoadClickListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class OnlineAssessmentsFragment extends DwFragment {

    public static final String TAG = OnlineAssessmentsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Holds the list request started in onResume; onPause clears it, so a response that arrives
     * after the fragment leaves the foreground is dropped.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /** Holds questionnaire load subscriptions; cleared when the view is destroyed. */
    private final CompositeDisposable loadDisposables = new CompositeDisposable();

    public static OnlineAssessmentsFragment newInstance() {
        return new OnlineAssessmentsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and title come from inherited fields that are set here rather than by
        // overriding onCreateView.
        mLayoutResId = R.layout.fragment_online_assessments;
        mTitleResId = R.string.online_assessments;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the view through the inherited mFragmentView, not the view argument, so the base
        // class must have set that field by now.
        recyclerView = (RecyclerView) mFragmentView.findViewById(R.id.questionnaires_rv);
    }

    /**
     * A null or empty response returns early and keeps whatever adapter is already set. Otherwise
     * the items are copied into a new list, so adding the placeholder never changes the list that
     * was passed in. For example, two questionnaires without video give three rows, and the last
     * is the placeholder. A new adapter is built on every call, so each resume rebuilds the whole
     * list.
     */
    private void fillQuestionnaires(List<Questionnaire> questionnaires) {
        if (questionnaires != null) {
            if (questionnaires.size() > 0) {
                ArrayList<Questionnaire> questionnairesList = new ArrayList<>(questionnaires);
                if (!hasVideoQuestionnaire(questionnaires)) {
                    // The placeholder has completed set to false, so getItemViewType gives it the
                    // open-card layout, and its fakeVideo flag makes onBindViewHolder show the
                    // coming-soon text in place of name and body.
                    Questionnaire fakeVideoQuestionnaire = new Questionnaire();
                    fakeVideoQuestionnaire.hasVideo = true;
                    fakeVideoQuestionnaire.fakeVideo = true;
                    fakeVideoQuestionnaire.completed = false;
                    questionnairesList.add(fakeVideoQuestionnaire);
                }
                QuestionnaireAdapter questionnaireAdapter = new QuestionnaireAdapter(questionnairesList);
                recyclerView.setAdapter(questionnaireAdapter);
            }
        }
    }

    /**
     * Returns true at the first item with hasVideo set; an empty list gives false.
     */
    private boolean hasVideoQuestionnaire(List<Questionnaire> questionnairesList) {
        for (Questionnaire questionnaire : questionnairesList) {
            if (questionnaire.hasVideo) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Disposes pending questionnaire loads before the view goes away, so their callbacks no
        // longer touch the progress bar or open a fragment.
        loadDisposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        compositeDisposable.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes again on every resume, so the list is refreshed each time the fragment
        // returns to the foreground. Errors are only printed, and the current list stays as it is.
        Disposable d = lanteTraApiService.getQuestionnaires()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::fillQuestionnaires, Throwable::printStackTrace);

        compositeDisposable.add(d);

    }

    /**
     * Binds the questionnaire list to two card types, chosen by each item's completed flag.
     */
    public class QuestionnaireAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Gives code that holds only the adapter a reference to the enclosing fragment.
         */
        public final OnlineAssessmentsFragment fragment = OnlineAssessmentsFragment.this;
        private static final int QUESTIONNAIRE = 0;
        private static final int QUESTIONNAIRE_COMPLETED = 1;
        private final ArrayList<Questionnaire> questionnaires;

        public QuestionnaireAdapter(ArrayList<Questionnaire> questionnaires) {
            this.questionnaires = questionnaires;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            // Inflates with the application context instead of the parent's context.
            LayoutInflater inflater = LayoutInflater.from(DwApplication.getApplication());

            // Any view type other than QUESTIONNAIRE gets the completed card, which matches the
            // two values getItemViewType returns.
            if (viewType == QUESTIONNAIRE) {
                view = inflater.inflate(R.layout.card_questionnaire, parent, false);
                return new QuestionnaireViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.card_questionnaire_completed, parent, false);
                return new QuestionnaireCompletedViewHolder(view);
            }
        }

        public class QuestionnaireViewHolder extends RecyclerView.ViewHolder {

            private final ImageView questionnaireIcon;
            private final TextView questionnaireTitle;
            private final TextView questionnaireContent;
            private final TextView takeQuestionnaire;

            public QuestionnaireViewHolder(View itemView) {
                super(itemView);
                questionnaireIcon = (ImageView) itemView.findViewById(R.id.questionnaire_icon);
                questionnaireTitle = (TextView) itemView.findViewById(R.id.questionnaire_title);
                questionnaireContent = (TextView) itemView.findViewById(R.id.questionnaire_content);
                takeQuestionnaire = (TextView) itemView.findViewById(R.id.take_questionnaire);
            }
        }

        public class QuestionnaireCompletedViewHolder extends RecyclerView.ViewHolder {

            private final ImageView questionnaireIcon;
            private final TextView questionnaireTitle;
            private final TextView viewResult;
            private final TextView nextQuestionnaireDate;
            private final TextView completedTitle;

            public QuestionnaireCompletedViewHolder(View itemView) {
                super(itemView);
                questionnaireIcon = (ImageView) itemView.findViewById(R.id.questionnaire_icon);
                questionnaireTitle = (TextView) itemView.findViewById(R.id.questionnaire_title);
                viewResult = (TextView) itemView.findViewById(R.id.view_result);
                nextQuestionnaireDate = (TextView) itemView.findViewById(R.id.next_questionnaire_date);
                completedTitle = (TextView) itemView.findViewById(R.id.completed_title);
            }
        }

        @Override
        public int getItemViewType(int position) {

            // This check must agree with the one in onBindViewHolder, because the holder casts
            // there depend on it.
            if (questionnaires.get(position).completed) {
                return QUESTIONNAIRE_COMPLETED;
            } else {
                return QUESTIONNAIRE;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Returns early for a null entry, leaving the recycled holder's previous content as it
            // is.
            Questionnaire questionnaire = questionnaires.get(position);

            if (questionnaire == null) {
                return;
            }

            // The cast is valid only because getItemViewType used the same completed flag when the
            // holder was created.
            if (!questionnaire.completed) {
                QuestionnaireViewHolder questionnaireHolder = (QuestionnaireViewHolder) holder;
                questionnaireHolder.takeQuestionnaire.setText(
                        DwApplication.getApplication().getLocalizedContext().getString(R.string.get_started));

                if(questionnaire.fakeVideo) {
                    //Placeholder card for a video assessment that is not available yet
                    questionnaireHolder.questionnaireTitle.setText(DwApplication.getApplication().getLocalizedContext().getString(R.string.online_video_coming_soon));
                    questionnaireHolder.questionnaireContent.setText(DwApplication.getApplication().getLocalizedContext().getString(R.string.online_video_coming_soon_message));
                    // Holders are recycled, so the placeholder hides the start text here and a
                    // real questionnaire makes it visible again below. Without that, a reused card
                    // could show the wrong state.
                    questionnaireHolder.takeQuestionnaire.setVisibility(View.GONE);
                    questionnaireHolder.questionnaireIcon.setImageResource(R.drawable.ic_online_video);
                } else {
                    questionnaireHolder.questionnaireTitle.setText(questionnaire.name);
                    questionnaireHolder.questionnaireContent.setText(questionnaire.body);
                    questionnaireHolder.takeQuestionnaire.setVisibility(View.VISIBLE);
                    // The listener receives the adapter and the questionnaire.
                    questionnaireHolder.takeQuestionnaire.setOnClickListener(new QuestionnaireLoadClickListener(this, questionnaire));
                    questionnaireHolder.questionnaireIcon.setImageResource(
                            questionnaire.hasVideo ? R.drawable.ic_online_video : R.drawable.ic_questionnaire);
                }

            } else {
                QuestionnaireCompletedViewHolder questionnaireHolder = (QuestionnaireCompletedViewHolder) holder;
                questionnaireHolder.completedTitle.setText(DwApplication
                                .getApplication().getLocalizedContext().getString(R.string.completed));
                questionnaireHolder.questionnaireTitle.setText(questionnaire.name);
                questionnaireHolder.viewResult.setText(
                        DwApplication.getApplication().getLocalizedContext().getString(R.string.view_result));
                // Completed cards offer a view-result action in place of the start action.
                questionnaireHolder.viewResult.setOnClickListener(new QuestionnaireFinishClickListener(this, questionnaire));

                questionnaireHolder.questionnaireIcon
                        .setImageResource(questionnaire.hasVideo ? R.drawable.ic_online_video_completed :
                                 R.drawable.ic_quesionnaire_completed);

                // On completed cards the body text fills the next-date field.
                questionnaireHolder.nextQuestionnaireDate.setText(questionnaire.body);
            }


        }

        @Override
        public int getItemCount() {
            return questionnaires == null ? 0 : questionnaires.size();
        }
    }


    public final void loadQuestionnaire(int questionnaireCd) {
        // The progress bar is looked up on each call.
        ProgressBar progressBar = (ProgressBar) mFragmentView.findViewById(R.id.progress);

        lanteTraApiService.getNewQuestionnaire(questionnaireCd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Questionnaire>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Adding the disposable here lets onDestroyView cancel the load. The
                        // spinner shows as soon as the request is subscribed.
                        loadDisposables.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(Questionnaire questionnaire) {
                        // Each emitted questionnaire opens an OnlineQuestionnaireFragment, tagged
                        // with that class's simple name.
                        mActivity.showFragment(OnlineQuestionnaireFragment.class.getSimpleName(), OnlineQuestionnaireFragment.newInstance(questionnaire));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors only hide the spinner and are not reported to the user.
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

}
