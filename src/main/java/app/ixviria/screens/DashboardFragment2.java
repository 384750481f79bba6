package app.ixviria.screens;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.dashboard.cards.LatestRewardCard;
import app.dashboard.cards.LocationPermissionCardManager;
import app.dashboard.cards.OrderSensorCard;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.DrivingPointsInfo;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.RateAppFragmentDialog;
import com.talvario.ixviria.cards.DrivingPointsCardManager;
import com.talvario.ixviria.cards.PermissionCardManager;
import com.talvario.ixviria.ui.VitalityDashboardFragment;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import com.squareup.otto.Subscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

public class DashboardFragment2 extends VitalityDashboardFragment {
    public PassThruRequester passThruRequester;
    public TripListSubscriber busSubscriber;
    public DrivingPointsCardManager drivingPointsCardManager = new DrivingPointsCardManager();
    public Disposable requestDisposable = null;
    public LatestRewardCard travelAwardsCard = new LatestRewardCard();
    /**
     * The dashboard's action menu (a floating menu in the original layout). The za dashboard
     * layout has no menu view, so view stays null and hiding changes nothing on screen.
     */
    public ActionMenu actionMenu = new ActionMenu();

    public static class ActionMenu {
        public View view;

        public void hide(boolean animate) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public PermissionCardManager getPermissionCardManager() {
        // Each call builds a new manager and also stores it in the field, replacing the previous
        // one.
        return permissionCardManager = new LocationPermissionCardManager(mActivity, mFragmentView, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The endpoint is per user, for example "/api/v1/didriverpoints/42" for user id 42.
        final String endpoint = "/api/v1/didriverpoints/" + mUserManager.getUserID() ;

        // Only onNext acts; errors and completion are dropped, so a failed request leaves the card
        // unchanged.
        Observer<DrivingPointsInfo> observer = new Observer<DrivingPointsInfo>() {
            @Override
            public void onSubscribe(Disposable b) {
            }
            @Override
            public void onNext(DrivingPointsInfo info) {
                drivingPointsCardManager.updateView(info);
            }
            @Override
            public void onError(Throwable t) {
            }
            @Override
            public void onComplete() {
            }
        };

        // Disposes any request still running before a new one starts.
        if ((requestDisposable != null) && !requestDisposable.isDisposed()) requestDisposable.dispose();
        passThruRequester = new PassThruRequester(DwApplication.getApplication());
        passThruRequester.get(endpoint, (Map<String, String>) null, (Map<String, String>) null)
                .doOnSubscribe(new SubscriptionSetter(this))
                .subscribeOn(Schedulers.io())
                .map(DrivingPointsParser.INSTANCE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

        // if running on sdk >= 29 and any of the location permissions is denied, tell the user
        if ((Build.VERSION.SDK_INT >= 29)
                && ((ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED))
        ) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(R.string.dialog_location_10_title);
            dialog.setMessage(getString(R.string.dialog_location_10_message));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new LocationPermissionDialogClickListener(this));
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onResume registers it.
        busSubscriber = new TripListSubscriber();
    }

    @Override
    public void onDestroy() {
        if ((requestDisposable != null) && !requestDisposable.isDisposed()) requestDisposable.dispose();
        super.onDestroy();
    }

    /**
     * Unregister from the bus to stop receiving service broadcasts (trip list)
     */
    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with register in onResume, so the subscriber is never registered twice
        // or left registered while paused.
        BusProvider.getInstance().unregister(busSubscriber);
    }

    /**
     * Register on the bus to receive service broadcasts (trip list)
     */
    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(busSubscriber);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFragmentView.findViewById(R.id.fragment_avis_dashboard_score).setVisibility(View.GONE);

        // Errors are only printed; the dashboard still shows without the result.
        lanteTraApiService.loadEndProgram(new Object(), getString(R.string.load_end_program))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        new DriverTypeHandler(this),
                        Throwable::printStackTrace,
                        Functions.EMPTY_ACTION,
                        Functions.emptyConsumer()
                );
    }

    @Override
    public void registerDashboardCardManagers() {
        super.registerDashboardCardManagers();
        // This must be the same drivingPointsCardManager instance that onNext updates, or the
        // points never reach the card.
        mDashboardCardMap.put(getString(R.string.card_id_driving_points), drivingPointsCardManager);
        mDashboardCardMap.put(getString(R.string.card_id_order_sensor), new OrderSensorCard());
        mDashboardCardMap.put(getString(R.string.card_id_taw_latest_reward), travelAwardsCard);
    }

    /**
     * Triggered by receiving a trip list event broadcast
     * Prompts the user to rate the app after 2 good trips
     */
    public class TripListSubscriber {
        @Subscribe
        public void onTripListChanged(TripList tripList) {
            // Fewer than two trips can never satisfy the two-good-trips rule.
            if ((tripList == null) || tripList.trips.isEmpty() || (tripList.trips.size() < 2)) return;
            List<ProcessedTripSummary> trips = tripList.trips;
            // sort the trips before taking the first two
            Collections.sort(trips, TripComparator.INSTANCE);
            ProcessedTripSummary first = trips.get(0);
            ProcessedTripSummary second = trips.get(1);
            if ((first.starRating >= DwApp.RATING_HIGH)
                    && (second.starRating >= DwApp.RATING_HIGH)) {  // if 2 good trips were detected

                final int CHECK_PERIOD_FRACTION = 3;

                //Checking if app rating is enabled in the remote config
                final boolean isEnable = mFirebaseRemoteConfig.getBoolean("is_enabled_app_rating");
                // rating period in days from the remote config, 0 if it is not set
                // Falls back to the default; if neither is set the period becomes 0.
                final long remoteNumberOfDays = mFirebaseRemoteConfig.getLong("request_rating_period");
                // Long arithmetic, so no int overflow. Example: 30 days gives 2,592,000,000 ms,
                // and a third of that is 864,000,000 ms, which is 10 days. With 0 days every
                // positive elapsed time passes both checks.
                final long numberOfDays = remoteNumberOfDays * 1000 * 60 * 60 * 24; //in milliseconds

                if (getResources().getBoolean(R.bool.enableRateApp)) {
                    // A received push skips both the period check and isEnable.
                    if (spService.isRateAppPushReceived()) { // if a RATE_APP push was received, we go
                        showRatingPrompt();
                    } else {
                        final long previousTimestamp = spService.getLastRateDialogShown();
                        final long lastRatedTimestamp = spService.getLastAppRated();
                        // One timestamp is read and used for both comparisons.
                        final long now = System.currentTimeMillis();
                        // show the rate app dialog at most once per period after last rate (or no rating yet)
                        if (((now - lastRatedTimestamp) > numberOfDays)) {
                            // and not more often than once every third of the period
                            if (((now - previousTimestamp) > (numberOfDays / CHECK_PERIOD_FRACTION)) && isEnable) {
                                showRatingPrompt();
                            }
                        }
                    }
                }
            }
        }
    }

    public final void showRatingPrompt() {
        // The time is taken before the asynchronous review request and handed to its listener.
        long now = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= 21) {
            // on sdk >= 21 request the review flow from the manager
            final ReviewManager manager = ReviewManagerFactory.create(this.mActivity);
            manager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(this, manager, now));
        } else {
            // fallback for older devices
            final RateAppFragmentDialog rateAppDialog = new RateAppFragmentDialog();
            rateAppDialog.show(getChildFragmentManager(), "RateApp");
            // Only this branch clears the push flag right away, once the dialog has been shown.
            spService.rateAppPushReceived(false); // consume the prompted event
        }
    }
}
