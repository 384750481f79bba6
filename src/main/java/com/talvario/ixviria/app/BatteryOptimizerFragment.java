package com.talvario.ixviria.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.SleepySamsungHelper;

/**
 * A fragment that asks the user to exempt the app from battery optimization.
 */
public class BatteryOptimizerFragment extends DwFragment {

	public static final String TAG = "BatteryOptimizerFragment";

	// If a dialog has been displayed (user has viewed the battery optimization prompts),
    // brings the user back to the tab fragment
	private boolean isDialogVisible = false;

	// Check if Android 5.0+ devices are on battery saver mode
	private boolean checkPowerSaveEnabled() {

		//pre lollipop there was no battery saver
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		// With no model or configuration, report no power saving, so the battery-settings path is
		// skipped.
		if (mActivity.getModel() == null || mActivity.getModel().getConfiguration() == null){
			return false;
		}

		//done here since this applies to 5+ phones
		if(! mActivity.isForeground()) {
			// Reports power saving only while the activity is in the foreground.
			return false;
		}

		PowerManager pm
				= (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			return pm.isPowerSaveMode();
		}
		return false;
	}

	/**
	 * True means the app is still subject to battery optimization, that is, not exempted. False
	 * below API 23 or when there is no PowerManager.
	 */
	private boolean isBatteryOptimization() {

		// Battery optimization does not apply to API below 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

		// If this app is exempted from battery optimization, then do not go batt optimization
		String packageName = mActivity.getPackageName();
		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);

		if (pm != null) {
			return !pm.isIgnoringBatteryOptimizations(packageName);
		}

		return false;
    }

	public static BatteryOptimizerFragment newInstance() {
		BatteryOptimizerFragment batteryOptimizerFragment = new BatteryOptimizerFragment();
		CLog.v(TAG, "BatteryOptimizerFragment newInstance");
		return batteryOptimizerFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAnalyticsTitle = getString(R.string.analytics_gps_permission);
		mLayoutResId = R.layout.fragment_battery_optimizer;
		mTitleResId = R.string.menu_gps_permission;
        mShowMenuManualRecord = false;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View continueButton = mFragmentView.findViewById(R.id.battery_optimizer_continue);

		// The exemption request takes priority. Power-save mode is checked only when no exemption
		// is needed.
		continueButton.setOnClickListener(v -> {
            // Request BatteryOptimization Disable
            if(isBatteryOptimization()) {
				Intent intent = new Intent();
				String packageName = mActivity.getPackageName();
                PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);

				// The SDK guard must stay next to isIgnoringBatteryOptimizations, which exists
				// only from API 23.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm != null) {
					if (! pm.isIgnoringBatteryOptimizations(packageName)) {
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + packageName));
                        try {
                            // If no settings screen handles the request, the user goes straight to
                            // the tab.
                            mActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e){
                            // Just bring the user back to tab
                            mActivity.showFragment("TabFragment");
                        }
					}
                }
            } else if (checkPowerSaveEnabled()){
				SleepySamsungHelper.get(mActivity).displayBatterySettings(mActivity);
			}
			// Set on every tap, even when neither prompt was shown, so the next onResume always
			// moves on to the tab.
			isDialogVisible = true;
		});

		// These casts assume the layout's continue view is a Button and both text ids are
		// TextViews.
		if (getResources().getBoolean(R.bool.useSansTypeface)) {
			Typeface sansRegular = FontUtils.getSansTypeface(mActivity);
			((Button) continueButton).setTypeface(sansRegular);
			// Apply the sans font to the rest of the texts in the screen
			((TextView) mFragmentView.findViewById(R.id.battery_optimizer_description)).
					setTypeface(sansRegular);

			((TextView) mFragmentView.findViewById(R.id.battery_optimizer_title)).
					setTypeface(FontUtils.getSansBoldTypeface(mActivity));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		CLog.v(TAG,"onResume()");

		mActivity.getSupportActionBar().hide();

		// when the user returns after the prompts, go back to the tab
		if (isDialogVisible) {
            mActivity.showFragment("TabFragment");
		}
	}

    @Override
	public void onPause(){
        super.onPause();
        mActivity.getSupportActionBar().show();
	}
}
