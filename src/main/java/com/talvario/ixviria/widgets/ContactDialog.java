/*
 * Shows an invite dialog that either collects an email address for a friend invitation or offers a
 * Facebook login, depending on the DialogType given to newInstance. newInstance stores the calling
 * fragment, title and message, and preFillText can stage an address; onCreateDialog then builds
 * the window, wires the close, send and Facebook buttons, and shows only the section for the
 * chosen type. Sending validates the address, disables the button and pushes an invite through the
 * activity's friend manager. The reply arrives on the Otto bus at onContactInvited, which can only
 * be delivered while the dialog is registered, between onResume and onPause. On success it shows a
 * confirmation and dismisses; on failure it shows an error and re-enables sending.
 */
package com.talvario.ixviria.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.util.EmailUtils;

import com.squareup.otto.Subscribe;

import java.util.Locale;

/**
 * Also acts as the TextWatcher for the email field, so each edit recolors the send button and
 * hides the error view.
 */
public class ContactDialog extends DialogFragment implements TextWatcher {

    public static String TAG = "ContactDialog";
    /**
     * Static, so it is shared by every ContactDialog: each newInstance call overwrites it, and
     * onCreateDialog and onResume read whatever value was set last.
     */
    public static DialogType mType;

    public DwApp mActivity;
    public Button closeButton;
    public TextView dialogTitle;
    public TextView dialogMessage;
    public TextView dialogSummary;
    public DwFragment mFragment;
    public ImageView dialogBadgeImage;
    public String mTitle;
    public String mMessage;
    public EditText mEmailText;
    public Button mSendButton;
    /**
     * Keeps bus register and unregister calls paired across repeated pause and resume cycles.
     */
    public boolean mIsBusRegistered = false;
    public View mErrorView;
    public String mAnalyticsTitle;
    /**
     * Only read in onCreateDialog, so preFillText must be called before the dialog is created to
     * have any effect.
     */
    public String mEmailPreFill;

    public static ContactDialog newInstance(
            DwFragment fragment,
            String title,
            String message,
            DialogType type,
            Context context
    ) {
        final ContactDialog dwDialog = new ContactDialog();

        // Set String variables (cannot be null)
        dwDialog.mFragment = fragment;
        // Null title and message get placeholder text so the setText calls in onCreateDialog
        // always receive a string; a non-null message is also trimmed of surrounding whitespace.
        dwDialog.mTitle = title == null ? "No titile" : title;
        dwDialog.mMessage = message != null ? message.trim() : "No message";

        // Writes the shared static field rather than a field of the new instance.
        mType = type;
        return dwDialog;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * mEmailText is null until onCreateDialog has run, so before that the keyboard is hidden
     * through the owning fragment instead of the email field's window token.
     */
    public void hideKeyboard() {
        if (mEmailText != null) {
            InputMethodManager inputManager = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager
                    .hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
        } else {
            mFragment.hideSoftKeyboard();
        }
    }

    // UI event handlers for callbacks from the query network ops
    // This can present success or failure to the user.
    @Subscribe
    public void onContactInvited(InviteFriendResponse response) {

        // The send handler builds a request with a single invitee, so index 0 is the invitee whose
        // name fills both result messages; an empty list would throw IndexOutOfBoundsException
        // here.
        InviteFriendRequest.Invitee i = response.invitees.get(0);
        if (response.success) {
            // The invited email was maybe sent.
            // Bring up a success dialog, hide the keyboard and end the dialog
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(
                    mAnalyticsTitle,
                    getString(R.string.analytics_result_invite_contact),
                    1);
            // The invitee name is formatted into the success body string, and analytics record a
            // result of 1 before the dialog closes.
            mActivity.showDialog(
                    getString(R.string.contactsInvitedSuccessTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedSuccessBody), i.name),
                    false,
                    false);
            hideKeyboard();
            dismiss();
        } else {
            // Leave this dialog up
            // Bring up a failed dialog
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(
                    mAnalyticsTitle,
                    getString(R.string.analytics_result_invite_contact),
                    -1);
            mActivity.showDialog(
                    getString(R.string.contactsInvitedErrorTitle),
                    String.format(Locale.getDefault(), getString(R.string.contactsInvitedErrorBody), i.name),
                    false,
                    false);
            // Undoes the disabled state and the sending label that the send handler applied, so
            // the user can retry with the same or an edited address.
            mSendButton.setEnabled(true);
            mSendButton.setText(getString(R.string.contactUsByEmailSend));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mType == DialogType.EmailDialog)
            mAnalyticsTitle = getString(R.string.analytics_invite_dialog_facebook);
        else
            mAnalyticsTitle = getString(R.string.analytics_invite_dialog_facebook);
        // The host activity must be a DwApp; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (DwApp) getActivity();

        Dialog dialog = new Dialog(getActivity());
        // Window features have to be requested before setContentView below, because Android
        // rejects requestFeature once content has been added.
        dialog.getWindow().
                requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.fragment_dialog_contact);

        // A transparent window background lets the layout's own background and the badge title
        // drawable set the visible shape.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        closeButton = dialog.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_close_button),
                        0);
                hideKeyboard();
                dismiss();
            }
        });

        dialogBadgeImage = dialog.findViewById(R.id.dialog_badge_image);

        dialogTitle = dialog.findViewById(R.id.title);
        dialogTitle.setText(mTitle);

        dialogMessage = dialog.findViewById(R.id.message_dialog);
        dialogMessage.setText(mMessage);

        dialogSummary = dialog.findViewById(R.id.summaryDialog);

        mErrorView = dialog.findViewById(R.id.errorLayout);

        mEmailText = dialog.findViewById(R.id.customEmailEditText);
        // Registers this class's onTextChanged, which recolors the send button and hides the error
        // view on every edit.
        mEmailText.addTextChangedListener(this);
        mEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action goes through the same path as a tap on send,
                // including validation; other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mSendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        mSendButton = dialog.findViewById(R.id.send_email_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is used as typed, without trimming, so leading or trailing spaces go
                // straight to the validity check.
                String email = mEmailText.getText().toString();
                CLog.v(TAG, "Attempting to send email to: " + email);

                // For a valid address the request is sent with a null callback; the outcome is
                // delivered on the bus to onContactInvited instead.
                if (EmailUtils.isValidEmail(email)) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                            mAnalyticsTitle,
                            getString(R.string.analytics_action_send_invite_email),
                            1);

                    // Changes the send button text while the send occurs
                    mSendButton.setText(getString(R.string.inviteSending));

                    // Construct the friend reqeuest object
                    InviteFriendRequest friends = new InviteFriendRequest(InviteFriendRequest.getInviteeByEmail(email, email));

                    // Invoke the InviteFriend network call
                    mActivity.getModel().getFriendManager().pushInvite(friends, null);

                    hideKeyboard();
                    // Stays disabled until onContactInvited re-enables it on failure, which blocks
                    // a second send while one is pending; on success the dialog is dismissed
                    // instead.
                    mSendButton.setEnabled(false);
                    getView();

                } else {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                            mAnalyticsTitle,
                            getString(R.string.analytics_action_send_invite_email),
                            -1);
                    // An invalid address only reveals the error view; the next edit hides it again
                    // through onTextChanged.
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        });

        dialogTitle.setBackgroundResource(R.drawable.badge_dialog_title);
        closeButton.setBackgroundResource(R.drawable.badge_dialog_close);

        Button facebookButton = dialog.findViewById(R.id.facebookConnect);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(
                        mAnalyticsTitle,
                        getString(R.string.analytics_action_connect_facebook),
                        0);
                mActivity.loginWithFacebook();
            }
        });

        View facebookLayout = dialog.findViewById(R.id.facebookLayout);
        View emailLayout = dialog.findViewById(R.id.emailLayout);

        // The type picks both the badge icon and which section is visible: EmailDialog shows the
        // email layout, any other type shows the Facebook layout.
        if (mType == DialogType.EmailDialog) {
            dialogBadgeImage.setImageResource(R.drawable.mail_icon);
            emailLayout.setVisibility(View.VISIBLE);
            facebookLayout.setVisibility(View.GONE);

        } else {
            dialogBadgeImage.setImageResource(R.drawable.friend_invite_facebook_icon);
            emailLayout.setVisibility(View.GONE);
            facebookLayout.setVisibility(View.VISIBLE);
        }

        // setText fires onTextChanged, so the send button colour reflects the pre-filled address
        // at once, and setSelection places the cursor after the last character.
        if( mEmailPreFill != null ) {
            // Prefill and immediately check the validity of the email address
            mEmailText.setText(mEmailPreFill);
            mEmailText.setSelection(mEmailPreFill.length());
        }

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused means no InviteFriendResponse is handled until the next
        // onResume registers again.
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(this);
            mIsBusRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsBusRegistered) {
            BusProvider.getInstance().register(this);
            mIsBusRegistered = true;
        }

        // When the type is FacebookDialog and a Facebook login is already in place at resume time,
        // for example once the login started by the Facebook button has completed, the dialog logs
        // the result, opens the leaderboard and closes itself.
        if (mActivity.facebookIsLoggedIn() == true && mType == DialogType.FacebookDialog) {
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle, getString(R.string.analytics_result_facebook_loggedin),
                    1);

            mActivity.showFragment("LeaderboardFragment");
            dismiss();
        }

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //no-op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The send button stays enabled whatever the colour; the colour only signals validity
        // (tool_bar when valid, light_gray_1 otherwise), and the click handler checks the address
        // again.
        mErrorView.setVisibility(View.GONE);
        if (EmailUtils.isValidEmail(mEmailText.getText().toString())) {
            mSendButton.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(),R.color.tool_bar));
        } else {
            mSendButton.setBackgroundColor(ContextCompat.getColor(mActivity.getApplicationContext(),R.color.light_gray_1));
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // same, no-op

    }

    public void preFillText(String sanitizedEmail) {
        mEmailPreFill = sanitizedEmail.replace(" ","");
    }

    /**
     * Chooses between the email invite section and the Facebook login section of the dialog.
     */
    public enum DialogType {
        FacebookDialog,
        EmailDialog,
    }
}
