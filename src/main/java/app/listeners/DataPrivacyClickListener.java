/*
 * Click handler on the settings screen that asks the fragment's host activity to show the fragment
 * registered as DataPrivacyAbout.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.SettingsFragment;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class DataPrivacyClickListener implements View.OnClickListener {

    public final SettingsFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.mActivity.showFragment("DataPrivacyAbout");
    }
}
