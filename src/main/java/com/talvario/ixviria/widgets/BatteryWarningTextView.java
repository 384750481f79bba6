/*
 * Shows a single battery-related warning on the dashboard and opens the matching settings screen
 * when tapped. refresh runs a RefreshTask on the thread-pool executor. Its doInBackground stores
 * the battery optimization, power save, background restriction and BatteryMonitor results in the
 * public flags. onPostExecute then picks the text on the UI thread. Battery optimization outranks
 * power save, which outranks low battery. onClick follows the same order, using the flags from the
 * last refresh.
 */
package com.talvario.ixviria.widgets;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.BatteryMonitor;
import com.talvario.sdk.CLog;
import com.talvario.sdk.SleepySamsungHelper;

public class BatteryWarningTextView extends AppCompatTextView implements View.OnClickListener {

    public static final String TAG = "BatteryWarningTextView";
    public final DwApp mActivity;

    /**
     * These flags are written by RefreshTask on a worker thread and read by onPostExecute and
     * onClick, so they hold the result of the most recent refresh.
     */
    public boolean lowBattery = false;
    public boolean powerSaveEnabled = false;
    public boolean isBatteryOptimizationEnabled;
    public boolean isRestrictedBackground = false;


    public BatteryWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        mActivity = (DwApp)context;
    }

    @TargetApi(21)
    private boolean checkPowerSaveEnabled() {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        // Power save is reported only when the model and its configuration are loaded and the
        // activity is in the foreground; otherwise the result is false.
        if(mActivity.getModel() != null && mActivity.getModel().getConfiguration() != null) {
            if (!mActivity.isForeground()) {
                return false;
            }
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            return (pm != null && pm.isPowerSaveMode());
        }
        return false;
    }

    private boolean isBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName = mActivity.getPackageName();
            PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
            // True means the app is not on the system's battery optimization ignore list. Below
            // API 23 that list does not exist, and the method returns false.
            return (pm != null && !pm.isIgnoringBatteryOptimizations(packageName));
        }
        return false;
    }

    private boolean isRestrictedBackground() {
        // isBackgroundRestricted exists from API 28, so earlier versions report no restriction.
        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
            return (am != null && am.isBackgroundRestricted());
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        if(isBatteryOptimizationEnabled){
            Intent intent = new Intent();
            String packageName = mActivity.getPackageName();
            PowerManager pm = (PowerManager)mActivity.getSystemService(Context.POWER_SERVICE);
            // Rechecks the live optimization state, since the flag comes from the last refresh.
            // The request intent is started only on API 23 and later, where the action exists.
            if(Build.VERSION.SDK_INT >= 23 && pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                mActivity.startActivity(intent);
            }
        }else if(powerSaveEnabled) {
            // Power save mode is handled by opening SleepySamsungHelper's battery settings screen
            // instead of sending a system intent.
            SleepySamsungHelper sleepySamsungHelper = SleepySamsungHelper.get(mActivity);
            sleepySamsungHelper.displayBatterySettings(mActivity);
        }
    }

    public void refresh() {
            // Each call starts a new task. THREAD_POOL_EXECUTOR lets refreshes run in parallel
            // instead of queuing on AsyncTask's default serial executor.
            RefreshTask task = new RefreshTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class RefreshTask extends AsyncTask<Void, Void, Void> {

        private RefreshTask() {}

        @Override
        public Void doInBackground(Void... params) {
            isRestrictedBackground = isRestrictedBackground();
            isBatteryOptimizationEnabled = isBatteryOptimization();
            powerSaveEnabled = checkPowerSaveEnabled();
            BatteryMonitor bm = BatteryMonitor.get(mActivity);
            // lowBattery is the inverse of the monitor's check on whether the battery level allows
            // recording a drive.
            lowBattery = !bm.isBatteryOkToRecordDrive();
            return null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPostExecute(Void result) {
            // If the activity is no longer in the foreground when the task finishes, the view
            // keeps its previous text and visibility.
            if (!mActivity.isForeground()) {
                return;
            }
            // Only the highest-ranked warning is shown. For example, with optimization off but
            // power save on and a low battery, the power save text appears.
            if(isBatteryOptimizationEnabled){
                setText(Html.fromHtml(mActivity.getString(R.string.dashBatteryOptimizationWarning)));
                setVisibility(View.VISIBLE);
            }
            else if (powerSaveEnabled) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashPowerSaveWarning)));
                setVisibility(View.VISIBLE);
            }
            else if (lowBattery) {
                setText(Html.fromHtml(mActivity.getString(R.string.dashLowBatteryWarning)));
                setVisibility(View.VISIBLE);
            }
            else {
                setVisibility(View.GONE);
            }
        }

    }
}
