/*
 * Click handler that asks the system for contacts read permission on behalf of the invite
 * fragment.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.InviteFriendsFragment;

public final class ReadContactsPermissionListener implements View.OnClickListener {

  public final InviteFriendsFragment fragment;

  public ReadContactsPermissionListener(InviteFriendsFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View view) {
    // The answer arrives in the fragment's onRequestPermissionsResult with request code 203.
    fragment.requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 203);
  }
}
