/*
 * Shows a RecyclerView list of FAQ titles and reports taps by the tapped item's category number.
 */
package com.talvario.ixviria.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.ui.AvisHelpFragment;

import java.util.List;

public class AvisFaqAdapter extends RecyclerView.Adapter<AvisFaqAdapter.FaqViewHolder> {
    private List<AvisHelpFragment.FaqItem> faqs;
    private ItemClick itemClick;

    /**
     * Receives the category of a tapped row; it is called only for categories above zero.
     */
    public interface ItemClick{
        void clicked(int category);
    }
    public AvisFaqAdapter(List<AvisHelpFragment.FaqItem> faqItems, ItemClick clickHandler){
        faqs = faqItems;
        itemClick = clickHandler;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before any FAQ data exists.
        return faqs !=null ? faqs.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {

        AvisHelpFragment.FaqItem item = faqs.get(position);

        holder.title.setText(item.title);
        // A new listener is set on every bind, so a recycled holder reports the item it shows now
        // and not the one it showed before. Negative categories are ignored as well as zero.
        holder.title.setOnClickListener(v -> {
            //if category is 0, ignore
            if (item.category > 0)
                itemClick.clicked(item.category);
        });
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(R.layout.faq_item, parent, false);

    return new FaqViewHolder(view);
    }

    public static class FaqViewHolder extends RecyclerView.ViewHolder{
        private TextView title;

        public FaqViewHolder(View view){
            super(view);
            title = view.findViewById(R.id.faq_title);
        }
    }
}
