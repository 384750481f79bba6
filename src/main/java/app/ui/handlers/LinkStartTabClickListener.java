/*
 * Click listener on the link-start screen that has the fragment's activity show the screen
 * registered under the tab tag.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.ui.LinkStartFragment;

public final class LinkStartTabClickListener implements View.OnClickListener {
    public final LinkStartFragment fragment;

    public LinkStartTabClickListener(LinkStartFragment linkStartFragment) {
        this.fragment = linkStartFragment;
    }

    @Override
    public final void onClick(View view) {
        LinkStartFragment linkStartFragment = this.fragment;
        linkStartFragment.mActivity.showFragment("TabFragment");
    }
}
