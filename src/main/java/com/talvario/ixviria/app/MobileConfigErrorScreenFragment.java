/*
 * Lets the user retry a failed configuration fetch from an error screen. Both buttons get click
 * listeners built with this fragment, and the actions are onFetchAgain and onCancelExit.
 * onFetchAgain shows the spinner and asks the provider for the chosen config type to fetch. Each
 * callback hides the spinner again. The fetch's Disposable is kept so onDestroyView can cancel it.
 * The callbacks check isSafe before touching views, since they may arrive after the screen has
 * gone.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.configuration.ConfigType;
import com.talvario.sdk.CLog;

import app.listeners.CancelExitClickListener;
import app.listeners.FetchAgainClickListener;

import io.reactivex.disposables.Disposable;

/**
 * Shown when the client configuration could not be fetched. "Try again" fetches it once more (the
 * user config when signed in, else the company config) and returns to the first screen when that
 * works; "Close" leaves the app.
 */
public class MobileConfigErrorScreenFragment extends DwFragment {
    private static final String TAG = "MobileConfigErrorScreenFragment";

    /**
     * Tied to the view: set in onViewCreated and cleared in onDestroyView.
     */
    private ProgressBar mProgress;
    private Disposable mFetchDisposable;

    public static MobileConfigErrorScreenFragment newInstance() {
        return new MobileConfigErrorScreenFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_mobile_config_error;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgress = view.findViewById(R.id.configErrorProgress);
        view.findViewById(R.id.fetchAgainButton).setOnClickListener(new FetchAgainClickListener(this));
        view.findViewById(R.id.cancelExitButton).setOnClickListener(new CancelExitClickListener(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing drops the callbacks of a fetch that is still running when the view goes away.
        if (mFetchDisposable != null) {
            mFetchDisposable.dispose();
            mFetchDisposable = null;
        }
        // Cleared so the fragment keeps no reference to a destroyed view.
        mProgress = null;
    }

    public void onFetchAgain() {
        // A signed-in user refetches USER_CONFIG from /mobile/v3/get_user_ui_config. Otherwise
        // REMOTE_COMPANY_CONFIG is fetched from /mobile/v3/get_company_ui_config.
        ConfigType type = mActivity.getModel().isAuthenticated() ? ConfigType.USER_CONFIG : ConfigType.REMOTE_COMPANY_CONFIG;
        // Requires mProgress, so this may be called only while the view exists, between
        // onViewCreated and onDestroyView.
        mProgress.setVisibility(View.VISIBLE);
        mFetchDisposable = DwApplication.mClientConfigManager.getProvider(type)
                .fetchConfiguration(configuration -> {
                            CLog.v(TAG, "config fetched again");
                            if (isSafe()) {
                                mProgress.setVisibility(View.GONE);
                                // On success the flow restarts from the first screen.
                                mActivity.showFirstFragment();
                            }
                        },
                        throwable -> {
                            CLog.w(TAG, "config fetch failed again: " + throwable);
                            if (isSafe()) {
                                mProgress.setVisibility(View.GONE);
                                // On failure the user stays on this screen with a toast and can
                                // tap Try again once more.
                                Toast.makeText(mActivity, R.string.config_error_notification, Toast.LENGTH_LONG).show();
                            }
                        });
    }

    public void onCancelExit() {
        // Finishing the hosting activity is what closes the app here.
        mActivity.finish();
    }
}
