/*
 * Shows a list of FAQ titles read from a string-array resource. onCreate sets the layout,
 * analytics title and title resource fields on the DwFragment base. onActivityCreated then reads
 * its views from mFragmentView, so that view must exist by then. It wraps the titles in
 * FaqListAdapter and attaches a no-op item click listener. It also hides the help button, though
 * it still gives the button a click handler.
 */
package app.ixviria.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;

import java.util.Arrays;
import java.util.List;

public class FaqFragment extends DwFragment {
    public ListView faqList;
    public FaqListAdapter faqAdapter;

    /**
     * Shows each string in the faq_title text view of a faq_item row.
     */
    public class FaqListAdapter extends ArrayAdapter<String> {

        public FaqListAdapter(Context context, List<String> strings) {
            super(context, R.layout.faq_item, strings);
        }

        /**
         * Shared by getView and getDropDownView, so the list and the drop-down render rows the
         * same way. It reuses convertView when the list offers one and inflates a new faq_item row
         * only when it is null, then sets the title text.
         */
        public final View bindView(int pos, View convertView) {
            String str = getItem(pos);
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.faq_item, null);
            }
            ((TextView) view.findViewById(R.id.faq_title)).setText(str);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_faq;
        mAnalyticsTitle = getString(R.string.analytics_faq);
        mTitleResId = R.string.menu_faq;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        faqList = (ListView)mFragmentView.findViewById(R.id.more_list);
        // Arrays.asList gives a fixed-size list backed by the array, so calling add or remove on
        // this adapter would throw UnsupportedOperationException.
        List<String> data = Arrays.asList(getResources().getStringArray(R.array.faq_list_titles));
        faqAdapter = new FaqListAdapter(requireContext(), data);
        faqList.setAdapter(faqAdapter);
        faqList.setOnItemClickListener(NoOpItemClickListener.INSTANCE);

        Button instabugShow = (Button)mFragmentView.findViewById(R.id.instabug_button);
        // The button stays hidden, so its listener only matters if something later makes it
        // visible.
        instabugShow.setVisibility(View.GONE);
        instabugShow.setOnClickListener(InstabugShowClickListener.INSTANCE);
    }
}
