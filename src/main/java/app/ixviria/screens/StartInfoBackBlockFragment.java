/*
 * Start-info screen that returns true for every back press and turns off home-as-up display each
 * time it resumes.
 */
package app.ixviria.screens;

import com.talvario.ixviria.ui.StartInfoFragment;

public class StartInfoBackBlockFragment extends StartInfoFragment {
    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.setDisplayHomeAsUpEnabled(false);
    }
}
