/*
 * View click handler that stops the tag activation service and then goes back from the
 * activation-running screen.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TagActivationRunningFragment;
import com.talvario.ixviria.app.autolink.ActivateTagService;

public final class StopActivationClickListener implements View.OnClickListener {

    public final TagActivationRunningFragment fragment;

    public StopActivationClickListener(final TagActivationRunningFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        // The explicit class Intent targets that one service; if it is not running, stopService
        // returns false and does nothing.
        fragment.mActivity.stopService(new Intent(DwApplication.getApplication(), ActivateTagService.class));
        fragment.mActivity.onBackPressed();
    }
}
