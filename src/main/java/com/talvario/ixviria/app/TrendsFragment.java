/*
 * Lists score-history trends. Each resume requests the trends endpoint through PassThroughManager
 * with a new observer, which keeps its Disposable so onPause can cancel the pending request. A
 * response goes to onScoreHistoryResponse, which shows a short toast when no series has data and
 * then installs a new adapter over all returned series. Errors and completion are not acted on.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TrendsAdapter;
import com.talvario.ixviria.types.v2.GetScoreHistoryResponse;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ScoreHistory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class TrendsFragment extends DwFragment {

    public static final String TAG = "TrendsFragment";
    private ListView mTrendsList;
    private TrendsAdapter mAdapter;
    private Disposable mTrendsDisposable;

    public static TrendsFragment newInstance() {
        TrendsFragment f = new TrendsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_trends;
        mTitleResId = R.string.menu_trends;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTrendsList = mFragmentView.findViewById(R.id.trends_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.TRENDS, getTrendsResponseHandler());
    }

    @Override
    public void onPause() {
        // Disposing before super.onPause keeps a late response from reaching the list after the
        // pause; nulling the field makes a second pause do nothing.
        if (mTrendsDisposable != null) {
            mTrendsDisposable.dispose();
            mTrendsDisposable = null;
        }
        super.onPause();
    }

    private Observer<GetScoreHistoryResponse> getTrendsResponseHandler() {
        return new Observer<GetScoreHistoryResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Only the latest subscription is kept; each resume overwrites it.
                mTrendsDisposable = d;
            }

            @Override
            public void onNext(GetScoreHistoryResponse value) {
                onScoreHistoryResponse(value);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    public void onScoreHistoryResponse(GetScoreHistoryResponse history) {
        CLog.d(TAG, "onScoreHistoryResponse: " + history.scores);
        boolean isTrends = false;
        // Stops at the first series with at least one data point: for data sizes 0, 0, 3 the third
        // sets isTrends. An empty scores list leaves it false and triggers the toast.
        for (ScoreHistory scoreHistory : history.scores) {
            if (scoreHistory.data != null && scoreHistory.data.size() > 0) {
                isTrends = true;
                break;
            }
        }
        if (!isTrends) {
            mActivity.toast(TAG, getString(R.string.dash_no_trends), Toast.LENGTH_SHORT);
        }
        // The adapter is replaced even when no series has data, so rows from an earlier response
        // do not stay on screen.
        mAdapter = new TrendsAdapter(mActivity.getApplicationContext(),
                R.layout.trends_item, history.scores, false);
        mTrendsList.setAdapter(mAdapter);
    }

}
