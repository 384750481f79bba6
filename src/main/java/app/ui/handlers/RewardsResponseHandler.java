/*
 * RxJava success consumer for the rewards request. It takes the current rewards of the first
 * result, saves them through the fragment's DAO method, refreshes the displayed rewards, and logs
 * the request with no error.
 */
package app.ui.handlers;

import com.talvario.ixviria.api.response.RewardsResponse;
import com.talvario.ixviria.ui.ActiveRewardsFragment;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public final class RewardsResponseHandler implements Consumer {
    public final ActiveRewardsFragment fragment;
    public final String requestName;
    public final String requestUrl;
    public final String requestData;

    public RewardsResponseHandler(ActiveRewardsFragment activeRewardsFragment, String requestName, String requestUrl, String requestData) {
        this.fragment = activeRewardsFragment;
        this.requestName = requestName;
        this.requestUrl = requestUrl;
        this.requestData = requestData;
    }

    @Override
    public final void accept(Object value) {
        ActiveRewardsFragment activeRewardsFragment = this.fragment;
        RewardsResponse response = (RewardsResponse) value;
        if (response != null) {
            List<RewardsResponse.Result> result = response.result;
            // Each check guards the next dereference. An empty result list, or a first entry
            // without current rewards, skips saving, display and logging alike.
            if (result != null && !result.isEmpty() && result.get(0) != null && response.result.get(0).current != null) {
                // Storage and display each get their own list copy, so neither call sees
                // structural changes the other makes to its list.
                activeRewardsFragment.saveRewardsToDao(new ArrayList<>(response.result.get(0).current));
                activeRewardsFragment.updateRewards(new ArrayList<>(response.result.get(0).current));
                activeRewardsFragment.logRequest(requestName, requestUrl, requestData, null, null);
            }
        }
    }
}
