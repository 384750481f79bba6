/*
 * Click listener for the drive screen that asks the hosting activity, through the fragment's
 * activity field, to show the online assessments screen by its tag.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.ui.DriveFragment;

public final class DriveOnlineAssessmentsClickListener implements View.OnClickListener {
    public final DriveFragment fragment;

    public DriveOnlineAssessmentsClickListener(DriveFragment driveFragment) {
        this.fragment = driveFragment;
    }

    @Override
    public final void onClick(View view) {
        DriveFragment driveFragment = this.fragment;
        driveFragment.mActivity.showFragment("OnlineAssessmentsFragment");
    }
}
