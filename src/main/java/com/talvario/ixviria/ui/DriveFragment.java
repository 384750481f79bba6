/*
 * Builds the driving-program screen from several independent network calls, each subscribed on the
 * io scheduler, delivered on the main thread and held in one CompositeDisposable. Questionnaires
 * and one of two points lists load once the view exists. The driver type string chooses between
 * the weekly-score adapter and the plan-holder adapter, along with the request that feeds it. The
 * dashboard card (tier, points, next-tier message) loads once the activity is created. A failed
 * dashboard request swaps in a no-internet child fragment whose retry callback reruns every load.
 */
package com.talvario.ixviria.ui;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.WeeklyDriverScoresAdapter;
import com.talvario.ixviria.adapters.WeeklyDriverScoresPlanHolderAdapter;
import com.talvario.ixviria.api.model.DrivePointsResponse;
import com.talvario.ixviria.api.model.Questionnaire;
import com.talvario.ixviria.api.model.WeeklyDriverScore;
import com.talvario.ixviria.api.request.DrivingAppRequest;
import com.talvario.ixviria.api.response.DrivingAppResponse;
import com.talvario.ixviria.api.response.WeeklyDriverScoreResponse;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.nointernet.NoInternetConnectionFragment;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;
import com.talvario.ixviria.util.CommonUtils;

import app.ui.handlers.DriveOnlineAssessmentsClickListener;
import app.ui.handlers.DriveOrderSensorsClickListener;
import app.ui.handlers.WeeklyScoreDateComparator;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements RetryListener so the no-internet fragment placed by loadDrivingApp's error path can
 * call retry() on this fragment.
 */
public class DriveFragment extends DwFragment implements NoInternetConnectionFragment.RetryListener {

    public static final String TAG = DriveFragment.class.getSimpleName();
    /**
     * Formats the request date for the dashboard call; Locale.US keeps the digits ASCII whatever
     * the device locale is.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private FrameLayout infoLayout;
    private TextView drivingAppMessage;
    private TextView status;
    private TextView points;
    private ImageView statusImage;

    private TextView onlineAssessmentsMessageView;
    private TextView onlineAssessmentsSubtitleView;
    private CompositeDisposable compositeDisposable;
    /**
     * Tier codes matched against programStatusCd in fillDashboard; any other code leaves the
     * status image and card background as they were.
     */
    private static final int BRONZE = 1;
    private static final int SILVER = 2;
    private static final int GOLD = 3;
    private static final int PLATINUM = 4;

    private RecyclerView additionalDriversRecyclerView;
    private WeeklyDriverScoresAdapter weeklyDriverScoresAdapter;
    private WeeklyDriverScoresPlanHolderAdapter weeklyDriverScoresPlanHolderAdapter;
    private View pointsLayout;

    /**
     * Fixed lengths in milliseconds: 86,400,000 for a day and 604,800,000 for a week, used to step
     * back through the weekly gaps.
     */
    private static long day = 24 * 60 * 60 * 1000;
    private static long week = 7 * day;

    /**
     * Looks the card views up again, then fills them from the response when it carries a tier
     * description. The next-tier message uses pointsToNextStatus and nextStatusDescr, with Arabic
     * digits replaced.
     */
    private void fillDashboard(DrivingAppResponse drivingAppResponse) {

        statusImage = mFragmentView.findViewById(R.id.status_image);
        drivingAppMessage = mFragmentView.findViewById(R.id.driving_app_message);
        status = mFragmentView.findViewById(R.id.status);
        points = mFragmentView.findViewById(R.id.points);
        infoLayout = mFragmentView.findViewById(R.id.info_layout);

        // An empty tier description is treated as having no program data, and the placeholder
        // bronze card is shown instead.
        if (!TextUtils.isEmpty(drivingAppResponse.programStatusDescr)) {
            drivingAppMessage.setText(CommonUtils.replaceArabicDigits(getString(R.string.driving_app_message, drivingAppResponse.pointsToNextStatus, drivingAppResponse.nextStatusDescr)));
            status.setText(drivingAppResponse.programStatusDescr);
            this.points.setText(mActivity.getString(R.string.number, drivingAppResponse.currVitaDrivePts));

            switch (drivingAppResponse.programStatusCd) {
                case BRONZE:
                    statusImage.setImageResource(R.drawable.status_bronze);
                    infoLayout.setBackgroundResource(R.drawable.driving_status_points_background_bronze);
                    break;
                case SILVER:
                    statusImage.setImageResource(R.drawable.status_silver);
                    infoLayout.setBackgroundResource(R.drawable.driving_status_points_background_silver);
                    break;
                case GOLD:
                    statusImage.setImageResource(R.drawable.status_gold);
                    infoLayout.setBackgroundResource(R.drawable.driving_status_points_background_gold);
                    break;
                case PLATINUM:
                    statusImage.setImageResource(R.drawable.status_platinum);
                    infoLayout.setBackgroundResource(R.drawable.driving_status_points_background_platinum);
                    // Platinum overwrites the next-tier text set above with its own message.
                    drivingAppMessage.setText(R.string.status_message_platinum);
                    break;
            }

        } else {
            setDefaultData();
        }
        // Runs after the tier styling, so for users who are not tag users its grey background
        // replaces the tier background set above.
        initPhoneOnlyLayout();
    }

    /**
     * Placeholder card: bronze status, "-" for points, and a message naming 300 points to silver,
     * on the blue background.
     */
    private void setDefaultData() {
        status.setText(R.string.status_bronze);
        points.setText("-");
        statusImage.setImageResource(R.drawable.status_bronze);
        drivingAppMessage.setText(CommonUtils.replaceArabicDigits(getString(R.string.driving_app_message, 300, getString(R.string.status_silver))));
        infoLayout.setBackgroundResource(R.drawable.driving_status_points_background_blue);
    }

    /**
     * Returns early for tag users. Otherwise it shows the phone-only section, wires the
     * order-sensors button and greys out the card.
     */
    private void initPhoneOnlyLayout() {
        boolean tagUser = mModel.getAccountManager().isTagUser();
        if (tagUser) return;

        mFragmentView.findViewById(R.id.phoneOnlyLayout).setVisibility(View.VISIBLE);
        mFragmentView.findViewById(R.id.orderSensors).setOnClickListener(new DriveOrderSensorsClickListener(this));

        mFragmentView.findViewById(R.id.cardInfoLayout).setBackground(getResources().getDrawable(R.drawable.light_gray_rounded_rectangle));
        infoLayout.setBackgroundResource(R.drawable.light_gray_rounded_rectangle);
        status.setTextColor(getResources().getColor(R.color.subheading));
        points.setTextColor(getResources().getColor(R.color.subheading));
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns the colour matrix into a greyscale filter, so the tier badge loses
        // its colour.
        cm.setSaturation(0);
        statusImage.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * The request date is always the first day of the current month. Any day in a month yields the
     * 1st of that month, formatted as yyyy-MM-dd by sdf.
     */
    private void loadDrivingApp() {
        Calendar cc = Calendar.getInstance();
        cc.setTime(new Date());
        cc.set(Calendar.DAY_OF_MONTH, 1);

        Observable<DrivingAppResponse> historicalTripsObservable = lanteTraApiService.loadDrivingAppDashboard(new DrivingAppRequest(sdf.format(cc.getTime())), getString(R.string.driving_app));
        historicalTripsObservable
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DrivingAppResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDestroyView can cancel the request before its callbacks touch views
                // that are gone.
                compositeDisposable.add(d);
            }

            @Override
            public void onNext(DrivingAppResponse drivingAppResponse) {
                // A null response falls back to the placeholder card instead of reading its
                // fields.
                if (drivingAppResponse != null) {
                    fillDashboard(drivingAppResponse);
                } else {
                    setDefaultData();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // Replaces the dashboard container with the error screen, whose retry button calls
                // back into retry().
                transaction.replace(R.id.tawuniya_drive_container, NoInternetConnectionFragment.newInstance(R.drawable.icn_loading_rewards_error), "NoInternetConnectionFragment");
                // commitAllowingStateLoss keeps the commit from throwing if the error arrives
                // after the fragment's state has been saved.
                transaction.commitAllowingStateLoss();
            }

            @Override
            public void onComplete() {
                // The card is made visible only on completion; onError does not touch it.
                infoLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadOnlineAssessments() {
        DriveFragment fragment = this;
        // Questionnaire errors are only printed, so the assessment texts keep whatever the layout
        // set.
        Disposable subscribe = lanteTraApiService.getQuestionnaires().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fragment::fillQuestionnaires, Throwable::printStackTrace,
                        Functions.EMPTY_ACTION, Functions.emptyConsumer());

        compositeDisposable.add(subscribe);
    }

    private void loadWeeklyScores() {
        ProgressBar progress = mFragmentView.findViewById(R.id.points_progress);
        View emptyTextView = mFragmentView.findViewById(R.id.empty_points);

        Observable<WeeklyDriverScoreResponse> historicalTripsObservable = lanteTraApiService.loadWeeklyDriverScores(getString(R.string.load_weekly_points));
        historicalTripsObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WeeklyDriverScoreResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                compositeDisposable.add(d);
                // Resets the empty view and shows the spinner at subscribe time, so a retry starts
                // from a clean state.
                emptyTextView.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(WeeklyDriverScoreResponse weeklyDriverScoreResponse) {
                List<WeeklyDriverScore> points = weeklyDriverScoreResponse.result;

                if (points != null && points.size() > 0) {
                    // Copies the result because getWeeklyDriverScore sorts its argument in place.
                    ArrayList<WeeklyDriverScore> list = new ArrayList<>(weeklyDriverScoreResponse.result);
                    weeklyDriverScoresAdapter.setWeeklyDriverScores(getWeeklyDriverScore(list));

                    pointsLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                emptyTextView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                // On error the list area is hidden and only the empty message remains.
                pointsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                progress.setVisibility(View.GONE);
            }
        });
    }

    // Sorts the scores and inserts empty entries for the weeks missing between consecutive cycles.
    private ArrayList<WeeklyDriverScore> getWeeklyDriverScore(ArrayList<WeeklyDriverScore> list) {

        // A single entry is returned unsorted and without filler weeks. The caller never passes an
        // empty list.
        if (list.size() == 1) return list;

        Collections.sort(list, WeeklyScoreDateComparator.instance);

        ArrayList<WeeklyDriverScore> result = new ArrayList<>();
        int i = -1;
        Date current;
        Date next;

        // i starts at -1, so the first pass measures the gap between now and the first entry's end
        // date. The loop stops once the last entry has been added.
        while (i < list.size()) {
            if (i == list.size() - 1) break;
            if (i == -1) current = new Date();
            else
                current = list.get(i).cycleStartDate;

            // Gaps are filled only while each next end date lies more than a week before current,
            // so the walk goes from the newest week back to the oldest.
            next = list.get(++i).cycleEndDate;

            // Example in days: now=30 and entry end=10. 23>10 adds a filler week 23–29 and moves
            // current to 23. 16>10 adds 16–22 and moves current to 16. 9>10 stops, and the entry
            // itself is added.
            while ((current.getTime() - week) > next.getTime()) {
                WeeklyDriverScore item = getItem(current, next);
                current = new Date(current.getTime() - week);

                if (item != null)
                    result.add(item);
            }

            result.add(list.get(i));
        }

        return result;
    }

    /**
     * Builds a filler week ending one day before current and starting a week before it, e.g.
     * current=30 gives 23–29. It returns null when next is not before current.
     */
    private WeeklyDriverScore getItem(Date current, Date next) {
        if (next.before(current)) {
            WeeklyDriverScore item = new WeeklyDriverScore();
            item.cycleEndDate = new Date(current.getTime() - day);
            item.cycleStartDate = new Date(current.getTime() - week);
            return item;
        }
        return null;
    }

    /**
     * completedAll stays true unless some questionnaire is incomplete. completedPoints takes the
     * body of the last completed one in list order. A null or empty list counts as all completed,
     * with empty points text.
     */
    private void fillQuestionnaires(List<Questionnaire> questionnaires) {
        boolean completedAll = true;
        String completedPoints = "";

        if (questionnaires != null && questionnaires.size() > 0) {
            for (Questionnaire questionnaire : questionnaires) {
                if (!questionnaire.completed) {
                    completedAll = false;
                } else {
                    completedPoints = questionnaire.body;
                }
            }
        }

        if (completedAll) {
            // Strings come from the application's localized context rather than the fragment's own
            // resources.
            onlineAssessmentsSubtitleView.setText(DwApplication.getApplication().getLocalizedContext().getString(R.string.completed_assessments));
            onlineAssessmentsMessageView.setText(CommonUtils.replaceArabicDigits(DwApplication.getApplication().getLocalizedContext().getString(R.string.completed_assessments_message, completedPoints)));
        } else {
            onlineAssessmentsSubtitleView.setText(DwApplication.getApplication().getLocalizedContext().getString(R.string.outstanding_assessments));
            onlineAssessmentsMessageView.setText(DwApplication.getApplication().getLocalizedContext().getString(R.string.online_assessments_text));
        }
    }

    public static DriveFragment newInstance() {
        return new DriveFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so the card views used by fillDashboard and setDefaultData are
        // already looked up.
        loadDrivingApp();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request adds its subscription here; all are cleared when the view is destroyed
        // and disposed together in onDestroy.
        compositeDisposable = new CompositeDisposable();
        mLayoutResId = R.layout.fragment_drive;
        mTitleResId = R.string.tawuniya_drive;
        mScreen = AppAnalyticsScreenCustom.TAWUNIYA_DRIVE;
    }

    @Override
    public void onDestroyView() {
        if (compositeDisposable != null) {
            // clear() cancels in-flight requests but leaves the container usable if the view is
            // created again. dispose() in onDestroy ends it for good.
            compositeDisposable.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusImage = mFragmentView.findViewById(R.id.status_image);
        drivingAppMessage = mFragmentView.findViewById(R.id.driving_app_message);
        status = mFragmentView.findViewById(R.id.status);
        points = mFragmentView.findViewById(R.id.points);
        infoLayout = mFragmentView.findViewById(R.id.info_layout);
        onlineAssessmentsMessageView = mFragmentView.findViewById(R.id.online_assessments_message);
        onlineAssessmentsSubtitleView = mFragmentView.findViewById(R.id.online_assessments_subtitle);
        pointsLayout = mFragmentView.findViewById(R.id.points_rv_layout);

        mFragmentView.findViewById(R.id.view_online_assessments).setOnClickListener(new DriveOnlineAssessmentsClickListener(this));

        // Exact string match on the driver type; a null driver type would throw here.
        boolean showPointBlurb = spService.getDriverType().equals("PLANHOLDER_AND_PRIMARY_DRIVER");
        mFragmentView.findViewById(R.id.points_blurb).setVisibility(showPointBlurb ? View.VISIBLE : View.GONE);

        loadOnlineAssessments();

        if (spService.getDriverType().equals("PLANHOLDER_AND_PRIMARY_DRIVER")) {
            // The adapter must be set up before its load starts, because that load's onNext writes
            // into this adapter.
            setWeeklyAdapterForPH_PD();

            loadDrivingHistoryPoints();
        } else {
            setWeeklyAdapter();

            loadWeeklyScores();
        }
    }

    /**
     * Each call adds another divider decoration to the same RecyclerView, so it is run once per
     * created view.
     */
    private void setWeeklyAdapter() {
        DividerItemDecoration itemDecor = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);

        additionalDriversRecyclerView = mFragmentView.findViewById(R.id.points_rv);
        additionalDriversRecyclerView.addItemDecoration(itemDecor);

        weeklyDriverScoresAdapter = new WeeklyDriverScoresAdapter();
        additionalDriversRecyclerView.setAdapter(weeklyDriverScoresAdapter);
    }

    private void setWeeklyAdapterForPH_PD() {
        DividerItemDecoration itemDecor = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);

        additionalDriversRecyclerView = mFragmentView.findViewById(R.id.points_rv);
        additionalDriversRecyclerView.addItemDecoration(itemDecor);

        weeklyDriverScoresPlanHolderAdapter = new WeeklyDriverScoresPlanHolderAdapter();
        additionalDriversRecyclerView.setAdapter(weeklyDriverScoresPlanHolderAdapter);
    }

    /**
     * Unlike loadWeeklyScores, this neither shows the spinner at subscribe nor shows the empty
     * view on error. getWeeks() must be non-null for onNext.
     */
    public void loadDrivingHistoryPoints() {
        ProgressBar progress = mFragmentView.findViewById(R.id.points_progress);
        View emptyTextView = mFragmentView.findViewById(R.id.empty_points);

        lanteTraApiService.getPointsHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DrivePointsResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(DrivePointsResponse response) {
                        if (response.getWeeks().size() > 0) {
                            weeklyDriverScoresPlanHolderAdapter.setWeeklyDriverScores(response.getWeeks());
                            pointsLayout.setVisibility(View.VISIBLE);
                        } else
                            emptyTextView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        progress.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onComplete() {
                        progress.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void retry() {
        // Removes the error screen first, so the reloaded content is visible again.
        removeLoadingErrorFragment();

        loadOnlineAssessments();
        // Reload the points list that matches the adapter set up for this driver type.
        if (spService.getDriverType().equals("PLANHOLDER_AND_PRIMARY_DRIVER")) {
            loadDrivingHistoryPoints();
        } else {
            loadWeeklyScores();
        }
        // The dashboard reloads last; if it fails again, its onError puts the error screen back.
        loadDrivingApp();
    }
}
