/*
 * Renders each FaqItem of a list as one row inflated from the layout resource given at
 * construction, showing the item's icon as the image's background and its title as text. Rows are
 * recycled: a new row gets a ViewHolder stored in its tag, and a reused row reads that holder
 * back, so each row's views are looked up only once.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.ixviria.R;

import java.util.ArrayList;

public class FaqAdapter extends ArrayAdapter<FaqItem> {
    public Context context;
    public int layoutResourceId;
    /**
     * The same list is handed to the ArrayAdapter superclass, and getView reads items from it by
     * position.
     */
    public ArrayList<FaqItem> data = null;

    public FaqAdapter(Context context, int layoutResourceId, ArrayList<FaqItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.iconImage = (ImageView) row.findViewById(R.id.row_icon);
            holder.title = (TextView) row.findViewById(R.id.row_name);

            // The theme-aware getColor overload exists only from API 23, so older devices use the
            // older overload. The color is set only when a row is created, because every row uses
            // the same color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.title.setTextColor(context.getResources().getColor(R.color.body_text, context.getTheme()));
            } else {
                holder.title.setTextColor(context.getResources().getColor(R.color.body_text));
            }

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        holder.iconImage.setBackgroundResource(data.get(position).iconResId);
        holder.title.setText(data.get(position).title);

        return row;
    }

    public static class ViewHolder {
        public ImageView iconImage;
        public TextView title;
    }
}
