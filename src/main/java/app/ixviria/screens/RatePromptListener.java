package app.ixviria.screens;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class RatePromptListener implements OnCompleteListener {
    public final DashboardFragment2 dashboardFragment;
    public final long timestamp;

    public RatePromptListener(DashboardFragment2 dashboardFragment, long timestamp) {
        this.dashboardFragment = dashboardFragment;
        this.timestamp = timestamp;
    }

    /**
     * The show time and the cleared push flag are recorded whatever the outcome. The rated time is
     * stored only when task.isSuccessful() returns true.
     */
    @Override // com.google.android.play.core.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        boolean g = task.isSuccessful();
        this.dashboardFragment.spService.setLastRateDialogShow(this.timestamp);
        this.dashboardFragment.spService.rateAppPushReceived(false);
        if (g) {
            this.dashboardFragment.spService.setLastAppRated(this.timestamp);
        }
    }
}
