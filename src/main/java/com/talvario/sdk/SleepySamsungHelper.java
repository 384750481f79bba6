/*
 * Keeps one process-wide instance bound to the application context, created by the first call to
 * get; later calls ignore their context argument. getBatterySettingsIntent asks the package
 * manager whether a fixed vendor component resolves, and returns a platform settings action when
 * it does not. displayBatterySettings launches that intent and also catches
 * ActivityNotFoundException, falling back the same way.
 */
package com.talvario.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

/**
 * Builds intents for the Samsung battery settings screen and the app details settings screen,
 * falling back to the standard Android settings screens when the Samsung screen is not available.
 */
public class SleepySamsungHelper {
    private final Context context;

    private static SleepySamsungHelper instance;

    //private constructor to enforce singleton
    private SleepySamsungHelper(Context context){
        // The application context lives as long as the process, so the static instance never holds
        // an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized SleepySamsungHelper get(Context context) {
        if (instance == null){
            instance = new SleepySamsungHelper(context);
        }

        return instance;
    }

    public void displayBatterySettings(Activity activity){
        try {

            Intent intent = getBatterySettingsIntent();
            // If the launch still fails, the same fallback choice as in getBatterySettingsIntent
            // is started directly.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e){
            //fallback settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
                activity.startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
            } else {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        }
    }

    public Intent getAppSettingsIntent() {
        Intent fallbackIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        fallbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Targets this app's own details page through a package: URI built from its package name.
        fallbackIntent.setData(Uri.parse("package:" + context.getPackageName()));
        return fallbackIntent;
    }

    public Intent getBatterySettingsIntent(){
        Intent intent = new Intent();
        // Explicit component plus action; the probe below resolves only if an installed activity
        // matches both.
        intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        intent.setAction("com.samsung.android.sm.ACTION_BATTERY");

        if (!isResolvable(intent)) {
            //fallback settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
            } else {
                intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            }
        }

        return intent;
    }

    private boolean isResolvable(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity requires; an empty list means launching would fail.
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
