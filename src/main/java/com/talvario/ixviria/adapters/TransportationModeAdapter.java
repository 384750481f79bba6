package com.talvario.ixviria.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.UserTransportationMode;

import java.util.List;

/**
 * The cells of the "How did you travel?" grid in TripAdapter's label dialog. Names, icons and
 * modes are parallel lists: cell i shows name i with icon i and stands for mode i.
 */
public class TransportationModeAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> names;
    private final TypedArray icons;
    private final List<UserTransportationMode> modes;
    // True for the full list of modes, false for the tag-only driver/passenger choice.
    public final boolean showAllModes;

    public TransportationModeAdapter(Context context, List<String> names, TypedArray icons,
                                     List<UserTransportationMode> modes, boolean showAllModes) {
        this.context = context;
        this.names = names;
        this.icons = icons;
        this.modes = modes;
        this.showAllModes = showAllModes;
    }

    /** The mode the cell at this position stands for. */
    public UserTransportationMode getMode(int position) {
        return modes.get(position);
    }

    @Override
    public int getCount() {
        return Math.min(names.size(), modes.size());
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_trip_type, parent, false);
        }
        ImageView image = convertView.findViewById(R.id.trans_mode_image);
        TextView title = convertView.findViewById(R.id.trans_mode_title);
        title.setText(names.get(position));
        if (position < icons.length()) {
            image.setImageResource(icons.getResourceId(position, 0));
        }
        return convertView;
    }
}
