/*
 * Lists tag summaries from the service manager. A spinner shows until the first result, which then
 * reveals either the list or a no-tags view. onResume asks mModel's service manager to load
 * summaries, and the results arrive through the Otto @Subscribe method onTagSummariesChanged,
 * which refills the adapter. A tag state change event starts another load, so the list follows tag
 * changes for as long as events are delivered. The button to activate a tag appears only when the
 * backgroundTagLinkingActivation resource is true.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TagDiagnosticAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.TagSummaries;
import com.talvario.sdk.types.TagSummary;
import com.squareup.otto.Subscribe;

import app.listeners.TagDiagnosticsClickListener;

public class TagDiagnosticsFragment extends DwFragment implements AdapterView.OnItemClickListener {
    public static String TAG = "TagDiagnosticsFragment";

    public ProgressBar mLoadingView;
    public ListView mListView;
    public TagDiagnosticAdapter mAdapter;
    public ViewGroup mNoDataView;


    public static TagDiagnosticsFragment newInstance() {
        TagDiagnosticsFragment f = new TagDiagnosticsFragment();
        CLog.v(TAG, "TagDiagnosticsFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_tag_diagnostics;
        mTitleResId = R.string.menu_tag_diagnostics;
        mAnalyticsTitle = getString(R.string.analytics_tag_diagnostics);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new TagDiagnosticAdapter(mActivity);
        mLoadingView = mFragmentView.findViewById(R.id.tagListLoading);
        mListView = mFragmentView.findViewById(R.id.tagList);
        mNoDataView = mFragmentView.findViewById(R.id.tagListNoTagsFoundLayout);
        mListView.setAdapter(mAdapter);
        // Item clicks only log the chosen summary.
        mListView.setOnItemClickListener(this);

        TextView activateTag = mFragmentView.findViewById(R.id.activateTag);
        activateTag.setOnClickListener(new TagDiagnosticsClickListener(this));
        if(getResources().getBoolean(R.bool.backgroundTagLinkingActivation)) {
            activateTag.setVisibility(View.VISIBLE);
        } else {
            activateTag.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TagSummary tag = (TagSummary) mAdapter.getItem(position);
        CLog.d(TAG, "user clicked "+tag);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is refreshed when a TagSummaries event reaches onTagSummariesChanged, not from
        // the return of this call.
        mModel.getServiceManager().loadTagSummaries();
    }

    @Subscribe
    public void onTagStateChanged(TagStateChange event) {
        CLog.v(TAG, "onTagStateChanged "+event);
        mModel.getServiceManager().loadTagSummaries();
    }

    @Subscribe
    public void onTagSummariesChanged(TagSummaries event) {
        CLog.v(TAG, "onTagSummariesChanged "+event);
        // Cleared first, so each event replaces the list rather than adding to it. A null or empty
        // tag list shows the no-tags view.
        mAdapter.clear();
        if (event.tags != null && event.tags.size() > 0) {
            mAdapter.addAll(event.tags);
            toggleListViewVisibility(true);
        } else {
            toggleListViewVisibility(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void toggleListViewVisibility(boolean showList) {
        // The spinner is hidden on the first result and never shown again by this fragment.
        mLoadingView.setVisibility(View.GONE);
        if (showList) {
            mListView.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.VISIBLE);
        }

    }
}
