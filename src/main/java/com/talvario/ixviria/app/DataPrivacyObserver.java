package com.talvario.ixviria.app;

import android.widget.CompoundButton;

import com.talvario.ixviria.api.response.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Handles the server reply to a data privacy toggle change. isChecked is the value the user chose.
 */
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
            // The toggle is disabled while the request runs, so it cannot be changed again
            // mid-request.
            dataPrivacyToggle.setEnabled(false);
        }

        @Override
        public void onNext(BaseResponse r) {
            // The preference is stored only when the server responds. On error the stored value is
            // left unchanged.
            fragment.spService.setDataPrivacy(isChecked);
        }

        @Override
        public void onError(Throwable r) {
            // Both terminal events re-enable the toggle.
            dataPrivacyToggle.setEnabled(true);

        }

        @Override
        public void onComplete() {
            dataPrivacyToggle.setEnabled(true);

        }
    }
