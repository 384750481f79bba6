/*
 * Builds the profile editing screen as a vertical list of configurable rows, loads the account
 * profile into them, and validates edits on every keystroke. onCreate reads the photo flag, and
 * configureUI, run from onActivityCreated, builds the photo header, rows, save button and error
 * box. onResume registers a bus subscriber and requests the profile. The subscriber fills the rows
 * once from a cached profile, and after a user-initiated save it either refreshes them or shows
 * the server error. Row values go into the saved-instance bundle and come back by list position,
 * so row order must match between save and restore.
 */
package com.talvario.ixviria.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.PermissionGranted;
import com.talvario.ixviria.util.ErrorCodeToErrorMessage;
import com.talvario.ixviria.widgets.EmailScrubbingTextWatcher;
import com.talvario.ixviria.widgets.ProfileItem;
import com.talvario.ixviria.widgets.ProfilePhotoHandler;
import com.talvario.ixviria.widgets.RoundedImageView;
import com.talvario.ixviria.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfilePhotoResponse;
import com.talvario.sdk.util.EmailUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;

import app.listeners.EditProfileSaveListener;
import app.listeners.ErrorLayoutHideListener;
import app.listeners.GroupIdProfileItemClickListener;
import app.listeners.ProfileEditClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Each inner row class is constructed with this fragment as its TextWatcher, so typing in any row
 * reaches onTextChanged, which revalidates every row and enables or disables the save button.
 */
public class EditProfileFragment extends DwFragment implements TextWatcher {

    public static final String ARG_IS_UPDATE = "isUpdate";
    public static final String ARG_PROFILE   = "profile";

    public static final String TAG = "EditProfileFragment";

    public LinearLayout     mProfileRowsLayout;
    public RelativeLayout     mErrorLayout;
    public TextView mSuccessMessage;
    public TextView mErrorMessage;
    public TextView mErrorHeader;
    /**
     * Self-reference that the inner row constructors pass to their base class. configureUI assigns
     * it before any row is built, so a row created earlier would receive null.
     */
    public EditProfileFragment   mFragment;
    public ScrollView         mScrollView;
    public StandardButtonHelper mButton;

    public Profile          mProfile;
    /**
     * Rows in the order addProfileItems added them. Saving and restoring instance state match
     * values to rows by this position only.
     */
    public List<ProfileItem> mProfileItems;
    /**
     * Only created when mIsPhotoEnabled is true, so every use of it elsewhere is guarded by that
     * flag or by a null check.
     */
    public ProfilePhotoHandler mPhotoHandler;
    /**
     * Set from a resource in onCreate, which runs before configureUI, so configureUI can decide
     * whether to build the photo header.
     */
    public boolean           mIsPhotoEnabled = false;
    public boolean           mIsEdited = false; // don't want to change ui after not user-initiated save
    /**
     * One instance that is registered with the bus in onResume and unregistered in onPause, so
     * profile events reach this fragment only while it is resumed.
     */
    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    /**
     * Adds one row per enabled resource flag, in a fixed order. With only the first-name and email
     * flags on, the list is [FirstName, Email], and a restored bundle's first value goes to
     * FirstName and its second to Email.
     */
    public void addProfileItems() {
        if (isProfileItemEnabled(R.bool.isProfileFirstNameEnabled)) {
            mProfileItems.add(new FirstNameProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileLastNameEnabled)) {
            mProfileItems.add(new LastNameProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileNamePrimaryEnabled)) {
            mProfileItems.add(new NamePrimaryProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileNameSecondaryEnabled)) {
            mProfileItems.add(new NameSecondaryProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileUsernameEnabled)) {
            mProfileItems.add(new UsernameProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileMobileEnabled)) {
            mProfileItems.add(new MobileProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileEmailEnabled)) {
            mProfileItems.add(new EmailProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileBirthdayEnabled)) {
            mProfileItems.add(new BirthdayProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileIDEnabled)) {
            mProfileItems.add(new IDProfileItem());
        }

        if (isProfileItemEnabled(R.bool.enableRegToken)) {
            mProfileItems.add(new RegTokenProfileItem());
        }

        // Either the editable flag or the uneditable flag is enough to add the group row. The row
        // itself reads only the editable flag to choose its mode.
        if (isProfileItemEnabled(R.bool.isProfileGroupIdUneditableEnabled) ||
                isProfileItemEnabled(R.bool.isProfileGroupIdEditableEnabled)) {
            mProfileItems.add(new GroupIdProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfilePolicyNumberEditableEnabled) ||
                isProfileItemEnabled(R.bool.isProfilePolicyNumberUneditableEnabled)) {
            mProfileItems.add(new PolicyNumberProfileItem());
        }

        if (isProfileItemEnabled(R.bool.isProfileLocalChapterEnabled)) {
            mProfileItems.add(new LocalChapterProfileItem());
        }
    }

    /**
     * Bundle key for the list of row values written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    public static final String PROFILE_ITEMS_ARG_KEY = "PROFILE_ITEMS";

    /**
     * Rebuilds the whole screen from scratch each time it runs. The row container is emptied
     * first, and the self-reference is set before any rows are created, because each row
     * constructor reads mFragment and mProfileRowsLayout.
     */
    public void configureUI() {
        mProfileRowsLayout = mFragmentView.findViewById(R.id.profileContainerLayout);
        mProfileRowsLayout.removeAllViews(); // remove any profile image;
                                             // construct anew
        mFragment = this;

        // A new list, so a repeated call does not keep rows from an earlier build.
        mProfileItems = new ArrayList<ProfileItem>();

        // Wraps the save layout, its label and its progress view, so the code can toggle loading,
        // enabled state and visibility on one object.
        mButton = new StandardButtonHelper(mFragmentView, R.id.saveProfileLayout, R.id.saveProfileText, R.id.saveProfileProgress);

        // The photo header is inflated into the row container first, so it sits above the divider
        // and the rows.
        if (mIsPhotoEnabled) {
            mPhotoHandler = new ProfilePhotoHandler(mFragment);
            mPhotoHandler.setDefaultPhoto(R.drawable.photo_default);
            profilePictureInit(mProfileRowsLayout);
        }

        getLayoutInflater().inflate(R.layout.item_divider, mProfileRowsLayout, true);

        // Must run after the container and the self-reference are set up and before the save
        // button's visibility check, because that check reads the list built here.
        addProfileItems();

        // The save listener is given this fragment, so it acts on the rows and flags held here.
        mButton.setOnClickListener(new EditProfileSaveListener(this));

        // go through all the items, and if any are editable, display
        // Save Changes. If none, leave button hidden.
        mButton.setVisibility(View.GONE);
        for (ProfileItem pi : mProfileItems) {
            if (pi.isEditable()) {
                mButton.setVisibility(View.VISIBLE);
                break;
            }
        }

        mErrorLayout = mFragmentView.findViewById(R.id.errorSummaryLayout);
        // Inflated with no parent and then added to the error container below, so lookups for the
        // message and header views search only this box.
        View errorSummaryLayout = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box,
                null);

        mErrorLayout.addView(errorSummaryLayout);
        // Tapping anywhere on the error area runs the listener built from this fragment.
        mErrorLayout.setOnClickListener(new ErrorLayoutHideListener(this));
        // The error box starts hidden. It is shown only when a failed save response arrives.
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = errorSummaryLayout.findViewById(R.id.errorSummaryTextView);
        mSuccessMessage = mFragmentView.findViewById(R.id.successMessage);

        mErrorHeader = errorSummaryLayout.findViewById(R.id.summaryHeaderText);

        mScrollView = mFragmentView.findViewById(R.id.profileEditScroll);
    }

    public class BaseSubscriber {
        @Subscribe
        public void onProfileChanged(Profile profile) {
            // The rows are updated first. The short user id is then stored and set as a
            // Crashlytics key for every profile event, whether cached or fresh, successful or not.
            handleProfileChange(profile);
            spService.setShortUserId(profile.shortUserId);
            FirebaseCrashlytics.getInstance().setCustomKey("short_user_id", profile.shortUserId);
        }

        @Subscribe
        public void onProfilePhotoChanged(ProfilePhotoResponse resp) {
            handlePofilePhotoChanged(resp);
        }

        @Subscribe
        public void onPermissionGranted(PermissionGranted event) {
            handlePermissionGranted(event);
        }
    }

    /**
     * Reacts to a granted permission by opening the image source dialog.
     */
    public void handlePermissionGranted(PermissionGranted event) {
        CLog.v(TAG, "onPermissionGranted " + event);
        mPhotoHandler.showImageIntentDialog();
    }

    /**
     * Ignores cached photo responses. A successful response with a null URL means the photo was
     * removed, so a notice is shown before the image is updated. Any other failure shows the
     * upload failure message.
     */
    public void handlePofilePhotoChanged(ProfilePhotoResponse resp) {
        CLog.v(TAG, "onProfilePhotoChanged " + resp);

        if (resp.isCached()) {
            CLog.e(TAG, "onProfilePhotoChanged: not loading cached");
        } else if (resp.isSuccess) {
            if (resp.photoUrl == null) {
                mActivity.toast(TAG, getString(R.string.picture_deleted), Toast.LENGTH_LONG);
            }
            // Runs for every successful response, including the deletion case where the URL is
            // null.
            mPhotoHandler.setProfilePhotoImage(resp.photoUrl);
        } else {
            toast(TAG, getString(R.string.profilePhotoUploadFailureBody), Toast.LENGTH_LONG);
        }
    }

    /**
     * Handles two kinds of profile events. A cached profile fills the rows only while mProfile is
     * null. A fresh response always stops the save button's spinner, but it changes the rows or
     * shows an error only when mIsEdited is true.
     */
    public void handleProfileChange(Profile profile) {
        CLog.v(TAG, "onProfileChanged " + profile);

        if (profile.isCached()) {
            // onPause clears mProfile, so the first cached profile after each resume refills the
            // rows, and later cached copies in the same session are ignored.
            if (mProfile == null) {
                mProfile = profile;

                for (ProfileItem pi : mProfileItems) {
                    pi.set(profile);
                }

                if (mPhotoHandler != null) {
                    mPhotoHandler.setProfilePhotoImage(mProfile.photoUrl);
                }
                // Runs after the rows are filled, so the button ends up disabled even if filling a
                // row enabled it through onTextChanged.
                mButton.setEnabled(false);
            }
        } else {
            mButton.setLoading(false);

            CLog.v(TAG, "onProfileChanged success=" + profile.isSuccess + " isEdited=" + mIsEdited);

            if (profile.isSuccess) {
                // A successful response without a pending user save leaves the rows as they are,
                // so any edits in progress are kept.
                if (mIsEdited) {
                    mIsEdited = false;
                    mProfile = profile;
                    for (ProfileItem pi : mProfileItems) {
                        pi.set(profile);
                    }

                    // The success message stays visible until the next text change hides it in
                    // onTextChanged.
                    mSuccessMessage.setVisibility(View.VISIBLE);
                }
                // Disabled on every successful response, because the rows now match what was
                // saved.
                mButton.setEnabled(false);
            } else {
                // when we get an unsuccessful response after a user-initiated save, show the result
                // as an error
                if (mIsEdited) {
                    // Maps the response's error code to a title and body from the given string
                    // arrays, with the network error body as the fallback, and fills the error
                    // box.
                    ErrorCodeToErrorMessage<Profile> error = new ErrorCodeToErrorMessage<>(TAG);
                    error.showError(
                            mActivity,
                            profile,
                            mErrorLayout,
                            mErrorHeader,
                            mErrorMessage,
                            R.array.appserver_error_code_strings,
                            R.string.network_error_body,
                            R.array.appserver_error_title_strings);
                    // Cleared after showing the error, so a later unsolicited failure does not
                    // show it again.
                    mIsEdited = false;

                }
            }
            // Scrolls to the top after every fresh response, whether it succeeded or failed.
            mScrollView.smoothScrollTo(0, 0);
        }
    }

    /**
     * A birthday row that is filled from a date picker instead of the keyboard. The chosen date is
     * kept in mBirthday, and that field, not the displayed text, is what gets saved.
     */
    public class BirthdayProfileItem extends NameProfileItem {
        private Date mBirthday;

        public BirthdayProfileItem() {
            super(mFragment, R.string.profile_birthday,
                    R.string.birthday_hint, mProfileRowsLayout,mFragment);

            // With focus disabled, tapping the field fires the click listener below instead of
            // opening the keyboard.
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
        }

        /**
         * Opens the picker on the stored birthday, or on today when none is set. Calendar months
         * are zero-based, which matches what DatePickerDialog expects.
         */
        private void showDatePicker() {
            Calendar cal = Calendar.getInstance();
            if (mBirthday != null) {
                cal.setTime(mBirthday);
            }
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // getInstance starts at the current moment, and set changes only the year,
                    // month and day, so the chosen date keeps the current time of day.
                    Calendar dateOfBirth = Calendar.getInstance();
                    dateOfBirth.set(year, monthOfYear, dayOfMonth);

                    // Formats as year-month-day. For example, year 1990, monthOfYear 0 and
                    // dayOfMonth 5 become "1990-01-05".
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    mBirthday = dateOfBirth.getTime();

                    editText.setText(df.format(mBirthday));
                }
            };
            DatePickerDialog dialog = new DatePickerDialog(EditProfileFragment.this.getActivity(), listener, year, month, day);
            // Caps the picker at the current time, so future dates cannot be chosen.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog.show();
        }

        /**
         * Returns null for a missing birth date. Otherwise it shifts the date back by the local
         * zone and DST offsets, stores the result in mBirthday, and formats it.
         */
        @Override
        public String getFromProfile(Profile profile) {
            if (profile.birthDate == null) {
                return null;
            }

            // Shift the stored date by the local zone and DST offset before display
            Calendar cal = Calendar.getInstance();
            cal.setTime(profile.birthDate);
            // check offsets in local time (both are included)
            int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
            // Both offsets are in milliseconds and are taken at the stored instant, so the DST
            // part depends on the date itself.
            int dstoffset = cal.get(Calendar.DST_OFFSET);
            // Converts to minutes with the sign flipped. For example, a zone offset of 3,600,000
            // plus a DST offset of 3,600,000 gives -120.
            long offsetInMinutes = -(zoneoffset + dstoffset) / (60 * 1000);

            // Subtracting offsetInMinutes times -60000 equals adding offsetInMinutes times 60000.
            // With -120, the date moves back 7,200,000 ms, which is two hours.
            mBirthday = new Date(cal.getTime().getTime() - offsetInMinutes * -60000L);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            return df.format(mBirthday);
        }

        @Override
        public void setToProfile(Profile profile) {
            // Saves the last date loaded or picked. If the profile had no birth date and none was
            // picked, this writes null.
            profile.birthDate = mBirthday;
        }
    }

    /**
     * Shows and saves the profile's opaque user id through the standard text row.
     */
    public class IDProfileItem extends NameProfileItem {
        public IDProfileItem() {
            super(mFragment, R.string.profile_id, R.string.id_hint,
                    mProfileRowsLayout,mFragment);
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.opaqueUserId != null ? profile.opaqueUserId : null;
        }

        @Override
        public void setToProfile(Profile profile) {
            // Saves the trimmed text, so a blank row saves an empty string.
            profile.opaqueUserId = this.getValue().trim();
        }
    }

    /**
     * Primary name row. A minLength of 1 makes an empty value fail validation.
     */
    public class NamePrimaryProfileItem extends NameProfileItem {
        public NamePrimaryProfileItem() {
            super(mFragment, R.string.profile_name_primary, R.string.name_primary_hint,
                    mProfileRowsLayout,mFragment);
            minLength = 1;
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.namePrimary == null) {
                return null;
            } else {
                // Values longer than maxLength are cut, and the cut value is written back into the
                // profile object itself as well as being shown.
                if (profile.namePrimary.length() > maxLength) {
                    profile.namePrimary = profile.namePrimary.substring(0, maxLength);
                }

                return profile.namePrimary;
            }
        }

        @Override
        public void setToProfile(Profile profile) {
            // Saved with surrounding spaces trimmed.
            profile.namePrimary = this.getValue().trim();
        }
    }

    /**
     * Secondary name row. It works the same way as the primary name row, including the write-back
     * truncation and the trim on save.
     */
    public class NameSecondaryProfileItem extends NameProfileItem {
        public NameSecondaryProfileItem() {
            super(mFragment, R.string.profile_name_secondary, R.string.name_secondary_hint,
                    mProfileRowsLayout,mFragment);
            minLength = 1;
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.nameSecondary == null) {
                return null;
            } else {
                if (profile.nameSecondary.length() > maxLength) {
                    profile.nameSecondary = profile.nameSecondary.substring(0, maxLength);
                }

                return profile.nameSecondary;
            }
        }

        @Override
        public void setToProfile(Profile profile) {
            profile.nameSecondary = this.getValue().trim();
        }
    }
    /**
     * Email row with its own length limit, an input filter that rewrites typed text, and a domain
     * mask on display.
     */
    public class EmailProfileItem extends NameProfileItem {

        /**
         * Set in the constructor from the anonymous-registration flag, and only read by validate.
         */
        public boolean isEmailRequired  = true;

        public EmailProfileItem() {
            super(mFragment, R.string.profile_email,
                    R.string.email_hint, mProfileRowsLayout,mFragment);

            // Replaces the name length limit that the base constructor applied, and the next steps
            // apply the new limit to the field.
            maxLength = getResources().getInteger(R.integer.emailMaxLength);

            // email is optional when anonymous registration is enabled
            isEmailRequired = !getResources().getBoolean(R.bool.isAnonymousRegistrationEnabled);

            // Adds a text watcher that is built around the field, so it runs on every edit
            // alongside this fragment's own watcher.
            editText.addTextChangedListener(new EmailScrubbingTextWatcher(editText));

            setMaxLength(maxLength);
            setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            String additionalMessage = getResources().getString(R.string.profile_edit_email_additional_info);
            setAdditionalMessage(additionalMessage);

        }

        @Override
        public String getFromProfile(Profile profile) {

            // A null or empty address is returned as it is, so an empty row is shown.
            if (profile.email == null || profile.email.isEmpty()) {
                return profile.email;
            }

            // mask the domain part of the address
            String[] emailAtAndHost = profile.email.split("@");
            if (emailAtAndHost.length == 2) {
                int length = emailAtAndHost[1].length();
                char[] maskChars = new char[length];
                // A new char array is filled with zero chars, so replacing each with "X" gives one
                // X per domain character.
                String mask = new String(maskChars).replace("\0", "X");

                // Only the row shows the masked form. The profile keeps the real address.
                return emailAtAndHost[0] + "@" + mask;
            }

            return profile.email;
        }

        /**
         * An empty value passes only when email is optional. Any other value must pass
         * EmailUtils.isValidEmail.
         */
        @Override
        public boolean validate(String value) {
            if (!isEmailRequired && value.isEmpty()) {
                return true;
            }

            return EmailUtils.isValidEmail(value);
        }

        /**
         * Logs an email-specific change action in place of the generic name change that the base
         * row logs.
         */
        @Override
        public void logChange() {
            DwApplication.AppAnalyticsSingleton.logActionAnalytics(
                    mAnalyticsTitle,
                    getString(R.string.analytics_action_profile_email_changed));
        }


        @Override
        public void setToProfile(Profile profile) {
            // A row left as loaded (masked) keeps the real address. An empty field clears the
            // email by sending null instead of an empty string.
            if (getValue().equals(mLoadedValue)) {
                return;
            }
            // This check runs only after the unchanged case has returned, so clearing a loaded
            // address is the only way to send null.
            if (getValue().isEmpty()) {
                profile.email = null;
            } else {
                profile.email = getValue();
            }
        }

    }

    /**
     * Username row whose editability comes from a resource, with its own minimum and maximum
     * lengths in place of the name defaults.
     */
    public class UsernameProfileItem extends NameProfileItem {

        /**
         * Uses the base constructor that takes an explicit editable flag instead of the
         * default-editability resource.
         */
        public UsernameProfileItem(boolean editable) {
            super(mFragment, R.string.profile_username, R.string.username_hint, editable,
                    mProfileRowsLayout,mFragment);
            minLength = getResources().getInteger(R.integer.usernameMinLength);
            maxLength = getResources().getInteger(R.integer.usernameMaxLength);
            setMaxLength(maxLength);
        }

        public UsernameProfileItem() {
            // Reads through mFragment, so this constructor needs configureUI to have set the
            // self-reference first.
            this(mFragment.getResources().getBoolean(R.bool.isUserNameEditable));
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.username == null) {
                return null;
            } else {
                // Truncates to the username maximum and writes the shorter value back into the
                // profile.
                if (profile.username.length() > maxLength) {
                    profile.username = profile.username.substring(0, maxLength);
                }

                return profile.username;
            }
        }

        @Override
        public void setToProfile(Profile profile) {
            // Saved trimmed.
            profile.username = this.getValue().trim();
        }
    }

    /**
     * Phone number row, shown with its leading characters masked.
     */
    public class MobileProfileItem extends NameProfileItem {

        public MobileProfileItem() {
            super(mFragment, R.string.profile_mobile, R.string.mobile_hint,
                    mProfileRowsLayout,mFragment);

            // A minLength of 1 makes an empty number fail validation.
            minLength = 1;
            // Opens the phone keypad for this field.
            setInputType(InputType.TYPE_CLASS_PHONE);
        }

        @Override
        public String getFromProfile(Profile profile) {
            if (profile.mobile == null) {
                return null;
            } else {
                // The length is measured before any truncation, so the mask size comes from the
                // original length.
                int length = profile.mobile.length();
                if (length > maxLength) {
                    profile.mobile = profile.mobile.substring(0, maxLength);
                }
                // mask the first six characters
                int maskLength = Math.min(length, 6);
                // Builds up to six X's. For example, "5551234567" is shown as "XXXXXX4567", and a
                // four-character number is shown as "XXXX".
                char[] digits = new char[maskLength];
                String numericDigits = new String(digits).replace("\0", "X");
                String nonNumericDigits = profile.mobile.substring(maskLength);
                return numericDigits + nonNumericDigits;
            }

        }

        @Override
        public void setToProfile(Profile profile) {
            // A row left as loaded (masked) keeps the stored number.
            if (!getValue().equals(mLoadedValue)) {
                // Saved trimmed, and only when the text differs from what was loaded.
                profile.mobile = this.getValue().trim();
            }
        }

    }

    /**
     * Last name row with the default limits.
     */
    public class LastNameProfileItem extends NameProfileItem {

        public LastNameProfileItem() {
            super(mFragment, R.string.profile_lastname, R.string.last_name_hint,
                    mProfileRowsLayout,mFragment);
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.lastName;
        }

        @Override
        public void setToProfile(Profile profile) {
            // Saved as typed, without trimming.
            profile.lastName = this.getValue();
        }
    }

    /**
     * First name row with a minimum length from a resource.
     */
    public class FirstNameProfileItem extends NameProfileItem {


        public FirstNameProfileItem() {
            super(mFragment, R.string.profile_firstname, R.string.first_name_hint, mProfileRowsLayout,mFragment);
            minLength = getResources().getInteger(R.integer.profileFirstNameMinLength);

            // Asks for focus on the first name field when the row is built.
            editText.requestFocus();
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.firstName;
        }

        @Override
        public void setToProfile(Profile profile) {
            // Saved as typed, without trimming.
            profile.firstName = getValue();
        }
    }

    /**
     * Base for the text rows. It applies the name maximum length and logs a generic name-change
     * action. Subclasses can change the limits after calling super.
     */
    public abstract class NameProfileItem extends ProfileItem {


        /**
         * Takes the editable setting from the default-editability resource and delegates to the
         * constructor below.
         */
        public NameProfileItem(Fragment activity, int titleResId, int hintResId, ViewGroup anchorLayout, TextWatcher textWatcher) {
            this(activity, titleResId, hintResId,
                    activity.getResources().getBoolean(R.bool.areProfileItemsEditableByDefault),
                    anchorLayout,textWatcher);
        }

        public NameProfileItem(Fragment activity, int titleResId, int hintResId,
                               boolean editable, ViewGroup anchorLayout, TextWatcher textWatcher) {
            // Passes null for the one ProfileItem argument this class does not set.
            super(activity, titleResId, hintResId, editable, null, anchorLayout, textWatcher);

            // Both the maxLength field and the field's length limit are set here. A subclass that
            // changes maxLength has to call setMaxLength again for the field to follow.
            maxLength = getResources().getInteger(R.integer.nameMaxLength);
            setMaxLength(maxLength);
        }

        /**
         * Logs a name-change action under the row's analytics title.
         */
        @Override
        public void logChange() {
            String message = getString(R.string.analytics_action_profile_name_changed);
            DwApplication.AppAnalyticsSingleton.logActionAnalytics(mAnalyticsTitle, message);
        }

    }

    /**
     * Read-only registration token row. It extends ProfileItem directly, so the name length limit
     * and name analytics do not apply.
     */
    public class RegTokenProfileItem extends ProfileItem {

        public RegTokenProfileItem() {
            super(mFragment, R.string.profile_reg_code, R.string.empty,
                    mProfileRowsLayout,mFragment);
            // The field can neither be focused nor clicked, so the value cannot be edited or
            // tapped.
            editText.setFocusable(false);
            editText.setClickable(false);
        }

        @Override
        public String getFromProfile(Profile profile) {
            return profile.regToken;
        }

        /**
         * Saving never writes the token back to the profile.
         */
        @Override
        public void setToProfile(Profile profile) {
            // can't change
        }

        @Override
        public void logChange() {
            // no-op
        }
    }

    /**
     * Group id row. It is a numeric optional field when the editable flag is on, and otherwise a
     * display-only field that runs a click listener.
     */
    public class GroupIdProfileItem extends NameProfileItem {

        private boolean isEditable;

        public GroupIdProfileItem() {
            super(mFragment, R.string.profile_group_id, R.string.group_id_hint,
                    mProfileRowsLayout,mFragment);

            // Only the editable flag is read. A row added because of the uneditable flag alone
            // takes the display-only branch.
            isEditable = getResources().getBoolean(R.bool.isProfileGroupIdEditableEnabled);

            if (isEditable) {
                // A minLength of 0 lets an empty group id pass validation.
                minLength = 0; // not required
                setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                // make it not appear as editable text
                editText.setKeyListener(null);
                // With no key listener and no focus, the text cannot be typed into, and a tap goes
                // to the click listener.
                editText.setFocusable(false);
                editText.setOnClickListener(new GroupIdProfileItemClickListener(EditProfileFragment.this));
            }
        }

        @Override
        public String getFromProfile(Profile profile) {
            // Truncates to maxLength and writes the shorter value back into the profile.
            if (profile.groupId == null) {
                return null;
            } else {
                if (profile.groupId.length() > maxLength) {
                    profile.groupId = profile.groupId.substring(0, maxLength);
                }

                return profile.groupId;
            }
        }

        @Override
        public void setToProfile(Profile profile) {
            // A display-only row leaves the profile's group id unchanged when saving.
            if (isEditable) {
                profile.groupId = getValue().trim();
            }
        }
    }

    /**
     * Policy number row. It uses a dedicated length filter, is numeric and optional when editable,
     * and otherwise shows a cannot-edit notice on tap.
     */
    public class PolicyNumberProfileItem extends NameProfileItem {

        /**
         * Set from a resource in the constructor. It chooses both the input mode and whether
         * setToProfile writes anything.
         */
        public boolean isEditable = false;

        public PolicyNumberProfileItem() {
            super(mFragment, R.string.profile_policy_number, R.string.policy_number_hint,
                    mProfileRowsLayout,mFragment);

            isEditable = getResources().getBoolean(R.bool.isProfilePolicyNumberEditableEnabled);

            // set max length filter
            InputFilter[] FilterArray = new InputFilter[1];
            // setFilters replaces the field's whole filter array, so after this call the policy
            // number limit is the only filter on the field.
            FilterArray[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.policyNumberMaxLength));
            editText.setFilters(FilterArray);

            if (isEditable) {
                // An empty policy number passes validation when the row is editable.
                minLength = 0;
                setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                // make it not appear as editable text by setting focus to false and a toast with an explanation
                editText.setKeyListener(null);
                editText.setFocusable(false);
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A short notice telling the user the value cannot be edited.
                        mActivity.toast(TAG, getResources().getString(R.string.profile_cannot_edit), Toast.LENGTH_SHORT);
                    }
                });
            }
        }

        /**
         * Truncates to maxLength, the name limit from the base constructor, and writes the shorter
         * value back into the profile.
         */
        @Override
        public String getFromProfile(Profile profile) {
            if (profile.policyNumber == null) {
                return null;
            } else {
                if (profile.policyNumber.length() > maxLength) {
                    profile.policyNumber = profile.policyNumber.substring(0, maxLength);
                }

                return profile.policyNumber;
            }
        }

        @Override
        public void setToProfile(Profile profile) {
            // Only an editable row writes the trimmed value back.
            if (isEditable) {
                profile.policyNumber = getValue().trim();
            }
        }
    }

    /**
     * Display-only row whose taps show the cannot-edit notice.
     */
    public class LocalChapterProfileItem extends NameProfileItem {

        public LocalChapterProfileItem() {
            super(mFragment, R.string.profile_local_chapter, R.string.local_chapter_hint,
                    mProfileRowsLayout,mFragment);
            // With no key listener and no focus, the text cannot be typed into, so taps reach the
            // click listener below.
            editText.setKeyListener(null);
            editText.setFocusable(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.toast(TAG, getResources().getString(R.string.profile_cannot_edit), Toast.LENGTH_SHORT);
                }
            });
        }

        @Override
        public String getFromProfile(Profile profile) {
            // Shows the profile's groupId field, or an empty row when it is null.
            if (profile.groupId == null) {
                return null;
            } else {
                return profile.groupId;
            }
        }

        /**
         * The empty body leaves the profile unchanged on save.
         */
        @Override
        public void setToProfile(Profile profile) {

        }
    }

    public class LocationProfileItem extends NameProfileItem {

        public LocationProfileItem() {
            super(mFragment, R.string.profile_location, R.string.location_hint, mProfileRowsLayout, mFragment);
            editText.setKeyListener(null);
            editText.setFocusable(false);
        }

        @Override
        public String getFromProfile(Profile profile) {

            if ((profile.city == null) || (!mActivity.getSharedPreferences().getBoolean("USER_ENTERED_LOCATION", false))) {
                editText.setOnClickListener(new ProfileEditClickListener(profile));
                return getResources().getString(R.string.profile_set_location_hint);
            } else {
                return profile.city;
            }
        }

        @Override
        public void setToProfile(Profile profile) {

        }
    }

    /**
     * Every row and feature toggle on this screen is a boolean resource read through this method.
     */
    public boolean isProfileItemEnabled(int configFlagResId) {
        return getResources().getBoolean(configFlagResId);
    }

    /**
     * Builds the UI here, after the activity exists, because configureUI calls getActivity() and
     * uses the fragment's view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configureUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the photo handler only when it exists, which is only when photos
        // are enabled.
        if (mIsPhotoEnabled) {
            mPhotoHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An empty method required by TextWatcher. All the work happens in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Sets the layout and title resource ids for the base fragment, and reads the photo flag
     * before configureUI runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_edit_profile;
        mTitleResId = R.string.fragment_edit_profile_title;

        mIsPhotoEnabled = isProfileItemEnabled(R.bool.isProfilePictureEnabled);
    }

    @Override
    public void onPause() {
        // Unregistered before the fragment pauses, so no profile events are handled while it is in
        // the background.
        BusProvider.getInstance().unregister(mBaseSubscriber);

        // Clearing the profile lets the next cached profile after resume refill the rows.
        mProfile = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Permission results are forwarded only when the photo handler exists.
        if (mIsPhotoEnabled) {
            mPhotoHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering before the load request means the profile event that the request leads to
        // can reach the subscriber.
        BusProvider.getInstance().register(mBaseSubscriber);

        mModel.getAccountManager().loadProfile();
    }

    /**
     * Saves every row's current text in list order under PROFILE_ITEMS_ARG_KEY. If the rows are
     * not built yet, an empty list is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ArrayList<String> profileValues = new ArrayList<>();
        if (mProfileItems != null) {
            for (ProfileItem item : mProfileItems) {
                profileValues.add(item.getValue());
            }
        }
        outState.putStringArrayList(PROFILE_ITEMS_ARG_KEY, profileValues);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard each time the fragment stops.
        hideSoftKeyboard(); // always hide the keyboard before leaving
    }

    /**
     * Runs on every edit in any row.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Hides both the error and the success feedback as soon as the user types again.
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage.setText("");
        mSuccessMessage.setVisibility(View.GONE);

        boolean valid = true;
        // Every row is updated and checked, with no early exit, so each row's own state is
        // refreshed even after one fails.
        for (ProfileItem item : mProfileItems) {
            item.update();

            if (!item.isValid()) {
                valid = false;
            }
        }

        // The button is enabled only when every row is valid. A single invalid row keeps it
        // disabled.
        mButton.setEnabled(valid);
    }

    /**
     * Puts the saved row values back by position. This relies on configureUI having run in
     * onActivityCreated, which the fragment lifecycle calls earlier, so the rows already exist.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            ArrayList<String> profileItems = savedInstanceState.getStringArrayList
                    (PROFILE_ITEMS_ARG_KEY);

            if (profileItems != null) {
                Iterator<ProfileItem> it = mProfileItems.iterator();
                for (String profileValue : profileItems) {
                    // If there are more saved values than rows, the extra values are dropped. If
                    // there are fewer, the remaining rows keep what they already show.
                    if (it.hasNext()) {
                        it.next().setDirectValueFromRestore(profileValue);
                    }
                }
            }
        }
    }

    /**
     * Inflates the photo header into the given container and hands its image and caption views to
     * the photo handler. Callers must create mPhotoHandler first.
     */
    public void profilePictureInit(ViewGroup rootView) {
        LayoutInflater mLayoutInflater = mActivity.getLayoutInflater();
        // Because attachToRoot is true, inflate returns the container, so the lookups below search
        // the whole container for the two header views.
        View profilePic = mLayoutInflater.inflate(R.layout.fragment_profile_image, rootView, true);

        RoundedImageView iv = profilePic.findViewById(R.id.registerProfilePhotoImageView);
        TextView tv = profilePic.findViewById(R.id.registerOptionalProfilePhotoTextView);

        mPhotoHandler.photoInit(iv, tv);
    }
}
