/*
 * Click listener on the start info screen that shows the tab screen. Unlike the returning-user
 * button, it touches neither analytics nor the onboarding flag.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.ui.StartInfoFragment;

public final class StartInfoTabClickListener implements View.OnClickListener {
    public final StartInfoFragment fragment;

    public StartInfoTabClickListener(StartInfoFragment startInfoFragment) {
        this.fragment = startInfoFragment;
    }

    @Override
    public final void onClick(View view) {
        StartInfoFragment startInfoFragment = this.fragment;
        startInfoFragment.mActivity.showFragment("TabFragment");
    }
}
