/*
 * Shows the user's driving-program dashboard: a status name, a point total, a message about the
 * next status, and a list of weekly scores. Once both the view and the activity exist, loadData
 * starts two independent background requests, and each applies its result on the main thread. The
 * dashboard request fills the status card, and the history request fills the weekly list. If the
 * dashboard request fails, a retry screen is swapped in, and its retry callback re-runs both
 * requests.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.WeeklyDriverScoresPlanHolderAdapter;
import com.talvario.ixviria.api.model.DrivePointsResponse;
import com.talvario.ixviria.api.request.DrivingAppRequest;
import com.talvario.ixviria.api.response.DrivingAppResponse;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.nointernet.NoInternetConnectionFragment;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;
import com.talvario.ixviria.util.CommonUtils;

import app.ui.handlers.DriveOrderSensorsPlanHolderClickListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DriveFragmentPlanHolder extends DwFragment implements NoInternetConnectionFragment.RetryListener {

    public static final String TAG = "DriveFragmentPlanHolder";
    private TextView status;
    private TextView points;
    private TextView drivingAppMessage;
    private FrameLayout infoLayout;

    /**
     * Status codes compared against programStatusCd in fillDashboard; any other code leaves the
     * status image and card background as they were.
     */
    private static final int BRONZE = 1;
    private static final int SILVER = 2;
    private static final int GOLD = 3;
    private static final int PLATINUM = 4;

    private RecyclerView additionalDriversRecyclerView;
    private WeeklyDriverScoresPlanHolderAdapter weeklyDriverScoresPlanHolderAdapter;
    private ImageView statusImage;

    /**
     * Created in onCreate, cleared when the view is destroyed and disposed in onDestroy. Both
     * requests add their subscriptions here.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Formats the request date as year-month-day with US digits, so the text sent does not change
     * with the device locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static DriveFragmentPlanHolder newInstance() {
        return new DriveFragmentPlanHolder();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        compositeDisposable = new CompositeDisposable();
        mLayoutResId = R.layout.fragment_drive_plan_holder;
        mTitleResId = R.string.tawuniya_drive;
        mScreen = AppAnalyticsScreenCustom.TAWUNIYA_DRIVE;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusImage = mFragmentView.findViewById(R.id.status_image);
        drivingAppMessage = mFragmentView.findViewById(R.id.driving_app_message);
        status = mFragmentView.findViewById(R.id.status);
        points = mFragmentView.findViewById(R.id.points);
        infoLayout = mFragmentView.findViewById(R.id.info_layout);
        // The adapter must be attached here, before onActivityCreated calls loadData, because the
        // history result is pushed straight into it.
        setWeeklyAdapter();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    /**
     * Asks for the dashboard as of the first day of the current month: whatever today's day is, it
     * is reset to 1 before formatting, so the sent date always ends in -01.
     */
    private void loadDrivingApp() {
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        lanteTraApiService.loadDrivingAppDashboard(
                new DrivingAppRequest(sdf.format(cal.getTime())), getString(R.string.driving_app))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<DrivingAppResponse>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        compositeDisposable.add(disposable);
                    }

                    @Override
                    public void onNext(DrivingAppResponse response) {
                        if (response != null) {
                            fillDashboard(response);
                        } else {
                            setDefaultData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The child manager keeps the error screen inside this fragment's
                        // container. commitAllowingStateLoss lets the swap go through even if
                        // state was already saved, since the error can arrive after the fragment
                        // stops but before its view is destroyed.
                        FragmentManager childFragmentManager = getChildFragmentManager();
                        FragmentTransaction transaction = childFragmentManager.beginTransaction();
                        transaction.replace(R.id.tawuniya_drive_container,
                                NoInternetConnectionFragment.newInstance(R.drawable.icn_loading_rewards_error),
                                "NoInternetConnectionFragment");
                        transaction.commitAllowingStateLoss();
                    }

                    @Override
                    public void onComplete() {
                        // The card is revealed only on success; after an error it keeps the
                        // visibility the layout gives it.
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Fallback for a null response or an empty status description: bronze text and image, a dash
     * for points, and the next-status message built from the fixed number 300 and the silver
     * status name, passed through CommonUtils.replaceArabicDigits.
     */
    private void setDefaultData() {
        status.setText(R.string.status_bronze);
        points.setText("-");
        statusImage.setImageResource(R.drawable.status_bronze);
        drivingAppMessage.setText(CommonUtils.replaceArabicDigits(getString(R.string.driving_app_message, 300, getString(R.string.status_silver))));
        infoLayout.setBackgroundResource(R.drawable.driving_status_points_background_blue);
    }

    /**
     * An empty programStatusDescr counts as no status and takes the default path. Otherwise the
     * message, status text and formatted point total come from the response, and the status code
     * picks the image and card background.
     */
    private void fillDashboard(DrivingAppResponse response) {
        statusImage = mFragmentView.findViewById(R.id.status_image);
        drivingAppMessage = mFragmentView.findViewById(R.id.driving_app_message);
        status = mFragmentView.findViewById(R.id.status);
        points = mFragmentView.findViewById(R.id.points);
        infoLayout = mFragmentView.findViewById(R.id.info_layout);
        if (!TextUtils.isEmpty(response.programStatusDescr)) {
            drivingAppMessage.setText(CommonUtils.replaceArabicDigits(getString(R.string.driving_app_message,
                    response.pointsToNextStatus, response.nextStatusDescr)));
            status.setText(response.programStatusDescr);
            points.setText(mActivity.getString(R.string.number, response.currVitaDrivePts));
            switch (response.programStatusCd) {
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
                // For platinum, the fixed message overwrites the next-status text set above.
                case PLATINUM:
                    statusImage.setImageResource(R.drawable.status_platinum);
                    infoLayout.setBackgroundResource(R.drawable.driving_status_points_background_platinum);
                    drivingAppMessage.setText(R.string.status_message_platinum);
                    break;
            }
        } else {
            setDefaultData();
        }

        // Runs on both paths after the status styling, so its grey styling overrides the status
        // colours for users who are not tag users.
        initPhoneOnlyLayout();
    }

    /**
     * Tag users keep the coloured card. Everyone else gets the phone-only section with the
     * order-sensors action, grey card and info backgrounds, subheading-coloured text, and a status
     * image turned grey by a colour matrix with saturation 0.
     */
    private void initPhoneOnlyLayout() {
        if (mModel.getAccountManager().isTagUser()) {
            return;
        }

        mFragmentView.findViewById(R.id.phoneOnlyLayout).setVisibility(View.VISIBLE);
        mFragmentView.findViewById(R.id.orderSensors)
                .setOnClickListener(new DriveOrderSensorsPlanHolderClickListener(this));
        mFragmentView.findViewById(R.id.cardInfoLayout).setBackground(getResources().getDrawable(R.drawable.light_gray_rounded_rectangle));
        infoLayout.setBackgroundResource(R.drawable.light_gray_rounded_rectangle);
        status.setTextColor(getResources().getColor(R.color.subheading));
        points.setTextColor(getResources().getColor(R.color.subheading));
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        statusImage.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    @Override
    public void onDestroyView() {
        // Uses clear, not dispose, so the same container can take the requests of a recreated
        // view. Clearing before super stops pending results from touching views being torn down.
        compositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null) {
            // A disposed container rejects later additions, so it is also set to null here.
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
    }

    /**
     * Sets up the weekly list with vertical dividers and an initially empty adapter that
     * loadDrivingHistoryPoints fills later.
     */
    private void setWeeklyAdapter() {
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(requireContext(),
                DividerItemDecoration.VERTICAL);
        additionalDriversRecyclerView = mFragmentView.findViewById(R.id.points_rv);
        additionalDriversRecyclerView.addItemDecoration(dividerDecoration);
        weeklyDriverScoresPlanHolderAdapter = new com.talvario.ixviria.adapters.WeeklyDriverScoresPlanHolderAdapter();
        additionalDriversRecyclerView.setAdapter(weeklyDriverScoresPlanHolderAdapter);
    }

    @Override
    public void retry() {
        removeLoadingErrorFragment();
        loadData();
    }

    /**
     * The two requests run in parallel and neither waits for the other; only the dashboard request
     * shows the error screen when it fails.
     */
    public void loadData() {
        loadDrivingApp();
        loadDrivingHistoryPoints();
    }

    /**
     * A non-empty week list goes to the adapter and shows the list; an empty one shows the empty
     * label instead. The progress bar is hidden on completion or error, so after a failure neither
     * the list nor the empty label appears.
     */
    public void loadDrivingHistoryPoints() {
        ProgressBar progressBar = mFragmentView.findViewById(R.id.points_progress);
        final View emptyTextView = mFragmentView.findViewById(R.id.empty_points);
        lanteTraApiService.getPointsHistory()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<com.talvario.ixviria.api.model.DrivePointsResponse>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        compositeDisposable.add(disposable);
                    }

                    @Override
                    public void onNext(com.talvario.ixviria.api.model.DrivePointsResponse response) {
                        if (response.getWeeks().size() > 0) {
                            weeklyDriverScoresPlanHolderAdapter.setWeeklyDriverScores(response.getWeeks());
                            additionalDriversRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
    }
}
