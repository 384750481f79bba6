/*
 * Expands or collapses one week's entry in the weekly driver scores list when it is tapped.
 */
package view.listeners;

import android.view.View;

import com.talvario.ixviria.adapters.WeeklyDriverScoresPlanHolderAdapter;
import com.talvario.ixviria.api.model.Week;

public final class WeeklyExpandClickListener implements View.OnClickListener {
    public final WeeklyDriverScoresPlanHolderAdapter.WeeklyDriveViewHolder holder;
    public final Week week;
    /**
     * Fixed at construction; it names the list item that gets redrawn.
     */
    public final int position;

    public WeeklyExpandClickListener(WeeklyDriverScoresPlanHolderAdapter.WeeklyDriveViewHolder holder,
                                     Week week, int position) {
        this.holder = holder;
        this.week = week;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        WeeklyDriverScoresPlanHolderAdapter.WeeklyDriveViewHolder holder = this.holder;
        Week week = this.week;
        int position = this.position;

        // Flips the week's flag, so a collapsed week opens and an open one collapses on each tap.
        week.setExpanded(!week.isExpanded());
        // Only the item at the stored position is redrawn to show the new state, not the whole
        // list.
        holder.adapter.notifyItemChanged(position);
    }
}
