/*
 * Handles the confirm button of a dialog by starting tag activation for the user, account, tag MAC
 * address and vehicle captured when the listener was built. onClick asks the fragment's activity
 * to start the activation service only when both ids are non-zero and both strings are non-empty.
 * It then writes a debug log entry and dismisses the dialog in every case.
 */
package app.listeners;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.talvario.ixviria.app.TagActivationRunningFragment;
import com.instabug.library.logging.InstabugLog;

public final class ActivationConfirmClickListener implements DialogInterface.OnClickListener {

    public final TagActivationRunningFragment fragment;
    public final long shortUserId;
    public final long accountId;
    public final String macAddress;
    public final String vehicleId;

    public ActivationConfirmClickListener(
            final TagActivationRunningFragment fragment,
            final long shortUserId,
            final long accountId,
            final String macAddress,
            final String vehicleId) {
        this.fragment = fragment;
        this.shortUserId = shortUserId;
        this.accountId = accountId;
        this.macAddress = macAddress;
        this.vehicleId = vehicleId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A zero id, or a null or empty string, skips the service start without any message,
        // because TextUtils.isEmpty returns true for both null and "".
        if (shortUserId != 0L && accountId != 0L
                && !TextUtils.isEmpty(macAddress) && !TextUtils.isEmpty(vehicleId)) {
            // The service call takes vehicleId before accountId, which is not the order the
            // constructor takes them in.
            fragment.mActivity.startActivationService(shortUserId, vehicleId, accountId, macAddress);
        }
        // The log runs even when the start was skipped, so it records the attempt with whatever
        // was captured; a null string appears as "null".
        InstabugLog.d("Activate tag\n" +
                "{\"short_user_id\":\"" + shortUserId +
                "\", \"vehicle_id\":\"" + vehicleId +
                "\", \"tag_mac_address\":\"" + macAddress + "\"}");
        dialog.dismiss();
    }
}
