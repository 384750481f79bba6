/*
 * Shows personal insight charts. Each onResume asks PassThroughManager for the personal insights
 * data and keeps the subscription so onPause can cancel it. When a response arrives, a chart list
 * is built from numbered marketing texts and bound, together with the response, to the list view
 * found in onActivityCreated. A failed request shows a toast instead. The action bar title also
 * comes from marketing text.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.PersonalInsightsAdapter;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.types.v2.GetPersonalInsightsResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class PersonalInsightsFragment extends DwFragment {
    public static final String TAG = "PersonalInsightsFragment";
    private ListView mPersonalInsightsList;
    private ArrayAdapter mAdapter;
    /**
     * Set in onSubscribe to the manager's composite disposable, so disposing it cancels the
     * request and any delivery still queued for the main thread.
     */
    private Disposable mPersonalInsightsDisposable;

    static public PersonalInsightsFragment newInstance() {
        return new PersonalInsightsFragment();
    }

    private Observer<GetPersonalInsightsResponse> getPersonalInsightsHandler() {
        return new Observer<GetPersonalInsightsResponse>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                // Without the marketing text, the network error text is shown.
                MarketingMaterial errorText = mMarketing.resolve("PERSONAL_INSIGHTS_ERROR");
                mActivity.toast(TAG, errorText != null ? errorText.text : mActivity.getString(R.string.network_error_body), Toast.LENGTH_LONG);
            }

            @Override
            public void onNext(GetPersonalInsightsResponse response) {
                onPersonalInsightsResponse(response);
            }

            @Override
            public void onSubscribe(Disposable d) {
                mPersonalInsightsDisposable = d;
            }
        };


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPersonalInsightsList = (ListView) mFragmentView.findViewById(R.id.personal_insights_list);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_personal_insights;
        mTitleResId = R.string.menu_personal_insights;

    }

    public void onPersonalInsightsResponse(GetPersonalInsightsResponse response) {

        ArrayList<ChartContent> chartContents = new ArrayList<>();
        int i = 1;
        // Charts are read from numbered keys starting at 1 until a title key is missing. For
        // example, with titles 1 to 3 present and chart 2 lacking its HTML, charts 1 and 3 are
        // shown and the loop stops at 4.
        while (mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_TITLE", i)) != null) {
            ChartContent current = new ChartContent();
            current.title = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_TITLE", i)).text;
            MarketingMaterial content = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_DESCRIPTION", i));
            MarketingMaterial heading = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_POPUP_TITLE", i));
            MarketingMaterial html = mMarketing.resolve(String.format("PERSONAL_INSIGHTS_CHART_%d_HTML", i));
            // A chart missing any of its three other texts is skipped, but numbering still moves
            // on to the next index.
            if(content != null && heading != null && html != null)
            {
                current.description = content.text;
                current.popup_title = heading.text;
                current.html = html.text;
                chartContents.add(current);
            }

            i++;
        }

        // Relies on mPersonalInsightsList having been found in onActivityCreated; each response
        // replaces the whole adapter.
        mAdapter = new PersonalInsightsAdapter(mActivity.getApplicationContext(),R.layout.personal_insights_item, chartContents, response, mActivity, mModel);
        mPersonalInsightsList.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request is made on every resume; its disposable overwrites the one kept from the
        // last request.
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.PERSONALINSIGHTS, getPersonalInsightsHandler());

    }

    @Override
    public void onPause() {
        // Disposed before super.onPause, so a response that arrives later is dropped and never
        // reaches onPersonalInsightsResponse.
        if (mPersonalInsightsDisposable != null) {
            mPersonalInsightsDisposable.dispose();
            mPersonalInsightsDisposable = null;
        }
        super.onPause();
    }

    @Override
    public void setFragmentTitle(int titleResId) {
        // load title from marketing
        MarketingMaterial titleTransitions = mMarketing.resolve("PERSONAL_INSIGHTS_TITLE");
        if (titleTransitions != null) {
            mActivity.setActionBarTitle(titleTransitions.text);
        }
    }
    /**
     * Marketing texts for one chart, filled only when all four are present.
     */
    public static class ChartContent{
        public String title;
        public String description;
        public String popup_title;
        public String html;
    }
}
