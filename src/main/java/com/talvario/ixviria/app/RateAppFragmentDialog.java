/*
 * A dialog fragment that inflates the rate-us layout and closes itself when either of its two text
 * buttons is tapped.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talvario.ixviria.R;

/**
 * A simple dialog to display Rate Us layout.
 */
public class RateAppFragmentDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root view gets no layout params from the container.
        return inflater.inflate(R.layout.dialog_rate_us, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView notNow = (TextView) view.findViewById(R.id.rateUsNotNow);
        TextView submit = (TextView) view.findViewById(R.id.rateUsSubmit);
        // Both buttons only dismiss the dialog; neither passes a result back to the caller.
        notNow.setOnClickListener(v -> dismiss());
        submit.setOnClickListener(v -> dismiss());
    }
}
