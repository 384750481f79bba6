/*
 * Builds one TipPageFragment per tip in a DrivingTips set, each carrying only the tip's text in
 * its arguments. getCount uses DrivingTips.size(), while getItem and getPageTitle index its tips
 * list by the same position. UpdateTips swaps in a new set and notifies the pager, which then asks
 * getItemPosition for every page.
 */
package com.talvario.ixviria.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DrivingTip;
import com.talvario.sdk.types.DrivingTips;

/**
 * One page per driving tip for the tips pager. The page title is the tip's behaviour type.
 */
public class TipsViewPagerFragmentAdapter extends FragmentStatePagerAdapter {
    public static String TAG = "TipsViewPagerFragmentAdapter";

    public DrivingTips mTips;

    public TipsViewPagerFragmentAdapter(FragmentManager fm, DrivingTips tips) {
        super(fm);
        mTips = tips;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the text is passed to the page; the tip's type appears only as the page title.
        return TipPageFragment.newInstance(mTips.tips.get(position).text);
    }

    @Override
    public int getCount() {
        return mTips.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        DrivingTip tip = mTips.tips.get(position);
        // The title is the enum constant's declared name, not a localised string.
        return tip.getTipType().name();
    }

    // Pages are rebuilt after UpdateTips; otherwise the pager keeps showing the old tip texts.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void UpdateTips(DrivingTips tips) {
        CLog.d(TAG, "UpdateTips " + tips.size());
        mTips = tips;
        notifyDataSetChanged();
    }

    /** One tip's text. */
    public static class TipPageFragment extends Fragment {
        private static final String ARG_TEXT = "text";

        /**
         * Putting the text in the arguments rather than in a field lets the fragment manager
         * recreate the page with the same text after state is restored.
         */
        public static TipPageFragment newInstance(String text) {
            TipPageFragment f = new TipPageFragment();
            Bundle args = new Bundle();
            args.putString(ARG_TEXT, text);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.tip_page, container, false);
            TextView textView = view.findViewById(R.id.tipTextView);
            // Reads the text stored by newInstance; if it is missing, getString returns null and
            // the view shows no text.
            textView.setText(getArguments().getString(ARG_TEXT));
            return view;
        }
    }
}
