/*
 * Touch handler that rejects the dialog's current invitation and reports the outcome to the given
 * observer.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.talvario.ixviria.app.InvitationsDialogFragment;

public final class InvitationRejectTouchListener implements View.OnTouchListener {

    public final InvitationsDialogFragment dialog;

    public final io.reactivex.Observer observer;

    public InvitationRejectTouchListener(InvitationsDialogFragment dialog, io.reactivex.Observer observer) {
        this.dialog = dialog;
        this.observer = observer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN rejects, so one gesture rejects once, not again on move or up events.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dialog.mCurrentInvitation.reject(observer);
        }
        // Returning true consumes every touch, so no click listener on the view fires.
        return true;
    }

}
