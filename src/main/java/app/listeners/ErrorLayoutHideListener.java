/*
 * Click listener that hides the edit-profile fragment's error layout with GONE, so the layout also
 * stops taking up space.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.EditProfileFragment;

public final class ErrorLayoutHideListener implements View.OnClickListener {
  public final EditProfileFragment fragment;

  @Override
  public final void onClick(View view) {
    fragment.mErrorLayout.setVisibility(View.GONE);
  }

  public ErrorLayoutHideListener(EditProfileFragment editProfileFragment) {
    this.fragment = editProfileFragment;
  }
}
