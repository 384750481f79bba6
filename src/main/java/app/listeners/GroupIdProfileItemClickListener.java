/*
 * Click listener for a profile field the user may not change. Tapping it only shows a toast with
 * the profile_cannot_edit text, with duration 0, which is Toast.LENGTH_SHORT.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.EditProfileFragment;

public final class GroupIdProfileItemClickListener implements View.OnClickListener {
    public final EditProfileFragment fragment;

    public GroupIdProfileItemClickListener(EditProfileFragment editProfileFragment) {
        this.fragment = editProfileFragment;
    }

    @Override
    public final void onClick(View view) {
        EditProfileFragment editProfileFragment = this.fragment;
        editProfileFragment.mActivity.toast("EditProfileFragment", editProfileFragment.getResources().getString(R.string.profile_cannot_edit), 0);
    }
}
