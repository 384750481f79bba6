/*
 * Click listener on the tag diagnostics screen that asks the hosting activity to show the fragment
 * registered under VehiclesForActivationFragment.TAG. It keeps no state beyond the fragment it
 * reads the activity from.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TagDiagnosticsFragment;
import com.talvario.ixviria.app.VehiclesForActivationFragment;

public final class TagDiagnosticsClickListener implements View.OnClickListener {
    public final TagDiagnosticsFragment fragment;

    public TagDiagnosticsClickListener(TagDiagnosticsFragment tagDiagnosticsFragment) {
        this.fragment = tagDiagnosticsFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.mActivity.showFragment(VehiclesForActivationFragment.TAG);
    }
}
