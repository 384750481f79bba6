/*
 * Backs the invite form's contact picker. It keeps a master list of contacts, the visible list
 * that a text filter narrows, and the set of checked contacts. Checking a row appends that
 * contact's first email to the email input, replacing any partly typed query. Unchecking removes
 * that email from the input. Each filter result posts a boolean on the event bus saying whether
 * anything matched.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.InviteFriendsFragment;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.SimpleContact;
import com.talvario.sdk.types.SimpleContacts;

import com.common.resources.util.MessageBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<SimpleContact> {

    public static final String TAG = "ContactAdapter";

    public SimpleContacts mContacts;
    public boolean contactsLoaded = false;
    public final LayoutInflater mInflater;
    public final Resources mResources;
    private InviteFriendsFragment fragment;

    private HashSet<SimpleContact> checkedContacts;
    private EditText mEmailInput;


    public static class Holder {
        public TextView name;
        public TextView email;
        public CheckBox checkBox;
    }

    public ContactAdapter(InviteFriendsFragment fragment) {
        super(fragment.getActivity(), R.layout.contacts_item);
        this.fragment = fragment;
        mResources = fragment.getResources();
        // The fragment's view must already exist, because the email input is looked up here.
        mEmailInput = (EditText) fragment.getView().findViewById(R.id.email_input);
        mInflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContacts = new SimpleContacts();
        checkedContacts = new HashSet<>();
        // initContacts and publishResults call clear and addAll without a refresh after each call;
        // the view updates only on the explicit notifyDataSetChanged in publishResults.
        setNotifyOnChange(false); // using notifyDataSetChanged as batch only
    }

    public void initContacts(List<SimpleContact> contactList) {
        if (!contactsLoaded) {
            Iterator it = contactList.iterator();
            while (it.hasNext()) {
                SimpleContact contact = (SimpleContact) it.next();
                //Don't include contacts without an email address
                if (contact.emails == null || contact.emails.size() == 0 || TextUtils.isEmpty(contact.emails.get(0))) {
                    it.remove();
                }
            }
            addAll(contactList);
            mContacts.addAll(contactList);
            contactsLoaded = true;
        }
    }
    private SimpleContacts filterContacts(String substring) {
        substring = substring.toLowerCase();
        SimpleContacts sContacts = new SimpleContacts();
        CLog.d(TAG, "substring length: " + substring.length());
        if (substring.length() == 0) {
            return mContacts;
        }
        else {
            for (int i = 0; i < mContacts.size(); i++) {
                SimpleContact contact = mContacts.get(i);
                if (contact.displayName.toLowerCase().contains(substring)) {
                    sContacts.add(contact);
                }
                else { //We also want to check email addresses
                    for (int emailIndex = 0; emailIndex < contact.emails.size(); emailIndex++) {
                        if (contact.emails.get(emailIndex).toLowerCase().contains(substring)) {
                            sContacts.add(contact);
                            break;
                        }
                    }
                }
            }

        }
        return sContacts;
    }

    public HashSet<SimpleContact> getCheckedContacts() {
        return checkedContacts;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                // We implement here the filter logic
                SimpleContacts filteredList = filterContacts(charSequence.toString());
                FilterResults results = new FilterResults();
                // We directly set the filtered results
                results.values = filteredList.contactList;
                return results;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                clear();
                List<SimpleContact> filteredList = (List<SimpleContact>) filterResults.values;
                addAll(filteredList);
                // Subscribers receive a Boolean: true when at least one contact matched, false
                // when none did.
                if(filteredList.size() > 0) {
                    BusProvider.getInstance().post(true);
                } else {
                    BusProvider.getInstance().post(false);
                }
                notifyDataSetChanged();
            }


        };
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SimpleContact contact = getItem(position);

        final Holder holder;
        // A view without a tag is treated as not built here and is inflated anew.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.contacts_item, parent, false);
            holder = new Holder();
            holder.name = (TextView)convertView.findViewById(R.id.contact_name);
            holder.email = (TextView)convertView.findViewById(R.id.contact_email);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.contact_checkbox);

            if (MessageBuilder.getBoolean(R.bool.useSansTypeface)){
                holder.name.setTypeface(FontUtils.getSansSemiBoldTypeface(DwApplication.getApplication()));
                holder.email.setTypeface(FontUtils.getSansTypeface(DwApplication.getApplication()));
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
            // The old listener is removed before setChecked restores the state, so rebinding a
            // recycled row cannot fire the previous contact's listener and edit the input.
            holder.checkBox.setOnCheckedChangeListener(null);
        }

        holder.checkBox.setChecked(checkedContacts.contains(contact));
        holder.name.setText(contact.displayName);
        // initContacts keeps only contacts that have a first email, so loaded contacts normally
        // pass this check.
        if (contact.emails != null && contact.emails.size() != 0) {
            holder.email.setText(contact.emails.get(0));
        }
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            final CharSequence currentText = mEmailInput.getText().toString();

            if(isChecked) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(fragment.mAnalyticsTitle,
                        mResources.getString(R.string.analytics_action_select_contact));
                checkedContacts.add(contact);
                CLog.d(TAG, "checkedContacts: " + checkedContacts);
                String text = currentText.toString();
                int lastIndexComma = text.lastIndexOf(",");
                if (lastIndexComma != -1) {
                    String substring = text.substring(0, lastIndexComma + 1);
                    substring += " ";
                    if(!text.trim().equals(substring.trim())) {
                        getFilter().filter("");
                        text = substring;
                    }
                }
                else {
                    // With no comma, the whole input was a query, so it is cleared and the filter
                    // reset to show every contact.
                    text = "";
                    getFilter().filter("");
                }
                mEmailInput.setText(MessageBuilder.of(text).append(contact.emails.get(0)).append(", ").toString());
                // The cursor goes to the end: the kept text, plus the email, plus the two
                // characters of ", ".
                mEmailInput.setSelection(text.length() + contact.emails.get(0).length() + 2);
            }
            else {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(fragment.mAnalyticsTitle,
                        mResources.getString(R.string.analytics_action_deselect_contact));
                checkedContacts.remove(contact);
                CLog.d(TAG, "checkedContacts: " + checkedContacts);
                String text = currentText.toString();
                text = (", " + text).replace(", " + contact.emails.get(0) + ", ", ", ").substring(2);
                // If the result still begins with a comma, its first two characters (comma and
                // space) are dropped as well.
                if (text.length() > 0 && text.charAt(0) == ',') {
                    text = text.substring(2);
                }
                mEmailInput.setText(text);
                mEmailInput.setSelection(mEmailInput.getText().length());
            }

        });
        return convertView;
    }



}
