/*
 * Shows each Country by its country field as a single line of text, and looks the same in the
 * closed spinner and in its drop-down.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvario.ixviria.api.model.Country;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context, List<Country> countries) {
        super(context, android.R.layout.simple_list_item_1, countries);
    }

    /**
     * Reuses the given view or inflates the platform one-line layout. Both getView and
     * getDropDownView route here, so the closed and drop-down rows match.
     */
    private View generateView(int position, View v, boolean dropdown) {
        Country country = getItem(position);
        View view;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }
        else
            view = v;
        TextView tv = (TextView) view.findViewById(android.R.id.text1);

        tv.setText(country.country);

        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return generateView(position, view, true);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return generateView(position, view, false);
    }

}
