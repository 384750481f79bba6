/*
 * Dialog button listener that pops the back stack of the activity hosting the given
 * ContactUsByEmailFragment, passing false. It does this on any button it is set on.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.ContactUsByEmailFragment;

public final class ContactUsCloseDialogListener implements DialogInterface.OnClickListener {
    public final ContactUsByEmailFragment fragment;

    public ContactUsCloseDialogListener(ContactUsByEmailFragment contactUsByEmailFragment) {
        this.fragment = contactUsByEmailFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.mActivity.popBackStack(false);
    }
}
