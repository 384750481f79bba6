/*
 * Builds the settings screen from boolean resource flags and stored preferences, then wires each
 * control to a listener that writes the new value back and logs analytics. configureUI runs once
 * the activity exists and needs mFragmentView. Inside it, initializeViews must run before the
 * steps that use the cached text views. The inner Subscriber is registered on the bus only between
 * onResume and onPause, and it updates the suspend banner and the deregister button from bus
 * events. Sign-out and forget-me both post clear-data events and deregister the device; forget-me
 * first calls the backend through an RxJava observable whose subscription is disposed with the
 * view.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.response.BaseResponse;
import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.util.LanguageUtils;
import com.talvario.ixviria.util.new_panic_flow.PanicConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.FacebookProfileRequest;
import com.talvario.sdk.types.FacebookProfileResponse;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.SetTagUserRequest;
import com.talvario.sdk.types.SetTagUserResponse;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.util.StringUtils;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.squareup.otto.Subscribe;

import app.listeners.ConsentCheckedListener;
import app.listeners.ConsentToggleListener;
import app.listeners.DataPrivacyClickListener;
import app.listeners.DeregisterClickListener;
import app.listeners.ForegroundServiceToggleListener;
import app.listeners.MilesToggleListener;
import app.listeners.PanicSwitchListener;
import app.listeners.SettingsClickListener;
import app.listeners.ShowSettingsClickListener;
import app.listeners.SettingsForgetMeListener;
import app.listeners.SettingsPanicButtonListener;
import app.listeners.UpdatePanicButtonClickListener;
import app.listeners.SettingsSystemSettingsListener;
import app.listeners.SettingsUnitCheckedListener;
import app.listeners.WifiOnlyInfoClickListener;
import app.listeners.WifiOnlyToggleListener;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * This fragment allows user to configure application settings, logout of the application, or see information about the application e.g. Version, User Id etc
 */
public class SettingsFragment extends DwFragment {

    public final static String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Assigned in configureUI. The forget-me request's onSubscribe makes it visible, and it is
     * hidden again on completion or, through finishLoading, on error.
     */
    public ProgressBar forgetProgress;

    private TextView settingsSuspendTextView;
    public TextView updatePanic;
    public TextView deregisterButton;
    private TextView forgetMeButton;

    /**
     * Subscription of the running forget-me request, kept so onDestroyView can dispose it and stop
     * its callbacks once the views are gone.
     */
    private Disposable disposable;

    /**
     * Consent switch. The forget-me and consent dialogs set its checked state back when the user
     * cancels or continues.
     */
    private Switch switchConsentDataSharing;

    /**
     * Spinner position last written to the service manager. -1 means nothing has been chosen or
     * restored yet, so any position reported by the spinner differs from it.
     */
    public int mStandbyIndex = -1;
    public CompoundButton mAutoFbFriends;
    public ImageView mSharingWithFbInfoButton;
    public AlertDialog mFacebookLoginDialog;

    /**
     * Guard that lets the language spinner ignore its first onItemSelected call, which comes from
     * the initial selection rather than from the user.
     */
    private boolean isSetLanguage = false;

    /**
     * Bus receiver kept as a separate object so it can be registered in onResume and unregistered
     * in onPause. Its handlers touch views, so they receive events only while the fragment is
     * resumed.
     */
    public class Subscriber {

        private Subscriber() {
        }

        @Subscribe
        public void onDeauthorizeDeviceResponse(DeauthorizeDeviceResponse r) {
            // Only failures are handled here. The button stays disabled after success; on failure
            // an error dialog is shown and the button is enabled so the user can try again.
            if (!r.isSuccess) {
                mActivity.showDialog(R.string.deregister, R.string.network_error_body, false);
                deregisterButton.setEnabled(true);
            }
        }

        @Subscribe
        public void onSuspendEndDate(StandbyEndDate r) {
            if (r.endDate != null) {
                LocalDate today = new LocalDate();
                LocalDate savedDate = new LocalDate(r.endDate);
                // daysBetween(savedDate, today) is zero when the end date falls on today. For
                // example, an end of today at 18:30 is shown as a short time, while an end on any
                // other day is shown as a short date.
                Days d = Days.daysBetween(savedDate, today);
                int daysAway = d.getDays();
                DateFormat formatter;
                if (daysAway == 0) {
                    // today: show time
                    formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                } else {
                    formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                }
                // The formatted time or date fills the dashSuspendBanner format string. The banner
                // becomes visible and clickable only when an end date exists; a null end date
                // hides it.
                settingsSuspendTextView.setText(String.format(getString(R.string.dashSuspendBanner), formatter.format(r.endDate)));
                settingsSuspendTextView.setVisibility(View.VISIBLE);

                settingsSuspendTextView.setOnClickListener(new ShowSettingsClickListener(SettingsFragment.this));
            } else {
                settingsSuspendTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created in onCreate and reused for every register and unregister call, so the bus sees the
     * same object each time.
     */
    private Subscriber mSubscriber;

    public SettingsFragment() {
    }

    private void initDataPrivacyLayout() {
        // The privacy section is shown only when the resource flag allows it and the user is not a
        // fleet user. The toggle is still initialised and wired in both cases.
        boolean enabledDataPrivacy = this.getResources().getBoolean(R.bool.enableDataPrivacy) && !mModel.getConfiguration().isFleetUser();
        View privacyLayout = mFragmentView.findViewById(R.id.layout_data_privacy);
        privacyLayout.setVisibility(enabledDataPrivacy ? View.VISIBLE : View.GONE);

        mFragmentView.findViewById(R.id.learn_more).setOnClickListener(new DataPrivacyClickListener(this));

        CompoundButton privacyToggle = mFragmentView.findViewById(R.id.consentDataPrivacyToogle);
        // The checked state is set before the listener is attached, so restoring the stored value
        // does not fire ConsentToggleListener.
        privacyToggle.setChecked(spService.getDataPrivacy());
        privacyToggle.setOnCheckedChangeListener(new ConsentToggleListener(this,privacyToggle));
    }

    public static SettingsFragment newInstance() {
        SettingsFragment frag = new SettingsFragment();
        CLog.v(TAG, "SettingsFragment newInstance");
        return frag;
    }

    /**
     * Show forget me dialog box
     */
    private void showForgetMeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(getResources().getString(R.string.forget_me_message))
                .setTitle(R.string.attention);
        builder.setPositiveButton(R.string.yes,new SettingsForgetMeListener(this));
        // Cancelling puts the consent switch back to the stored consent value.
        builder.setNegativeButton(R.string.cancel,(dialog, which) -> switchConsentDataSharing.setChecked(spService.isConsentToSharingPersonalInfo()));
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void configureUI() {

        // A FBCONNECT argument opens the Facebook login dialog, asking for the friends permission,
        // as soon as the screen is built.
        Bundle args = getArguments();
        if(args != null && args.getBoolean("FBCONNECT", false)) {
            showFacebookLoginDialog(true);
        }

        Resources res = getResources();
        boolean enableAddFriends = res.getBoolean(R.bool.enableAddFriends) ;
        boolean enableUnits = res.getBoolean(R.bool.enableUnitsSetting);
        boolean enableSuspend = getResources().getBoolean(R.bool.enableStandbySetting);
        boolean enableForegroundServiceSetting = res.getBoolean(R.bool.enableForegroundServiceSetting);
        boolean enableFacebookSetting = res.getBoolean(R.bool.isFacebookLoginEnabled);
        boolean enableBicycleSetting = res.getBoolean(R.bool.enableRecordBicycleSetting);
        boolean enableForgetMe = res.getBoolean(R.bool.enableForgetMe);
        boolean enableAbout = res.getBoolean(R.bool.enableAbout);
        boolean enableConsentToSharingDataSetting = res.getBoolean(R.bool.enableConsentToSharingPersonalInformation);

        // hide the suspend panel if a recording schedule is set:
        if (mModel.getAccountManager().isRecordingScheduleActive()) {
            enableSuspend = false;
        }
        // A forced foreground service leaves nothing for the user to choose, so its switch is
        // hidden.
        if (mConfig.isServiceForegroundForced()) {
            enableForegroundServiceSetting = false;
        }

        // Caches the suspend banner, panic, deregister and forget-me views. It must run before the
        // suspend handling and before the sign-out and forget-me wiring below, which use them.
        initializeViews();

        ViewGroup suspendLayout = (ViewGroup)mFragmentView.findViewById(R.id.settingsSuspendModeLayout);
        if (enableSuspend) {
            suspendLayout.setVisibility(View.VISIBLE);
            Spinner suspendSpinner = (Spinner) mFragmentView.findViewById(R.id.settingsSuspend);
            suspendSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                    // Skips callbacks for the position already stored, such as the one fired after
                    // setSelection restores the saved index. Only a real change writes a new
                    // duration and reloads the standby end time.
                    if (mStandbyIndex != position) {
                        CLog.v(TAG, "standby onItemSelected new=" + position + " old=" + mStandbyIndex);
                        mStandbyIndex = position;
                        // For example, choosing position 2 stores the third entry of
                        // settingsSuspendModeValuesMinutes as the standby duration in minutes.
                        int minutes = getSuspendDurationMinutes(position);
                        mModel.getServiceManager().setStandbyDurationMinutes(minutes);
                        mModel.getServiceManager().loadStandbyEndTime();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            // A stored duration of 0 or less leaves the spinner at its default position and
            // mStandbyIndex at -1.
            if (mModel.getServiceManager().getStandbyDurationMinutes() > 0) {
                mStandbyIndex = getSuspendIndex(mModel.getServiceManager().getStandbyDurationMinutes());
                suspendSpinner.setSelection(mStandbyIndex);
            }
            mModel.getServiceManager().loadStandbyEndTime();
        } else {
            suspendLayout.setVisibility(View.GONE);
        }

        setWifiSettings();

        if (enableForegroundServiceSetting) {
            CompoundButton switchButton = (CompoundButton) mFragmentView.findViewById(R.id.settingsForegroundService);

            switchButton.setChecked(mConfig.isUserPreferenceServiceForeground());
            switchButton.setOnCheckedChangeListener(new ForegroundServiceToggleListener(this));

            mFragmentView.findViewById(R.id.settingsForegroundServiceAbout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showDialog(
                            R.string.settings_foreground_service,
                            R.string.settings_foreground_service_body,
                            true,
                            false);
                }
            });
        }
        // Visibility is applied after the block, so a disabled setting's row is hidden even though
        // its switch is never wired.
        mFragmentView.findViewById(R.id.settingsForegroundServiceLayout).setVisibility(enableForegroundServiceSetting ? View.VISIBLE : View.GONE);

        RadioButton rbMiles = (RadioButton) mFragmentView.findViewById(R.id.miles_radio_button);
        RadioButton rbKm = (RadioButton) mFragmentView.findViewById(R.id.km_radio_button);
        // Both radio buttons are set from the same preference before their listeners are attached.
        // Exactly one starts checked, and no listener fires during setup.
        rbMiles.setChecked(mActivity.isMilesPreferred());
        rbKm.setChecked(!mActivity.isMilesPreferred());

        // Each unit listener is given the opposite radio button.
        rbMiles.setOnCheckedChangeListener(new MilesToggleListener(this, rbKm));
        rbKm.setOnCheckedChangeListener(new SettingsUnitCheckedListener(this, rbMiles));

        ViewGroup vg = (ViewGroup) mFragmentView.findViewById(R.id.settingsUnitsLayout);
        vg.setVisibility(enableUnits ? View.VISIBLE : View.GONE);

        // Both Facebook views are looked up even when the setting is disabled, since the callbacks
        // built by showFacebookLoginDialog use mAutoFbFriends.
        mAutoFbFriends = (CompoundButton) mFragmentView.findViewById(R.id.settingsAutoFbFriends);
        mSharingWithFbInfoButton = (ImageView) mFragmentView.findViewById(R.id.settingsAutoFbFriendsAbout);

        if(enableFacebookSetting) {
            setupSharingWithFacebookFriends();
        }

        vg = (ViewGroup) mFragmentView.findViewById(R.id.settingsAutoFbFriendsLayout);
        vg.setVisibility(enableFacebookSetting ? View.VISIBLE : View.GONE);

        final CompoundButton tb = (CompoundButton) mFragmentView.findViewById(R.id.settingsRecordBicycle);
        tb.setChecked(mModel.getConfiguration().isRecordBicycleTrips());
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Logs a change_settings event with the setting name, the new value and the screen
                // title. It then stores the preference and records the button press with 1 for on
                // and 0 for off.
                Bundle bundle = new Bundle();
                bundle.putString("settings_name", "record_bicycle");
                bundle.putBoolean("new_value", isChecked);
                bundle.putString("screen_name", getString(mTitleResId));
                mFirebaseAnalytics.logEvent("change_settings", bundle);

                mModel.getConfiguration().setRecordBicycleTrips(isChecked);
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_settings_record_bicycle), isChecked ? 1 : 0);
            }
        });

        vg = (ViewGroup) mFragmentView.findViewById(R.id.settingsRecordBicycleLayout);
        vg.setVisibility(enableBicycleSetting ? View.VISIBLE : View.GONE);

        final CompoundButton tb2 = (CompoundButton) mFragmentView.findViewById(R.id.settingsNotifyNewFriendRequests);
        tb2.setChecked(mModel.getDeviceSettingsManager().isNotifyOnNewFriendRequests());
        tb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Bundle bundle = new Bundle();
                bundle.putString("settings_name", "notify_new_friend_requests");
                bundle.putBoolean("new_value", isChecked);
                bundle.putString("screen_name", getString(mTitleResId));
                mFirebaseAnalytics.logEvent("change_settings", bundle);

                mModel.getDeviceSettingsManager().setNotifyOnNewFriendRequests(isChecked);
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_settings_notifications), isChecked ? 1 : 0);
            }
        });

        ViewGroup notifyNewFriendRequestsLayout = (ViewGroup) mFragmentView.findViewById(R.id.settingsNotifyNewFriendRequestsLayout);
        notifyNewFriendRequestsLayout.setVisibility(enableAddFriends ? View.VISIBLE : View.GONE);

        setNotificationSettings();
        setSignOutClickListener();

        // Non-release builds also show the drive detector row and the SDK version row.
        if (!mConfig.isReleaseMode()) {
            mFragmentView.findViewById(R.id.settingsAboutDriveDetector).setVisibility(View.VISIBLE);
            mFragmentView.findViewById(R.id.settingsSdkLayout).setVisibility(View.VISIBLE);
            ((TextView) mFragmentView.findViewById(R.id.settingsSdkValue)).setText(mConfig.getSdkVersion());
        }

        forgetProgress = (ProgressBar) mFragmentView.findViewById(R.id.forgetProgress);
        // The button only opens a confirmation dialog. Nothing is sent to the backend until the
        // user confirms.
        forgetMeButton.setOnClickListener(v -> showForgetMeDialog());

        if (!enableForgetMe) {
            forgetMeButton.setVisibility(View.GONE);
        }
        if (!enableAbout) {
            mFragmentView.findViewById(R.id.about_layout).setVisibility(View.GONE);
        }
        // When shown, the panic toggle starts from PanicConfiguration's stored state. When hidden,
        // both the panic row and the update-panic row are removed from the layout.
        boolean isShowingPanicButton = getResources().getBoolean(R.bool.showPanicButtonInSettings);
        if (isShowingPanicButton) {
            CompoundButton panicToggle = (CompoundButton) mFragmentView.findViewById(R.id.settingsPanicToggle);
            panicToggle.setChecked(PanicConfiguration.isPanicEnabled());
            panicToggle.setOnCheckedChangeListener(new PanicSwitchListener(this));
            mFragmentView.findViewById(R.id.settingsPanicButtonAbout).setOnClickListener(SettingsClickListener.instance);
        } else {
            mFragmentView.findViewById(R.id.settingsPanicLayout).setVisibility(View.GONE);
            mFragmentView.findViewById(R.id.updatePanicLayout).setVisibility(View.GONE);
        }

        boolean enableLanguagePicker = getResources().getBoolean(R.bool.enableLanguagePicker);
        if (enableLanguagePicker) {
            initLanguagePicker();
        } else {
            mFragmentView.findViewById(R.id.settingsChangeLanguageLayout).setVisibility(View.GONE);
        }

        mFragmentView.findViewById(R.id.settingsPanicButtonAbout).setOnClickListener(new SettingsPanicButtonListener(this));
        mFragmentView.findViewById(R.id.updatePanicButtonAbout).setOnClickListener(new UpdatePanicButtonClickListener(this));

        updatePanic.setOnClickListener(new SettingsSystemSettingsListener(this));

        // The consent row's visibility follows its flag, but the switch is initialised and wired
        // in both cases.
        mFragmentView.findViewById(R.id.consentSharingAnalyticsDataLayout).setVisibility((enableConsentToSharingDataSetting) ? View.VISIBLE : View.GONE);

        switchConsentDataSharing = mFragmentView.findViewById(R.id.consentSharingAnalyticsDataLayoutToggle);
        // The stored value is set first and the listener second, so this initial setChecked does
        // not trigger ConsentCheckedListener.
        switchConsentDataSharing.setChecked(spService.isConsentToSharingPersonalInfo());
        switchConsentDataSharing.setOnCheckedChangeListener(new ConsentCheckedListener(this));

        initDataPrivacyLayout();
    }

    /**
     * Show dialog box for sign out confirmation and take appropriate action based on user response
     */
    public void confirmDeregister() {
        // Button labels come from the application's localized context. The title and message come
        // from getMarketingString, given a key and a resource id.
        Context appContext = DwApplication.getApplication().getLocalizedContext();
        boolean isNetworkAvailable = isNetworkAvailable();
        // When offline, no confirmation is offered. An error dialog is shown and the attempt is
        // logged with -1, the same value that is logged when the confirmation is cancelled.
        if (isNetworkAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder
                    .setTitle(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_TITLE", R.string.deregisterTitle, false))
                    .setMessage(
                            getMarketingString("DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION", R.string.deregisterContent, false)
                    )
                    .setPositiveButton(appContext.getString(R.string.deregisterPositiveButton), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    signOutUser();
                                }
                            }
                    )
                    .setNegativeButton(appContext.getString(R.string.Cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                                            getString(R.string.analytics_action_settings_deregister_confirm), -1);
                                }
                            }
                    );
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            String title = appContext.getString(R.string.deregister);
            mActivity.showDialog(title, R.string.network_error_body, true);
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_settings_deregister_confirm), -1);
        }
    }

    /**
     * Sends request to delete all user info from the backend
     */
    public void confirmForgerMe() {
        // The token and user id are read once, up front, so the callbacks log the request with the
        // same values.
        String token = this.spService.getToken();
        final String appUserId = this.spService.getAppUserId();
        final String url = getString(R.string.vd_forget_me);
        // The request body is an empty Object, and the endpoint URL comes from the vd_forget_me
        // string resource.
        Object rq = new Object();
        // The call runs on the io scheduler and its results are delivered on the main thread,
        // because the callbacks touch views.
        Observable<BaseResponse> forgetMeCall =
                lanteTraApiService.forgetMe(rq, url)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io());

        forgetMeCall.subscribe(new Observer<BaseResponse>() {
            @Override
            public void onComplete() {
                //remove all local data
                BusProvider.getInstance().post(new GroupManager.FamilyClearData());
                BusProvider.getInstance().post(new GroupManager.VehicleClearData());
                BusProvider.getInstance().post(new GroupManager.GetStartedClearData());
                mModel.getAccountManager().deregisterDevice(null);

                // Resets the activity's fleet-user flags to false.
                mActivity.methodForCheckingFleetUserWasCalled = false;
                mActivity.isFleetUser = false;

                // Restores the button and hides the progress bar that onSubscribe swapped in.
                forgetMeButton.setVisibility(View.VISIBLE);
                forgetProgress.setVisibility(View.GONE);
                // spService is fetched again if it is null, then the stored consent is cleared to
                // false.
                if(spService == null)
                    spService = SPService.getSPService(DwApplication.getApplication());
                spService.setConsentToSharingPersonalInfo(false);
            }

            @Override
            public void onError(Throwable e) {
                // On failure the loading state is undone, the error is reported, and the request
                // is logged together with the throwable.
                finishLoading(forgetProgress, forgetMeButton);
                handleError(null, e, true);
                logRequest(appUserId, token, url, e, null);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Runs before the request starts. It hides the button while keeping its space,
                // shows the progress bar in its place, and stores the subscription for
                // onDestroyView.
                forgetMeButton.setVisibility(View.INVISIBLE);
                forgetProgress.setVisibility(View.VISIBLE);
                disposable = d;
            }

            @Override
            public void onNext(BaseResponse response) {
                // onNext only logs the successful request; local cleanup waits for onComplete.
                logRequest(appUserId, token, url, null, null);
            }
        });
    }

    /**
     *  If edit drive detector is enabled then its text is updated and button on click listener is set to switch
     *  drive detector between phone and tag sensor
     */
    public void fillAbout() {
        // Device info is refreshed first. This method runs on every onResume, so the drive
        // detector label follows configuration changes made while the screen was away.
        fillDeviceInfo();

        // With editing disabled, the detector is shown as plain text: PHONE_ONLY reads as
        // driveDetectorGp and any other type as driveDetectorTag.
        if (!getResources().getBoolean(R.bool.enableEditDriveDetector)) {
            setTextView(R.id.aboutDriveDetectorValue, mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY
                    ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag));
        } else {
            mFragmentView.findViewById(R.id.aboutDriveDetectorValue).setVisibility(View.GONE);

            final Button b = (Button) mFragmentView.findViewById(R.id.editDriveDetectorButton);
            b.setVisibility(View.VISIBLE);

            b.setText(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY
                    ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag));

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An offline tap only shows a toast. Otherwise a start toast is shown and
                    // setTagUser is sent with true when the active detector is PHONE_ONLY, and
                    // false otherwise.
                    boolean isNetworkAvail = getModel().isNetworkAvailable();
                    if (!isNetworkAvail) {
                        toast(TAG, R.string.network_error_body, Toast.LENGTH_SHORT);
                    } else {
                        toast(TAG, R.string.driveDetectorEditStart, Toast.LENGTH_SHORT);
                        getModel().getAccountManager().setTagUser(new SetTagUserRequest(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY), new NetworkCallback<SetTagUserResponse>() {
                            @Override
                            public void post(SetTagUserResponse r) {
                                CLog.v(TAG, "changed " + r);
                                if (r.isSuccess) {
                                    // On success the label is read again from the configuration
                                    // instead of being flipped locally, so it shows whatever
                                    // detector the configuration now reports.
                                    b.setText(mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.PHONE_ONLY
                                            ? getString(R.string.driveDetectorGp) : getString(R.string.driveDetectorTag));
                                } else {
                                    toast(TAG, R.string.driveDetectorEditFailure, Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Fill information about version, device id and the user id
     */
    public void fillDeviceInfo() {
        setTextView(R.id.aboutVersionValue, mConfig.getAppVersion());
        // The device id is shortened by StringUtils before display. The user id is converted to
        // text by string concatenation.
        setTextView(R.id.aboutDeviceIdValue, StringUtils.getShortenedString(mConfig.getDeviceID()));
        setTextView(R.id.aboutUserIdValue, "" + mUserManager.getUserID());

        mFragmentView.findViewById(R.id.aboutServerURLSection).setVisibility(View.GONE);
    }
    /**
     * Returns settings_user_prefs translated for the given locale code without changing the
     * fragment's own resources. It reads the string through a temporary context created from a
     * copied configuration.
     */
    public String getStringForLocale(String locale) {
        Configuration configuration = getEnglishConfiguration(locale);
        Context context = getContext().createConfigurationContext(configuration);
        return context.getResources().getString(R.string.settings_user_prefs);
    }
    /**
     *
     * This function is called after user selects option to as How long do you want drive automatically paused for from the system settings
     * @param position index of the user selected option
     * @return appropriate int value corresponding to the position of the selected value
     */
    public int getSuspendDurationMinutes(int position) {
        // position indexes settingsSuspendModeValuesMinutes directly; a position outside the array
        // throws ArrayIndexOutOfBoundsException.
        return getResources().getIntArray(R.array.settingsSuspendModeValuesMinutes)[position];
    }
    /**
     * Reverse of getSuspendDurationMinutes. It returns the first index whose value equals minutes,
     * or 0 when none does. For example, with values {30, 60, 120}, a duration of 60 gives 1 and 45
     * gives 0.
     */
    public int getSuspendIndex(int minutes) {
        int[] durationMinutes = getResources().getIntArray(R.array.settingsSuspendModeValuesMinutes);
        for (int j = 0; j < durationMinutes.length; j++) {
            if (durationMinutes[j] == minutes) {
                return j;
            }
        }
        return 0;
    }
    private Configuration getEnglishConfiguration(String local) {
        // Copies the current configuration so the context's own configuration is left unchanged,
        // then applies a Locale built from the given code.
        Configuration configuration = new Configuration(getContext().getResources().getConfiguration());
        configuration.setLocale(new Locale(local));
        return configuration;
    }

    public void initLanguagePicker(){
        String[] languageList;
        final String[] languageKeyList;
        Spinner languageSpinner;
        languageSpinner = mFragmentView.findViewById(R.id.settingsChangeLanguageSpinner);

        // The two arrays are paired by index: the label at i in languages_list belongs to the key
        // at i in languages_keys_list.
        languageList = mActivity.getResources().getStringArray(R.array.languages_list);
        languageKeyList = mActivity.getResources().getStringArray(R.array.languages_keys_list);

        List<String> itemsList = new ArrayList<>(Arrays.asList(languageList));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, itemsList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(arrayAdapter);

        String language = DwApplication.getApplication().getLocale();
        // Selects every key, lowercased, that the current locale string contains. The loop has no
        // break, so the last matching key wins; for example, a locale of en_US matches a key of
        // EN.
        for (int i = 0; i < languageKeyList.length; i++) {
            if (language.contains(languageKeyList[i].toLowerCase())) {
                languageSpinner.setSelection(i);
            }
        }

        isSetLanguage = false;
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call after the listener is attached only sets the guard. Later calls
                // are user choices: they log analytics, store the new language and restart the
                // activity.
                if (!isSetLanguage) {
                    isSetLanguage = true;
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("settings_name", "change_language");
                bundle.putString("new_value", languageKeyList[position]);
                bundle.putString("screen_name", getString(mTitleResId));
                mFirebaseAnalytics.logEvent("change_settings", bundle);

                LanguageUtils.setLanguage(DwApplication.getApplication(), languageKeyList[position]);
                refreshActivity();

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    public void initializeViews() {
        settingsSuspendTextView = mFragmentView.findViewById(R.id.settingsSuspendTextView);
        updatePanic = mFragmentView.findViewById(R.id.updatePanic);
        deregisterButton  = mFragmentView.findViewById(R.id.deregisterButton);
        forgetMeButton  = mFragmentView.findViewById(R.id.forgetMeButton);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // configureUI runs here because it needs the inflated mFragmentView and the attached
        // activity.
        configureUI();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, title and analytics title are set before any view work. mTitleResId is also read
        // by the analytics bundles as screen_name.
        mLayoutResId = R.layout.fragment_settings;
        mTitleResId = R.string.menu_settings;
        mAnalyticsTitle = getString(R.string.analytics_settings);
        mSubscriber = new Subscriber();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops the forget-me callbacks once the views are destroyed, and setting the
        // field to null keeps a later call from disposing it again.
        if(disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so bus events reach the subscriber only while
        // the fragment is resumed.
        BusProvider.getInstance().unregister(mSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(mSubscriber);
        // The About section is refilled on every resume.
        fillAbout();
    }

    public void refreshActivity() {
        // Starts a new DwApp activity and finishes this one. It is called after the language
        // changes.
        Intent intent = new Intent(getActivity(), DwApp.class);
        startActivity(intent);
        getActivity().finish();
    }

    public void setNotificationSettings() {
        final CompoundButton syncNotifSwitch = mFragmentView.findViewById(R.id.settingsNotifyNewResults);
        syncNotifSwitch.setChecked(mModel.getDeviceSettingsManager().isNotifyOnNewResults());
        syncNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the other toggles here, this one stores the preference before logging the
                // change.
                mModel.getDeviceSettingsManager().setNotifyOnNewResults(isChecked);

                Bundle bundle = new Bundle();
                bundle.putString("settings_name", "notifications");
                bundle.putBoolean("new_value", isChecked);
                bundle.putString("screen_name", getString(mTitleResId));
                mFirebaseAnalytics.logEvent("change_settings", bundle);

                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_settings_notifications), isChecked ? 1 : 0);
            }
        });
    }

    public void setSignOutClickListener() {
        deregisterButton.setOnClickListener(new DeregisterClickListener(this));
    }

    public void setWifiSettings() {
        // The wifi switch is wired only when the setting is enabled, while the row's visibility is
        // set in both cases.
        boolean enableWifiSetting = getResources().getBoolean(R.bool.enableWiFiOnlySetting);
        if (enableWifiSetting) {
            final CompoundButton wifiSwitch = mFragmentView.findViewById(R.id.settingsWifiOnly);
            wifiSwitch.setChecked(mConfig.isUploadOnWifiOnly());
            wifiSwitch.setOnCheckedChangeListener(new WifiOnlyToggleListener(this));

            mFragmentView.findViewById(R.id.settingsWiFiOnlyAbout).setOnClickListener(new WifiOnlyInfoClickListener(this));
        }

        ViewGroup vg = (ViewGroup) mFragmentView.findViewById(R.id.settingsWiFiOnlyLayout);
        vg.setVisibility(enableWifiSetting ? View.VISIBLE : View.GONE);
    }

    public void setupSharingWithFacebookFriends() {
        boolean isFacebookLoggedIn = mActivity.facebookIsLoggedIn();
        boolean isFacebookLinkedWithServer = mModel.getAccountManager().isFacebookLinked();
        boolean friendsPermissionEnabled = !mActivity.getSocialFeatures().isFriendsPermissionDenied();
        boolean autofriendingEnabled = mModel.getAccountManager().isFacebookAutoFriendingEnabled();

        // Autofriending can be toggled directly when Facebook is logged in with the friends
        // permission, or when the account is linked on the server with autofriending on. Otherwise
        // both views open the login dialog that asks for user_friends.
        if ( (isFacebookLoggedIn && friendsPermissionEnabled) ||
             (isFacebookLinkedWithServer && autofriendingEnabled) ) {
            // A click listener is used rather than a checked-change listener, so the setChecked
            // above does not send a request.
            mAutoFbFriends.setChecked(autofriendingEnabled);
            mAutoFbFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When onClick runs, the button already shows its new state, so isChecked is
                    // the requested value.
                    boolean autoFriendsEnabled = mAutoFbFriends.isChecked();

                    FacebookProfileRequest rq = new FacebookProfileRequest();
                    rq.setAutofriendingEnabled(autoFriendsEnabled);

                    mModel.getAccountManager().pushFacebookProfile(rq, new NetworkCallback<FacebookProfileResponse>() {
                        @Override
                        public void post(FacebookProfileResponse r) {
                            // On success the leaderboard is pulled and setup runs again, so the
                            // listeners match the new server state. On failure the checkbox goes
                            // back to its previous state.
                            if (r.isSuccess) {
                                mModel.getLeaderboardManager().pullLeaderboard(Delay.OK, null);
                                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                                        getString(R.string.analytics_action_settings_auto_facebook_friends), autoFriendsEnabled?1:0);
                                setupSharingWithFacebookFriends();
                            } else {
                                // show an error that the call failed
                                mAutoFbFriends.setChecked(!autoFriendsEnabled);
                                mActivity.toast(TAG, getString(R.string.appserver_error_code_22), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            });

            mSharingWithFbInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFacebookLoginDialog(false);
                }
            });

        } else { // relink with user_friends permission
            mSharingWithFbInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFacebookLoginDialog(true);
                }
            });

            mAutoFbFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFacebookLoginDialog(true);
                }
            });
        }
    }


    /**
     * Continuing unchecks and disables the consent switch and then starts the forget-me request.
     * Cancelling sets the switch back on.
     */
    public void showConsentSharingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setMessage(getResources().getString(R.string.consent_message))
                .setTitle(R.string.attention);
        builder.setPositiveButton(R.string.continue_text,(dialog, which) -> {
            switchConsentDataSharing.setChecked(false);
            switchConsentDataSharing.setEnabled(false);
            confirmForgerMe();
        });
        builder.setNegativeButton(R.string.cancel,(dialog, which) -> switchConsentDataSharing.setChecked(true));

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showFacebookLoginDialog(boolean needsFriendsPermission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_link_email_facebook, null);
        final LoginButton button = view.findViewById(R.id.link_email_facebook_button);

        DwApplication app = (DwApplication) DwApplication.getApplication();
        final Context appContext = app.getLocalizedContext();

        // With needsFriendsPermission, the dialog holds a Facebook login button that asks for
        // public_profile, user_friends and email. Without it, the dialog only explains the
        // feature.
        if (needsFriendsPermission) {
            button.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email"));
            button.registerCallback(mActivity.getSocialFeatures().getCallbackManager(), new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult loginResult) {
                    FacebookProfileRequest rq = new FacebookProfileRequest();
                    rq.setFacebookToken(loginResult.getAccessToken().getToken());
                    // Autofriending is requested only when the friends permission was not denied.
                    rq.setAutofriendingEnabled(!mActivity.getSocialFeatures().isFriendsPermissionDenied());
                    mModel.getAccountManager().pushFacebookProfile(rq, new NetworkCallback<FacebookProfileResponse>() {
                        @Override
                        public void post(FacebookProfileResponse r) {
                            if (r.isSuccess) {
                                Toast.makeText(getActivity().getApplicationContext(),
                                        R.string.settings_connected_to_fb,
                                        Toast.LENGTH_LONG).show();

                                // The checkbox shows whether the friends permission was granted.
                                // Setup then runs again to rewire the listeners, and the dialog is
                                // dismissed.
                                mAutoFbFriends.setChecked(!mActivity.getSocialFeatures().isFriendsPermissionDenied());

                                setupSharingWithFacebookFriends();

                                if (mFacebookLoginDialog != null) {
                                    mFacebookLoginDialog.dismiss();
                                }
                            } else {
                                // show an error that the call failed
                                Toast.makeText(getActivity().getApplicationContext(),
                                        R.string.settings_unable_to_link_facebook,
                                        Toast.LENGTH_LONG).show();

                                // When the server link fails, the user is logged out of Facebook
                                // again.
                                mActivity.getSocialFeatures().facebookLogout();
                            }
                        }
                    });
                }

                // Login errors and cancellation are ignored, and this code does not dismiss the
                // dialog.
                @Override
                public void onError(FacebookException e) {
                }

                @Override
                public void onCancel() {
                }
            });

            builder
                .setView(view)
                .setMessage(appContext.getString(R.string.settings_auto_fb_friends_connect))
                .setPositiveButton(appContext.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // uncheck the box in the menu
                        mAutoFbFriends.setChecked(false);
                        dialog.dismiss();
                    }
                });
        } else {
            builder
                .setMessage(
                        appContext.getString(R.string.settings_auto_fb_friends_description))
                .setPositiveButton(
                        appContext.getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
        }

        builder.setTitle(appContext.getString(R.string.settings_auto_fb_friends));

        // Kept in mFacebookLoginDialog so that a successful link can dismiss it from the network
        // callback.
        mFacebookLoginDialog = builder.create();
        mFacebookLoginDialog.setCanceledOnTouchOutside(true);
        mFacebookLoginDialog.show();
    }

    /**
     * Invoke this function when sign out option is confirmed, it posts clear-data events on the bus, clears local preferences and deregisters the device
     */
    public void signOutUser() {
        // getString needs the fragment to be attached, so analytics are logged only when isAdded
        // is true. Otherwise a warning is logged, and sign-out still goes ahead.
        if(isAdded())
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_settings_deregister_confirm), 1);
        else
            CLog.w(TAG, "The fragment is not currently added");
        // The button stays disabled until a failed DeauthorizeDeviceResponse reaches the
        // Subscriber, which enables it again.
        deregisterButton.setEnabled(false);
        // Unlike forget-me, sign-out also posts DaoClearData and clears all stored preferences
        // before it deregisters the device.
        BusProvider.getInstance().post(new GroupManager.FamilyClearData());
        BusProvider.getInstance().post(new GroupManager.VehicleClearData());
        BusProvider.getInstance().post(new GroupManager.GetStartedClearData());
        BusProvider.getInstance().post(new GroupManager.DaoClearData());
        spService.clear();
        mModel.getAccountManager().deregisterDevice(null);
    }

}
