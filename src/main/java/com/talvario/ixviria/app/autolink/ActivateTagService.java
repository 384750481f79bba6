/*
 * Runs tag linking for one vehicle as a foreground IntentService. onHandleIntent reads the user,
 * vehicle and tag MAC extras, shows an ongoing notification and asks the model's vehicle tags
 * manager to begin linking, with this service as the listener. It then spins on its worker thread
 * until serviceAlreadyStopped is set or 15 minutes pass. The listener callbacks confirm or finish
 * linking, rescan after a not-found result while time remains, or post an error notification, log
 * it and call stopSelf. Once the service is stopped, onDestroy sets the flag that ends the loop.
 */
package com.talvario.ixviria.app.autolink;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.LanteTraApiService;
import com.talvario.ixviria.api.request.VehicleRequest;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.instabug.library.logging.InstabugLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class ActivateTagService extends IntentService implements VehicleTagLinkingListener {

    /**
     * The progress notification, owned by startForeground, and the error notification use separate
     * ids, so posting an error never replaces the foreground one.
     */
    private static final int NOTIFICATION_ID = 235;
    private static final int NOTIFICATION_WITH_ERROR_ID = 236;

    /**
     * 15 * 60 * 1000 = 900000 ms; it bounds both the wait loop in onHandleIntent and the rescan
     * decision in onTagLinkingFailed.
     */
    public static final long MAX_ACTIVATION_TIME = 15 * 60 * 1000; //Minutes * seconds * ms

    /**
     * Extra keys read in onHandleIntent and copied back into the notification intent, so the
     * opened activity gets the same linking parameters.
     */
    public static final String ARG_SHORT_USER_ID = "short_user_id";
    public static final String ARG_VEHICLE_ID = "vehicle_id";
    public static final String ARG_SHORT_VEHICLE_ID = "short_vehicle_id";
    public static final String ARG_TAG_MAC_ADDRESS = "tag_mac_address";
    /**
     * FROM_ACTIVATION_SERVICE and SERVICE_STILL_RUNNING are always put as true; the two tag flags
     * come from the caller of getNotification.
     */
    public static final String FROM_ACTIVATION_SERVICE = "from_activation_service";
    public static final String SERVICE_STILL_RUNNING = "service_still_running";
    public static final String TAG_NOT_FOUND = "tag_not_found";
    public static final String TAG_ALREADY_IN_USE = "tag_already_in_use";

    /**
     * Set in onHandleIntent and read later by the listener callbacks and restartScanning.
     */
    public Model cmtModel;
    public String tagMacAddress;
    public String vehicleID;
    public long shortUserID;
    public long shortVehicleID;


    public long startActivationTime;
    /**
     * Volatile because onDestroy writes it on the main thread while the loop in onHandleIntent
     * polls it on the worker thread.
     */
    public volatile boolean serviceAlreadyStopped = false;


    public ActivateTagService() {
        super("ActivateTagService");
    }

    /**
     * Ongoing notifications cannot be swiped away and do not auto-cancel; error ones do both.
     * Tapping either opens getDwClass() with the current field values attached.
     */
    private Notification getNotification(int descriptionID, String description, boolean ongoing, boolean tagNotFound, boolean tagAlreadyInUse) {

        NotificationCompat.Builder builder = getNotificationBuilder(DwApplication.getApplication(),
                "com.talvario.ixviria.app.autolink.CHANNEL_ID_FOREGROUND",
                NotificationManagerCompat.IMPORTANCE_HIGH);

        Intent i = new Intent(this, getDwClass());
        i.putExtra(FROM_ACTIVATION_SERVICE, true);
        i.putExtra(SERVICE_STILL_RUNNING, true);
        i.putExtra(ActivateTagService.ARG_SHORT_USER_ID, shortUserID);
        i.putExtra(ActivateTagService.ARG_VEHICLE_ID, vehicleID);
        i.putExtra(ActivateTagService.ARG_SHORT_VEHICLE_ID, shortVehicleID);
        i.putExtra(ActivateTagService.ARG_TAG_MAC_ADDRESS, tagMacAddress);
        i.putExtra(TAG_NOT_FOUND, tagNotFound);
        i.putExtra(TAG_ALREADY_IN_USE, tagAlreadyInUse);
        // With SINGLE_TOP, an instance already at the top receives the intent through onNewIntent
        // instead of a new instance being created.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, so tapping an older notification also delivers the latest extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // A resource boolean picks the launcher mipmap; otherwise API 21 and later get a different
        // drawable than older versions.
        builder.setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setSmallIcon(DwApplication.getApplication().getResources().getBoolean(R.bool.useMipmapIconInNotifications) ? R.mipmap.ic_launcher :
                        ((Build.VERSION.SDK_INT >= 21) ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4))
                .setContentTitle(getText(descriptionID))
                .setContentText(description)
                .setContentIntent(pIntent);

        return builder.build();
    }

    //Returns a builder that can be customized
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        return builder;
    }

    private void linkVehicleThroughVD(String macAddress) {
        SPService.getSPService(DwApplication.getApplication());

        LanteTraApiService lanteTraApiService = LanteTraApi.getInstance().getLanteTraApiService();
        // No request is sent when the API service is null.
        if (lanteTraApiService != null) {
            // The associate request pairs macAddress with vehicleID and runs on an io thread. Its
            // response and any error are received on the main thread.
            lanteTraApiService
                    .associate(new VehicleRequest(macAddress, vehicleID), getString(R.string.associate))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> { },
                            throwable -> { },
                            Functions.EMPTY_ACTION,
                            Functions.emptyConsumer()
                    );

        }
    }

    @TargetApi(26)
    private static void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String description = "Description";
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created only if absent; an existing channel keeps its settings, since
        // Android does not let the app change a channel's importance after creation.
        if(notificationManager != null && notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, appName, importance);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts a dismissible error notification under the error id, carrying the tag flags to the
     * activity. It then logs a JSON-like record of ids, MAC and message to Instabug.
     */
    private void updateError(String errorDescription, boolean tagNotFound, boolean tagAlreadyInUse) {
        Notification notification = getNotification(R.string.tag_activation_error_title, errorDescription, false, tagNotFound, tagAlreadyInUse);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_WITH_ERROR_ID, notification);
        }
        //Feed Instabug with information about the error
        InstabugLog.d("Activate tag error\n{\"" + ARG_SHORT_USER_ID + "\":\"" + shortUserID + "\", \"" +
                ARG_VEHICLE_ID + "\":\"" + vehicleID + "\", \"" +
                ARG_TAG_MAC_ADDRESS + "\":\"" + tagMacAddress + "\", \"" +
                "message\":\"" + errorDescription + "\"}");
    }

    /**
     * Activity class opened from notifications; it is public and non-final, so a subclass can
     * return a different one.
     */
    public Class<?> getDwClass() {
        return DwApp.class;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true removes the progress notification; an error notification posted under the
        // other id stays visible.
        stopForeground(true);
        serviceAlreadyStopped = true;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        cmtModel = ((DwApplication)getApplication()).getModel();
        //Get parameters
        if(intent != null) {
            shortUserID = intent.getLongExtra(ARG_SHORT_USER_ID, 0L);
            shortVehicleID = intent.getLongExtra(ARG_SHORT_VEHICLE_ID, 0L);
            vehicleID = intent.getStringExtra(ARG_VEHICLE_ID);
            tagMacAddress = intent.getStringExtra(ARG_TAG_MAC_ADDRESS);
        }

        // The service goes foreground before linking starts, so it holds foreground status for the
        // whole wait.
        startForeground(NOTIFICATION_ID, getNotification(R.string.tag_activation_title,
                getText(R.string.tag_activation_running_message).toString(), true, false, false));

        // Starts the 15-minute window that the loop and the rescan check both measure from.
        startActivationTime = System.currentTimeMillis();

        cmtModel.getVehicleTagsManager().beginLinkingTag(this, shortVehicleID, tagMacAddress);
        //Keep the service alive until it is stopped or the maximum activation time has passed
        while (!serviceAlreadyStopped && System.currentTimeMillis() - startActivationTime < MAX_ACTIVATION_TIME);
    }

    @Override
    public void onTagLinkingComplete(long shortVehicleId, String serialNumber) {
        // Success only finishes the linking session; the service itself keeps running until the
        // loop ends.
        cmtModel.getVehicleTagsManager().finishLinkingTag();
    }

    @Override
    public void onTagLinkingConfirm(String shortId, boolean newTag, boolean reset) {
        // Every confirmation request is accepted without user input, whatever newTag and reset
        // say.
        cmtModel.getVehicleTagsManager().confirmLinkingTag();
    }

    @Override
    public void onTagLinkingFailed(long shortVehicleId, String serialNumber, VehicleTagLinkingError error) {
        // Linking is finished first, so a rescan below starts a fresh session.
        cmtModel.getVehicleTagsManager().finishLinkingTag();

        switch (error) {
            case SCANNING_ERROR_TAG_NOT_FOUND:
            case SCANNING_ERROR_NO_TAGS_FOUND:
                // Rescans while the window is open; e.g. a not-found failure at minute 10 rescans,
                // but one at minute 16 posts the not-found error with tagNotFound true.
                if(System.currentTimeMillis() - startActivationTime < MAX_ACTIVATION_TIME && !serviceAlreadyStopped) {
                    restartScanning();
                } else {
                    updateError(getString(R.string.tag_activation_not_found_message), true, false);
                    stopSelf();
                }
                break;

            // Every other error shares one format string, and the number passed distinguishes
            // them: 1 unknown server error, 2 no network, 3 vehicle already linked, 4 read
            // failure, 5 write failure, 6 unsupported indication mode, 7 anything else.
            case SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE:
                updateError(getString(R.string.tag_activation_error_message,
                        2, getString(R.string.app_name)),
                        false, false);
                stopSelf();
                break;
            case SERVER_ERROR_VEHICLE_ALREADY_LINKED:
                updateError(getString(R.string.tag_activation_error_message,
                        3, getString(R.string.app_name)),
                        false, false);
                stopSelf();
                break;
            // Only this case has its own message and sets tagAlreadyInUse for the activity.
            case SERVER_ERROR_TAG_ALREADY_LINKED:
                updateError(getString(R.string.tag_activation_already_in_use),
                        false, true);
                stopSelf();
                break;
            case SERVER_ERROR_UNKNOWN:
                updateError(getString(R.string.tag_activation_error_message,
                        1, getString(R.string.app_name)),
                        false, false);
                stopSelf();
                break;
            case ERROR_READ_FROM_TAG_FAILED:
                updateError(getString(R.string.tag_activation_error_message,
                        4, getString(R.string.app_name)),
                        false, false);
                stopSelf();
                break;
            case ERROR_WRITE_TO_TAG_FAILED:
                updateError(getString(R.string.tag_activation_error_message,
                        5, getString(R.string.app_name)),
                        false, false);
                stopSelf();
                break;
            case ERROR_UNSUPPORTED_INDICATION_MODE:
                updateError(getString(R.string.tag_activation_error_message,
                        6, getString(R.string.app_name)),
                        false, false);
                stopSelf();
                break;
            default:
                updateError(getString(R.string.tag_activation_error_message,
                        7, getString(R.string.app_name)),
                        false, false);
                stopSelf();
                break;
        }
    }

    /**
     * Ends the current session and begins a new one with the same vehicle, MAC address and
     * listener.
     */
    public void restartScanning() {
        cmtModel.getVehicleTagsManager().finishLinkingTag();
        cmtModel.getVehicleTagsManager().beginLinkingTag(this, shortVehicleID, tagMacAddress);
    }
}
