/*
 * Adapts a list of strings for a spinner-style list in which the first entry is a prompt. The
 * prompt is disabled and drawn in light gray. Every other row uses the theme's default text
 * colours, which are captured from a freshly inflated row.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvario.ixviria.R;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<String> {

    /**
     * Taken from each newly inflated row before any colour is changed, so it holds the layout's
     * default colours.
     */
    private ColorStateList defaultColors;

    public CategoryAdapter(Context context, List<String> categories) {
        super(context, android.R.layout.simple_list_item_1, categories);
    }

    private View generateView(int position, View v) {
        String category = getItem(position);
        View view;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            defaultColors = ((TextView) view.findViewById(android.R.id.text1)).getTextColors();
        }
        else
            view = v;
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText(category);
        // A recycled view may still carry the gray prompt colour, so every other position resets
        // to the default colours explicitly.
        if (position == 0)
            tv.setTextColor(tv.getContext().getResources().getColor(R.color.light_gray_1));
        else if (defaultColors != null)
            tv.setTextColor(defaultColors);
        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return generateView(position, view);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return generateView(position, view);
    }

    /**
     * Returning false at position 0 makes the prompt unselectable.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
