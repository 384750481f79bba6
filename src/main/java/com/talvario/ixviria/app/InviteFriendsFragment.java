/*
 * Lets the user pick device contacts and type comma-separated addresses, then sends invitations to
 * them. onActivityCreated binds the views. It loads contacts when READ_CONTACTS is held, or else
 * requests it with code 203, which onRequestPermissionsResult answers by loading as well. Loaded
 * contacts arrive in onContactsLoaded and the send result in onContactInvited, both Otto
 * subscribers. The email field's TextWatcher shares mPreviousLength, mNewEmail, isManualChange and
 * changedSubstring across its three callbacks. It uses them to filter the contact list by the
 * address being typed and to uncheck an address erased with backspace. resetEmails, run on each
 * onResume and after a successful send, clears the checked set, the filter and the field.
 */
package com.talvario.ixviria.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.ContactAdapter;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.SimpleContact;
import com.talvario.sdk.types.SimpleContacts;
import com.talvario.sdk.util.EmailUtils;

import com.squareup.otto.Subscribe;
import app.listeners.InviteContactItemClickListener;
import app.listeners.ReadContactsPermissionListener;
import app.listeners.ResetEmailsClickListener;
import com.common.resources.util.MessageBuilder;

import java.util.ArrayList;
import java.util.HashSet;

public class InviteFriendsFragment extends DwFragment {

    /**
     * Log tag for the CLog messages of this class.
     */
    public static final String TAG = "InviteFriendsFragment";


    private ListView mListView;
    private ProgressBar mLoadingView;
    private TextView mNoContactsView;
    private ImageView mClearIcon;
    private EditText mEmailInput;
    private ViewGroup mNeedPermissionsView;
    private Button mSeeContactsButton;
    private Button mSendInvitesButton;
    private ContactAdapter mAdapter;

    /**
     * Input length recorded in beforeTextChanged; afterTextChanged compares it with the new length
     * to detect a deletion.
     */
    private int mPreviousLength;
    private TextView mInviteDescription;
    private TextView mNeedPermissionsText;

    /**
     * Set by onTextChanged when the field ends with a comma (or is empty), meaning no address is
     * in progress; cleared at the start of every edit in beforeTextChanged.
     */
    private boolean mNewEmail;
    /**
     * True when the replaced span differs from the whole current text, which tells typing apart
     * from a setText that replaces everything, such as the one in resetEmails.
     */
    private boolean isManualChange;
    /**
     * The replaced span with spaces and commas stripped, tested as an address to uncheck after a
     * deletion.
     */
    private String changedSubstring;
    private boolean mBackspace; //Did user press backspace to delete an email?

    public static InviteFriendsFragment newInstance() {
        InviteFriendsFragment fragment = new InviteFriendsFragment();
        return fragment;
    }

    public static Uri resourceToUri(Context context, int resID) {
        return Uri.parse(MessageBuilder.create(ContentResolver.SCHEME_ANDROID_RESOURCE).append("://").
                append(context.getResources().getResourcePackageName(resID)).append('/').
                append(context.getResources().getResourceTypeName(resID)).append('/').
                append(context.getResources().getResourceEntryName(resID)).toString());
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every analytics event here uses mAnalyticsTitle, which onCreate sets before this method
        // runs.
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,getString(R.string.analytics_action_open_invite_screen));

        mListView = (ListView) mFragmentView.findViewById(R.id.contacts_list);
        mLoadingView = (ProgressBar) mFragmentView.findViewById(R.id.contactsLoading);
        mNoContactsView = (TextView) mFragmentView.findViewById(R.id.no_contacts_view);
        mEmailInput = (EditText) mFragmentView.findViewById(R.id.email_input);
        mNeedPermissionsView = (ViewGroup) mFragmentView.findViewById(R.id.need_permission_view);
        mSeeContactsButton = (Button) mFragmentView.findViewById(R.id.see_contacts_button);
        mSendInvitesButton = (Button) mFragmentView.findViewById(R.id.send_invites_button);
        mClearIcon = (ImageView) mFragmentView.findViewById(R.id.clear_icon);
        mInviteDescription = (TextView) mFragmentView.findViewById(R.id.invite_friends_description);
        mNeedPermissionsText = (TextView) mFragmentView.findViewById(R.id.need_permission_text);
        // The sans typeface goes on the input, the To label and the description only when the
        // useSansTypeface resource flag is set.
        if (MessageBuilder.getBoolean(R.bool.useSansTypeface)) {
            Typeface sansTypeface = FontUtils.getSansTypeface(DwApplication.getApplication());
            mEmailInput.setTypeface(sansTypeface);
            ((TextView) mFragmentView.findViewById(R.id.to_text)).setTypeface(sansTypeface);
            mInviteDescription.setTypeface(sansTypeface);
        }
        mAdapter = new ContactAdapter(this);
        mListView.setAdapter(mAdapter);
        String inviteSubtext = getString(R.string.invite_friends_screen_main_prompt);
        // The app name is substituted only when the prompt contains the %1$s placeholder, so a
        // prompt without it is shown unchanged.
        if (inviteSubtext.indexOf("%1$s") > -1) {
            mInviteDescription.setText(String.format(inviteSubtext, getString(R.string.app_name)));
        } else {
            mInviteDescription.setText(inviteSubtext);
        }
        mNeedPermissionsText.setText(String.format(getString(R.string.need_permission_text),getString(R.string.app_name)));
        // With permission already granted, contacts load at once with the email and phone flags
        // taken from boolean resources; the list fills in later through onContactsLoaded.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            mEmailInput.setHint(R.string.invite_email_hint);
            mModel.getFriendManager().loadContacts(getResources().getBoolean(R.bool.inviteContactsEmail),getResources().getBoolean(R.bool.inviteContactsPhone), null);
        } else {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,getString(R.string.analytics_action_request_contacts));
            mNeedPermissionsView.setVisibility(View.VISIBLE);
            mEmailInput.setHint(R.string.invite_no_permission_hint);
            // Request code 203 must match the case in onRequestPermissionsResult, which loads
            // contacts once access is granted.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 203);
        }

        mSendInvitesButton.setOnClickListener(view -> {
            // A click with no checked contact and an empty field only shows a toast.
            HashSet<SimpleContact> checkedContacts = mAdapter.getCheckedContacts();
            String enteredEmails = mEmailInput.getText().toString();
            if (checkedContacts.isEmpty() && enteredEmails.isEmpty()) {
                Toast.makeText(getActivity(), R.string.invite_no_selection, Toast.LENGTH_SHORT).show();
                return;
            }

            HashSet<String> emailsSelected = new HashSet<>();
            ArrayList<InviteFriendRequest.Invitee> invitees = new ArrayList<>();
            // Each checked contact is invited only at emails.get(0), so its list needs at least
            // one address; emailsSelected keeps those addresses so the same one typed in the field
            // is not added twice.
            for (SimpleContact contact: checkedContacts) {
                invitees.add(InviteFriendRequest.getInviteeByEmail(contact.displayName, contact.emails.get(0)));
                emailsSelected.add(contact.emails.get(0));
            }

            String[] emailArray = enteredEmails.replace(" ", "").split(",");
            for (int i = 0; i < emailArray.length; i++) {
                if (!emailsSelected.contains(emailArray[i]) && EmailUtils.isValidEmail(emailArray[i])) {
                    invitees.add(InviteFriendRequest.getInviteeByEmail(null, emailArray[i]));
                }
            }

            // If nothing qualified, for example when only unaccepted text was typed, a warning
            // toast is shown and no request is made.
            if (invitees.size() > 0) {
                InviteFriendRequest req = new InviteFriendRequest(invitees);
                // Success or failure is handled in onContactInvited when an InviteFriendResponse
                // is posted to the bus.
                mModel.getFriendManager().pushInvite(req, null);

                // One send-invite analytics event is logged per invitee, and each invite is logged
                // with its name, null for typed addresses, and its email.
                for(InviteFriendRequest.Invitee invitee: invitees) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_send_invite));
                    CLog.d(TAG, "Sent invite to " + invitee.name + " (" + invitee.email + ")");
                }
            } else {
                Toast.makeText(getActivity(), R.string.no_emails_warning, Toast.LENGTH_SHORT).show();
            }
        });

        mSeeContactsButton.setOnClickListener(new ReadContactsPermissionListener(this));

        mClearIcon.setOnClickListener(new ResetEmailsClickListener(this));
        mListView.setOnItemClickListener(InviteContactItemClickListener.instance);

        mEmailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while the field holds text.
                if (s.length() > 0) {
                    mClearIcon.setVisibility(View.VISIBLE);
                } else {
                    mClearIcon.setVisibility(View.GONE);
                }
                String emails = s.toString();
                emails = emails.replace(" ", "");
                int lastComma = emails.lastIndexOf(",");
                lastComma = lastComma + 1;
                if (lastComma == -1) {
                    lastComma = 0;
                }
                String sub = "";
                // When the text ends with a comma, the start index equals the length and sub stays
                // empty.
                if (lastComma < emails.length()) {
                    sub = emails.substring(lastComma);
                }
                // A trailing comma means the previous address is finished, so instead of
                // filtering, mNewEmail tells afterTextChanged that a new address starts.
                if (emails.length() > 0 && emails.charAt(emails.length() - 1) != ',') {
                    mAdapter.clear();
                    mAdapter.getFilter().filter(sub);
                } else {
                    mNewEmail = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // For one edit the callbacks run beforeTextChanged, onTextChanged,
                // afterTextChanged; this one resets the shared flags first so the later two see
                // only this edit's state.
                mPreviousLength = s.length();
                mNewEmail = false;
                isManualChange = false;
                // The span about to be replaced is old text from start to start + count, and it is
                // empty for a pure insertion.
                changedSubstring = s.toString().substring(start, start + count);
                //test if this is programmatic change or user input
                if (!changedSubstring.equals(mEmailInput.getText().toString())) {
                    isManualChange = true;
                }
                changedSubstring = changedSubstring.replace(" ", "").replace(",", "");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A shorter text marks a deletion, e.g. 12 characters before and 4 after.
                mBackspace = (mPreviousLength > s.length());

                // Whole-text replacements made in code, such as resetEmails, skip this block.
                if (isManualChange && mBackspace) {
                    // If the field is now empty or ends with a comma, the filter is cleared so the
                    // full list shows again.
                    if (mNewEmail) {
                        mAdapter.clear();
                        mAdapter.getFilter().filter("");
                    }
                    // Deleting a whole valid address unchecks it: a contact holding only that
                    // address is built and removed from the checked set, matched through
                    // SimpleContact's equals and hashCode.
                    if (EmailUtils.isValidEmail(changedSubstring)) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(changedSubstring);
                        SimpleContact c = new SimpleContact("", "", list, null);
                        mAdapter.getCheckedContacts().remove(c);
                    }
                }
            }
        });
    }

    @Subscribe
    public void onContactInvited(InviteFriendResponse response) {
        // On success the keyboard is hidden and resetEmails clears the field and selection; on
        // failure the input is kept for another attempt.
        if (response.success) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_send_invite_success));
            hideSoftKeyboard();
            resetEmails();
            Toast.makeText(getActivity(), R.string.invite_success, Toast.LENGTH_SHORT).show();
        } else {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_send_invite_fail));
            Toast.makeText(getActivity(), R.string.invite_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void onContactsLoaded(SimpleContacts contacts) {
        mLoadingView.setVisibility(View.GONE);
        // A null or empty result shows the no-contacts view.
        if (contacts == null || contacts.contactList.isEmpty()) {
            CLog.v(TAG, "onContactsLoaded null or 0 contacts");
            mNoContactsView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mNeedPermissionsView.setVisibility(View.GONE);
        } else {
            CLog.v(TAG, MessageBuilder.create("onContactsLoaded size=").append(contacts.contactList.size()).toString());
            mListView.setVisibility(View.VISIBLE);
            mNeedPermissionsView.setVisibility(View.GONE);
            mEmailInput.setEnabled(true);

            mAdapter.clear();
            mAdapter.initContacts(contacts.contactList);
            // The part of the input after the last comma is re-applied as a filter so the reloaded
            // list matches what is already typed.
            String typed = mEmailInput.getText().toString().replace(" ", "");
            mAdapter.getFilter().filter(typed.substring(typed.lastIndexOf(",") + 1));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, title and analytics title are set here because onActivityCreated, which runs
        // later, already reads mAnalyticsTitle.
        mLayoutResId = R.layout.fragment_invite_friends;
        mTitleResId = R.string.menu_invite;
        mAnalyticsTitle = getString(R.string.analytics_invite);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_share, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_share) {
            Resources res = getResources();
            String appname = res.getString(R.string.app_name);
            // The share text is share_title formatted with the app name, sent with the SHARE_URL
            // marketing entry; the super result is returned even after handling.
            String text = String.format(res.getString(R.string.share_title), appname);
            mActivity.shareWithNoScreenshot(text, mMarketing.resolve("SHARE_URL").text);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item;
        item = menu.findItem(R.id.menu_share);
        if (item != null) {
            // The share item is made visible on this screen whenever the menu is prepared.
            item.setVisible(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Permission is checked again instead of read from grantResults; on grant, contacts
            // load with the same resource flags as in onActivityCreated.
            case 203:
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                            getString(R.string.analytics_action_request_contacts_allow));
                    mModel.getFriendManager().loadContacts(getResources().getBoolean(R.bool.inviteContactsEmail),getResources().getBoolean(R.bool.inviteContactsPhone),null);
                } else {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                            getString(R.string.analytics_action_request_contacts_deny));
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears the selection and typed addresses; mAdapter exists because
        // onActivityCreated runs before onResume.
        resetEmails();
    }

    public void resetEmails() {
        // The checked set and filter are cleared before setText(""), whose TextWatcher pass sees
        // the whole text replaced and so treats it as a change made in code.
        mAdapter.getCheckedContacts().clear();

        mAdapter.getFilter().filter("");
        mAdapter.notifyDataSetChanged();

        mEmailInput.setText("");
    }
}
