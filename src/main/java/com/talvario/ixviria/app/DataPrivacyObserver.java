/*
 * Handles the result of a request that changes the data privacy consent and keeps the consent
 * toggle in step with it. The toggle is disabled while the request runs. A delivered response
 * stores the requested value through the fragment's spService. On error the toggle goes back to
 * the stored value, a network error toast is shown, and the toggle is enabled again.
 */
package com.talvario.ixviria.app;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.response.BaseResponse;

import app.listeners.ConsentToggleListener;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DataPrivacyObserver implements Observer<BaseResponse> {
        public final CompoundButton dataPrivacyToggle;
        public final SettingsFragment fragment;
        public final boolean isChecked;

        public DataPrivacyObserver(SettingsFragment fragment, CompoundButton dataPrivacyToggle, boolean isChecked) {
            this.fragment = fragment;
            this.dataPrivacyToggle = dataPrivacyToggle;
            this.isChecked = isChecked;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Disabled at subscription so the user cannot change consent again while a request is
            // in flight.
            dataPrivacyToggle.setEnabled(false);
        }

        @Override
        public void onNext(BaseResponse r) {
            // The stored value changes only when a response arrives. onError never writes it and
            // only reads it back.
            fragment.spService.setDataPrivacy(isChecked);
        }

        @Override
        public void onError(Throwable r) {
            // The toggle is returned to the stored value with its listener off, so no new consent
            // is sent. Both terminal events re-enable the toggle.
            dataPrivacyToggle.setOnCheckedChangeListener(null);
            dataPrivacyToggle.setChecked(fragment.spService.getDataPrivacy());
            dataPrivacyToggle.setOnCheckedChangeListener(new ConsentToggleListener(fragment, dataPrivacyToggle));
            Toast.makeText(dataPrivacyToggle.getContext(), R.string.network_error_body, Toast.LENGTH_LONG).show();
            dataPrivacyToggle.setEnabled(true);

        }

        @Override
        public void onComplete() {
            dataPrivacyToggle.setEnabled(true);

        }
    }
