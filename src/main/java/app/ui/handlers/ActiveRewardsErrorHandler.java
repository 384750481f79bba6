/*
 * Handles a failed rewards request for the active rewards fragment as an RxJava error consumer. It
 * logs the request together with the error through the fragment, prints the stack trace, and then
 * swaps the rewards container for an error screen, but only for primary drivers. The request name,
 * URL and data are fixed at construction, so the log entry matches the call that failed.
 */
package app.ui.handlers;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.nointernet.NoInternetConnectionFragment;
import com.talvario.ixviria.ui.ActiveRewardsFragment;

import io.reactivex.functions.Consumer;

public final class ActiveRewardsErrorHandler implements Consumer {
    public final ActiveRewardsFragment fragment;
    public final String requestName;
    public final String requestUrl;
    public final String requestData;

    public ActiveRewardsErrorHandler(ActiveRewardsFragment activeRewardsFragment, String requestName, String requestUrl, String requestData) {
        this.fragment = activeRewardsFragment;
        this.requestName = requestName;
        this.requestUrl = requestUrl;
        this.requestData = requestData;
    }

    @Override
    public final void accept(Object value) {
        ActiveRewardsFragment activeRewardsFragment = this.fragment;
        Throwable error = (Throwable) value;
        activeRewardsFragment.logRequest(requestName, requestUrl, requestData, error, null);
        error.printStackTrace();
        // The fragment's service may not be set yet when the error arrives. It is fetched from the
        // application and stored back on the fragment so later calls can reuse it.
        if (activeRewardsFragment.spService == null) {
            activeRewardsFragment.spService = SPService.getSPService(DwApplication.getApplication());
        }
        // Only primary drivers get the error screen in place of the rewards
        if (activeRewardsFragment.spService.getDriverType().equals("PRIMARY_DRIVER")
                || activeRewardsFragment.spService.getDriverType().equals("PLANHOLDER_AND_PRIMARY_DRIVER")) {
            FragmentManager childFragmentManager = activeRewardsFragment.getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            // Replace removes whatever is already in the rewards container, so repeated failures
            // leave a single error screen rather than stacking them.
            transaction.replace(R.id.container_rewards, NoInternetConnectionFragment.newInstance(R.drawable.icn_loading_rewards_error),
                    "NoInternetConnectionFragment");
            transaction.commit();
        }
    }
}
