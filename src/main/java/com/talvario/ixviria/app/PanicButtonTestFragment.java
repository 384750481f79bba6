/*
 * Fixed screen with no arguments or marketing material. onCreate sets the layout and title, and
 * onActivityCreated fills the title and body from string resources and makes the impact_title view
 * visible. Its content depends on no app state, only on the string resources.
 */
package com.talvario.ixviria.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;

/**
 * The emergency services screen of the base app (tag "PanicButtonTestFragment"): explains the
 * impact alert.
 */
public class PanicButtonTestFragment extends DwFragment {

    private static final String TAG = "PanicButtonTestFragment";

    public static PanicButtonTestFragment newInstance() {
        PanicButtonTestFragment f = new PanicButtonTestFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_panic_item;
        mTitleResId = R.string.more_tab_emergency_services;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        TextView title = (TextView) mFragmentView.findViewById(R.id.title);
        // Passing the current typeface keeps the layout's font family and only adds bold. If that
        // typeface is null, Android falls back to the default bold font.
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(R.string.impactAlertTitle);

        TextView content = (TextView) mFragmentView.findViewById(R.id.content);
        content.setText(R.string.impact_body);
        // Visibility is set in code, so impact_title shows whatever visibility the layout gives
        // it.
        mFragmentView.findViewById(R.id.impact_title).setVisibility(View.VISIBLE);
    }
}
