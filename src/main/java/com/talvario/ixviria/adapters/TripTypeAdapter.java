/*
 * Binds a RecyclerView of trip type choices, one row per entry in titleList. Each row shows the
 * title and the drawable at the same index of drawableResIs. The icon is tinted white when the
 * useTintedDrawable resource flag is set, and the title uses a sans typeface when useSansTypeface
 * is set. Row clicks go to a TripTypeClickListener built with the row's view holder, which in turn
 * exposes the adapter.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.EditTripFragment;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.types.UserTransportationMode;

import view.listeners.TripTypeClickListener;

import java.util.List;

public class TripTypeAdapter extends
        RecyclerView.Adapter<TripTypeAdapter.TripTypeViewHolder> {
    /**
     * Built from the application context rather than the context passed in.
     */
    private LayoutInflater inflater;
    public Context context;
    public List<String> titleList;
    public TypedArray drawableResIs;
    public List<UserTransportationMode> modeList;
    public EditTripFragment.ITripTypeClickListener listener;
    public boolean dummyItem = false;

    public TripTypeAdapter(Context context, List<String> titleList, TypedArray drawableResIs,
            List<UserTransportationMode> modeList, boolean dummyItem, EditTripFragment.ITripTypeClickListener listener) {
        this.inflater = LayoutInflater.from(DwApplication.getApplication());
        this.titleList = titleList;
        this.drawableResIs = drawableResIs;
        this.modeList = modeList;
        this.context = context;
        this.dummyItem = dummyItem;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count comes from titleList only, so drawableResIs must hold at least as many
        // entries.
        return titleList.size();
    }

    @Override
    public void onBindViewHolder(TripTypeViewHolder holder, final int position) {
        holder.title.setText(titleList.get(position));
        holder.image.setImageDrawable(drawableResIs.getDrawable(position));
        // With the tint flag set, the drawable is fetched again and given a white SRC_IN filter,
        // which keeps the icon's shape but paints it all white. It replaces the untinted drawable
        // set just above.
        if (DwApplication.getApplication().getResources().getBoolean(R.bool.useTintedDrawable)) {
            Drawable d = drawableResIs.getDrawable(position);
            d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(DwApplication.getApplication(),
                                                                 R.color.app_white), PorterDuff.Mode.SRC_IN));
            holder.image.setImageDrawable(d);
        }
    }

    @Override
    public TripTypeViewHolder onCreateViewHolder(ViewGroup viewGroup,
            int position) {
        // Every row uses the same item layout; the RecyclerView attaches it rather than this call.
        View view = inflater.inflate(R.layout.item_trip_type, viewGroup, false);
        TripTypeViewHolder holder = new TripTypeViewHolder(view) ;
        return holder;
    }

    public class TripTypeViewHolder extends RecyclerView.ViewHolder {
        /**
         * Gives code that holds only the holder, such as its click listener, a way back to the
         * adapter's lists and listener.
         */
        public final TripTypeAdapter adapter = TripTypeAdapter.this;
        public ImageView image;
        public TextView title;

        public TripTypeViewHolder(View itemView) {
            super(itemView);
            image = (ImageView)itemView.findViewById(R.id.trans_mode_image);
            title = (TextView)itemView.findViewById(R.id.trans_mode_title);
            if (context.getResources().getBoolean(R.bool.useSansTypeface)) {
                title.setTypeface(FontUtils.getSansTypeface(DwApplication.getApplication()));
            }
            itemView.setOnClickListener(new TripTypeClickListener(this));
        }
    }

}
