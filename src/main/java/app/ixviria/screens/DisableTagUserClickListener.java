/*
 * Dialog button handler that, whichever button it is attached to is pressed, asks the fragment's
 * account manager to turn the tag user setting off with a SetTagUserRequest(false), passing a null
 * second argument.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

import com.talvario.sdk.types.SetTagUserRequest;

public final class DisableTagUserClickListener implements DialogInterface.OnClickListener {
    public final VehicleTagLinkFragment fragment;

    public DisableTagUserClickListener(VehicleTagLinkFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        fragment
                .mModel
                .getAccountManager()
                .setTagUser(new SetTagUserRequest(false), null);
    }
}
