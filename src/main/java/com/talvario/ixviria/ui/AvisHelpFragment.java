/*
 * Shows a help screen with an FAQ list and contact actions. initializeCategories picks title and
 * category arrays for fleet or regular users, pairs them by index into FaqItems and binds them to
 * a RecyclerView. The adapter's click callback opens a CategoryFragment with the int it reports.
 * The contact view always gets an email listener, and the phone view gets a dial listener only
 * when a boolean resource allows it.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.AvisFaqAdapter;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.EnterPinFragment;
import app.ui.handlers.HelpDialClickListener;
import app.ui.handlers.HelpEmailClickListener;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class AvisHelpFragment extends DwFragment implements AvisFaqAdapter.ItemClick{
    public static String TAG = EnterPinFragment.class.getSimpleName();

    public AvisHelpFragment() {
        // Required empty public constructor
    }

    private void initializeCategories() {
        // The same flag picks both arrays, so titles and categories always come from the same
        // variant.
        boolean isFleetUser = mModel.getConfiguration().isFleetUser();

        int faqTitles = isFleetUser ? R.array.faq_titles_fleet : R.array.faq_titles;
        int faqImageIds = isFleetUser ? R.array.faq_categories_fleet : R.array.faq_categories;

        ArrayList<FaqItem> items = new ArrayList<>();
        String[] strings = getResources().getStringArray(faqTitles);
        int[] faqCategories = getResources().getIntArray(faqImageIds);

        for (int i = 0, length = strings.length; i < length; i++) {
            FaqItem item = new FaqItem();
            item.title = strings[i];

            // Titles drive the loop, and an item past the end of the category array keeps category
            // -1. Example: 5 titles and 4 categories leave the fifth item at -1.
            if (faqCategories.length > i) { //sanity check for array lengths
                item.category = faqCategories[i];
            }
            items.add(item);
        }

        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);

        divider.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_rv));

        AvisFaqAdapter faqAdapter = new AvisFaqAdapter(items, this);
        // Uses mFragmentView, so this must run after the view exists; onActivityCreated is called
        // after onViewCreated.
        RecyclerView list = mFragmentView.findViewById(R.id.faq_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.addItemDecoration(divider);
        list.setAdapter(faqAdapter);
    }

    public static AvisHelpFragment newInstance() {
        return new AvisHelpFragment();
    }

    @Override
    public void clicked(int resourceId) {
        mActivity.showFragment("CategoryFragment", CategoryFragment.newInstance(resourceId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeCategories();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_avis_help;
        mTitleResId = R.string.menu_help;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFragmentView.findViewById(R.id.contact_us).setOnClickListener(new HelpEmailClickListener(this));
        // Phone taps are wired only when setPhoneClickListener is true.
        if(getResources().getBoolean(R.bool.setPhoneClickListener)){
            mFragmentView.findViewById(R.id.phone_help_message).setOnClickListener(new HelpDialClickListener(this));
        }
    }

    public static class FaqItem {
        public String title;
        /**
         * -1 marks an item that got no value from the category array.
         */
        public int category = -1;
    }
}
