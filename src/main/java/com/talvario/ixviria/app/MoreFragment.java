/*
 * Builds the "More" menu list and handles device deregistration. onCreate prepares the
 * disabled-tag set and the bus subscriber. onActivityCreated then runs disableMoreTags, addItems
 * and setAdapter in that order, because addItems skips every entry whose fragment tag
 * disableMoreTags put in the set. Each entry comes from a style named in a string array, and the
 * style's attributes give its section, icon, fragment tag and label. The deregister button opens a
 * confirmation dialog; confirming posts clear-data commands on the bus, clears the database off
 * the main thread and asks the account manager to deregister, and the Subscriber re-enables the
 * button if that request fails.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.RewardsHelper;
import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;

import com.squareup.otto.Subscribe;

import app.listeners.DeregisterConfirmListener;
import app.listeners.MoreClearDatabaseSubscriber;
import app.listeners.MoreItemClickListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MoreFragment extends DwFragment {
    public static final String TAG = "MoreFragment";
    public MoreAdapter adapter;
    /**
     * Rows in display order; a row carries a section heading only when it starts a new run of its
     * section.
     */
    public List<MoreItem> items;
    /**
     * Fragment tags to leave out of the list. disableMoreTags rebuilds it and addItems reads it,
     * so it must exist from onCreate on.
     */
    public HashSet<String> mDisabledMoreTags;
    private Button deregisterButton;
    private Subscriber mSubscriber;

    public MoreFragment() {
    }

    public static MoreFragment newInstance() {
        MoreFragment f = new MoreFragment();
        return f;
    }

    private void setAdapter() {
        ListView list = (ListView) mFragmentView.findViewById(R.id.more_list);
        // If addItems has not run, the adapter gets an empty list rather than null.
        if (items == null) {
            items = new ArrayList<MoreItem>();
        }
        adapter = new MoreAdapter(mActivity, R.layout.more_item, items);
        list.setAdapter(adapter);
    }

    public void addItems() {
        // add in order, with section headings
        items = new ArrayList<MoreItem>();

        Resources r = getResources();
        // Each name is looked up as a style in the app package; getIdentifier gives 0 for a name
        // with no matching style.
        String[] moreItems = r.getStringArray(R.array.more_item_style_order);

        int styles[] = new int[moreItems.length];

        for (int i = 0; i < moreItems.length; i++) {
            styles[i] = r.getIdentifier(moreItems[i], "style", getContext().getPackageName());
        }

        // Section id of the last row actually added, so only the first row of a run gets a
        // heading; rows skipped as disabled leave it unchanged.
        int lastSection = 0;
        for (int i = 0; i < styles.length; i++) {
            int styleId = styles[i];
            TypedArray moreItemAttrs = null;
            try {
                // attribute indices: 0 section, 1 icon, 2 fragment tag, 3 label
                moreItemAttrs = getContext().getTheme().obtainStyledAttributes(styleId, R.styleable.MoreItemAttribute);
                String endpoint = moreItemAttrs.getString(2);
                // The check uses the tag from the style, before the vehicles tag may be swapped
                // below, so disabling VehiclesFragment.TAG also hides the V1 entry.
                if (!mDisabledMoreTags.contains(endpoint)) {
                    int iconId = moreItemAttrs.getResourceId(1, 0);
                    int labelId = moreItemAttrs.getResourceId(3, 0);
                    int sectionId = moreItemAttrs.getResourceId(0, 0);

                    if (VehiclesFragment.TAG.equals(endpoint)) {
                        if (getResources().getBoolean(R.bool.useTagLinkingV1)) {
                            endpoint = VehiclesV1Fragment.TAG;
                        }
                    }

                    // Passing 0 makes MoreItem store a null heading. For example, rows with
                    // sections A, A, B show the headings A, none, B.
                    MoreItem item = new MoreItem(endpoint, labelId, sectionId == lastSection ? 0 : sectionId, iconId);
                    items.add(item);
                    lastSection = sectionId;
                }
            } finally {
                // Recycled in finally so the TypedArray is released even when reading an attribute
                // throws.
                if (moreItemAttrs != null) {
                    moreItemAttrs.recycle();
                }
            }

        }
    }

    /**
     * The entry comes back only when addItems runs again; the list on screen is not rebuilt here.
     */
    public void allowMoreItemTag(String tag) {
        // this will cause disabled items to be visible next time they appear)
        mDisabledMoreTags.remove(tag);
    }

    public void confirmDeregister() {
        Context c = DwApplication.getApplication().getLocalizedContext();
        // Without a network the user sees a network error instead of the confirmation, and the
        // confirm action is logged with -1 where a real confirmation logs 1.
        if (!isNetworkAvailable()) {
            mActivity.showDialog(c.getString(R.string.deregister), R.string.network_error_body, true);
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_settings_deregister_confirm),
                        -1);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // The title and message come from marketing text keyed by name, with the resource ids
            // as fallback. The positive button calls onDeregisterConfirmed by method reference;
            // the negative button goes to DeregisterConfirmListener.
            AlertDialog alert = builder.setTitle(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_TITLE", R.string.deregisterTitle, false))
                    .setMessage(getMarketingString("DEAUTHORIZE_DEVICE_POPUP_DESCRIPTION", R.string.deregisterContent, false))
                    .setPositiveButton(c.getString(R.string.deregisterPositiveButton), this::onDeregisterConfirmed)
                    .setNegativeButton(c.getString(R.string.Cancel), new DeregisterConfirmListener(this))
                    .create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
    }

    public void disableMoreItemTag(String tag) {
        mDisabledMoreTags.add(tag);
    }

    public void disableMoreTags() {
        // Starts empty on each call, so a tag stays disabled only while one of its conditions
        // still holds. StreaksFragment can be added by two checks, and the set keeps one copy.
        mDisabledMoreTags.clear();

        if (mModel.getAccountManager().isTwScoring()) {
            disableMoreItemTag("StreaksFragment");
        }

        if (!getResources().getBoolean(R.bool.enableAddFriends)) {
            disableMoreItemTag("InviteFriendsFragment");
        }

        if (!getResources().getBoolean(R.bool.enableTrends)) {
            disableMoreItemTag("TrendsFragment");
        }

        if (!getResources().getBoolean(R.bool.enableStreaks)) {
            disableMoreItemTag("StreaksFragment");
        }

        if (!getResources().getBoolean(R.bool.enableDrivingTips)) {
            disableMoreItemTag(TipsViewPagerFragment.TAG);
        }

        if (!mModel.getAccountManager().isTagUser()) {
            disableMoreItemTag(VehiclesFragment.TAG);
        }

        // init runs before settings() is read. Rewards is hidden when there are no settings or
        // when the client config flag is off.
        RewardsHelper.init(getModel());
        if (RewardsHelper.settings() == null || !DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_enable_rewards))) {
            disableMoreItemTag("RewardsFragment");
        }

        if(!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_personal_insights)))
        {
            disableMoreItemTag(PersonalInsightsFragment.TAG);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: the tags must be disabled before addItems builds the rows, and the rows
        // must exist before the adapter is bound.
        disableMoreTags();
        addItems();

        setAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_more;
        mTitleResId = R.string.menu_more;
        mDisabledMoreTags = new HashSet<String>();
        mSubscriber = new Subscriber();
        mScreen = AppAnalyticsScreenCustom.MORE;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register in onResume, so deauthorize responses reach the Subscriber only
        // while the fragment is resumed.
        BusProvider.getInstance().unregister(mSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(mSubscriber);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        deregisterButton = (Button) mFragmentView
                .findViewById(R.id.deregisterButton);
        // When the layout has no deregister button, no click handler is attached.
        if (deregisterButton != null) {
            deregisterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_settings_deregister));
                    confirmDeregister();
                }
            });
        }
    }

    /**
     * Binds a new MoreAdapter over the current items list.
     */
    public void updateAdapter() {
        ListView list = (ListView) mFragmentView.findViewById(R.id.more_list);

        if (adapter != null) {
            adapter.clear();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }
        adapter = new MoreAdapter(mActivity, R.layout.more_item, items);
        list.setAdapter(adapter);
    }

    public void onDeregisterConfirmed(DialogInterface dialog, int which) {
        // Analytics is logged only while the fragment is added, because getString needs an
        // attached fragment; the rest of deregistration runs either way.
        if (isAdded()) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_settings_deregister_confirm), 1);
        } else {
            CLog.w(TAG, "The fragment is not currently added");
        }
        // Kept disabled so the request cannot be sent twice; only the Subscriber's failure handler
        // enables it again.
        deregisterButton.setEnabled(false);

        GroupManager.FamilyClearData familyClearCommand = new GroupManager.FamilyClearData();
        // Each clear command goes to whatever bus subscribers are registered for its type.
        BusProvider.getInstance().post(familyClearCommand);

        GroupManager.VehicleClearData vehicleClearCommand = new GroupManager.VehicleClearData();
        BusProvider.getInstance().post(vehicleClearCommand);

        GroupManager.GetStartedClearData getStartedClearCommand = new GroupManager.GetStartedClearData();
        BusProvider.getInstance().post(getStartedClearCommand);

        GroupManager.DaoClearData daoClearCommand = new GroupManager.DaoClearData();
        BusProvider.getInstance().post(daoClearCommand);

        MoreClearDatabaseSubscriber abstractClearDatabaseSubscriber = new MoreClearDatabaseSubscriber(this);
        // Runs the database clear on an IO thread and delivers its events on the main thread;
        // nothing here observes them.
        Observable.create(abstractClearDatabaseSubscriber).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        // The result comes back as a DeauthorizeDeviceResponse on the bus and is handled by the
        // Subscriber.
        mModel.getAccountManager().deregisterDevice(null);
    }

    /**
     * Adapter for the menu rows; each row shows its label, its icon and, when present, its section
     * heading.
     */
    public class MoreAdapter extends ArrayAdapter<MoreItem> {
        private Context context;

        public MoreAdapter(Context context, int resourceId, List<MoreItem> items) {
            super(context, resourceId, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MoreItem rowItem = getItem(position);

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated for every position without reusing convertView, so each row
            // gets its own click listener for its own item.
            View rowView = mInflater.inflate(R.layout.more_item, parent, false);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.row_name);

            txtTitle.setText(rowItem.text);

            ImageView rowIcon = (ImageView) rowView.findViewById(R.id.row_icon);
            rowIcon.setImageResource(rowItem.iconResId);

            if (DwApplication.getApplication().getResources().getBoolean(R.bool.useSansTypeface)) {
                txtTitle.setTypeface(FontUtils.getSansTypeface(mActivity));
            }

            TextView txtSection = (TextView) rowView.findViewById(R.id.section_name);
            String section = rowItem.section;
            // A null section means the row continues the previous section, so its heading view is
            // hidden.
            if (section == null) {
                txtSection.setVisibility(View.GONE);
            } else {
                txtSection.setText(section);
                txtSection.setVisibility(View.VISIBLE);
            }

            rowView.setOnClickListener(new MoreItemClickListener(this, rowItem));

            return rowView;
        }
    }

    /**
     * One menu row. The first constructor resolves strings through the enclosing fragment's
     * getString, so the fragment must be attached; a section id of 0 gives a null section.
     */
    public class MoreItem {
        public final String tag; // string that will be used to tag the fragment
        public final int iconResId;
        public String text;
        public String section;

        public MoreItem(String tag, int textResId, int sectionResId,
                        int iconResId) {
            this.tag = tag;
            this.text = getString(textResId);
            this.section = (sectionResId != 0) ? getString(sectionResId) : null;
            this.iconResId = iconResId;
        }

        public MoreItem(String tag, String text, String section, int iconResId) {
            this.tag = tag;
            this.text = text;
            this.section = section;
            this.iconResId = iconResId;
        }
    }

    /**
     * Otto subscriber for the deregistration result. Its private constructor means only the
     * fragment creates it, once in onCreate.
     */
    public class Subscriber {
        private Subscriber() {
        }

        @Subscribe
        public void onDeauthorizeDeviceResponse(DeauthorizeDeviceResponse response) {
            // Only failures are handled: the user sees a network error and can press deregister
            // again. On success the button stays disabled.
            if (!response.isSuccess) {
                mActivity.showDialog(R.string.deregister, R.string.network_error_body, false);
                deregisterButton.setEnabled(true);
            }
        }

    }
}
