/*
 * Receives the result of the process-lead request made on accepting terms and drives the
 * TermsFragment's UI through its public fields. Subscribing swaps the accept button for the
 * progress bar and adds the subscription to the fragment's container. Completion or an error swaps
 * them back. A response marks the privacy policy accepted, opens the tabs and logs the request; an
 * error is shown and logged with its throwable.
 */
package com.talvario.ixviria.app;

import android.view.View;

import com.talvario.ixviria.api.request.ProcessLeadRequest;
import com.talvario.ixviria.api.response.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class TermsLeadObserver implements Observer<BaseResponse> {
    private final String token;
    private final String url;
    private final ProcessLeadRequest processLeadRequest;
    private final String userId;
    private final TermsFragment fragment;

    public TermsLeadObserver(TermsFragment fragment, String userId, String token, String url, ProcessLeadRequest processLeadRequest) {
        this.fragment = fragment;
        this.userId = userId;
        this.token = token;
        this.url = url;
        this.processLeadRequest = processLeadRequest;
    }

    @Override
    public void onComplete() {
        fragment.finishLoading(fragment.acceptTermsProgress, fragment.acceptTerms);
    }

    @Override
    public void onError(Throwable e) {
        fragment.finishLoading(fragment.acceptTermsProgress, fragment.acceptTerms);
        fragment.handleError(null, e, true);
        fragment.logRequest(userId, token, url, e, processLeadRequest.toString());
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        // Adding to the fragment's container lets the request be cancelled when the fragment's
        // view is destroyed.
        fragment.compositeDisposable.add(disposable);
        fragment.acceptTermsProgress.setVisibility(View.VISIBLE);
        fragment.acceptTerms.setVisibility(View.GONE);
    }

    @Override
    public void onNext(BaseResponse baseResponse) {
        // Storing the flag before navigating lets TermsFragment.onStart skip this screen the next
        // time an authenticated user arrives.
        fragment.spService.setPrivacyPolicy(true);
        fragment.openTabFragment();
        fragment.logRequest(userId, token, url, null, processLeadRequest.toString());
    }
}
