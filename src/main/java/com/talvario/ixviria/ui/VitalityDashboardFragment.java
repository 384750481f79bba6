/*
 * Shows the signed-in user's driving score on the dashboard, plus the end date and type of the
 * current program. When the activity is created, two requests start side by side. One resolves the
 * profile, locally or from the network, and fetches the user; the other loads the end-program
 * data. Both write into a score adapter and into the shared spService preferences, and only the
 * end-program subscription is kept, so it can be disposed when the view is torn down. The panic
 * views react to drag and tag-connection callbacks, and the rewards card manager registered here
 * is reloaded once a driver type arrives.
 */
package com.talvario.ixviria.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.AvisDashScoreAdapter;
import com.talvario.ixviria.adapters.DashScoreAdapterIF;
import com.talvario.ixviria.api.NetworkUtils;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.response.EndProgramResponse;
import com.talvario.ixviria.api.response.UserResponse;
import com.talvario.ixviria.api.response.VehiclesResponse;
import com.talvario.ixviria.app.DashboardFragment;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.cards.VitalityActiveRewardsCardManager;
import com.talvario.ixviria.widgets.DragTouchListener;
import com.talvario.ixviria.widgets.TagConnectionStateTextView;
import com.talvario.ixviria.widgets.TimerPanicDialogFragment;
import com.talvario.sdk.AccountManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.QueuedNetworkCallback;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

public class VitalityDashboardFragment extends DashboardFragment
        implements TimerPanicDialogFragment.DialogCancel, DragTouchListener.PanicDragListener,
        TagConnectionStateTextView.TagConnectedCallBack {

    public static final String TAG = "AvisDashboardFragment";

    /**
     * Holds the end-program subscription from loadEndProgram, so onDestroyView can dispose it and
     * no callback touches a dead view.
     */
    private Disposable loadProgramDisposable;

    /**
     * Created in registerDashboardCardManagers and kept here so updateRewardsCard can ask it to
     * reload; while it is still null, updateRewardsCard does nothing.
     */
    private VitalityActiveRewardsCardManager vitalityActiveRewardsCardManager;


    /**
     * Each overload fetches a fresh adapter bound to the current fragment view and hands it the
     * data to render.
     */
    private void fillDashboard(UserResponse vehicle) {
        AvisDashScoreAdapter adapter = (AvisDashScoreAdapter) getDashScoreAdapter();
        adapter.set(vehicle);
    }

    private void fillDashboard(VehiclesResponse.Vehicle vehicle) {
        AvisDashScoreAdapter adapter = (AvisDashScoreAdapter) getDashScoreAdapter();
        adapter.set(vehicle);
    }

    /**
     * Used when the user request fails or no vehicle comes back, so the score area shows its empty
     * state.
     */
    private void fillEmptyDashboard() {
        AvisDashScoreAdapter adapter = (AvisDashScoreAdapter) getDashScoreAdapter();
        adapter.setEmpty();
    }

    /**
     * The string resource is passed to the service together with an empty placeholder body.
     */
    private Observable<EndProgramResponse> getRequest() {
        return lanteTraApiService.loadEndProgram(new Object(), getString(R.string.load_end_program));
    }

    /**
     * The user is delivered to onNext, which fills the dashboard and stores the overall score in
     * spService as an int. A failure clears the dashboard instead.
     */
    final void getUser(long shortUserId) {
        NetworkUtils.getUser(mActivity, shortUserId, new Observer<UserResponse>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(UserResponse t) {
                fillDashboard(t);
                // spService may be unset here, and in that case the score is simply not saved;
                // loadEndProgram is the only place that creates it.
                if (spService != null) {
                    spService.setScore((int) t.overall);
                }
            }

            @Override
            public void onError(Throwable e) {
                fillEmptyDashboard();
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }

        });
    }

    /**
     * Renders only the first vehicle in the list; a null or empty response falls back to the empty
     * dashboard.
     */
    private void getVehicles() {
        NetworkUtils.getVehicles(mActivity, new Observer<VehiclesResponse>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(VehiclesResponse t) {
                if (t != null && t.vehicles.size() > 0) {
                    VehiclesResponse.Vehicle vehicle = t.vehicles.get(0);
                    fillDashboard(t.vehicles.get(0));
                    if (spService != null) {
                        spService.setScore((int) vehicle.score);
                    }
                } else {
                    fillEmptyDashboard();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Reads the cached profile first and calls the network only when it is null. Either way the
     * profile's short user id goes to getUser.
     */
    private void getVehiclesByUser() {
        AccountManager accountManager = mActivity.getModel().getAccountManager();
        accountManager.loadProfile(profile -> {
            if (profile == null) {
                // Delay.NONE asks for the profile at once. The deauthorized, enqueued and skipped
                // callbacks do nothing, so in those cases the dashboard stays as it was.
                accountManager.pullProfile(Delay.NONE, new QueuedNetworkCallback<Profile>() {
                    @Override
                    public void deauthorized(Profile response) {
                    }

                    @Override
                    public void enqueued() {
                    }

                    @Override
                    public void skipped() {
                    }

                    @Override
                    public void post(Profile networkResponse) {
                        if (networkResponse != null) {
                            getUser(networkResponse.shortUserId);
                        }
                    }
                });
            } else {
                getUser(profile.shortUserId);
            }
        });
    }

    /**
     * The request runs on the io scheduler and its result comes back on the main thread, where the
     * adapter and cards are updated. Errors are only printed.
     */
    private void loadEndProgram() {
        loadProgramDisposable = getRequest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                            AvisDashScoreAdapter adapter = (AvisDashScoreAdapter) getDashScoreAdapter();
                            // The end date is handed to the adapter even when the response or its
                            // result is null.
                            adapter.setEndDateProgram(response);
                            if (response != null && response.result != null) {
                                updatePermissionCard(response);
                                // spService is created lazily here if the base class has not set
                                // it, and it then stays set for the later score writes in getUser.
                                if (spService == null) {
                                    spService = SPService.getSPService(DwApplication.getApplication());
                                }
                                spService.setProgramType(response.result.programType);
                                // The rewards card is reloaded only when a driver type is present;
                                // an empty or null driverType leaves the stored value and the card
                                // unchanged.
                                if (!TextUtils.isEmpty(response.result.driverType)) {
                                    spService.setDriverType(response.result.driverType);
                                    updateRewardsCard();
                                }
                            }
                        }
                        , Throwable::printStackTrace, Functions.EMPTY_ACTION, Functions.emptyConsumer());
    }

    /**
     * An empty hook that gets the end-program response before the preferences are written;
     * subclasses can override it.
     */
    public void updatePermissionCard(EndProgramResponse response) {
    }

    public static VitalityDashboardFragment newInstance() {
        return new VitalityDashboardFragment();
    }

    private void updateRewardsCard() {
        if (vitalityActiveRewardsCardManager != null) {
            vitalityActiveRewardsCardManager.loadRewards();
        }
    }

    /**
     * Called by the panic timer dialog when it is cancelled; the hosting activity dismisses it.
     */
    @Override
    public void cancel() {
        mActivity.dismissDialog();
    }

    /**
     * Builds a new adapter on every call, bound to the current mFragmentView, so it must not be
     * called before the view exists.
     */
    @Override
    public DashScoreAdapterIF getDashScoreAdapter() {
        return new AvisDashScoreAdapter(DwApplication.getApplication(), mFragmentView);
    }

    /**
     * Hides the panic arrows and hint text, and makeViewsVisible shows them again. This fragment
     * is the drag listener given to the drag button.
     */
    @Override
    public void makeViewsGone() {
        mFragmentView.findViewById(R.id.panic_arrows).setVisibility(View.GONE);
        mFragmentView.findViewById(R.id.panic_text).setVisibility(View.GONE);
    }

    @Override
    public void makeViewsVisible() {
        mFragmentView.findViewById(R.id.panic_arrows).setVisibility(View.VISIBLE);
        mFragmentView.findViewById(R.id.panic_text).setVisibility(View.VISIBLE);
    }

    /**
     * Both loads start here, after the base class has set up mFragmentView. The drag button then
     * gets a DragTouchListener that reports back to this fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getVehiclesByUser();
        loadEndProgram();
        View view = mFragmentView.findViewById(R.id.dragButton);
        view.setOnTouchListener(new DragTouchListener(this));
    }

    /**
     * Sets the inherited layout, analytics and title fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_avis_dashboard;
        mAnalyticsTitle = getString(R.string.analytics_dashboard);
        mTitleResId = R.string.menu_dashboard;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        CLog.v(TAG, "onCreateOptionsMenu");

        Resources res = getResources();
        // The question menu item is added only when the boolean resource turns it on.
        if (res.getBoolean(R.bool.enable_dashboard_question))
            inflater.inflate(R.menu.menu_item_question, menu);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadProgramDisposable != null) {
            loadProgramDisposable.dispose();
            loadProgramDisposable = null;
        }
    }

    @Override
    public void panic() {
        mActivity.showPanicDialog();
    }

    /**
     * The rewards manager goes into the shared card map under its string id from resources, next
     * to the managers the base class registers.
     */
    @Override
    public void registerDashboardCardManagers() {
        super.registerDashboardCardManagers();

        vitalityActiveRewardsCardManager = new VitalityActiveRewardsCardManager();
        mDashboardCardMap.put(getString(R.string.card_id_vitality_active_rewards), vitalityActiveRewardsCardManager);
    }

    /**
     * The panic card is shown only while the tag is connected.
     */
    @Override
    public void tagStateChanged(boolean connected) {
        if (connected) {
            mFragmentView.findViewById(R.id.panic_card).setVisibility(View.VISIBLE);
        } else {
            mFragmentView.findViewById(R.id.panic_card).setVisibility(View.GONE);
        }
    }
}
