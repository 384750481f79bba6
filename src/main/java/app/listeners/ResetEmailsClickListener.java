/*
 * Click handler that passes the tap to the invite fragment's resetEmails and adds no logic of its
 * own.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.InviteFriendsFragment;

public final class ResetEmailsClickListener implements View.OnClickListener {

  public final InviteFriendsFragment fragment;

  public ResetEmailsClickListener(InviteFriendsFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View view) {
    fragment.resetEmails();
  }
}
