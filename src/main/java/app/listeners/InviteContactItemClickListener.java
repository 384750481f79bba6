/*
 * Shared list item handler that toggles the contact checkbox inside the tapped row, so a tap
 * anywhere on the row selects or clears it.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.InviteFriendsFragment;

public final class InviteContactItemClickListener implements AdapterView.OnItemClickListener {

  public static final InviteContactItemClickListener instance = new InviteContactItemClickListener();

  @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    String tag = InviteFriendsFragment.TAG;
    // toggle the checkbox
    final CheckBox cb = view.findViewById(R.id.contact_checkbox);
    // If the row has no contact_checkbox view, cb is null and this throws NullPointerException.
    cb.toggle();
  }
}
