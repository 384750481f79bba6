/*
 * Builds the getting-started steps at runtime from parallel resource arrays. For each message, one
 * item view is inflated, filled with a step label, an optional title, an optional action link and
 * an icon, and appended to the container. It also clears the just-logged-in preference flag when
 * the screen is actually showing.
 */
package com.talvario.ixviria.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;

import app.ui.handlers.GettingStartedClickListener;

import java.util.Locale;

public class GettingStartedFragment extends DwFragment {

    public static String TAG = "GettingStartedFragment";
    public LinearLayout gettingStartedContainer;

    public static GettingStartedFragment newInstance() {
        GettingStartedFragment gettingStartedFragment = new GettingStartedFragment();

        return gettingStartedFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_getting_started;
        mTitleResId = R.string.menu_getting_started;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The flag is cleared only when the fragment is added, visible and marked visible to the
        // user, so a page built off-screen leaves it set.
        if (isAdded() && isVisible() && getUserVisibleHint()) {
            mActivity.getSharedPreferences().edit().putBoolean("PREF_IN_APP_JUST_LOG_IN", false).apply();
        }

        // build the getting started list from the string array resources
        LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        gettingStartedContainer = mFragmentView.findViewById(R.id.getting_started_container);

        String[] gettingStartedTitles = getResources().getStringArray(R.array.getting_started_titles);
        String[] gettingStartedMessages = getResources().getStringArray(R.array.getting_started_messages);
        String[] gettingStartedActions = getResources().getStringArray(R.array.getting_started_actions);
        String[] gettingStartedTags = getResources().getStringArray(R.array.getting_started_tags);
        TypedArray gettingStartedDrawables = mActivity.getResources().obtainTypedArray(R.array.getting_started_icons);

        // The message array sets the count; titles, actions, tags and icons are read at the same
        // index and must be at least as long.
        for (int i = 0; i < gettingStartedMessages.length; i++) {
            // Inflated without a parent, so it is attached only by the addView at the end of the
            // loop.
            View gettingStartedItem = inflator.inflate(R.layout.getting_started_item, null);
            ((TextView) gettingStartedItem.findViewById(R.id.getting_started_message)).setText(gettingStartedMessages[i]);

            String actionString = gettingStartedActions[i];
            String tagString = gettingStartedTags[i];
            TextView actionTextView = gettingStartedItem.findViewById(R.id.getting_started_action);
            // An empty action string hides the link. Otherwise the link is shown in bold, and its
            // click handler gets the tag at the same index.
            if (!TextUtils.isEmpty(actionString)) {
                actionTextView.setTypeface(actionTextView.getTypeface(), Typeface.BOLD);
                actionTextView.setText(gettingStartedActions[i]);
                actionTextView.setVisibility(View.VISIBLE);
                actionTextView.setOnClickListener(new GettingStartedClickListener(this, tagString));
            } else {
                actionTextView.setVisibility(View.GONE);
            }

            TextView stepTextView = gettingStartedItem.findViewById(R.id.getting_started_step);
            TextView titleTextView = gettingStartedItem.findViewById(R.id.getting_started_title);

            // Numbers start at 1 and are formatted with an English locale, so the third item reads
            // "3:" in every app language.
            stepTextView.setText(getString(R.string.step, String.format(Locale.ENGLISH, "%d:", i + 1)));

            // A boolean resource decides whether titles appear at all; when false, each title view
            // is removed from the layout.
            if (getResources().getBoolean(R.bool.showTitleInGettingStartedScreen)) {
                titleTextView.setText(gettingStartedTitles[i]);
            } else {
                titleTextView.setVisibility(View.GONE);
            }

            Drawable image = gettingStartedDrawables.getDrawable(i);
            if (image != null) {
                ((ImageView) gettingStartedItem.findViewById(R.id.getting_started_icon)).setImageDrawable(image);
            }

            gettingStartedContainer.addView(gettingStartedItem);
        }
        // Released once, after every icon has been read.
        gettingStartedDrawables.recycle();
    }
}
