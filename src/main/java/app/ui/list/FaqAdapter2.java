/*
 * Shows FAQ entries in a RecyclerView, each with a title, a body and an optional two-column table
 * of text rows. onCreateViewHolder inflates item_faq and keeps its views in FaqViewHolder, and
 * onBindViewHolder fills them from the FaqItem2 at that position. The body and table are shown
 * only while the item's expanded flag is set. A tap on a row goes to FaqToggleListener, which
 * flips that flag on the shared item object and asks this adapter to rebind every row.
 */
package app.ui.list;

import app.ixviria.screens.SingleFaqFragment.FaqItem2;
import app.ui.model.FaqRow;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;

import java.util.List;

import za.co.lantetra.tawuniya.DwApp;

public class FaqAdapter2 extends RecyclerView.Adapter {
    /**
     * A null list gives a count of zero, so no row is ever bound from it.
     */
    public List<FaqItem2> items;

    public FaqAdapter2(List<FaqItem2>items){
        this.items=items;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx=parent.getContext();
        LayoutInflater inf=LayoutInflater.from(ctx);
        View view=inf.inflate(R.layout.item_faq,parent,false);

        return new FaqViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FaqItem2 item=items.get(position);
        FaqViewHolder fh=(FaqViewHolder ) holder;


        // The body text and the table container share the expanded flag, so collapsing hides both.
        // The ImageView table is hidden and its background cleared on every bind.
        fh.content.setVisibility(item.expanded?View.VISIBLE : View.GONE);
        fh.container.setVisibility(item.expanded?View.VISIBLE : View.GONE);
        fh.table.setBackgroundResource(0);
        fh.table.setVisibility(View.GONE);

        fh.title.setText(item.title);
        fh.content.setText(item.body);
        List<FaqRow> titles = item.rows;

        if (titles != null && !titles.isEmpty()) {
            // Rows are rebuilt on each bind. Clearing first stops a recycled holder from stacking
            // an earlier item's rows under this one.
            fh.container.removeAllViews();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((DwApp) fh.container.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Each column gets a fixed pixel width of half the screen minus 10. On a display 1080
            // pixels wide, halfWidth is 540 and each TextView is 530 wide.
            int halfWidth = displaymetrics.widthPixels / 2;

            for (int r = 0 ;r <item.rows.size();r++) {
                LinearLayout layout = new LinearLayout(fh.container.getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);

                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.setWeightSum(2);

                TextView left = new TextView(fh.container.getContext());
                TextView right = new TextView(fh.container.getContext());

                left.setLayoutParams(new LinearLayout.LayoutParams(halfWidth - 10, LinearLayout.LayoutParams.WRAP_CONTENT));
                right.setLayoutParams(new LinearLayout.LayoutParams(halfWidth - 10, LinearLayout.LayoutParams.WRAP_CONTENT));

                left.setText(item.rows.get(r).left);
                right.setText(item.rows.get(r).right);

                layout.addView(left);
                layout.addView(right);

                fh.container.addView(layout);
            }
        }else {
            // An item without rows must still clear the container, because the holder may last
            // have been bound to an item that had rows.
            fh.container.removeAllViews();
        }

        // A new listener is set on each bind, so a tap toggles the item this holder shows now, not
        // one it showed before.
        holder.itemView.setOnClickListener(new FaqToggleListener(this, item));
    }

    @Override
    public int getItemCount() {
        return items==null?0:items.size();
    }




    public class FaqViewHolder extends RecyclerView.ViewHolder{
        public TextView title;
        public TextView content;
        public LinearLayout container;
        public ImageView table;

        public FaqViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            content = (TextView) itemView.findViewById(R.id.content);
            container = (LinearLayout) itemView.findViewById(R.id.table_container);
            table = (ImageView) itemView.findViewById(R.id.table);
        }
    }
}
