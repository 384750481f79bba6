/*
 * Expands or collapses one FAQ entry on tap by flipping its expanded flag, then has the adapter
 * rebind all rows so the visibility change appears.
 */
package app.ui.list;

import app.ixviria.screens.SingleFaqFragment.FaqItem2;

import android.view.View;

public final class FaqToggleListener implements View.OnClickListener {
    public final FaqAdapter2 adapter;
    public final FaqItem2 item;

    public FaqToggleListener(FaqAdapter2 adapter, FaqItem2 item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        item.expanded = !item.expanded;
        adapter.notifyDataSetChanged();
    }
}
