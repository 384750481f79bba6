/*
 * RxJava error consumer for the profile request. It logs the request name, URL and data with the
 * error through the profile fragment, prints the stack trace, and then replaces the profile
 * container with an error screen that uses the second-driver error icon. Unlike the rewards error
 * handler, it shows this screen for every failure without checking the driver type.
 */
package app.ui.handlers;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.nointernet.NoInternetConnectionFragment;
import com.talvario.ixviria.ui.AvisProfileFragment;

import io.reactivex.functions.Consumer;

public final class ProfileErrorHandler implements Consumer {
    public final AvisProfileFragment fragment;
    public final String requestName;
    public final String requestUrl;
    public final String requestData;

    public ProfileErrorHandler(AvisProfileFragment profileFragment, String requestName, String requestUrl, String requestData) {
        this.fragment = profileFragment;
        this.requestName = requestName;
        this.requestUrl = requestUrl;
        this.requestData = requestData;
    }

    @Override
    public final void accept(Object value) {
        AvisProfileFragment profileFragment = this.fragment;
        Throwable error = (Throwable) value;
        profileFragment.logRequest(requestName, requestUrl, requestData, error, null);
        error.printStackTrace();
        // Replace the profile with the error screen
        FragmentManager childFragmentManager = profileFragment.getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // Going through the child fragment manager keeps the error screen inside the profile
        // fragment's own container.
        transaction.replace(R.id.container_profile, NoInternetConnectionFragment.newInstance(R.drawable.icn_second_driver_error),
                "NoInternetConnectionFragment");
        transaction.commit();
    }
}
