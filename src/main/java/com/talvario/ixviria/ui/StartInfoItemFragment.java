/*
 * Displays one onboarding page. newInstance packs a title, a description and a drawable id into
 * the arguments. onCreateView inflates the page layout and keeps its three views, and
 * onActivityCreated fills them from the arguments and applies the sans fonts.
 */
package com.talvario.ixviria.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.util.FontUtils;

public class StartInfoItemFragment extends Fragment {
    public static final String TAG = "WelcomeItemFragment";
    private ImageView iconView;
    private TextView titleView;
    private TextView descriptionView;

    public static final String TITLE = "TITLE";
    public static final String ICON_ID = "ICON_ID";
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
     * resourceDrawable must be a drawable resource id; it is loaded later with
     * ContextCompat.getDrawable.
     */
    public static StartInfoItemFragment newInstance(String title, String description, int resourceDrawable) {
        StartInfoItemFragment fragment = new StartInfoItemFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(DESCRIPTION, description);
        args.putInt(ICON_ID, resourceDrawable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_start_info_item, container, false);
        iconView = (ImageView) view.findViewById(R.id.page_icon);
        titleView = (TextView) view.findViewById(R.id.title);
        descriptionView = (TextView) view.findViewById(R.id.description);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the views keep their layout content, but the fonts below are still
        // applied.
        if (getArguments() != null) {
            titleView.setText(getArguments().getString(TITLE));
            descriptionView.setText(getArguments().getString(DESCRIPTION));
            iconView.setImageDrawable(
                    ContextCompat.getDrawable(DwApplication.getApplication(),
                            getArguments().getInt(ICON_ID)));
        }
        // The title gets the bold sans face and the description the regular one, both loaded with
        // the application context.
        Typeface typeface = FontUtils.getSansBoldTypeface(DwApplication.getApplication());
        titleView.setTypeface(typeface);
        typeface = FontUtils.getSansTypeface(DwApplication.getApplication());
        descriptionView.setTypeface(typeface);
    }
}
