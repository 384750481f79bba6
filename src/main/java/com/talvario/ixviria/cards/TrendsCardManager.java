/*
 * Shows a trends card that draws the user's overall score history, or a blank placeholder.
 * createView binds the list, the transparent overlay and the blank graph. Each dashboard resume
 * requests score history from the app server, and the response goes to onScoreHistoryResponse.
 * That method keeps the first overall history with at least two points and shows it through
 * TrendsAdapter, with the overlay opening the trends screen; otherwise showEmptyGraph hides the
 * list and the overlay only shows a toast.
 */
package com.talvario.ixviria.cards;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TrendsAdapter;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.PassThroughManager;
import com.talvario.ixviria.types.v2.GetScoreHistoryResponse;
import com.talvario.sdk.types.ScoreHistory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class TrendsCardManager extends DashboardCardManager {
    public static final String TAG = "TrendsCardManager";
    /**
     * These three views are bound in createView; the other methods use them, so they need
     * createView to have run.
     */
    public ListView mOverallList;
    public View mOverlay;
    public LinearLayout mBlankGraph;

    public TrendsCardManager() {
        super(R.layout.trends_layout);
    }

    /**
     * Passes each emitted response to onScoreHistoryResponse; errors are ignored and leave the
     * card unchanged.
     */
    private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
        return new Observer<GetScoreHistoryResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(GetScoreHistoryResponse data) {
                onScoreHistoryResponse(data);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Swaps the list for the blank graph and points the overlay at a short toast instead of the
     * trends screen.
     */
    private void showEmptyGraph() {
        mOverallList.setVisibility(View.GONE);
        mBlankGraph.setVisibility(View.VISIBLE);
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.toast(TAG, mDashboard.getString(R.string.dash_no_trends), Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public View createView() {
        super.createView();
        mOverallList = mCardView.findViewById(R.id.overall_trend);
        mOverlay = mCardView.findViewById(R.id.transparent_overlay);
        mBlankGraph = mCardView.findViewById(R.id.blank_graph);
        TextView header = mCardView.findViewById(R.id.card_title);
        header.setTypeface(header.getTypeface(), Typeface.BOLD);

        return mCardView;
    }

    /**
     * True while the blank graph is showing, as after showEmptyGraph.
     */
    public boolean isBlank() {
        return mBlankGraph.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
    }

    public void onScoreHistoryResponse(GetScoreHistoryResponse response) {
        // Expects response.scores to be non-null; an empty list goes straight to the blank graph.
        final List<ScoreHistory> data = response.scores;
        boolean isEmpty = data.isEmpty();
        if (!isEmpty) {
            List<ScoreHistory> overallList = new ArrayList<>();
            for (ScoreHistory h : data) {
                if (h.handle == ScoreHistory.Handle.OVERALL) {
                    // A trend line needs at least two points, so an overall history with one point
                    // is skipped. The break keeps at most one history: the first that qualifies.
                    if (h.data != null && !h.data.isEmpty() && h.data.size() > 1) {
                        overallList.add(h);
                        break;
                    }
                }
            }
            Log.i(TAG, "onScoreHistoryResponse empty=" + overallList.isEmpty() + " size=" + overallList.size());
            if (overallList.isEmpty()) {
                showEmptyGraph();
            } else {
                mOverallList.setVisibility(View.VISIBLE);
                mBlankGraph.setVisibility(View.GONE);
                // The adapter gets a one-item list holding the overall history.
                TrendsAdapter overallAdapter = new TrendsAdapter(mActivity.getApplicationContext(), R.layout.trends_item, overallList, true);
                mOverallList.setAdapter(overallAdapter);
                mOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.showFragment("TrendsFragment");
                        // analytics
                        DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Trends-Tile", 0);
                    }
                });
            }
        } else {
            Log.i(TAG, "onScoreHistoryResponse: isEmpty");
            showEmptyGraph();
        }
    }
}
