/*
 * Keeps the pager's pages in a list: addFragment appends, getItem returns the stored instance at
 * that index, and getCount is the list size.
 */
package com.talvario.ixviria.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The onboarding pages of StartInfoFragment, shown in the order they were added.
 */
public class StartInfoAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public StartInfoAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Adding does not notify the pager, so pages are expected before the adapter is attached.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
