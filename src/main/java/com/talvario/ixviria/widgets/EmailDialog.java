/*
 * Asks the user for an email address and saves it to the account profile. onCreateDialog builds an
 * AlertDialog from the email layout, with an optional custom prompt and button labels, and starts
 * a profile load; onStart then attaches the real positive-button handler. That handler validates
 * the trimmed address and, when a profile is loaded, pushes it through the account manager:
 * success shows a toast and dismisses, failure puts an error on the field and keeps the dialog
 * open. Bus registration follows the resume and pause cycle.
 */
package com.talvario.ixviria.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.AppModelActivity;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;

import java.net.HttpURLConnection;

public class EmailDialog extends DialogFragment {
    public static final String TAG = "EmailDialog";
    public static final String PREF_USERNAME_DIALOG_SHOWN = "PREF_USERNAME_DIALOG_SHOWN";

    private TextView mEmailPrompt;
    private EditText mEmailView;
    private String   mEmailPromptText;
    private String   mPositiveButtonText;
    private String   mNegativeButtonText;

    /**
     * Set only by newInstance; when the fragment is created any other way it stays null until
     * onCreateDialog falls back to the host activity.
     */
    private AppModelActivity app;

    public static EmailDialog newInstance(AppModelActivity app) {
        EmailDialog dialog = new EmailDialog();
        dialog.app = app;
        return dialog;
    }

    /**
     * Any null argument falls back to defaults: the layout's own prompt text, submit for the
     * positive button and skip for the negative one.
     */
    public static EmailDialog newInstance(AppModelActivity app, String prompt, String positiveText, String negativeText) {
        EmailDialog dialog = new EmailDialog();
        dialog.app = app;
        dialog.mEmailPromptText      = prompt;
        dialog.mPositiveButtonText = positiveText;
        dialog.mNegativeButtonText = negativeText;

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The fallback requires the host activity to be an AppModelActivity, or the cast throws
        // ClassCastException.
        if( app == null ) app = (AppModelActivity) getActivity();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_email, null);
        mEmailPrompt = view.findViewById(R.id.email_prompt);
        mEmailView = view.findViewById(R.id.new_email_view);

        if( mEmailPromptText != null ) mEmailPrompt.setText(mEmailPromptText);

        // Starts a profile load so app.mProfile may be filled by the time the user submits.
        app.getModel().getAccountManager().loadProfile();



        builder.setView(view);


        // AlertDialog's own positive handler would close the dialog on every tap, even for an
        // invalid address, so no handler is given here and onStart installs a view listener that
        // closes it only on success.
        if( mPositiveButtonText != null )
            builder.setPositiveButton(mPositiveButtonText, null);  // null click handler gets overridden below in onStart
        else
            builder.setPositiveButton(R.string.submit, null);  // null click handler gets overridden below in onStart

        // Cancels the dialog without saving anything.
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };

        if( mNegativeButtonText != null )
            builder.setNegativeButton(mNegativeButtonText, negativeListener);
        else
            builder.setNegativeButton(R.string.skip, negativeListener);



        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause");
        // Unregisters on every pause and registers again on every resume, keeping the two calls
        // paired.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.v(TAG, "onResume");
        BusProvider.getInstance().register(this);
    }


    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

        // change the color of the buttons
        AlertDialog d = (AlertDialog)getDialog();
        Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = d.getButton(DialogInterface.BUTTON_NEGATIVE);

        // Both buttons take the tool_bar colour; ContextCompat resolves it against the stored
        // activity.
        positiveButton.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
        negativeButton.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));

        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEmailView.getText().toString().trim();
                if( EmailUtils.isValidEmail(email) ) {

                    // Put the provided email address into the profile and update the backend via the profile API
                    if( app.mProfile != null ) {
                        app.mProfile.email = email;
                        app.getModel().getAccountManager().pushProfile(app.mProfile, new NetworkCallback<Profile>() {
                            @Override
                            public void post(Profile profile) {
                                if( profile.isSuccess ) {
                                    Toast.makeText(app, R.string.dash_email_dialog_success, Toast.LENGTH_SHORT).show();
                                    dismiss();
                                } else {
                                    // A 400 response means the server rejected the address itself;
                                    // any other failure shows the general failure message.
                                    if( profile.httpCode == HttpURLConnection.HTTP_BAD_REQUEST ) {
                                        mEmailView.setError(app.getString(R.string.dash_email_dialog_invalid));
                                    } else {
                                        mEmailView.setError(app.getString(R.string.dash_email_dialog_failure));
                                    }
                                }

                            }
                        });
                    }

                }
                else {
                    mEmailView.setError(app.getString(R.string.dash_email_dialog_invalid));
                }
            }
        });    }
}
