/*
 * Click listener that passes a tap to the config error screen fragment's onCancelExit; all of the
 * behaviour lives in that fragment method.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.MobileConfigErrorScreenFragment;

public final class CancelExitClickListener implements View.OnClickListener {
    public final MobileConfigErrorScreenFragment fragment;

    @Override
    public final void onClick(View view) {
        fragment.onCancelExit();
    }

    public CancelExitClickListener(MobileConfigErrorScreenFragment mobileConfigErrorScreenFragment) {
        this.fragment = mobileConfigErrorScreenFragment;
    }
}
