package com.talvario.ixviria.widgets;

import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.Profile;

/**
 * One row of the edit-profile form: a title and a text box holding one field of the Profile.
 * set() fills the box from the profile, setToProfile() writes the box back into it, and the row
 * remembers the value it was filled with so a save logs only the rows the user changed.
 */
public abstract class ProfileItem {
    public View view;
    public EditText editText;
    public TextView titleView;
    public TextView messageView;
    public int minLength = 1;
    public int maxLength = Integer.MAX_VALUE;
    public boolean editable;
    public String mLoadedValue = "";
    public Fragment fragment;

    /**
     * A row built without an editable flag only shows its value.
     */
    public ProfileItem(Fragment fragment, int titleResId, int hintResId, ViewGroup anchorLayout, TextWatcher textWatcher) {
        this(fragment, titleResId, hintResId, false, null, anchorLayout, textWatcher);
    }

    public ProfileItem(Fragment fragment, int titleResId, int hintResId, boolean editable, Drawable icon,
                       ViewGroup anchorLayout, TextWatcher textWatcher) {
        this.fragment = fragment;
        this.editable = editable;

        view = LayoutInflater.from(anchorLayout.getContext()).inflate(R.layout.item_profile, anchorLayout, false);
        anchorLayout.addView(view);

        titleView = view.findViewById(R.id.profileItemTitle);
        titleView.setText(titleResId);
        messageView = view.findViewById(R.id.profileItemMessage);

        if (icon != null) {
            ImageView iv = view.findViewById(R.id.profileItemIcon);
            iv.setImageDrawable(icon);
            iv.setVisibility(View.VISIBLE);
        }

        editText = view.findViewById(R.id.profileItemEditText);
        editText.setHint(hintResId);
        if (!editable) {
            editText.setKeyListener(null);
            editText.setFocusable(false);
        }
        if (textWatcher != null) {
            editText.addTextChangedListener(textWatcher);
        }
    }

    public abstract String getFromProfile(Profile profile);

    public abstract void setToProfile(Profile profile);

    public abstract void logChange();

    public boolean isEditable() {
        return editable;
    }

    /**
     * Fills the row from the profile; the shown text is also the value later edits are compared with.
     */
    public void set(Profile profile) {
        String value = getFromProfile(profile);
        mLoadedValue = value == null ? "" : value;
        editText.setText(mLoadedValue);
    }

    public String getValue() {
        return editText.getText().toString();
    }

    /**
     * Puts back a value saved with the instance state, without changing what counts as loaded.
     */
    public void setDirectValueFromRestore(String value) {
        editText.setText(value);
    }

    public void logChangeIfNecessary() {
        if (editable && !getValue().equals(mLoadedValue)) {
            logChange();
        }
    }

    /**
     * Length between minLength and maxLength, counted on the trimmed text.
     */
    public boolean validate(String value) {
        int length = value.trim().length();
        return length >= minLength && length <= maxLength;
    }

    /**
     * A row the user cannot edit, or left as it was loaded (an email shown masked), never blocks a
     * save.
     */
    public boolean isValid() {
        return !editable || getValue().equals(mLoadedValue) || validate(getValue());
    }

    /**
     * Marks the text box when its value does not pass the row's check.
     */
    public void update() {
        editText.setError(isValid() ? null : fragment.getString(R.string.profile_item_invalid));
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    public void setAdditionalMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
}
