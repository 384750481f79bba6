/*
 * Shows an alert dialog with a title, a message and two buttons, and each button closes it. The
 * context is captured in onAttach, which the framework runs before onCreateDialog.
 */
package com.talvario.ixviria.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.talvario.ixviria.R;

public class UpdatePanicButtonDialog extends DialogFragment {
    private Context mContext;

    public UpdatePanicButtonDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.update_panic_title);
        builder.setMessage(R.string.update_panic_message);
        // The positive button dismisses the fragment itself, while the negative button dismisses
        // only the dialog passed to the listener.
        builder.setPositiveButton(getString(R.string.update_panic_button_positive_button), (dialog, which) -> dismiss());
        builder.setNegativeButton(getString(R.string.update_panic_button_negative_button), (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    public static final int DEFAULT_VALUE = 0;
}
