/*
 * Click listener on the help screen that opens the phone dialer with a fixed number filled in.
 * ACTION_DIAL only fills in the number, so the user still places the call.
 */
package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talvario.ixviria.ui.AvisHelpFragment;

public final class HelpDialClickListener implements View.OnClickListener {
    public final AvisHelpFragment fragment;

    public HelpDialClickListener(AvisHelpFragment helpFragment) {
        this.fragment = helpFragment;
    }

    @Override
    public final void onClick(View view) {
        AvisHelpFragment helpFragment = this.fragment;
        Intent intent = new Intent("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:555010000"));
        helpFragment.startActivity(intent);
    }
}
