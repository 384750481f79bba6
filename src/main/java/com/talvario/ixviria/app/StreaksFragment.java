/*
 * Screen that lists the user's streaks fetched from the app server. Each onResume requests the
 * STREAKS endpoint through PassThroughManager with a new observer. That observer stores its
 * Disposable, and onPause disposes it so a late response is not handled while the screen is
 * paused. Every response toggles the empty-state text and builds a new adapter and layout manager
 * for the list.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.StreaksRecyclerAdapter;
import com.talvario.ixviria.types.v2.GetStreaksResponse;
import com.talvario.sdk.types.Streak;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class StreaksFragment extends DwFragment {
    public static final String TAG = "StreaksFragment";

    private StreaksRecyclerAdapter mAdapter;
    private ArrayList<Streak> mStreaks;
    private RecyclerView mStreaksList;
    private TextView txtEmptyStreaks;
    private Disposable mStreaksDisposable;

    /**
     * Builds a new observer per request. Errors and completion are ignored, so only a successful
     * response changes the screen.
     */
    private Observer<GetStreaksResponse> getStreaksResponseHandler() {
        return new Observer<GetStreaksResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Stored so that onPause can cancel this subscription.
                mStreaksDisposable = d;
            }

            @Override
            public void onNext(GetStreaksResponse getStreaksResponse) {
                onStreaksResponse(getStreaksResponse);
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onComplete() {}
        };
    }

    public static StreaksFragment newInstance() {
        StreaksFragment f = new StreaksFragment();
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts empty until the first response replaces it.
        mStreaks = new ArrayList<>();

        mStreaksList = mFragmentView.findViewById(R.id.streaks_list);
        txtEmptyStreaks = mFragmentView.findViewById(R.id.txt_empty);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_streaks;
        mTitleResId = R.string.menu_streaks;
    }

    @Override
    public void onResume() {
        super.onResume();
        PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.STREAKS, getStreaksResponseHandler());
    }

    @Override
    public void onPause() {
        // The field is null before any subscription and after a dispose, so the check avoids
        // disposing twice.
        if (mStreaksDisposable != null) {
            mStreaksDisposable.dispose();
            mStreaksDisposable = null;
        }
        super.onPause();
    }

    public void onStreaksResponse(GetStreaksResponse response) {
        // The empty text shows for a null or empty list and hides otherwise: 0 streaks shows it, 3
        // streaks hide it.
        txtEmptyStreaks.setVisibility(response.streaks == null || response.streaks.isEmpty() ? View.VISIBLE : View.GONE);
        mStreaks = (ArrayList<Streak>) response.streaks;
        // Distance units follow the activity's miles preference at the moment the response
        // arrives.
        mAdapter = new StreaksRecyclerAdapter(mStreaks, mActivity.getApplicationContext(), false, mActivity.isMilesPreferred());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity.getApplicationContext(), RecyclerView.VERTICAL, false);
        mStreaksList.setLayoutManager(linearLayoutManager);
        mStreaksList.setAdapter(mAdapter);
    }
}
