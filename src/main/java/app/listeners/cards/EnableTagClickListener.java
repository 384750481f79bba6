/*
 * Card click handler that opens the tag-enable start screen under that fragment's TAG through the
 * card manager's activity.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.app.EnableTagV1StartFragment;
import com.talvario.ixviria.cards.PermissionCardManager;

public final class EnableTagClickListener implements View.OnClickListener {

    public final PermissionCardManager cardManager;

    public EnableTagClickListener(final PermissionCardManager cardManager) {
        this.cardManager = cardManager;
    }

    @Override
    public final void onClick(final View v) {
        // Each click builds a new fragment with newInstance(true) rather than reusing one.
        cardManager.mActivity.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(true));
    }
}
