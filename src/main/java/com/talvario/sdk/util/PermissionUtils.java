/*
 * Answers runtime questions about location, activity-recognition and notification permissions, and
 * about whether the GPS and network location providers are switched on, for the running Android
 * API level. Small single checks (checkSelfPermission, LocationManager providers,
 * NotificationManagerCompat) are combined by the can*, hasFull* and get*State methods into yes/no
 * answers or Device and NotificationPermissionState values. From Android 10 (Q) background
 * location is a separate grant, so the full and state checks add it only on Q and above. Every
 * method is static and takes the context or activity it needs on each call.
 */
package com.talvario.sdk.util;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.types.Device;

import java.util.List;

public final class PermissionUtils {
    /**
     * Lowest API level (18) at which canRequestPermission reports coarse or fine location as
     * requestable; background location and activity recognition pass Q as their minimum instead.
     */
    private static final int minSdk = 18;  // no calls for < 4.3
    /**
     * Permission string that hasUserActivityPermissions checks below Android 10 (Q), where the
     * platform ACTIVITY_RECOGNITION permission is not used.
     */
    public static String LEGACY_ACTIVITY_RECOGNITION_PERMISSION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";

    /**
     * True only when fine location is granted and the GPS provider is on; unlike
     * hasFullGpsPermissions, the background grant is not needed here.
     */
    public static boolean canGpsBeUsed(Context context) {
        return hasMinimalGpsPermission(context) && isGpsEnabled(context);
    }

    /**
     * Network counterpart of canGpsBeUsed: coarse location granted and the network provider
     * enabled.
     */
    public static boolean canNetLocBeUsed(Context context) {
        return hasMinimalNetLocPermission(context) && isNetLocEnabled(context);
    }

    /**
     * The strictest check: coarse and fine grants, the background grant on Q and above, and both
     * GPS and network providers enabled; any one missing gives false.
     */
    public static boolean canLocationBeUsed(Context context) {
        return hasFullLocationPermissions(context) && isLocationEnabled(context);
    }

    /**
     * Checks coarse, then fine, then background, returning false at the first that cannot be
     * requested; on Q and above all three must pass.
     */
    public static boolean canRequestFullLocationPermissions(Activity activity) {
        boolean coarse = canRequestPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION, minSdk);
        if(!coarse)
        {
            return false;
        }
        boolean fine = canRequestPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, minSdk);
        if(!fine)
        {
            return false;
        }
        // From Android 10 (Q) on, ACCESS_BACKGROUND_LOCATION is requested separately.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            // Below Android 10 (Q) there is no separate background location permission.
            return true;
        }
        else
        {
            // Background location uses Q as its minimum, so it always passes the API-level test in
            // this branch and the answer comes from the activity.
            boolean background = canRequestPermission(activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, Build.VERSION_CODES.Q);
            return background;
        }
    }

    /**
     * Decides in three steps: false below the given minimum API level, true from there up to API
     * 24 (N), and from API 24 on whatever the activity's shouldShowRequestPermissionRationale
     * reports for that permission.
     */
    private static boolean canRequestPermission(Activity context, String permission, int minSdk) {
        if (Build.VERSION.SDK_INT < minSdk) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;  // Before API 24 the permission is always treated as requestable
        }
        return context.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Q is the minimum here, so below Android 10 this returns false even though
     * hasUserActivityPermissions checks the legacy permission there.
     */
    public static boolean canRequestUserActivityPermissions(Activity context) {
        return canRequestPermission(context, ACTIVITY_RECOGNITION, Build.VERSION_CODES.Q);
    }

    /**
     * Only GRANTED or DENIED is ever produced, from the single grant check.
     */
    public static Device.ActivityRecognitionPermissionState getActivityRecognitionPermissionState(Context context) {
        boolean activityRecognitionStatus = hasUserActivityPermissions(context);
        if (activityRecognitionStatus) {
            return Device.ActivityRecognitionPermissionState.GRANTED;
        }
        return Device.ActivityRecognitionPermissionState.DENIED;
    }

    /**
     * Below Q the background part counts as granted, so fine location alone yields ALWAYS; on Q
     * and above fine without background yields WHEN_IN_USE, and without fine the result is
     * PERMISSION_DENIED whatever the background grant.
     */
    public static Device.LocationPermissionState getGpsPermissionState(Context context) {
        boolean accessFineLocationStatus = hasMinimalGpsPermission(context);
        boolean backgroundLocationStatus = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasBackgroundLocationPermission(context);
        if (accessFineLocationStatus && backgroundLocationStatus) {
            return Device.LocationPermissionState.ALWAYS;
        }
        if (accessFineLocationStatus) { // do not need && !(backgroundStatus), because this block comes after always
            return Device.LocationPermissionState.WHEN_IN_USE;
        }
        // otherwise (!(accessFineLocation)) guaranteed.
        return Device.LocationPermissionState.PERMISSION_DENIED;
    }

    /**
     * Same mapping as getGpsPermissionState, but keyed on coarse location.
     */
    public static Device.LocationPermissionState getNetLocPermissionState(Context context) {
        boolean accessCoarseLocationStatus = hasMinimalNetLocPermission(context);
        boolean backgroundLocationStatus = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasBackgroundLocationPermission(context);
        if (accessCoarseLocationStatus && backgroundLocationStatus) {
            return Device.LocationPermissionState.ALWAYS;
        }
        if (accessCoarseLocationStatus) { // do not need && !(backgroundStatus), because this block comes after  always
            return Device.LocationPermissionState.WHEN_IN_USE;
        }
        // otherwise (!(accessCoarseLocation)) guaranteed.
        return Device.LocationPermissionState.PERMISSION_DENIED;
    }

    /**
     * Notification channels exist only from API 26, so below it the state carries just the enabled
     * flag; from 26 on it also gets the app's channels and the listener channel id from
     * CmtService.
     */
    public static NotificationPermissionState getNotificationPermissionState(Context context) {
        boolean areNotificationsEnabled = hasNotificationPermission(context);
        if (Build.VERSION.SDK_INT < 26){
            return new NotificationPermissionState(areNotificationsEnabled);
        }else{
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            return new NotificationPermissionState(areNotificationsEnabled, channels, CmtService.getListenerNotificationChannelId());
        }
    }

    private static boolean hasBackgroundLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * On Q and above both fine and background grants are required; below Q fine alone is enough.
     */
    public static boolean hasFullGpsPermissions(Context context) {
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.Q) {
            // no background location permission until android 10 (Q)
            return hasMinimalGpsPermission(context);
        } else {
            // background permission for android 10 (Q)
            return hasMinimalGpsPermission(context) && hasBackgroundLocationPermission(context);
        }
    }

    /**
     * Needs coarse and fine together, plus background on Q and above; a device with only one of
     * coarse or fine fails.
     */
    public static boolean hasFullLocationPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // no background location permission until android 10 (Q)
            return hasMinimalNetLocPermission(context) && hasMinimalGpsPermission(context);
        } else {
            // background permission for android 10 (Q)
            return hasMinimalNetLocPermission(context) && hasMinimalGpsPermission(context)
                    && hasBackgroundLocationPermission(context);
        }
    }

    /**
     * Coarse grant, plus the background grant on Q and above.
     */
    public static boolean hasFullNetLocPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // no background location permission until android 10
            return hasMinimalNetLocPermission(context);
        } else {
            // background permission for android 10
            return hasMinimalNetLocPermission(context) && hasBackgroundLocationPermission(context);
        }
    }

    public static boolean hasMinimalGpsPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Needs both fine and coarse grants; either one alone gives false.
     */
    public static boolean hasMinimalLocationPermission(Context context) {
        return hasMinimalGpsPermission(context) && hasMinimalNetLocPermission(context);
    }

    public static boolean hasMinimalNetLocPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Reads the app-wide notifications switch, not any single channel's setting.
     */
    public static boolean hasNotificationPermission(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Chooses the permission by API level: the platform ACTIVITY_RECOGNITION on Q and above, the
     * legacy string below.
     */
    public static boolean hasUserActivityPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        }else{
            return ContextCompat.checkSelfPermission(context, LEGACY_ACTIVITY_RECOGNITION_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
    }


    /**
     * False when no LocationManager is returned or the GPS provider is disabled.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        if(manager == null) {
            return false;
        }
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            return false;
        }
        return true;
    }

    /**
     * Both providers must be on; one alone gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        return isGpsEnabled(context) && isNetLocEnabled(context);
    }

    /**
     * Same as isGpsEnabled, but for the network provider.
     */
    public static boolean isNetLocEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
        if(manager == null) {
            return false;
        }
        if ( !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
            return false;
        }
        return true;
    }
}
