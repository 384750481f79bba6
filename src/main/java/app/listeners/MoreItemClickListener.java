/*
 * Click listener for one row of the More list. It shows the fragment named by the row's tag,
 * through the activity that is the adapter's context.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.MoreFragment;

public final class MoreItemClickListener implements View.OnClickListener {
    public final MoreFragment.MoreAdapter adapter;
    public final MoreFragment.MoreItem item;

    @Override
    public final void onClick(View view) {
        // The tag must be non-null. An empty tag makes the row do nothing when tapped.
        if (!item.tag.isEmpty()) {
            // The adapter's context is the fragment's activity, which MoreFragment passes in.
            ((DwApp) adapter.getContext()).showFragment(item.tag);
        }
    }

    public MoreItemClickListener(MoreFragment.MoreAdapter moreAdapter, MoreFragment.MoreItem moreItem) {
        this.adapter = moreAdapter;
        this.item = moreItem;
    }
}
