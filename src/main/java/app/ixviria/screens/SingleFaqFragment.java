/*
 * Shows one FAQ section, chosen by the "FAQ_ITEM" argument, as a header above a RecyclerView of
 * entries. onActivityCreated maps section numbers 1 to 9 to a header string and a pair of parallel
 * title and body arrays; sections 1 and 2 switch to fleet arrays when the activity reports a fleet
 * user. buildRows supplies optional two-column tables per entry, and buildItems zips titles,
 * bodies and tables by index into FaqItem2 objects for FaqAdapter2. Any other section number
 * leaves an empty header and an empty list.
 */
package app.ixviria.screens;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;

import app.ui.list.FaqAdapter2;
import app.ui.model.FaqRow;

import java.util.ArrayList;
import java.util.List;

public class SingleFaqFragment extends DwFragment {

    /**
     * One FAQ entry. expanded starts false, and rows is null when the entry is plain text.
     */
    public class FaqItem2 {
        public String title;
        public CharSequence body;
        public boolean expanded = false;
        public List<FaqRow> rows;

        public FaqItem2(String title, CharSequence body, List<FaqRow> rows) {
            this.title = title;
            this.body = body;
            this.rows = rows;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_faq_item;
        mTitleResId = R.string.menu_faq;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView headerTV = (TextView) mFragmentView.findViewById(R.id.tv_header);

        // Stays 0 when there are no arguments or the key is missing, and 0 matches no case below.
        int faqItem = 0;

        if (getArguments() != null) {
            faqItem = getArguments().getInt("FAQ_ITEM", 0);
        }

        String header = "";
        List<FaqItem2> list = new ArrayList<>();
        switch (faqItem) {
            case 1:
                header = getString(R.string.fag_driving_behaviour_points);
                // Fleet users get separate title and content arrays. Whichever pair is chosen must
                // have matching lengths, since buildItems reads bodies by title index.
                boolean isFleetUser = mActivity.isFleetUser;
                int titleId = isFleetUser ? R.array.faq_driving_behaviour_points_for_fleet_title : R.array.faq_driving_behaviour_points_title;
                int contentTitleId = isFleetUser ? R.array.faq_driving_behaviour_points_for_fleet_contents : R.array.faq_driving_behaviour_points_contents;
                list = buildItems(titleId, contentTitleId, buildRows(faqItem));
                break;
            case 2:
                header = getString(R.string.faq_rewards);
                // titleId and contentTitleId are declared in case 1 but their scope is the whole
                // switch block, so case 2 assigns them without redeclaring.
                titleId = mActivity.isFleetUser ? R.array.faq_rewards_for_fleet_title : R.array.faq_rewards_title;
                contentTitleId = mActivity.isFleetUser ? R.array.faq_rewards_for_fleet_contents : R.array.faq_rewards_contents;
                list = buildItems(titleId, contentTitleId, buildRows(faqItem));
                break;
            case 3:
                header = getString(R.string.faq_drive_status);
                list = buildItems(R.array.faq_drive_status_title, R.array.faq_drive_status_contents, buildRows(faqItem));
                break;
            case 4:
                header = getString(R.string.faq_online_assessments);
                list = buildItems(R.array.faq_online_assesments_title, R.array.faq_online_assesments_contents, buildRows(faqItem));
                break;
            case 5:
                header = getString(R.string.faq_installation);
                list = buildItems(R.array.faq_installation_titles, R.array.faq_installation_contents, buildRows(faqItem));
                break;
            case 6:
                header = getString(R.string.faq_privacy);
                list = buildItems(R.array.faq_privacy_titles, R.array.faq_privacy_contents, buildRows(faqItem));
                break;
            case 7:
                header = getString(R.string.faq_services);
                list = buildItems(R.array.faq_service_titles, R.array.faq_service_contents, buildRows(faqItem));
                break;
            case 8:
                header = getString(R.string.faq_safety_features);
                list = buildItems(R.array.faq_safety_titles, R.array.faq_safety_contents, buildRows(faqItem));
                break;
            case 9:
                header = getString(R.string.faq_vouchers);
                list = buildItems(R.array.faq_vouchers_titles, R.array.faq_vouchers_contents, buildRows(faqItem));
                break;
        }

        headerTV.setText(header);
        FaqAdapter2 adapter = new FaqAdapter2(list);
        RecyclerView faqRv = (RecyclerView) mFragmentView.findViewById(R.id.single_faq_rv);
        // With change animations off, a notified item change redraws in place instead of
        // cross-fading.
        SimpleItemAnimator animator =
                ((SimpleItemAnimator) faqRv.getItemAnimator());
        animator.setSupportsChangeAnimations(false);
        Context context = requireContext();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        faqRv.setLayoutManager(linearLayoutManager);
        faqRv.setAdapter(adapter);
        // Tells the RecyclerView that adapter content changes do not alter its own size.
        faqRv.setHasFixedSize(true);
    }

    /**
     * Returns one table per FAQ entry in entry order, with null for entries that have none. Only
     * sections 1 and 3 have tables; every other section returns null.
     */
    public final List<List<FaqRow>> buildRows(int faqItem) {
        List<List<FaqRow>> _faqItemRows = new ArrayList<>();
        List<FaqRow> _singleFaqRows;

        switch (faqItem) {
            case 1:
                // These items have no rows since they are just text
                // but they still need a row since their order matters for the adapter
                _faqItemRows.add(null);
                _faqItemRows.add(null);
                _faqItemRows.add(null);
                _faqItemRows.add(null);

                // The four nulls fill indexes 0 to 3, so this table lands at index 4 and belongs
                // to the section's fifth title.
                _singleFaqRows = new ArrayList();
                CharSequence[] driveBehaviorContentLeftItems = getResources().getTextArray(mActivity.isFleetUser ? R.array.faq_driving_behaviour_points_for_fleet_content_5_left : R.array.faq_driving_behaviour_points_content_5_left);
                CharSequence[] driveBehaviourContentRightItems = getResources().getTextArray(mActivity.isFleetUser ? R.array.faq_driving_behaviour_points_for_fleet_content_5_right : R.array.faq_driving_behaviour_points_content_5_right);
                // Left and right texts are paired by index, and the loop runs over the left
                // array's length. A right array shorter than the left throws
                // ArrayIndexOutOfBoundsException, and any extra right entries are ignored.
                for (int i = 0; i < driveBehaviorContentLeftItems.length; i++) {
                    _singleFaqRows.add(new FaqRow(driveBehaviorContentLeftItems[i], driveBehaviourContentRightItems[i]));
                }
                _faqItemRows.add(_singleFaqRows);
                break;
            case 3:
                _singleFaqRows = new ArrayList();
                CharSequence[] driveStatusLeftItems = getResources().getTextArray(R.array.faq_drive_status_content_1_left);
                CharSequence[] driveStatusRightItems = getResources().getTextArray(R.array.faq_drive_status_content_1_right);
                for (int i = 0; i < driveStatusLeftItems.length; i++) {
                    _singleFaqRows.add(new FaqRow(driveStatusLeftItems[i], driveStatusRightItems[i]));
                }
                // Section 3 adds just one list, so only its first entry gets a table.
                _faqItemRows.add(_singleFaqRows);
                break;
            default:
                // buildItems treats this null the same as an empty list: every entry gets null
                // rows.
                return null;
        }
        return _faqItemRows;
    }

    /**
     * Builds one entry per title. Bodies are read by the same index, so a body array shorter than
     * the titles throws. Rows past rows.size(), or a null rows list, give null; for example,
     * section 3 with four titles and one table gives a table only to entry 0.
     */
    public final List<FaqItem2> buildItems(int titlesId, int bodiesId, List<List<FaqRow>> rows) {
        String[] titles = getResources().getStringArray(titlesId);
        CharSequence[] bodies = getResources().getTextArray(bodiesId);
        List<FaqItem2> items = new ArrayList<>(titles.length);
        for (int i = 0; i < titles.length; i++) {
            items.add(new FaqItem2(titles[i], bodies[i], rows != null && rows.size() > i ? rows.get(i) : null));
        }
        return items;
    }
}
