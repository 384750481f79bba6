/*
 * RxJava success consumer for the profile request. When the response carries a result, it fills
 * the profile fragment, stores the renter's first name through the fragment's service, and logs
 * the request with no error. A null response or a null result is ignored without logging.
 */
package app.ui.handlers;

import com.talvario.ixviria.api.response.DriverProfileResponse;
import com.talvario.ixviria.ui.AvisProfileFragment;

import io.reactivex.functions.Consumer;

public final class ProfileResponseHandler implements Consumer {
    public final AvisProfileFragment fragment;
    public final String requestName;
    public final String requestUrl;
    public final String requestData;

    public ProfileResponseHandler(AvisProfileFragment profileFragment, String requestName, String requestUrl, String requestData) {
        this.fragment = profileFragment;
        this.requestName = requestName;
        this.requestUrl = requestUrl;
        this.requestData = requestData;
    }

    @Override
    public final void accept(Object value) {
        AvisProfileFragment profileFragment = this.fragment;
        DriverProfileResponse response = (DriverProfileResponse) value;
        if (response != null) {
            DriverProfileResponse.Result result = response.result;
            if (result != null) {
                profileFragment.fill(result);
                // This path relies on the fragment's spService already being set.
                profileFragment.spService.setRenterFirstName(response.result.firstName);
                profileFragment.logRequest(requestName, requestUrl, requestData, null, null);
            }
        }
    }
}
