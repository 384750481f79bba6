/*
 * Save button handler for the profile editor. It logs the press, copies every ProfileItem's value
 * into the fragment's shared profile object, then pushes that profile through the account manager
 * with the button put into its loading state.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.EditProfileFragment;
import com.talvario.ixviria.widgets.ProfileItem;
import com.talvario.sdk.CLog;

public final class EditProfileSaveListener implements View.OnClickListener {
    public final EditProfileFragment fragment;

    public EditProfileSaveListener(EditProfileFragment editProfileFragment) {
        this.fragment = editProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        EditProfileFragment editProfileFragment = this.fragment;
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(editProfileFragment.mAnalyticsTitle, editProfileFragment.getString(R.string.analytics_action_profile_save));
        // Items must write into mProfile before the push below, or the pushed profile would lack
        // the user's edits. Each item also logs its own change first.
        for (ProfileItem profileItem : editProfileFragment.mProfileItems) {
            profileItem.logChangeIfNecessary();
            profileItem.setToProfile(editProfileFragment.mProfile);
        }
        editProfileFragment.mButton.setLoading(true);
        editProfileFragment.mModel.getAccountManager().pushProfile(editProfileFragment.mProfile, null);
        editProfileFragment.mIsEdited = true;
        editProfileFragment.hideSoftKeyboard();
        CLog.v("EditProfileFragment", "Pushed profile: " + editProfileFragment.mProfile);
    }
}
